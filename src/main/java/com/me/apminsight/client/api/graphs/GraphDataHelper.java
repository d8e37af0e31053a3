/*
 * Builds chart time series for monitored resources. Most methods point the request's
 * PartitionContext at a data table type, build a positional parameter array, and have
 * APMInsightQueryConstructor turn a named query key into SQL over the raw-data tables. The SQL
 * runs through SQLQueryAPI, and the rows are folded into maps from ISO-formatted collection time
 * to a double value. For heavy applications several methods read precomputed series from
 * InsightUtilApi instead of querying. The PartitionContext of the passed RequestInfo is shared
 * mutable state: its table type must be set before a query is built, because lookup info and id
 * column names are read from it. Multi-series methods fill a caller-supplied label array in step
 * with the returned list.
 */
package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static methods and string constants, so every side effect lands on the RequestInfo,
 * its PartitionContext, or the maps and arrays the caller passes in.
 */
public class GraphDataHelper {

    /**
     * The stat names label log lines and are passed to loadDataSetToHashMapForTimeSeries, where
     * APDEX and CPU_UTIL turn on two-decimal rounding. THROUGHPUT, lowercased to "throughput", is
     * also matched against query keys to decide whether an extra render-interval parameter is
     * inserted.
     */
    public static final String APDEX = "Apdex", THROUGHPUT = "Throughput", RESPONSE_TIME = "Resp. Time", CPU_UTIL = "CpuUtil";
    public static final String EXCEPTION = "Exception", PARAMVALUE = "App Param Value", FATAL_WARNING="Fatal & Warning Count";
    public static final String FAILCOUNT = "Fail Count", FAILRATE = "Fail Rate";
    /**
     * Matched as a substring of query keys in getQuery. "get.datatp.graphdata" contains it but not
     * "throughput", so that key reaches the branch that inserts two render-interval parameters.
     */
    public static final String DATA_THROUGHPUT = "datatp";
    public static final String ELEMENT_SIZE = "Element size";

    /**
     * Heavy applications read the APDEX series from precomputed results. Others query the apdex
     * table for the resource type with the id column included. The APDEX stat name makes values
     * round to two decimals, so 0.876 is charted as 0.88.
     */
    public static Map getApdex(RequestInfo requestInfo) throws Exception {
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()){
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, "apdex".toUpperCase());
        }
        String queryKey = "get.apdex.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        // Must come before getQuery: constructQuery reads the lookup info from this table type,
        // and getQueryParamsForQueryConstructor reads the id column name from it.
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, APDEX);
    }

    /**
     * Only INSTANCE scope yields rows, fetched for the scope id and the request's start and end
     * time through the default adapter rather than the raw-data one. Any other scope returns null,
     * so callers must check for it.
     */
    private static List getApdexConfigChanges(RequestInfo requestInfo) throws Exception {
        if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
            String queryKey = "get.apdexthreshold.history";
            String query = SQLQueryAPI.getSQLString(queryKey, new Object[] { requestInfo.getScopeId(), "apdex", requestInfo.getStartTime(),
                    requestInfo.getEndTime() });
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        return null;
    }

    /**
     * Same flow as getApdex against the time table, with no rounding because RESPONSE_TIME is
     * neither apdex nor CPU. Heavy applications use the precomputed RESPONSETIME series.
     */
    public static Map<String, Double> getResponseTime(RequestInfo requestInfo) throws Exception {
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()){
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, "RESPONSETIME");
        }
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }
    
    /**
     * Turns each component's per-interval total time into an average by dividing by the request
     * count of the same interval, then appends the overall response time series. The returned list
     * is the input list, mutated in place, plus one map. Example: a component value of 500 at an
     * interval whose count is 4 becomes 125 after roundOff; an interval with no count or a zero
     * count keeps its raw total.
     */
    public static List<Map> getComponentsRtAndApdexRt(List<Map> mapsList,RequestInfo requestInfo) throws Exception{
        String queryKey = "get.apdexandtxnrt.graphdata.byresid";
        Map<String,Double> reqCount=new HashMap();
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        // One row set feeds both the count map and the overall series. Column 0 is the time and
        // column 1 the response time read by loadDataSetToHashMapForTimeSeries. The count sits in
        // column 3 when a row has more than four columns, otherwise in column 2.
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            // Goes through BigDecimal so a time stored as a decimal or other numeric type still
            // becomes whole milliseconds. It uses the same ISO formatter as
            // loadDataSetToHashMapForTimeSeries, so the keys line up with the component maps.
            String collectionTime = local.format(Long.valueOf(new BigDecimal(data[0].toString()).longValue()));
            reqCount.put(collectionTime, data.length>4 ? StringUtils.getAsDouble(data[3]) : StringUtils.getAsDouble(data[2]));
        }
        Map resTime=loadDataSetToHashMapForTimeSeries(dataSet, RESPONSE_TIME);
        for(Map<String,Double> eachComp:mapsList){
            for(Map.Entry entry:eachComp.entrySet()){
                // The key must match exactly and the count must be positive, which also keeps a
                // zero divisor out of the average.
                if(reqCount.containsKey(entry.getKey()) && reqCount.get(entry.getKey())>0){
                Double avgTime=StringUtils.roundOff(StringUtils.getAsDouble(entry.getValue()) / reqCount.get(entry.getKey()));
                eachComp.put(entry.getKey().toString(),avgTime);}
            }            
        }
        mapsList.add(resTime);
        return mapsList;
    }

    /**
     * Delegates to getResponseTime, including its heavy-application shortcut.
     */
    public static Map<String, Double> getJVMResponseTime(RequestInfo requestInfo) throws Exception {
        return getResponseTime(requestInfo);
    }

    /**
     * Per-operation variant: the db table is chosen by resource type and the id column is
     * included, so the resource id selects one operation.
     */
    public static Map<String, Double> getDBOpnResponseTime(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * Scope-level variant: the db table is chosen by scope rather than resource type.
     * getQueryParamsForDBQueries supplies the resource parameter through processParamsForApp, with
     * no id column.
     */
    public static Map<String, Double> getDBResponseTime(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.dbresponsetime.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, requestInfo, false);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * A positive resource id means one operation is selected, so the per-operation queries run;
     * zero or less falls back to the scope-wide queries. Either way the list holds response time
     * first and throughput second.
     */
    public static List<Map<String, Double>> getDBRTandThroughput(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList<Map<String, Double>>();
        if (requestInfo.getResourceId() > 0) {
            mapsList.add(getDBOpnResponseTime(requestInfo));
            mapsList.add(getDBOpnThroughput(requestInfo));
        } else {
            mapsList.add(getDBResponseTime(requestInfo));
            mapsList.add(getDBThroughput(requestInfo));
        }
        return mapsList;
    }
    
    /**
     * The first series is the overall JVM time. The second is database time, read from the DBO
     * time table for transactions and from the scope's db table otherwise.
     */
    public static List<Map<String, Double>> getResponseTimeBrokenByTier(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList<Map<String, Double>>();
        mapsList.add(getJVMResponseTime(requestInfo));
        if(requestInfo.getResourceType().equals(ResourceType.TRANSACTION)){
            mapsList.add(getDBResTimeDBForTransaction(requestInfo));
        }else{
        mapsList.add(getDBResponseTime(requestInfo));}
        return mapsList;
    }
    
    /**
     * Returns one map per component, followed by the overall response time map appended by
     * getComponentsRtAndApdexRt, and writes the matching labels into componentNames. That array
     * must be longer than components.size(), because the overall label goes at index
     * components.size(). Component rows carry the name in column 0 and, when compType is set,
     * preformatted ids in column 5; without compType the ids are looked up by name.
     */
    public static List getResponseTimeOfComponentsBrokenByWebTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
          RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
          long applicationId=clonedReqInfo.getApplicationId();
          List<Map> mapsList = new ArrayList<Map>();
          // -1 marks background transactions, 0 marks all web transactions
          long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getCustom("isBgn") != null && (Boolean) clonedReqInfo.getCustom("isBgn") ? -1L : 0 : clonedReqInfo.getResourceId();
          // For the 0 and -1 markers the clone's resource type becomes TRANSACTION before the
          // per-component queries run. A real transaction id leaves the clone's type as it is.
          if(transactionId == 0 || transactionId == -1L) {
              clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
          }
          for(int i=0;i<components.size();i++){
              Object[] component = components.get(i);
              componentNames[i] = (String) component[0];
              String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            // getQuery false with null partitionInfos makes the call run the query against the
            // context tables and return a map, so the cast to Map holds.
            Map mp=(Map)getComponentResponseTimeByWebTxn(clonedReqInfo, transactionId, "COMPONENTID",compIds, false, null);
            mapsList.add(mp);}
          // Background requests average against the BG_TRANSACTION view of the clone. All other
          // cases pass the caller's original request, whose PartitionContext then receives the
          // time table type set inside getComponentsRtAndApdexRt.
          if(transactionId == -1L){
              clonedReqInfo.setResourceType(ResourceType.BG_TRANSACTION);
              mapsList=getComponentsRtAndApdexRt(mapsList,clonedReqInfo);
          }else{
              mapsList=getComponentsRtAndApdexRt(mapsList,requestInfo);
          }
          componentNames[components.size()] = I18NHandlerApi.getString("rum.metric.overallrt");
        return mapsList;
    }
    
    /**
     * Builds the component-details response time query, filtered by transaction id and component
     * ids. It returns the SQL when getQuery is true and the result map otherwise. The null in the
     * parameter array sits at index 2, the table index passed to constructQuery. When
     * partitionInfos is given, table names for the request's application id come from it instead
     * of the context, so that map must hold an entry for the id.
     */
    public static Object getComponentResponseTimeByWebTxn(RequestInfo requestInfo, long transactionId, String idColumnName, Object idValue, boolean getQuery, Map<Long ,List<String>> partitionInfos) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, transactionId, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        // Uses the application id of the clone's context, which must agree with the table names
        // chosen below.
        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql=null;
        if(partitionInfos != null) {
            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
                sql = qC.constructQuery("get.responsetimebycomp.graphdata.byinsid", tableNames.toArray(new String[tableNames.size()]), queryParams, 2, null);
        }
        else {
            sql = qC.constructQuery("get.responsetimebycomp.graphdata.byinsid", cxt, queryParams, 2);
        }
        return getQuery ? sql : getResultAsMap(sql, RESPONSE_TIME);
    }
    
    /**
     * Same shape as the web-transaction variant but without the overall series or the background
     * marker. The loop stops at the shorter of components and componentNames, and each component's
     * map lands in the same position as its label.
     */
    public static List getResponseTimeOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        // Non-transaction resources get 0, which here only decides whether the clone is switched
        // to TRANSACTION; the id is not passed to the per-component query.
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp = (Map) getComponentResponseTimeByTxn(clonedReqInfo,"COMPONENTID",compIds);
            mapsList.add(mp);
        }
        return mapsList;
    }

    /**
     * Component-details response time grouped by component ids for the clone's transaction
     * context. It uses ten parameters with the null at index 2 to match table index 2, and takes
     * the window from the time pair.
     */
    public static Object getComponentResponseTimeByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.responsetimebyextcomp.graphdata.byinsid", cxt, queryParams, 2);
        return getResultAsMap(sql, RESPONSE_TIME);
    }
    
    /**
     * Same loop as getResponseTimeOfComponentsBrokenByTxn, collecting total rather than average
     * time per component.
     */
    public static List getTotalResponseTimeOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp = (Map) getComponentTotalResponseTimeByTxn(clonedReqInfo,"COMPONENTID",compIds);
            mapsList.add(mp);
        }
        return mapsList;
    }
    /**
     * Differs from getComponentResponseTimeByTxn only in its query key, which yields total time
     * per interval.
     */
    public static Object getComponentTotalResponseTimeByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.totalresponsetimebyextcomp.graphdata.byinsid", cxt, queryParams, 2);
        return getResultAsMap(sql, RESPONSE_TIME);
    }
    
    /**
     * Same loop, collecting throughput per component through getComponentThroughputByTxn.
     */
    public static List getThroughputOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp=(Map)getComponentThroughputByTxn(clonedReqInfo,"COMPONENTID",compIds);
            mapsList.add(mp);
        }
        return mapsList;
    }
    /**
     * Throughput needs a third render interval before the placeholder. That moves the null to
     * index 3, and the table index passed becomes 3 instead of 2.
     */
    public static Object getComponentThroughputByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.throughputbyextcomp.graphdata.byinsid", cxt, queryParams, 3);
        return getResultAsMap(sql, THROUGHPUT);
    }

    /**
     * Same loop, collecting request counts per component.
     */
    public static List getReqCountOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp=(Map)getComponentReqCountByTxn(clonedReqInfo,"COMPONENTID",compIds);
            mapsList.add(mp);
        }
        return mapsList;
    }
    /**
     * Request counts use the THROUGHPUT label, which only names the log line; no rounding applies.
     */
    public static Object getComponentReqCountByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.reqcountbyextcomp.graphdata.byinsid", cxt, queryParams, 2);
        return getResultAsMap(sql, THROUGHPUT);
    }

    /**
     * Same loop, collecting failure counts per component.
     */
    public static List getFailCountOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp=(Map)getComponentFailCountByTxn(clonedReqInfo,"COMPONENTID",compIds);
            mapsList.add(mp);
        }
        return mapsList;
    }
    /**
     * Same parameter layout as the response time query with a fail-count key; values pass through
     * unrounded.
     */
    public static Object getComponentFailCountByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.failcountbyextcomp.graphdata.byinsid", cxt, queryParams, 2);
        return getResultAsMap(sql, FAILCOUNT);
    }
    
    /**
     * Same loop, collecting failure rates; getQuery false makes each call return a map.
     */
    public static List getFailRateOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo,String compType) throws Exception{
        RequestInfo clonedReqInfo = (RequestInfo)requestInfo.clone();
        long applicationId=clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<Map>();
        long transactionId = !clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) && !clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? 0 : clonedReqInfo.getResourceId();
        if(transactionId == 0){
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for(int i=0;i<components.size() && i<componentNames.length;i++){
            Object[] component = components.get(i);
            componentNames[i] = (String) component[0];
            String compIds = compType == null ? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            Map mp=(Map)getComponentFailRateByTxn(clonedReqInfo,"COMPONENTID",compIds,false);
            mapsList.add(mp);
        }
        return mapsList;
    }
    /**
     * Fail-rate query over component details with the standard ten-parameter layout; values come
     * back unrounded under the FAILRATE label.
     */
    public static Object getComponentFailRateByTxn(RequestInfo requestInfo, String idColumnName, Object idValue,boolean getQuery) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object[] queryParams = new Object[] { rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval };

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[] { timeWindow[0], timeWindow[1] });
        String sql = qC.constructQuery("get.failratebyextcomp.graphdata.byinsid", cxt, queryParams, 2);
        return getResultAsMap(sql, FAILRATE);
    }
    
    
    /**
     * With compType, the resource parameter becomes the ids of all components of that type;
     * otherwise it is the resource id itself. The parent parameter is the application id when
     * scope and resource type coincide, the BaseDataHelper value for an application scope, and the
     * scope id in every other case.
     */
    public static Map<String, Double> getComponentResponseTime(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.responsetime.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        // The leading 0 and the 0 after the end time fill the slots where
        // getQueryParamsForQueryConstructor and getQueryAdditionalParameters put the day shift and
        // its negation, so no shift applies. The null sits at index 3, the table index passed
        // below.
        Object[] queryParams=new Object[]{0,rInterval,rInterval,null,idColumnName,resIdParam,parentIdParam,timeWindow[0],timeWindow[1],0, rInterval, rInterval };
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        resultSet.addAll(SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        // Rows are keyed by formatted time, so when several rows share a time the last one read
        // wins.
        return loadDataSetToHashMapForTimeSeries(resultSet, RESPONSE_TIME);
    }
    
    /**
     * Same parameter rules as getComponentResponseTime, plus a fourth render interval before the
     * placeholder. That moves the null to index 4 and raises the table index to 4.
     */
    public static Map<String, Double> getComponentThroughputGraph(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.throughput.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }        
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        Object[] queryParams = new Object[] { 0, rInterval, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 4);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        return loadDataSetToHashMapForTimeSeries(resultSet, THROUGHPUT);
    }
    
    /**
     * Same layout as getComponentResponseTime, with a query key for total response time and a
     * single execution.
     */
    public static Map<String, Double> getComponentTotalResponseTimeGraph(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.totalresptime.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }        
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        Object[] queryParams=new Object[]{0,rInterval,rInterval,null,idColumnName,resIdParam,parentIdParam,timeWindow[0],timeWindow[1],0, rInterval, rInterval };
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        return loadDataSetToHashMapForTimeSeries(resultSet, RESPONSE_TIME);
    }
    
    /**
     * Total request counts for the component; THROUGHPUT only labels the log line.
     */
    public static Map<String, Double> getComponentTotalRequestCountGraph(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.totalreqcount.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }        
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        Object[] queryParams=new Object[]{0,rInterval,rInterval,null,idColumnName,resIdParam,parentIdParam,timeWindow[0],timeWindow[1],0, rInterval, rInterval };
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        return loadDataSetToHashMapForTimeSeries(resultSet, THROUGHPUT);
    }
    
    /**
     * Failure counts for the component, with the placeholder at the standard index 3.
     */
    public static Map<String, Double> getComponentFailedCountGraph(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.failedcount.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }        
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        Object[] queryParams=new Object[]{0,rInterval,rInterval,null,idColumnName,resIdParam,parentIdParam,timeWindow[0],timeWindow[1],0, rInterval, rInterval };
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        return loadDataSetToHashMapForTimeSeries(resultSet, FAILCOUNT);
    }

    /**
     * Failure rate for the component; the FAILCOUNT label only names the log line, so rates pass
     * through unrounded.
     */
    public static Map<String, Double> getComponentFailedRateGraph(RequestInfo requestInfo,String compType) throws Exception{
        String queryKey = "get.failedrate.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        long applicationId=requestInfo.getApplicationId();
        Long[] timeWindow=requestInfo.getTimePair();
        long rInterval=requestInfo.getRenderInterval();
        Object resIdParam = compType!=null? APMInsightDBUtil.getComponentIdsForType(applicationId,compType) : requestInfo.getResourceId();
        Object idColumnName=dtType.getIdColumnName();
        Object parentIdParam=requestInfo.getScopeId();
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam=new Long(applicationId);
        }
        else{
            if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
                parentIdParam=BaseDataHelper.getParentIdParam(requestInfo);
            }
        }        
        String lookupInfo=dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC=new APMInsightQueryConstructor(lookupInfo,timeWindow);
        Object[] queryParams=new Object[]{0,rInterval,rInterval,null,idColumnName,resIdParam,parentIdParam,timeWindow[0],timeWindow[1],0, rInterval, rInterval };
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);
        List<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment ().getRawDataDBAdapter ());
        return loadDataSetToHashMapForTimeSeries(resultSet, FAILCOUNT);
    }

    /**
     * Fixed DBO time table and no id column. The parameters are a zero day shift, two intervals,
     * the null, the resource and parent parameters, and the shared tail.
     */
    private static Map<String, Double> getDBResTimeDBForTransaction(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.responsetime.fromdb.bytransaction";
        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
        String query = getQuery(queryKey, requestInfo, false);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * The key contains "throughput", so getQuery inserts a third render interval and builds with
     * table index 4.
     */
    public static Map<String, Double> getThroughput(RequestInfo requestInfo) throws Exception {
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()){
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, THROUGHPUT.toUpperCase());
        }
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, THROUGHPUT);
    }

    /**
     * Same key as getThroughput but on the db table for the resource type; the RESPONSE_TIME label
     * only names the log line.
     */
    public static Map<String, Double> getDBOpnThroughput(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * Heavy applications pick ERRORPERCENT when the request URL contains "rate" and ERRORCOUNT
     * otherwise. Other resources chart rows from getExceptionRawData without fill, skipping rows
     * whose value is null.
     */
    public static Map<String, Double> getExceptionCountData(RequestInfo requestInfo) throws Exception {
        if (requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            String attribute;
            if(requestInfo.getRequestUrl().contains("rate")){
                attribute = "ERRORPERCENT";
            }
            else{
                attribute = "ERRORCOUNT";
            }
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, attribute);
        }
        List<Object[]> data = getExceptionRawData(requestInfo, "get.exc.graphdata.byexcid", false);
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }

    /**
     * A URL containing "rate" queries the apdex table for the scope. Otherwise the custom
     * "applogs_data" flag decides, and because it is unboxed it must be set. When true, rows read
     * from logs for the resource id are returned; when false, the exception table for the resource
     * type is selected. The table type is set on the context before getExceptionQuery reads it.
     */
    public static List<Object[]> getExceptionRawData(RequestInfo rInfo, String queryKey, boolean fillable) throws Exception {
        DataTableType dtType = null;
        if (rInfo.getRequestUrl().contains("rate")) {
            dtType = BaseDataHelper.getDataTableType(rInfo.getScope(), "apdex");
        }else {
          Boolean useApplogsData = (Boolean) rInfo.getCustom("applogs_data");
	      if(useApplogsData) {
	          return ExceptionDataHelper.getExceptionRawDataFromLogs(rInfo, rInfo.getResourceId());
	      }
	      else{
	          dtType = BaseDataHelper.getDataTableType(rInfo.getResourceType(), "exc");
	      }
        }
        rInfo.getPartitionContext().setDataTableType(dtType);
        String sql = getExceptionQuery(queryKey, rInfo);
        return SQLQueryAPI.getAsListOfFillableArray(sql, -1, fillable, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
    
   /**
    * Default entry point with the error-rate query key and no fill.
    */
   public static Map<String, Double> getTxnErrorRateData(RequestInfo rInfo) throws Exception {
         return getTxnErrorRateData(rInfo, "get.txn.graphdata.by.errorrate", false);
    }

    /**
     * Forces the raw data type as well as the apdex table, then builds through getErrorQuery. That
     * uses constructCommonQuery, so this table type is kept even for "rate" URLs.
     */
    public static Map<String, Double> getTxnErrorRateData(RequestInfo requestInfo, String queryKey, boolean fillable) throws Exception {
        DataTableType dataTableType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dataTableType);
        requestInfo.getPartitionContext().setDataType(DataType.RAW);
        String query = getErrorQuery(queryKey, requestInfo);
        List<Object[]> data = SQLQueryAPI.getAsListOfFillableArray(query, -1, fillable, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }

    /**
     * Same path as getExceptionCountData with the rate query key and no heavy-application
     * shortcut.
     */
    public static Map<String, Double> getExceptionRateData(RequestInfo requestInfo) throws Exception {
        List<Object[]> data = getExceptionRawData(requestInfo, "get.exc.graphdata.byexcrate", false);
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }
    
    /**
     * Returns two series from one row set: columns 1 and 2 against the time in column 0. They come
     * in the order the heavy path names WARNINGCOUNT then FATALCOUNT, and null values become 0
     * through constrMap.
     */
    public static List<Map<String,Double>> getExceptionInfoData(RequestInfo requestInfo) throws Exception{
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()){
            return InsightUtilApi.getDataMapListFromCasResult(requestInfo, new String[] { "WARNINGCOUNT","FATALCOUNT" });
        }
        
        List<Map<String, Double>> mapsList = new ArrayList<Map<String,Double>>();
        ArrayList<Object[]> dataSet = null;
        String queryKey = "get.excinfo.graphdata";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        mapsList.add(constrMap(dataSet, true, 0, 1));
        mapsList.add(constrMap(dataSet, true, 0, 2));
        return mapsList;
    }
    
    /**
     * Returns bytes in, bytes out, and a one-entry map holding "maxValue", the largest raw value
     * of either series. Both series are divided by the first element of the list from
     * StringUtils.getDataThroughputUnits. Example: with a maximum of 3000 and a divisor d, an
     * entry of 1500 becomes 1500/d while maxValue stays 3000.
     */
    public static List<Map<String, Double> > getDataThroughPutChart (RequestInfo requestInfo)  throws Exception{
        List<Map<String, Double>> mapsListFromCass = null;
        List<Map<String, Double>> mapsList = new ArrayList<Map<String,Double>>();
        Map<String,Double> mp = new HashMap<String,Double>();
        
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()){
            mapsListFromCass = InsightUtilApi.getDataMapListFromCasResult(requestInfo, new String[] { "BYTESIN","BYTESOUT" });
        }
        
        Map bytesin, bytesout;
        
        // The heavy path must yield at least two maps, bytes in at index 0 and bytes out at index
        // 1.
        if(mapsListFromCass !=  null) {
        	bytesin = mapsListFromCass.get(0);
        	bytesout = mapsListFromCass.get(1);
        }
        else {
        ArrayList<Object[]> dataSet = null;
        String queryKey = "get.datatp.graphdata";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        // "get.datatp.graphdata" takes the datatp branch of getQuery, which inserts the render
        // interval twice and builds with table index 5.
        String query = getQuery(queryKey, requestInfo, true);
        dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        bytesin  = constrMap(dataSet, true, 0, 1);
        bytesout = constrMap(dataSet, true, 0, 2);
        }
        
        Double maxValue = getMaxValue(bytesin);
        // Taking the maximum across both series gives them one shared unit, so they plot on the
        // same scale.
        maxValue = Math.max(maxValue, getMaxValue(bytesout));
        
        mp.put("maxValue", maxValue);
        
        List unitAndValue =  StringUtils.getDataThroughputUnits(maxValue);
        
        mapsList.add(convertToMaxValueUnits(bytesin, (Double)unitAndValue.get(0)));
        mapsList.add(convertToMaxValueUnits(bytesout, (Double)unitAndValue.get(0)));
        mapsList.add(mp);
        return mapsList;
    }

    /**
     * Returns 0 for a null or empty map, so an empty chart still yields a unit; otherwise returns
     * the largest value.
     */
    private static Double getMaxValue(Map mapObj) {
        if(mapObj == null || mapObj.isEmpty()) {
            return 0d;
        }
        return Collections.max(new ArrayList<Double>(mapObj.values()));
    }

    /**
     * Divides every value in place and returns the same map. put on an existing key only replaces
     * the value, so no entries are added or removed.
     */
    public static Map<String, Double>  convertToMaxValueUnits (Map<String, Double> map, Double conversionValue) {
        Iterator<Map.Entry<String, Double>> iter = map.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, Double> entry = iter.next(); 
            map.put(entry.getKey(), entry.getValue()/conversionValue);
        }
        return map;
    } 

    /**
     * With covert true the key column is a millisecond time formatted by the ISO formatter;
     * otherwise it is the column's string form. A null value becomes 0, an empty row set gives an
     * empty map, and rows sharing a key keep the last value.
     */
    public static Map<String, Double> constrMap(List<Object[]> dataSet, boolean covert, int keyIndex, int valueIndex) {
        Map<String, Double> data = new HashMap();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        if (dataSet.size() > 0) {
            for (Object[] temp : dataSet) {
                String collectionTime = covert ? local.format(Long.valueOf(new BigDecimal(temp[keyIndex].toString()).longValue())) : String.valueOf(temp[keyIndex]);
                data.put(collectionTime, (temp[valueIndex] == null) ? 0 : StringUtils.getAsDouble(temp[valueIndex]));
            }
        }
        return data;
    }

    /**
     * Scope-level throughput; the key contains "throughput", so getQueryForDBQueries inserts a
     * render interval and uses table index 4.
     */
    public static Map<String, Double> getDBThroughput(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.dbthroughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, requestInfo, false);
        return getResultAsMap(query, THROUGHPUT);
    }

    /**
     * Pairs overall response time with throughput, in that order.
     */
    public static List<Map<String, Double>> getResTimeAndThroughput(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList<Map<String, Double>>();
        mapsList.add(getJVMResponseTime(requestInfo));
        mapsList.add(getThroughput(requestInfo));
        return mapsList;
    }

    /**
     * Logs the SQL at FINE before running it on the raw-data adapter.
     */
    public static Map<String, Double> getResultAsMap(String query, String statName) throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch data for plotting {0} graph is {1}", new String[] { statName, query });
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(dataSet, statName);
    }

    /**
     * Returns raw rows without conversion, for callers that shape the data themselves.
     */
    public static List<Object[]> getResultAsArray(String query) throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch data for plotting {0}", new String[] { query });
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Rows with a null in column 1 are skipped rather than charted as 0, and a later row for the
     * same formatted time replaces an earlier one. Apdex and CPU values round to two decimals:
     * 0.8765 times 100 is 87.65, Math.round gives 88, and dividing by 100.0 gives 0.88.
     */
    public static Map<String, Double> loadDataSetToHashMapForTimeSeries(List<Object[]> dataSet, String statName) {
        HashMap<String, Double> dataSetHM = new HashMap();
        boolean isApdex = statName.equalsIgnoreCase(APDEX);
        boolean isCpuUtil = statName.equalsIgnoreCase(CPU_UTIL);
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            if (data[1] != null) {
                String collectionTime = local.format(Long.valueOf(new BigDecimal(data[0].toString()).longValue()));
                double value = StringUtils.getAsDouble(data[1].toString());
                value = (isApdex || isCpuUtil) ? Math.round(value * 100) / 100.0 : value;
                dataSetHM.put(collectionTime, value);
            }
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting {0} graph is {1}", new Object[] { statName, dataSetHM });
        return dataSetHM;
    }
    
    /**
     * Groups rows of time, id and count into one series per id, summing counts that share an id
     * and time: rows (t, 5, 2) and (t, 5, 3) give 5.0 at t under "5". An id missing from
     * exceptionIdList is filed under the list's last entry, which after grouping is the
     * comma-joined others key. The list must not be empty whenever such an id can appear, since
     * get(size - 1) would then fail.
     */
    public static Map<String, Map<String,Double>> loadDataSetToHashMapForTimeSeriesForExceptions(List<Object[]> dataSet, List<String> exceptionIdList) throws Exception {
        Map<String, Map<String,Double>> resultMap = new HashMap<String, Map<String,Double>>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            String excIdStr = String.valueOf(data[1]);
            excIdStr = exceptionIdList.contains(excIdStr) ? excIdStr : exceptionIdList.get(exceptionIdList.size()-1);
            String collectionTime = local.format(Long.valueOf(new BigDecimal(data[0].toString()).longValue()));
            double value = StringUtils.getAsDouble(data[2].toString());
                if (resultMap.containsKey(excIdStr)) {
                    if (resultMap.get(excIdStr).containsKey(collectionTime)) {
                        value += resultMap.get(excIdStr).get(collectionTime);
                    }
                    resultMap.get(excIdStr).put(collectionTime, value);
                }
                else {
                    Map<String, Double> timeVsCountMap = new HashMap<String, Double>();
                    timeVsCountMap.put(collectionTime, value);
                    resultMap.put(excIdStr, timeVsCountMap);
                }
        }
        return resultMap;
    }
    
    /**
     * Loads log data into a map of [timeStamp, elementCount], with timestamps grouped into render interval buckets.
     * @param jsonData log query result
     * @param renderInterval bucket size in milliseconds
     */
    public static Map<String,Double> loadLogDataToHashMapForTimeSeries(JSONArray jsonData,long renderInterval) {
        HashMap<String, Double> dataMap = new HashMap();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object eachResult : jsonData) {
            JSONObject jsonResult = (JSONObject) eachResult;
            Double collTime = StringUtils.getAsDouble(jsonResult.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
            // With a 60000 ms bucket, a time of 125000 divides to about 2.08, floors to 2 and
            // becomes 120000.
            collTime = (Math.floor(collTime/renderInterval))*renderInterval; // round down to the start of its bucket
            String collectionTime = local.format(collTime);
            // Entries falling in the same bucket keep the count of the last one read; counts are
            // not summed.
            dataMap.put(collectionTime, StringUtils.getAsDouble(jsonResult.get(APMInsightConstants.APM_APPLOG_KEYS.elementscount.name())));
        }
        return dataMap;
    }

    /**
     * Column 0 is the time. Type 1 charts column 1 as is, type 2 charts column 2 divided by column
     * 1, and any other type charts 0. Example: type 2 with 100 and 4 gives 25.0, while a zero in
     * column 1 gives Infinity or NaN from double division. Rows with a null in column 1 are
     * skipped for every type.
     */
    public static Map<String, Double> getAppParamsResultAsMap(String query, String statName, int type) throws Exception {
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        HashMap<String, Double> dataSetHM = new HashMap();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            if (data[1] != null) {
                String collectionTime = local.format(Long.valueOf(new BigDecimal(data[0].toString()).longValue()));
                double value = StringUtils.getAsDouble(data[1].toString());
                if (type == 1) {
                    value = value;
                }
                else if (type == 2 ) {
                    value = StringUtils.getAsDouble(data[2].toString())/value;
                }
                else {
                    value = 0;
                }
                
                dataSetHM.put(collectionTime, value);
            }
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting {0} graph is {1}", new Object[] { statName, dataSetHM });
        return dataSetHM;
    }

    /**
     * Defaults the day shift to zero.
     */
    public static String constructCommonQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        return constructCommonQuery(queryKey, queryParams, requestInfo, tableNameIndex, 0l);
    }

    /**
     * Shifts the time window by dayDiffMillis through getDaysDiffTimePair. Unlike constructQuery,
     * it never switches the table type for "rate" URLs.
     */
    public static String constructCommonQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex, long dayDiffMillis) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Long[] time = requestInfo.getDaysDiffTimePair(dayDiffMillis);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        return qC.constructQuery(queryKey, context, queryParams, tableNameIndex);
    }

    /**
     * Zero day shift.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        return constructQuery(queryKey, queryParams, requestInfo, tableNameIndex, 0L);
    }

    /**
     * For URLs containing "rate" the context is switched to the scope's apdex table after
     * lookupInfo has already been read. The constructor therefore gets the caller's lookup info,
     * while constructQuery receives the switched context.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex, long dayDiffMillis) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        if(requestInfo.getRequestUrl().contains("rate")) {
            DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "apdex");
            context.setDataTableType(dtType);
        }
        Long[] time = requestInfo.getDaysDiffTimePair(dayDiffMillis);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        return qC.constructQuery(queryKey, context, queryParams, tableNameIndex);
    }

    /**
     * With the id column the base array is {0, r, r, null, idColumn, resId, parentId} plus five
     * tail values, with the null at index 3. A key containing "throughput" inserts r at index 3,
     * moving the null to 4; a "datatp" key inserts at 3 and then at 4, moving it to 5. Each branch
     * passes the matching table index. Otherwise a set "isBgn" flag zeroes slot 5, which holds the
     * resource parameter when the id column is included and the parent parameter when it is not.
     */
    public static String getQuery(String queryKey, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForQueryConstructor(requestInfo, includeIdColumnName);
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 3), requestInfo, 4);
        }
        else if(queryKey.contains(DATA_THROUGHPUT)) {
            queryParams = getQueryParamsForThroughput(queryParams, requestInfo, 3);
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 4), requestInfo, 5);
        }
        else if(requestInfo.getCustom("isBgn")!=null && (Boolean) requestInfo.getCustom("isBgn") ){
            queryParams[5]=0L;
        }
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * Places the render interval at location, shifting each later parameter, including a
     * placeholder at or after it, one position right.
     */
    public static Object[] getQueryParamsForThroughput(Object[] queryParams, RequestInfo requestInfo, int location) throws Exception {
        return ArrayUtils.insertElement(queryParams, requestInfo.getRenderInterval(), location);
    }

    /**
     * Like getQuery but for db tables; only throughput keys get the inserted interval and table
     * index 4.
     */
    public static String getQueryForDBQueries(String queryKey, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForDBQueries(requestInfo, includeIdColumnName);
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 3), requestInfo, 4);
        }
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * Base parameters with a zero day shift, followed by the shared tail of window, negated shift
     * and two intervals.
     */
    public static Object[] getQueryParamsForQueryConstructor(RequestInfo requestInfo, boolean includeIdColumnName) {
        Object[] params = getQueryParamsForQueryConstructor(requestInfo, includeIdColumnName, 0);
        return addAdditionalParams(params, requestInfo, 0);
    }

    /**
     * The resource and parent parameters depend on scope. Serverless takes them from
     * processParamsForApp and BaseDataHelper. A scope equal to the resource type uses the
     * application id as parent with the processed resource. An application scope over another
     * resource type takes the BaseDataHelper parent, and anything else keeps resource id and scope
     * id. With the id column on a COMPONENT resource, the id becomes the ids of every component
     * sharing its name.
     */
    public static Object[] getQueryParamsForQueryConstructor(RequestInfo requestInfo, boolean includeIdColumnName, long dayDiffMillis) {
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = requestInfo.getResourceId();
        Object parentIdParam = requestInfo.getScopeId();
        long applicationId = requestInfo.getApplicationId();
        if (requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
            resIdParam = processParamsForApp(requestInfo);
	        parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }
        else if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
            resIdParam = processParamsForApp(requestInfo);
        }
        else {
            if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
                parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
            }
        }

        if (includeIdColumnName) {
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            if(requestInfo.getResourceType().equals(ResourceType.COMPONENT)){
                resIdParam=APMInsightDBUtil.getComponentIdsForType(applicationId, APMInsightDBUtil.getComponentNameById(applicationId, StringUtils.getAsLong(resIdParam)));
            }
            return new Object[] { dayDiffMillis, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam};
        }
        return new Object[] { dayDiffMillis, rInterval, rInterval, null, resIdParam, parentIdParam};
    }

    /**
     * Zero-shift db parameters followed by the shared tail.
     */
    public static Object[] getQueryParamsForDBQueries(RequestInfo requestInfo, boolean includeIdColumnName) {
        Object[] params = getQueryParamsForDBQueries(requestInfo, includeIdColumnName, 0);
        return addAdditionalParams(params, requestInfo, 0);
    }

    /**
     * There is no parent parameter, and the resource parameter always comes from
     * processParamsForApp. The tail added later therefore starts at index 6 with the id column and
     * at index 5 without it.
     */
    public static Object[] getQueryParamsForDBQueries(RequestInfo requestInfo, boolean includeIdColumnName, long dayDiffMillis) {
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = processParamsForApp(requestInfo);

        if (includeIdColumnName) {
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            return new Object[] { dayDiffMillis, rInterval, rInterval, null, idColumnName, resIdParam };
        }
        return new Object[] { dayDiffMillis, rInterval, rInterval, null, resIdParam };
    }

    /**
     * Copies params and then the window tail into a new array, leaving both inputs unchanged.
     */
    public static Object[] addAdditionalParams(Object[] params, RequestInfo requestInfo, long dayDiffMillis) {
        Object[] tail = getQueryAdditionalParameters(requestInfo, dayDiffMillis);
        Object[] finalParams = new Object[params.length + tail.length];
        System.arraycopy(params, 0, finalParams, 0, params.length);
        System.arraycopy(tail, 0, finalParams, params.length, tail.length);
        return finalParams;
    }

    /**
     * Example: with a shift of 1000 and a window of 5000 to 9000, the tail is {6000, 10000, -1000,
     * r, r}.
     */
    public static Object[] getQueryAdditionalParameters(RequestInfo requestInfo, long dayDiffMillis) {
        Long[] time = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        return new Object[] { time[0] + dayDiffMillis, time[1] + dayDiffMillis, -dayDiffMillis, rInterval, rInterval };
    }

    /**
     * Only an application scope changes the key, by appending a dot and the application's short
     * name; other scopes get the key back unchanged.
     */
    public static String getQueryKeyForScope(String queryKey, RequestInfo requestInfo) {
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            queryKey = queryKey + "." + ResourceType.APPLICATION.getShortName();
        }
        return queryKey;
    }

    /**
     * Outside application and serverless scopes the result is the scope id as a string. Inside
     * them the request's sub-resource parameter is returned. The exception is the
     * VALUE_AS_VARIABLENAME marker, which is replaced by the current table's id column name when
     * that name matches the instance apdex table's, ignoring case.
     */
    protected static String processParamsForApp(RequestInfo requestInfo) {
        if (!requestInfo.getScope().equals(ResourceType.APPLICATION) && !requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
            return String.valueOf(requestInfo.getScopeId());
        }
        String resIdParam = requestInfo.checkAndGetSubResourceParam(true);
        if (resIdParam.equals(RequestInfo.VALUE_AS_VARIABLENAME)) {
            if (requestInfo.getPartitionContext() != null && requestInfo.getPartitionContext().getDataTableType() != null) {
                String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
                if (idColumnName != null && idColumnName.equalsIgnoreCase(APMDataTableType.INS_APDEX_DATA.getIdColumnName())) {
                    return idColumnName;
                }
            }
        }
        return resIdParam;
    }

    /**
     * Exception parameters plus the shared tail, built through constructQuery, so "rate" URLs
     * switch to the apdex table.
     */
    public static String getExceptionQuery(String queryKey, RequestInfo requestInfo) throws Exception {
        Object[] queryParams = getQueryParamsForException(requestInfo);
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * A positive resource id filters one exception; otherwise the exceptionid column name is
     * passed in its place. For "rate" URLs only five values go out, leaving out the resource and
     * the HTTP flag. An application scope swaps the scope id for the sub-resource parameter.
     */
    public static Object[] getQueryParamsForException(RequestInfo requestInfo) {

        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = requestInfo.getResourceId() > 0 ? requestInfo.getResourceId() : RawTableSchema.Column.exceptionid.name();
        Object ids = requestInfo.getScopeId();
        int isHttpCode = requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0;

        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            ids = requestInfo.checkAndGetSubResourceParam();
        }
        return requestInfo.getRequestUrl().contains("rate") ? new Object[] { 0, rInterval, rInterval, null, ids } : new Object[] { 0, rInterval, rInterval, null, ids, resIdParam, isHttpCode };
    }
    
    /**
     * Uses constructCommonQuery, so the table set by the caller is kept whatever the URL.
     */
    public static String getErrorQuery(String queryKey, RequestInfo requestInfo) throws Exception {
    	    Object[] queryParams = getQueryParamsForError(requestInfo);
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructCommonQuery(queryKey, queryParams, requestInfo, 3);
    }

	/**
	 * Unlike the exception parameters, the resource id goes out as is, even when zero, and no HTTP
	 * flag follows.
	 */
	public static Object[] getQueryParamsForError(RequestInfo requestInfo) {

		long rInterval = requestInfo.getRenderInterval();
		Object resId = requestInfo.getResourceId();
		Object ids = requestInfo.getScopeId();

		if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
			ids = requestInfo.checkAndGetSubResourceParam();
		}
		return new Object[] { 0, rInterval, rInterval, null, ids, resId };
	}

    /**
     * A missing key becomes the string "null", and a missing or null value stays null rather than
     * turning into 0 as in the list form of constrMap.
     */
    public static Map<String, Double> constrMap(JSONArray dataSet, String key, String value) {
        Map<String, Double> data = new HashMap();
        for (Object each : dataSet) {
            JSONObject json = (JSONObject) each;
            String tempKey = String.valueOf(json.get(key));
            Double tempValue = (json.get(value) == null) ? null : StringUtils.getAsDouble(json.get(value));
            data.put(tempKey, tempValue);
        }
        return data;
    }

    /**
     * An application scope replaces the scope id with the sub-resource parameter. The parameter
     * key sits right after the null placeholder at index 3, the table index passed.
     */
    public static String getParamValueQuery(RequestInfo requestInfo, Object parameterKey) throws Exception {
        long renderInterval = requestInfo.getRenderInterval();
        Object resourceId = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            resourceId = requestInfo.checkAndGetSubResourceParam();
        }
        Object[] queryParams = new Object[] { 0, renderInterval, renderInterval, null, parameterKey, resourceId };
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructQuery("get.paramvalue.graphdata", queryParams, requestInfo, 3);
    }

    /**
     * paramType picks the conversion in getAppParamsResultAsMap: 1 gives raw values, 2 gives
     * column 2 over column 1, and anything else gives 0.
     */
    public static Map<String, Double> getParamValue(RequestInfo requestInfo, int paramType) throws Exception {
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "appparam");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getParamValueQuery(requestInfo, requestInfo.getResourceId());
        return getAppParamsResultAsMap(query, PARAMVALUE, paramType);
    }
    
    /**
     * Reads element counts through ApplogsQueryAPI for the object id held in the "subCategoryId"
     * custom value, over the request's time window. A null result gives an empty map.
     */
    public static Map<String, Double> getElementSizeGraphData(RequestInfo requestInfo) throws Exception {
        long renderInterval = requestInfo.getRenderInterval();
        Long memleakId = StringUtils.getAsLong(requestInfo.getCustom("subCategoryId"));
        Object[] queryParams = new Object[]{"s247apmleakobjgrowth",requestInfo.getApplicationId(),APMInsightConstants.APM_APPLOG_KEYS.objectid.name()+"="+memleakId};
	    String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id",queryParams);
	    JSONArray queryResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjgrowth", query, requestInfo.getTimePair(), "ASC", 50);
		if (queryResult != null) {
			// Multiplies the render interval by 60 and 1000 to give the millisecond bucket width
			// that loadLogDataToHashMapForTimeSeries expects.
			return loadLogDataToHashMapForTimeSeries(queryResult,renderInterval * 60L * 1000L);
	    }
		return new HashMap();
	}
    
    /**
     * Builds per-exception time series where the key is the time instance and the value is the count of exceptions in that interval.
     * Rows with the same exception id are summed.
     * When there are more than 10 exceptions, those after the first nine are grouped into a single "others" series.
     * @param requestInfo
     * @param exceptionNames filled with the name of each returned series
     * @param distinctExceptions
     * @return one time series per exception, followed by the others and overall series
     * @throws Exception 
     */
    public static List<Map<String,Double>> getExceptionVsCountGraphData(RequestInfo requestInfo,String[] exceptionNames,List<Object[]> distinctExceptions)  throws Exception{
        // exceptionNames needs one slot per returned series, including the others and overall
        // ones, which is at most eleven. Labels follow the HashMap iteration order of the grouped
        // series, not the order of distinctExceptions.
        List<Map<String,Double>> result = new ArrayList<Map<String,Double>>();
        List<String> exceptionIdList = new ArrayList<String>();
        for (Object[] exceptionData : distinctExceptions) {
            exceptionIdList.add(String.valueOf(exceptionData[0]));
        }
        if (exceptionIdList.size() > 10) {
	        // Example: eleven ids a0 to a10 become a0 to a8 followed by "a9,a10". Rows for a9 and
	        // a10 are not in the list, so loadDataSetToHashMapForTimeSeriesForExceptions files
	        // them under that last key.
	        exceptionIdList.add(9,StringUtils.getAsCSV(exceptionIdList.subList(9, exceptionIdList.size()), false));
            exceptionIdList = exceptionIdList.subList(0, 10);
        }
        // Metadata keyed by exception id. Every id charted on its own must have an entry here,
        // because its JSON is converted to ExceptionInfo for the label.
        Map<String, String> exceptionIdVsObj = ResourceType.EXCEPTION.getMetaInfoMap(requestInfo.getApplicationId());
        PartitionContext context = requestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        context.setDataTableType(dtType);
        Long[] timePair = requestInfo.getTimePair();
        long renderInterval = requestInfo.getRenderInterval();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timePair);
        Object resourceId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.checkAndGetSubResourceParam() : requestInfo.getScopeId();
        // The id filter is the comma-joined list, which also contains the nested others key, so
        // every distinct id is queried. The 0 at index 6 sits where getQueryParamsForException
        // puts its HTTP flag; getErrorVsCountGraphData passes 1 there.
        String query =  qC.constructQuery("get.exc.count.graphdata.byexcid", context,
        		new Object[] { 0, renderInterval, renderInterval, null, resourceId, StringUtils.getAsCSV(exceptionIdList, false),0,timePair[0],  timePair[1], 0, renderInterval, renderInterval });
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<String,Map<String,Double>> timeSeriesMap=loadDataSetToHashMapForTimeSeriesForExceptions(dataSet, exceptionIdList);
        Iterator itr = timeSeriesMap.entrySet().iterator();
        Map<String,Double> othersTimeSeries = new HashMap<>();
        int index = 0;
        while(itr.hasNext()) {
        	Map.Entry<String, Map<String,Double>> timeSeriesEntry = (Map.Entry<String, Map<String,Double>>)itr.next();
        	String excId=timeSeriesEntry.getKey();
        	// The others key is the only key containing a comma, so it is held back and added
        	// after the individual series.
        	if (excId.contains(",")) {
        		othersTimeSeries = timeSeriesEntry.getValue();
        			continue;
        		}
        	ExceptionInfo excInfo = JSONConverter.getDataAsObject(exceptionIdVsObj.get(excId), ExceptionInfo.class);
			exceptionNames[index++] = excInfo.getExceptionName();
        	result.add(timeSeriesEntry.getValue());
        }
        // The others series is added only when a grouped id had rows, and the overall label always
        // takes the next free slot.
        if (!othersTimeSeries.isEmpty() ) {
            exceptionNames[index++] = I18NHandlerApi.getString("apminsight.others");
            result.add(othersTimeSeries);
        }
        // The overall series comes from getExceptionCountData, which on its query path sets its
        // own table type on the shared context after ERRORS_RAW was used here.
        exceptionNames[index] = I18NHandlerApi.getString("apminsight.all");
        result.add(getExceptionCountData(requestInfo));
        return result;
    }
    
    /**
     * Same grouping as getExceptionVsCountGraphData but for error codes: the codes themselves
     * become labels with no metadata lookup, and grouping starts above nine codes instead of ten.
     */
    public static List<Map<String,Double>> getErrorVsCountGraphData(RequestInfo requestInfo,String[] errorCodes,List<Object[]> distinctErrors)  throws Exception{
        List<Map<String,Double>> result = new ArrayList<Map<String,Double>>();
        List<String> errorCodeList = new ArrayList<String>();
        for (Object[] errorData : distinctErrors) {
            errorCodeList.add(String.valueOf(errorData[0]));
        }
        // With eleven codes c0 to c10, the list becomes c0 to c8 followed by "c9,c10".
        if (errorCodeList.size() > 9) {
	        errorCodeList.add(9,StringUtils.getAsCSV(errorCodeList.subList(9, errorCodeList.size()), false));
            errorCodeList = errorCodeList.subList(0, 10);
        }
        PartitionContext context = requestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.ERRORS_RAW;
        context.setDataTableType(dtType);
        Long[] timePair = requestInfo.getTimePair();
        long renderInterval = requestInfo.getRenderInterval();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timePair);
        Object resourceId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.checkAndGetSubResourceParam() : requestInfo.getScopeId();
        // Passes 1 at index 6, where the exception variant passes 0.
        String query =  qC.constructQuery("get.exc.count.graphdata.byexcid", context,
        		new Object[] { 0, renderInterval, renderInterval, null, resourceId, StringUtils.getAsCSV(errorCodeList, false),1,timePair[0],  timePair[1], 0, renderInterval, renderInterval });
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<String,Map<String,Double>> timeSeriesMap=loadDataSetToHashMapForTimeSeriesForExceptions(dataSet, errorCodeList);
        Iterator itr = timeSeriesMap.entrySet().iterator();
        Map<String,Double> othersTimeSeries = new HashMap<>();
        int index = 0;
        while(itr.hasNext()) {
        	Map.Entry<String, Map<String,Double>> timeSeriesEntry = (Map.Entry<String, Map<String,Double>>)itr.next();
        	if(timeSeriesEntry.getKey().contains(",")) {
        		othersTimeSeries=timeSeriesEntry.getValue();
        		continue;
        	}
        	errorCodes[index++]=timeSeriesEntry.getKey();
        	result.add(timeSeriesEntry.getValue());
        }
        if (!othersTimeSeries.isEmpty() ) {
            errorCodes[index++] = I18NHandlerApi.getString("apminsight.others");
            result.add(othersTimeSeries);
        }
        errorCodes[index] = I18NHandlerApi.getString("apminsight.all");
        result.add(getExceptionCountData(requestInfo));
        return result;
    }
}
