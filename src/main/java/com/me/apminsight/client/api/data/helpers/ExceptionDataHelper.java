/*
 * Builds exception and error lists, per-application counts and graph rows for API responses. Data
 * comes either from raw-data SQL tables, through named queries built by
 * APMInsightQueryConstructor, or from application-log queries through ApplogsQueryAPI; the graph
 * and transaction-count paths choose between them with the Boolean "applogs_data" custom value.
 * Query rows are Object[] with an id in column 0 and a count in column 1. The enrichment methods
 * resolve that id to ExceptionInfo metadata and wrap it with the count as JSON. Several methods
 * change the shared RequestInfo: its partition context table type, its resource type, or its
 * "sortKey" custom value. The log-based and top-level list methods catch every exception, log it
 * and return an empty list or JSONObject instead of throwing.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static com.calvodex.apminsight.common.util.StringUtils.getAsDouble;
import static com.calvodex.apminsight.common.util.StringUtils.getAsLong;
import static com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI.constructResourceIdCheck;
import static com.calvodex.apminsight.framework.mo.APMDataTableType.ERRORS_RAW;
import static com.me.apminsight.client.api.APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH;

/**
 * Stateless holder of static methods; getParentIdParam, called unqualified below, is inherited
 * from BaseDataHelper.
 */
public class ExceptionDataHelper extends BaseDataHelper {

    public static final int SPLITUP_LIMIT = 10;
    
    /**
     * For a TRANSACTION resource the resource id filters the query; any other type passes 0. Rows
     * are then enriched by addExceptionInfo, which silently drops ids with no metadata. On any
     * failure the error is logged and an empty list comes back.
     */
    public static List<Object> getExceptionList(RequestInfo requestInfo, String excIds){
        try{
            long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION)?requestInfo.getResourceId():0;
            
            return addExceptionInfo(getExceptionsList(requestInfo, "get.exceptions.list", transactionId, excIds),requestInfo);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch Exceptions list.", e);
        }
        return new ArrayList<>();
    }
    
    /**
     * Unlike getExceptionList, the rows come back unenriched as Object[] (id, count), with no id
     * filter beyond the column-name default of the three-argument overload.
     */
    public static Object getErrorsList(RequestInfo requestInfo){
        try{
            long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION)?requestInfo.getResourceId():0;
            
            return getExceptionsList(requestInfo, "get.errors.list", transactionId);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch Exceptions list.", e);
        }
        return new ArrayList<>();
    }
    
    
    
    /**
     * Passes the exceptionid column name in the match-ids slot instead of a list of ids, for
     * callers that have no specific ids.
     */
    private static List<Object[]> getExceptionsList(RequestInfo requestInfo, String queryname, long id) throws Exception{
        return getExceptionsList(requestInfo, queryname, id, RawTableSchema.Column.exceptionid.name());
    }
    
    /**
     * The row cap is the request's list size when positive and 50 otherwise. For example, a list
     * size of 0 or -1 gives 50, and 20 gives 20. The query runs on the raw-data DB adapter.
     */
    public static List<Object[]> getExceptionsList(RequestInfo requestInfo, String queryname, long id, String matchIds) throws Exception{
        int listSize = requestInfo.getListSize();
        String query = getExceptionsListQuery(requestInfo,queryname,id,matchIds,null);
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (listSize>0?listSize:50), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
    
    /**
     * Side effect: the request's PartitionContext is switched to ERRORS_RAW, and later users of
     * the same context see that table type. The parameter array is positional, so its order must
     * match the named query template.
     */
    public static String getExceptionsListQuery(RequestInfo requestInfo, String queryname, long id, String matchIds,Map<Long, List<String>> partitionInfos) throws Exception{
        PartitionContext cxt = requestInfo.getPartitionContext();
        cxt.setDataTableType(ERRORS_RAW);
        String lookUpInfo = APMDataTableType.ERRORS_RAW.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
        // The pair must hold at least two entries; index 0 and index 1 become the fifth and sixth
        // query parameters.
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo,timeWindow);
        // The threshold is read from the ATTRIBUTE_TH custom value. It goes into both the
        // positional parameters and the extra {null, threshold} array handed to constructQuery.
        long ctThreshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
        // An id of 0 is replaced by a CSV of 0 and -1. Any other id is passed as the bare number.
        Object []queryParams = new Object[]{
            null,
            getParentIdParam(requestInfo),
            matchIds,
            id == 0?StringUtils.getAsCSV(new Object[]{0, -1}, false):id,
            timeWindow[0],
            timeWindow[1],
            ctThreshold
        };

        // With partition info given, the map must contain the request's application id. Otherwise
        // get returns null and toArray throws.
        if(partitionInfos != null) {
            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            return qC.constructQuery(queryname, tableNames.toArray(new String[tableNames.size()]), queryParams, 0, new Object[]{null, ctThreshold});
        }

        return qC.constructQuery(queryname,cxt, queryParams, 0, new Object[]{null, ctThreshold});

    }
    
    /**
     * Mirrors getExceptionsListQuery plus execution. The third slot carries uniqueId, which is
     * either a numeric id or a column name, and the fourth carries 1 for an HTTP resource and 0
     * for any other type. It also switches the shared PartitionContext to ERRORS_RAW.
     */
    private static List<Object[]> getTxnList(RequestInfo requestInfo, String queryname,Object uniqueId) throws Exception{
        ResourceType rType = requestInfo.getResourceType();
        int httpcode  = rType.equals(ResourceType.HTTP)?1:0;
        int listSize = requestInfo.getListSize();
        PartitionContext cxt = requestInfo.getPartitionContext();
        cxt.setDataTableType(ERRORS_RAW);        
        String lookUpInfo = APMDataTableType.ERRORS_RAW.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo,timeWindow);
        long ctThreshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
        Object []queryParams = new Object[]{
            null,
            getParentIdParam(requestInfo),
            uniqueId,
            httpcode,
            timeWindow[0],
            timeWindow[1],
            ctThreshold
        };

        String query = qC.constructQuery(queryname, cxt, queryParams, 0, new Object[]{null,ctThreshold});
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (listSize>0?listSize:50), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
    
    /**
     * The metadata map is fetched once for the request's application and resource type. Each row's
     * column 0 is looked up in it. Matches become {exception_info: JSON, count: column 1}, in row
     * order, and unmatched rows are skipped. A null map yields an empty list whatever the rows
     * hold.
     */
    private static List<Object> addExceptionInfo(List<Object[]> rows, RequestInfo rInfo){
        ResourceType rType = rInfo.getResourceType();
        long applicationId = rInfo.getApplicationId();
        List<Object> all = new ArrayList();
        Map configData = rType.getMetaInfoMap(applicationId);
        if(configData != null){
            for(Object[] each: rows){
                JSONObject eachElementData = new JSONObject();
                long excId = getAsLong(each[0]);
                ExceptionInfo excInfo = (ExceptionInfo)rType.getMetaInfo(configData, excId,(applicationId));
                if(excInfo != null){
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(), excInfo.getDataAsJSON(true));
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), each[1]);
                    all.add(eachElementData);
                }
            }
        }
        return all;
    }
    
    /**
     * Returns a JSONObject mapping application name to a map of column 0 to column 1 from that
     * app's top-errors query. The i-th query is paired with the i-th application id, so the query
     * list must not be longer than applicationIds. Apps whose query returns no rows are left out.
     * Two apps sharing a name overwrite each other.
     */
    public static Object addGroupErrorInfo(List<Object[]> rows, RequestInfo rInfo,List<Long> applicationIds) throws Exception{
        JSONObject errAppCount = new JSONObject();
        String queryKey = "get.group.toperrors.list";
        // Mutates the caller's RequestInfo: the resource type stays HTTP after this method
        // returns.
        rInfo.setResourceType(ResourceType.HTTP);
        List<String> queryList = GroupsDataHelper.getQueryList(queryKey, rInfo, applicationIds);
        int i = 0;
        for (String query : queryList) {
            Map errAppMapper = new HashMap();
            String appName = APMInsightDBUtil.getApplicationInfo(applicationIds.get(i++)).getApplicationName();
            List<Object[]> topErrors = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (rInfo.getListSize() > 0 ? rInfo.getListSize() : 50), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // A repeated key within one app's rows keeps the last count seen.
            for (Object[] each : topErrors) {
                errAppMapper.put(each[0],each[1]);
            }
            if(!errAppMapper.isEmpty()){
                errAppCount.put(appName, errAppMapper);
            }
        }
        return errAppCount;
    }
    
    /**
     * Exception metadata for all given applications is loaded as JSON strings keyed by the decimal
     * id. Each resolved row is merged by exception name through checkAlreadyContains. For example,
     * rows (5, 3) and (9, 4) whose metadata both name the same exception collapse into one entry
     * with count 7.0.
     */
    public static List<Object> addGroupExceptionInfo(List<Object[]> rows, RequestInfo rInfo,List<Long> applicationIds){
        List<Object> all = new ArrayList();
        List<Long> appIds = new ArrayList();
        // A fresh list is passed to the lookup in place of the caller's applicationIds.
        appIds.addAll(applicationIds);
        Map configData = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllExceptionsForAllApp(appIds, "EXCEPTION_INFO_MAP_ID_VS_OBJECT"));
        if(configData != null){
            for(Object[] each: rows){
                JSONObject eachElementData = new JSONObject();
                long excId = getAsLong(each[0]);
                String jsonString = (String)configData.get(String.valueOf(excId));
                ExceptionInfo excInfo = JSONConverter.getDataAsObject(jsonString, ExceptionInfo.class);
                if(excInfo != null){
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(), excInfo.getDataAsJSON(true));
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), each[1]);
                    all = checkAlreadyContains(all,eachElementData);
                }
            }
        }
        return all;
    }
    
    /**
     * Produces a one-element list holding a JSONObject of application name to {exception name to
     * count}. The list is returned even when the metadata map is null, in which case the object is
     * empty. Every resolved exception's application id must be present in getAllApplicationInfo,
     * or appInfo is null and the name lookup throws.
     */
    public static List<Object> addGroupExceptionInfoGraph(List<Object[]> rows, RequestInfo rInfo,List<Long> applicationIds){
        List<Object> all = new ArrayList();
        JSONObject excAppCount = new JSONObject();
        Map<Long,ApplicationInfo> allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
        Map configData = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllExceptionsForAllApp(applicationIds, "EXCEPTION_INFO_MAP_ID_VS_OBJECT"));
        if(configData != null){
            for(Object[] each: rows){
                Map appExcCountMapper = new HashMap();
                JSONObject eachElementData = new JSONObject();
                long excId = getAsLong(each[0]);
                String jsonString = (String)configData.get(String.valueOf(excId));
                ExceptionInfo excInfo = JSONConverter.getDataAsObject(jsonString, ExceptionInfo.class);
                if(excInfo != null){
                    ApplicationInfo appInfo = allAppInfo.get(excInfo.getApplicationId());
                    // appExcCountMapper is new on every row, so isEmpty is always true here. The
                    // branch therefore depends only on whether the application name is already a
                    // key.
                    if(appExcCountMapper.isEmpty() && excAppCount.get(appInfo.getApplicationName()) == null){
                        appExcCountMapper.put(excInfo.getExceptionName(), each[1]);
                        excAppCount.put(appInfo.getApplicationName(), appExcCountMapper);
                    } else {
                        appExcCountMapper = (Map)excAppCount.get(appInfo.getApplicationName());
                        // The same exception name seen twice for one app keeps the later count
                        // instead of summing.
                        appExcCountMapper.put(excInfo.getExceptionName(), each[1]);
                        excAppCount.put(appInfo.getApplicationName(), appExcCountMapper);
                    }
                }
            }
        }
        all.add(excAppCount);
        return all;
    }
    
    /**
     * Every entry already in the list with the same exception_name is removed and its count added
     * to the new one. The merged entry is then appended, so it moves to the end of the list.
     * Counts become Double: an existing 4 plus a new 3 gives 7.0. New data is read with the
     * COMMON_DATA_KEYS constant, but existing entries are read with the literals "exception_info"
     * and "count". Both key styles must name the same keys for matching to work.
     */
    private static List<Object> checkAlreadyContains(List<Object> all, JSONObject data){
        String excName = ((JSONObject)data.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name())).get("exception_name").toString();
        Double totalcount = getAsDouble(data.get("count"));
        Iterator<Object> iter = all.iterator();
        while (iter.hasNext()) {
            Object each = iter.next();
            JSONObject excDataCheck =(JSONObject)(((JSONObject)each).get("exception_info"));
            if(excName.equals(excDataCheck.get("exception_name"))){
                Double knownCount =getAsDouble(((JSONObject)each).get("count"));
                totalcount = totalcount+knownCount;
                iter.remove();
            }
        }
        data.put("count", totalcount);
        all.add(data);
        return all;
    }
    
    /**
     * The "applogs_data" custom value must be a non-null Boolean, since unboxing null throws. A
     * positive resource id is used whatever the resource type, unlike getExceptionList, which
     * checks for TRANSACTION.
     */
    public static List<Object[]> getExceptionGraphData(RequestInfo requestInfo, ResourceType resourceType) throws Exception{
        long transactionId = requestInfo.getResourceId()>0?requestInfo.getResourceId():0;
        return (Boolean)requestInfo.getCustom("applogs_data")?
                getGraphData(requestInfo, resourceType):
                getExceptionsList(requestInfo, "get.exceptions.list", transactionId);
    }
    
    /**
     * Same source choice as getExceptionGraphData but with the errors query. The rows are then
     * handed to GraphDataHelper.constrMap for the graph map.
     */
    public static Map getErrorsGraphData(RequestInfo requestInfo, ResourceType resourceType) throws Exception{
        long transactionId = requestInfo.getResourceId()>0?requestInfo.getResourceId():0;
        List<Object[]> data = (Boolean)requestInfo.getCustom("applogs_data")?
                                getGraphData(requestInfo, resourceType):
                                getExceptionsList(requestInfo, "get.errors.list", transactionId);
        return GraphDataHelper.constrMap(data, false, 0,1);
    }
    
    /**
     * Without a positive resource id, the exceptionid column name is passed in the id slot, just
     * as getExceptionsList does for match ids.
     */
    public static List<Object[]> getTransactionSplitupData(RequestInfo requestInfo, ResourceType resourceType) throws Exception{
        Object uniqueId = requestInfo.getResourceId()>0? requestInfo.getResourceId():RawTableSchema.Column.exceptionid.name();
        return getTxnList(requestInfo, "get.transactions.byexc",uniqueId);
    }
    
    /**
     * Each row's column 0 is a transaction id. Rows whose transaction metadata is missing are
     * skipped. Kept rows become {info, value: column 1, traces}. Traces come from
     * TracesDataHelper.getOtherExcTraces and are filtered to those whose column 8 is positive, so
     * each trace array needs at least nine elements. The metadata map is re-fetched on every
     * iteration.
     */
    public static Object getTransactionListByExceptionCount(RequestInfo requestInfo, ResourceType resourceType,int traceLimit) throws Exception{
        Long applicationId = requestInfo.getApplicationId();
        List<Object[]> excTxnData = (Boolean)requestInfo.getCustom("applogs_data")?
                getTransactionListFromLogs(requestInfo):
                getTransactionSplitupData(requestInfo, resourceType);        
        // Set after the rows are fetched but before the trace lookups below, which receive this
        // same RequestInfo.
        requestInfo.addCustom("sortKey","exc");
        JSONArray txnDataList = new JSONArray();
        for(Object[] each: excTxnData){
            Map configData = resourceType.getMetaInfoMap(applicationId);
            long txnId = getAsLong(each[0]);
            Object infoObj = resourceType.getMetaInfo(configData, txnId, requestInfo.getApplicationId());
            if(infoObj == null){
                continue;
            }
            JSONObject txnData = new JSONObject();
            txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name(), ((JSONConverter)infoObj).getDataAsJSON(true));
            txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.value.name(), each[1]);
            List<Object[]> traces = TracesDataHelper.getOtherExcTraces(requestInfo,requestInfo.getResourceId(), txnId, traceLimit);
            List<Object[]> resultTraces = new ArrayList();
            for(Object[] trace: traces) {
                if(getAsLong(trace[8]) > 0L) {
                    resultTraces.add(trace);
                }
            }
            txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), resultTraces);
            txnDataList.add(txnData);
        }
        return txnDataList;
    }
    
    /**
     * An empty pattern selects the plain count query. Otherwise the pattern is appended as a third
     * query parameter. Counts are grouped by exception id, filtered by the ATTRIBUTE_TH threshold
     * and capped at the list size, or 50 if it is not positive. They are enriched by
     * addExceptionInfo before traceCount traces are attached to each entry.
     */
    public static Object getExceptionsListFromLogs(RequestInfo requestInfo, String pattern,Integer traceCount){
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            long threshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
            String queryName = null;
            Object[] queryParams = null;
            if(StringUtils.isEmptyString(pattern)) {
                queryName = "logs.get.excep.count.list";
                queryParams = new Object[] {"s247apmexceptions",  constructResourceIdCheck(requestInfo)};
            }
            else{
                queryName = "logs.get.excep.count.list.by.pattern";
                queryParams = new Object[] {"s247apmexceptions",  constructResourceIdCheck(requestInfo), pattern};
            }
            String query = SQLQueryAPI.getSQLString(queryName, queryParams);
            List<Object[]> exceptionList = ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(),APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
            return TracesDataHelper.getTracesForExceptionList(requestInfo, addExceptionInfo(exceptionList,requestInfo),traceCount);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs", e);
        }
        return new ArrayList<>();
    }
    
    /**
     * A positive excepId selects the single-exception query, with the id as third parameter and
     * the HTTP flag fourth. Otherwise the HTTP flag is third. The result is a time series bucketed
     * by the request's render interval.
     */
    public static List<Object[]> getExceptionRawDataFromLogs(RequestInfo requestInfo,long excepId){
        try {
            String query = null;
            if(excepId > 0) {
                Object[] queryParams = {"s247apmexceptions",  constructResourceIdCheck(requestInfo),excepId,requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.id", queryParams);
            } else {
                Object[] queryParams = {"s247apmexceptions",  constructResourceIdCheck(requestInfo),requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count", queryParams);
            }
            return ApplogsQueryAPI.getTimeVsExceptionCount(query, requestInfo.getTimePair(),requestInfo.getRenderInterval());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exception raw data", e);
        }
        return new ArrayList<>();
    }
    
    
    
    /**
     * Same count query as getExceptionsListFromLogs with no pattern, but it returns the raw id and
     * count rows without metadata or traces.
     */
    public static Object getErrorListFromLogs(RequestInfo requestInfo){
        
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            long threshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
            Object[] queryParams = {"s247apmexceptions",  constructResourceIdCheck(requestInfo)};
            String query = SQLQueryAPI.getSQLString("logs.get.excep.count.list", queryParams);
            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(),APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs", e);
        }
        return new ArrayList<>();
    }
    
    /**
     * The TRANSACTION test reads the request's resource type, while the HTTP flag reads the
     * resourceType argument, so the two can differ. With a transaction id, it is appended as the
     * fourth query parameter.
     */
    public static List<Object[]> getGraphData(RequestInfo requestInfo, ResourceType resourceType) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            long threshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
            String query = null;
            if(requestInfo.getResourceType().equals(ResourceType.TRANSACTION) && requestInfo.getResourceId() > 0){
                Object[] queryParams = {"s247apmexceptions",constructResourceIdCheck(requestInfo),resourceType.equals(ResourceType.HTTP) ? 1 : 0,requestInfo.getResourceId()};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.txnid",queryParams);
            } else {
                Object[] queryParams = {"s247apmexceptions", constructResourceIdCheck(requestInfo),resourceType.equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.type",queryParams);
            }
            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting graph data", e);
        }
        return new ArrayList<>();
    }
    
    /**
     * Counts are grouped by transaction id instead of exception id. A positive resource id is
     * taken as the exception to filter on and appended as the fourth parameter. The HTTP flag
     * comes from the request's resource type.
     */
    public static List<Object[]> getTransactionListFromLogs(RequestInfo requestInfo) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            long threshold = getAsLong(requestInfo.getCustom(ATTRIBUTE_TH.name()));
            String query = null;
            if(requestInfo.getResourceId() > 0){
                Object[] queryParams = {"s247apmexceptions", constructResourceIdCheck(requestInfo),requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0,requestInfo.getResourceId()};
                query = SQLQueryAPI.getSQLString("logs.get.txn.list.by.exc",queryParams);
            } else {
                Object[] queryParams = {"s247apmexceptions",constructResourceIdCheck(requestInfo),requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.txn.list",queryParams);
            }
            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APM_APPLOG_KEYS.transactionid.name(), threshold, limit);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting txn list for exception", e);
        }
        return new ArrayList<>();
    }

    /**
     * Queries logs for all application ids at once, joined as a CSV, with isHttpError passed
     * through unchanged. Each result becomes an (exception id, summed count) pair. The limit is
     * applied in memory afterwards. For example, 80 results with a list size of 0 return the first
     * 50 as a subList view. On failure, whatever rows were collected before it are returned.
     */
    public static List<Object[]> getExceptionDataForGroups(RequestInfo requestInfo,List<Long> appIds,int isHttpError){
        List<Object[]> exceptionsList = new ArrayList( );
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        try {
            Object[] queryParams = {"s247apmexceptions", APM_APPLOG_KEYS.applicationid.name(), StringUtils.getAsCSV(appIds, false), isHttpError};
            String query = SQLQueryAPI.getSQLString("logs.get.excep.count.for.apm.group", queryParams);
            JSONArray logsResult = ApplogsQueryAPI.executeExceptionQuery(query, requestInfo.getTimePair());
            if(logsResult != null) {
                for (Object eachExcep : logsResult) {
                    JSONObject excepJson = (JSONObject) eachExcep;
                    Object[] excepData = new Object[2];
                    excepData[0] = excepJson.get(APM_APPLOG_KEYS.exceptionid.name());
                    // The count key is built as "sum(" plus the count key name plus ")", and must
                    // equal the column label the log query returns.
                    excepData[1] = excepJson.get("sum("+APM_APPLOG_KEYS.exceptioncount.name()+")");
                    exceptionsList.add(excepData);
                }
            }   
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions data for APM group", e);
        }
        return exceptionsList.size() > limit ? exceptionsList.subList(0, limit) : exceptionsList;
    }
    
    /**
     * The request's resource id is treated as an exception id. The exception name fills two query
     * parameters. Only the first log record is used: its transaction id gives transaction_info,
     * and its stacktrace field is parsed as a JSON object whose entry under the exception name is
     * the stack list. With no record, only exception_info is returned. If the id has no metadata,
     * or the parsed object lacks that name, the resulting exception is caught and an empty
     * JSONObject is returned, without exception_info.
     */
    public static Object getRecentExceptionTrace(RequestInfo requestInfo){
        try{
            long exceptionId = requestInfo.getResourceId();
            ExceptionInfo excepInfo = APMInsightDBUtil.getExceptionInfoById(exceptionId,requestInfo.getApplicationId());
            Object[] params = new Object[]{ 
               "s247apmtraces",
               ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
               excepInfo.getExceptionName(),
               excepInfo.getExceptionName()
            };
            String query = SQLQueryAPI.getSQLString("logs.get.trace.by.excep.stack_trace", params);
            JSONArray applogResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(),"1-2");
            JSONObject excepJson = new JSONObject();
            excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(), excepInfo.getDataAsJSON(true));
            if(applogResult != null && applogResult.size() > 0) {
                JSONObject traceData = (JSONObject)applogResult.get(0);
                Long txnId = getAsLong(traceData.get(APM_APPLOG_KEYS.transactionid.name()));
                excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), APMInsightDBUtil.getTxnInfoById(txnId,requestInfo.getApplicationId()));
                JSONObject stackTrace = (JSONObject) new JSONParser().parse((String) traceData.get(APM_APPLOG_KEYS.stacktrace.name()));
                List stackTraceList = (List) stackTrace.get(excepInfo.getExceptionName());
                excepJson.put("stack_traces",stackTraceList);
                // count is the number of stack entries in that one record, not a count of
                // occurrences from the raw table.
                excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), stackTraceList.size());
            }
            return excepJson;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting stack trace of exception.", e);
        }
        return new JSONObject();
    }
    
    /**
     * An EXCEPTION resource selects the exceptions query and any other type the errors query, with
     * id 0 and the column-name match. The query is executed through getAsListOfArray with no
     * listSize cap, unlike getExceptionsList.
     */
    public static List<Object[]> getDistinctExceptionsByCount(RequestInfo requestInfo) {
        try {
            String queryName = requestInfo.getResourceType().equals(ResourceType.EXCEPTION) ?"get.exceptions.list" : "get.errors.list";
            String query = getExceptionsListQuery(requestInfo, queryName, 0, RawTableSchema.Column.exceptionid.name(),null);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in fetching distinct exceptions / errors.", e);
        }
        return new ArrayList<>();
    }
}
