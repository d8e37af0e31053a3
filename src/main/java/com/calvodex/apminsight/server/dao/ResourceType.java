package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of monitored resources: monitors (applications, instances, serverless applications and their
 * functions) and the parts of an application that data is reported for. Each kind has a short name (as URLs and
 * AppLogs name it), the tables of its data and, for the parts of an application, its meta data (the *_INFO tables)
 * and the named query that searches it by name.
 */
public enum ResourceType {
    APPLICATION("app", null, APMDataTableType.INS_APDEX_DATA),
    INSTANCE("ins", null, APMDataTableType.INS_APDEX_DATA),
    SERVERLESS("serverless", null, APMDataTableType.INS_APDEX_DATA),
    FUNCTION("function", null, APMDataTableType.INS_APDEX_DATA),
    TRANSACTION("txn", "search.transactions", APMDataTableType.WT_APDEX_DATA),
    BG_TRANSACTION("bgtxn", "search.bgtransactions", APMDataTableType.BGT_TIME_DATA),
    KEY_TRANSACTION("keytxn", "search.keytransactions", APMDataTableType.WT_APDEX_DATA, APMDataTableType.BGT_TIME_DATA),
    ERROR_TRANSACTION("errtxn", "search.alltransactions", APMDataTableType.WT_APDEX_DATA, APMDataTableType.BGT_TIME_DATA),
    COMPONENT("comp", "search.components", APMDataTableType.COMPONENTDETAILS_DATA),
    DBOPERATION("dbopn", "search.dboperations", APMDataTableType.DBO_TIME_DATA),
    EXCEPTION("exc", "search.exceptions", APMDataTableType.ERRORS_RAW),
    HTTP("http", null, APMDataTableType.ERRORS_RAW),
    ERROR("error", null, APMDataTableType.TRACE_INFO),
    TRACE("trace", null, APMDataTableType.WT_APDEX_DATA, APMDataTableType.TRACE_INFO),
    DISTRIBUTED_TRACE("dt", null, APMDataTableType.TRACE_INFO),
    APPLOGIC("applogic", null, APMDataTableType.INS_APDEX_DATA),
    APPPARAM("appparam", "search.appparams", APMDataTableType.INS_PARAM_DATA),
    APPPARAMVIEW("appparamview", null, APMDataTableType.INS_PARAM_DATA);

    private final String shortName;
    private final String searchQuery;
    private final DataTableType[] dataTableTypes;

    ResourceType(String shortName, String searchQuery, DataTableType... dataTableTypes) {
        this.shortName = shortName;
        this.searchQuery = searchQuery;
        this.dataTableTypes = dataTableTypes;
    }

    /**
     * @return the name monitors of this kind are stored with
     */
    public String getName() {
        return name();
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * @return the named query that gives the ids (column 1) of the resources of this kind whose name contains a
     * pattern ({0} application id, {1} the pattern, LIKE-escaped), or null when they are not searched by name
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * @return the tables that hold the data of resources of this kind, the main one first
     */
    public DataTableType[] getDataTableTypes() {
        return dataTableTypes.clone();
    }

    /**
     * @return the meta data of the resources of this kind in the application: the JSON form
     * ({@link JSONConverter}) of each, by its id as a string. Transactions of traces and errors are all transactions;
     * HTTP errors share the meta data of exceptions. Monitors have none (an empty map).
     */
    public Map<String, String> getMetaInfoMap(long applicationId) {
        switch (this) {
            case TRANSACTION:
                return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
            case BG_TRANSACTION:
                return APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
            case KEY_TRANSACTION:
                return APMInsightDBUtil.toMetaInfoMap(APMInsightDBUtil.query("get.keytransactions.info", applicationId), TransactionInfo::new);
            case ERROR_TRANSACTION:
            case TRACE:
            case ERROR:
            case DISTRIBUTED_TRACE:
                return APMInsightDBUtil.getAllTransactionsByApp(applicationId);
            case COMPONENT:
                return APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, null);
            case DBOPERATION:
                return APMInsightDBUtil.toMetaInfoMap(APMInsightDBUtil.query("get.dboperations.info", applicationId), DBOperationInfo::new);
            case EXCEPTION:
            case HTTP:
                return APMInsightDBUtil.toMetaInfoMap(APMInsightDBUtil.query("get.exceptions.info", applicationId), ExceptionInfo::new);
            case APPPARAM:
                return APMInsightDBUtil.getAllAppParametersByApp(applicationId, null);
            case APPPARAMVIEW:
                return APMInsightDBUtil.getAllAppParameterViewsByApp(applicationId, null);
            default:
                return new HashMap<>();
        }
    }

    /**
     * @param metaInfoMap the meta data of this kind in the application ({@link #getMetaInfoMap(long)}); null to read it
     * @return the meta data object (TransactionInfo, ComponentInfo ...) of the resource, or null when it has none
     */
    public Object getMetaInfo(Map metaInfoMap, long id, long applicationId) {
        Class<? extends JSONConverter> type = getMetaInfoType();
        Map map = metaInfoMap != null ? metaInfoMap : getMetaInfoMap(applicationId);
        return type == null ? null : JSONConverter.getDataAsObject((String) map.get(String.valueOf(id)), type);
    }

    private Class<? extends JSONConverter> getMetaInfoType() {
        switch (this) {
            case TRANSACTION:
            case BG_TRANSACTION:
            case KEY_TRANSACTION:
            case ERROR_TRANSACTION:
            case TRACE:
            case ERROR:
            case DISTRIBUTED_TRACE:
                return TransactionInfo.class;
            case COMPONENT:
                return ComponentInfo.class;
            case DBOPERATION:
                return DBOperationInfo.class;
            case EXCEPTION:
            case HTTP:
                return ExceptionInfo.class;
            case APPPARAM:
                return AppParameterInfo.class;
            case APPPARAMVIEW:
                return AppParameterViewInfo.class;
            default:
                return null;
        }
    }
}
