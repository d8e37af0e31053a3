/*
 * Fetches database-operation metrics from DBO time data. It covers sorted lists for a chosen
 * attribute or the table view, raw rows for one operation, and the transactions that ran an
 * operation with optional traces. It also builds CSV report payloads. Most methods set
 * DBO_TIME_DATA on the request's own partition context before querying, so the caller sees that
 * change; getRawDataForDBOperation works on a cloned context. Queries either go through the
 * inherited getResourcesAsListByAttribute or are built with APMInsightQueryConstructor and run on
 * the raw-data adapter.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class DBOperationsDataHelper extends BaseDataHelper {
    
    /**
     * In the "table" view (case-insensitive), the all-metrics key is used whatever the attribute.
     * Otherwise Throughput, TotalRT and Errors pick their own keys, and anything else falls back
     * to average response time.
     */
    public static List<Object> getSortedDBOperationsList(RequestInfo requestInfo, String matchDbOpnIds) {
        String attribute = requestInfo.getAttribute();
        String view = requestInfo.getViewType();
        PartitionContext context = requestInfo.getPartitionContext();
        context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
        String queryKey;
        if(!StringUtils.isEmptyString(view) && view.equalsIgnoreCase("table")){
            queryKey="get.allmetrics.dboperations";
            attribute = attribute.equalsIgnoreCase("Throughput") ? "count" : attribute;
        }
        else if(attribute.equalsIgnoreCase("Throughput")) {
            queryKey="get.dboperationsthroughput.byresid";
        }
        else if(attribute.equalsIgnoreCase("TotalRT")) {
            queryKey="get.dboperationstotalrt.byresid";
        }
        else if(attribute.equalsIgnoreCase("Errors")) {
            queryKey="get.dboperationserrors.byresid";
        }
        else {
            queryKey="get.dboperationsavgrt.byresid";
        }
        attribute = "table".equalsIgnoreCase(view) ? attribute : null;
        // Any exception from the query or from appendConfigurationInfo is logged at SEVERE and
        // turned into an empty list, so callers see a failure the same way as no data.
        try {
            return appendConfigurationInfo(getResourcesAsListByAttribute(queryKey, requestInfo,  matchDbOpnIds),requestInfo);
        } 
        catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching DB operations in sorted order.", e);
            return new ArrayList<Object>();
        }
    }


    /**
     * The cloned context keeps the data table type change off the caller's request. Query
     * parameters use getStartTime and getEndTime, while the constructor window comes from
     * getTimePair.
     */
    public static List<Object[]> getRawDataForDBOperation(RequestInfo rInfo) throws Exception {
        APMDataTableType dtType = APMDataTableType.DBO_TIME_DATA;
        PartitionContext cxt = rInfo.getPartitionContext().clone();
        cxt.setDataTableType(dtType);
        Object queryParams[] = new Object[]{null, getResourceIdParam(rInfo), getParentIdParam(rInfo), rInfo.getStartTime(), rInfo.getEndTime()};
        String lookUpInfo = APMDataTableType.DBO_TIME_DATA.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = rInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        String sql = qC.constructQuery("get.dbo.rawdata.byresid", cxt, queryParams);
        return SQLQueryAPI.getAsListOfFillableArray(sql, -1, true,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
    
    /**
     * traceLimit must be non-null because it is unboxed. A value above 0 adds traces to each
     * element, and 0 or less omits them.
     */
    public static List<Object> getDBTraceDetails(RequestInfo requestInfo, Integer traceLimit) throws Exception {
        List<Object> rowsWithConfigData = new ArrayList();
        boolean trace = traceLimit > 0;
        int limit = requestInfo.getListSize();
        Long[] timeWindow = requestInfo.getTimePair();
        PartitionContext context = requestInfo.getPartitionContext();
        // The table type must be set before processParamsForApp, which reads the context's data
        // table type to choose its parameter.
        context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Object queryParams[] = new Object[]{null, requestInfo.getResourceId(), processParamsForApp(requestInfo), timeWindow[0], timeWindow[1]};
        APMInsightQueryConstructor qc = new APMInsightQueryConstructor(lookupInfo, timeWindow);
        String query = qc.constructQuery("get.txninfo.fordbops", context, queryParams);
        // A list size of zero or less falls back to a limit of ten rows.
        ArrayList<Object[]> dataSet = (ArrayList) SQLQueryAPI.executeQueryWithLimit(query, (limit > 0 ? limit : 10),new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false),null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Long applicationId = requestInfo.getApplicationId();
        Map allTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, Boolean.FALSE);
        // BGT transactions are added after HTTP ones, so a key present in both maps keeps the BGT
        // entry.
        allTxnsInfo.putAll(APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, Boolean.FALSE));
        for (Object rows[] : dataSet) {
            JSONObject eachElementData = new JSONObject();
            Long uniqueId = StringUtils.getAsLong(rows[0]);
            // Rows are matched to transactions by the string form of column 0. Rows whose
            // transaction info cannot be built are skipped, so the result can hold fewer elements
            // than the row limit.
            String jsonString = (String) allTxnsInfo.get(rows[0].toString());
            Object infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
            if (infoObj == null) {
                continue;
            }
            eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name(), ((JSONConverter) infoObj).getDataAsJSON(true));
            eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.value.name(), rows[1]);
            if(trace) {
                eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getOtherTraces(requestInfo, uniqueId, traceLimit.intValue()));
            }
            rowsWithConfigData.add(eachElementData);
        }
        return rowsWithConfigData;
    }
    
    /**
     * For APPLICATION or SERVERLESS scope, returns the sub-resource parameter. The exception is
     * when that parameter is VALUE_AS_VARIABLENAME and the context's id column equals
     * INS_APDEX_DATA's id column (case-insensitive), in which case the column name is returned
     * instead. Any other scope returns the scope id as text; for example, 42 becomes "42".
     */
    protected static String processParamsForApp(RequestInfo requestInfo) {
        if (requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
            String resIdParam = requestInfo.checkAndGetSubResourceParam(true);
            if (resIdParam.equals(RequestInfo.VALUE_AS_VARIABLENAME) && requestInfo.getPartitionContext() != null && requestInfo.getPartitionContext().getDataTableType() != null) {
                String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
                if (idColumnName != null && idColumnName.equalsIgnoreCase(APMDataTableType.INS_APDEX_DATA.getIdColumnName())) {
                    return idColumnName;
                }
            }
            return resIdParam;
        }
        return String.valueOf(requestInfo.getScopeId());
    }
    
    /**
     * The payload has three keys: file name, CSV headers and the exported detail rows.
     */
    public static JSONObject getDBOperationsReport(RequestInfo reqInfo, String pattern) throws Exception
    {
        JSONObject dboReport = new JSONObject();
        dboReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(), "APM_DBOperation_List.csv");
        dboReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getDBOCSVHeaders());
        dboReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), fetchDBOReport(reqInfo, pattern));
        return dboReport;
    }

    /**
     * An empty pattern returns an empty list without querying. Otherwise the pattern is passed as
     * the match string to the all-metrics query, and the rows are formatted for export.
     */
    public static List<JSONObject> fetchDBOReport(RequestInfo reqInfo, String pattern) throws Exception
    {
        List<JSONObject> dboResult = new ArrayList<JSONObject>();
        if(!StringUtils.isEmptyString(pattern)) {
            reqInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
            String queryKey="get.allmetrics.dboperations";
            dboResult =  ReportDataHelper.formatDBOInfoForExport(reqInfo, getResourcesAsListByAttribute(queryKey, reqInfo, pattern));
        }
        return dboResult;
    }

    public static JSONObject getRawDataReport(RequestInfo reqInfo) throws Exception
    {
        JSONObject txnReport = new JSONObject();
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(), "APM_DBOperation_List.csv");
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getRawDataCSVHeaders(reqInfo.getResourceType()));
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), fetchRawData(reqInfo));
        return txnReport;
    }

    public static List<JSONObject> fetchRawData(RequestInfo reqInfo) throws Exception
    {
        // The data type is switched to RAW on the caller's context before the query is built.
        reqInfo.getPartitionContext().setDataType(DataType.RAW);
        // Unlike the constructor-built queries, the lookup info is passed as the first parameter
        // to getSQLString rather than null. The remaining parameters follow the order used by
        // getRawDataForDBOperation.
        Object queryParams[] = new Object[]{APMDataTableType.DBO_TIME_DATA.getLookupInfo(DataType.RAW, reqInfo.getApplicationId()), getResourceIdParam(reqInfo), getParentIdParam(reqInfo), reqInfo.getStartTime(), reqInfo.getEndTime()};
        String query = SQLQueryAPI.getSQLString("get.dbo.rawdata.byresid", queryParams);
        return ReportDataHelper.formatRawDataForExport(reqInfo, SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
    }
  
}
