/*
 * Serves view endpoints that read trace and span records from the application-log store through
 * OtelApplogsDataHelper and InsightUtilApi, and reshape them into maps, JSON arrays and chart
 * objects. Most methods first build a RequestInfo from the request URI and API_VIEW_URL_PATTERN,
 * run a named SQL query scoped to its time pair, then walk grouped rows whose breakdown sits in a
 * nested "Value(s)" array, often split by an "error" flag. Methods that chart their results hand
 * the reshaped lists to the graph instance from GraphsAPI. The class has no fields, so calls share
 * no state; on failure a method either logs and returns an empty result, routes the exception to
 * handleApiException, or lets it propagate.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.OtelServiceStatusInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.OtelApplogsDataHelper;
import com.me.apminsight.client.api.data.helpers.OtelServiceMap;
import com.me.apminsight.client.api.data.helpers.OtelTraceData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Relies on constructRequestInfo, API_VIEW_URL_PATTERN and handleApiException, which are used
 * unqualified and not declared here. Every member is static except getTraceRecordsByResourceArn.
 */
public class S247ServerlessApplogsAPI extends APMInsightBaseAPI
{
    /**
     * Builds a parent/child edge list for one transaction. For example, the row {resource_hash:
     * h2, count: 5, Value(s): [{origin_hash: h1, avg(duration): 12.5, count: 5}]} becomes {child:
     * h2, total: 5, root: false, parents: [{parent: h1, avgrt: 12.5, count: 5}]}. On an exception
     * the entries built so far are returned after logging.
     */
    public static Object getMappingDetails(String requestURI,String txn) {
        JSONArray result = new JSONArray();
        try {
            JSONArray queryResult = OtelApplogsDataHelper.getMappingDetailsData(requestURI, txn);
            for (Object i:queryResult) {
                HashMap<String,Object> res = new HashMap<>();
                JSONObject item = (JSONObject)i;
                res.put("child",item.get("resource_hash"));
                res.put("total",item.get("count"));
                JSONArray values = (JSONArray)item.get("Value(s)");
                ArrayList<HashMap<String,Object>> parents = new ArrayList<>();
                if(values.isEmpty()){   // If root
                    res.put("root",true);
                }
                else {                  // if not root
                    res.put("root", false);
                    for(Object v:values){
                        HashMap<String,Object> parent = new HashMap<>();
                        JSONObject val = (JSONObject) v;
                        parent.put("parent",val.get("origin_hash"));
                        parent.put("avgrt",val.get("avg(duration)"));
                        parent.put("count",val.get("count"));
                        parents.add(parent);
                    }
                }
                // Root entries also get this key, holding an empty list, so readers can iterate
                // parents without checking root first.
                res.put("parents",parents);
                result.add(res);
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching ",e);
        }
        return result;
    }
    /**
     * Delegates the graph walk to OtelServiceMap. If building the request or the map fails, the
     * FlowMapData created up front is serialised instead, so the caller still receives a
     * JSONObject.
     */
    public static JSONObject getServiceMappingDetails(String requestURI,String txn, String service_name) 
    {
        FlowMapData graphData = new FlowMapData();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            OtelServiceMap serviceMap = new OtelServiceMap(requestInfo, txn, service_name);
            graphData = serviceMap.getMappingDetails();
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching service mapping ",e);
        }
        return graphData.toJSON();
    }

    /**
     * Turns the error-split rows of each duration bucket into [duration, success, error] triples
     * and renders them as an error histogram. Returns an empty JSONObject after logging any
     * exception.
     */
    public static JSONObject getErrorCountOverRespTime(String requestURI, String queryCondition)
    {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            JSONArray queryResult = OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo, queryCondition, "logs.get.error.count.over.resptime");
            return constructChartData(getErrCountVsTCountList(queryResult), requestInfo);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching ",e);
        }
        return new JSONObject();
    }
    /**
     * Merges two queries into one map keyed by URL: the first gives totalcount, successcount,
     * errorcount and errorPercentage, the second adds lastCT and avgrt. On an exception the partly
     * merged map is returned after logging.
     */
    public static Map<String,Map> getErrorCountByTxn(String requestURI,String queryCondition){
        Map<String,Map> finalMap =new HashMap<>();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            JSONArray queryResult = OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo, queryCondition, "logs.get.error.count.by.txn");
            for(Object eachData:queryResult){
                JSONObject each = (JSONObject) eachData;
                JSONArray values = (JSONArray) each.get("Value(s)");
                Map<String,Object> valueMap =new HashMap<>();
                Long totalCount = StringUtils.getAsLong(each.get("count"));
                valueMap.put("totalcount", totalCount);
                // Stays 0 unless an error entry is seen; a URL with no error entry gets neither an
                // errorcount nor an errorPercentage key.
                int pert =0;
                for(Object value:values) {
                    JSONObject item = (JSONObject) value;
                    Long count = StringUtils.getAsLong(item.get("count"));
                    // Comparing toString() with "true" counts both a Boolean true and the string
                    // "true" as errors.
                    if(item.get("error").toString().equals("true")){
                        valueMap.put("errorcount", count);
                        // Example: 7 errors out of 200 gives 3.5f, which Math.round(float) rounds
                        // up to 4.
                        pert=Math.round(count * 100.0f / totalCount);
                        valueMap.put("errorPercentage",pert);
                    }else {
                        valueMap.put("successcount", count);
                    }
                }
                // A URL that appears in more than one row keeps only the values from the last of
                // those rows.
                finalMap.put((each.get("url").toString()), valueMap);
            }
            JSONArray avgResult = OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
            for(Object eachData:avgResult){
                JSONObject each = (JSONObject) eachData;
                Map<String,Object> valueMap =new HashMap<>();
                // lastCT is the most recent end_time of the URL, taken from max(end_time).
                valueMap.put("lastCT", StringUtils.getAsLong(each.get("max(end_time)")));
                valueMap.put("avgrt",each.get("avg(duration)"));
                // Adds lastCT and avgrt to the entry that the first loop created for the same URL,
                // which is why the error-count pass must run before this one.
                finalMap.get(each.get("url")).putAll(valueMap);
            }
        }catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching ",e);
        }
        return finalMap;
    }

    /**
     * Returns the per-transaction average rows unchanged, or an empty JSONArray after logging a
     * failure.
     */
    public static JSONArray getAvgRespTimeByTxn(String requestURI,String queryCondition){
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            return OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
        }catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching ",e);
            return new JSONArray();
        }
    }

    /**
     * The return type depends on the input. A null txnName gives the raw per-transaction rows as a
     * JSONArray. A name gives an error histogram JSONObject for that transaction. Any exception
     * gives an empty ArrayList.
     */
    public static Object getAvgRespTimeForTxn(String requestURI, String txnName,String queryCondition) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            if (txnName == null) {
                return OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
            } else {
                JSONArray queryResult = OtelApplogsDataHelper.getAvgErrorRespTimeForTxnData(requestInfo,queryCondition,txnName);
                return constructChartData(getErrCountVsTCountList(queryResult), requestInfo);

            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception fetching ",e);
        }
        return new ArrayList<>();
    }
    /**
     * Converts each bucket row into [duration, total − errors, errors]. For example, duration 100
     * and count 40 with Value(s) [{error: false, count: 37}, {error: true, count: 3}] gives [100,
     * 37.0, 3.0]. The order must match the {"Success", "Error"} labels in constructChartData.
     */
    private static List<ArrayList<Object>> getErrCountVsTCountList(JSONArray queryResult)
    {
        List<ArrayList<Object>> result = new ArrayList<>();
        for (Object eachData : queryResult)
        {
            // Starts at 0.0 so that a bucket with no error entry reports its whole count as
            // success.
            Double errorCount=0.0;
            JSONObject each = (JSONObject) eachData;
            ArrayList<Object> data = new ArrayList<>();
            JSONArray values = (JSONArray) each.get("Value(s)");
            data.add(each.get("duration"));
            Double totalCount = StringUtils.getAsDouble(each.get("count"));
            for(Object value:values) {
                JSONObject item = (JSONObject) value;
                Double count = StringUtils.getAsDouble(item.get("count"));
                if(item.get("error").toString().equals("true")){
                    errorCount=count;
                }
            }
            data.add(totalCount-errorCount);
            data.add(errorCount);
            result.add(data);
        }
        return result;
    }

    /**
     * Pages hold 15 records. A null page or page 0 asks for "0-15". Page 1 gives start 16 and end
     * 30, so "16-30". Page 2 gives "31-45".
     */
    public static Object getTraceRecords(String requestURI,String queryCondition,Integer page) throws Exception{
        try {
            page = page == null ? 0 : page;
            String limits;
            if(page==0){
                limits="0-15";
            }
            else{
                Integer start = page * 15 +1;
                Integer end = start + 14;
                // Because start.toString() is a String, the char '-' is appended as text rather
                // than added as a number.
                limits = start.toString() +'-' + end.toString();
            }
            return OtelApplogsDataHelper.getTraceRecordsData(requestURI,queryCondition,limits);
        } catch (Exception e) {
            // Exceptions, including those from the data helper, are turned into the response of
            // handleApiException instead of being thrown.
            return handleApiException(e);
        }
    }

    /**
     * Renders an ERRORHISTO chart whose two series take their values, in order, from the second
     * and third element of each dataSet entry.
     */
    private static JSONObject constructChartData(List<ArrayList<Object>> dataSet, RequestInfo requestInfo) throws Exception {
        return GraphsAPI.getGraphInstance(requestInfo).getHistoChart(dataSet, GraphInterface.GraphType.ERRORHISTO, new String[]{"Success", "Error"});
    }
    /**
     * Builds three donut charts per resource name and returns them in this order: average response
     * time, request count and error percentage. For example, count 50 with Value(s) [{error:
     * false, sum(duration): 800, count: 45}, {error: true, sum(duration): 200, count: 5}] gives
     * avg 1000/50 = 20.0, count 50.0 and error 5/50×100 = 10.0.
     */
    public static Object getErrorCountByTxnChart(String requestURI,String queryCondition) throws Exception {
        JSONArray result = new JSONArray();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            JSONArray queryResult =  OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo, queryCondition, "logs.get.donutChart.by.txn");
            List<ArrayList<Object>> avg = new ArrayList<ArrayList<Object>>();
            List<ArrayList<Object>> count = new ArrayList<ArrayList<Object>>();
            List<ArrayList<Object>> errPert = new ArrayList<ArrayList<Object>>();
            for(Object i:queryResult) {
                ArrayList<Object> avgrt = new ArrayList<Object>();
                ArrayList<Object> totalCount = new ArrayList<Object>();
                ArrayList<Object> err = new ArrayList<Object>();
                JSONObject item = (JSONObject) i;
                String name = item.get("resource_name").toString();
                double tc = StringUtils.getAsDouble(item.get("count"));
                JSONArray values = (JSONArray) item.get("Value(s)");
                double avgtt = 0.0;
                int ec = 0;
                for (Object val : values) {
                    JSONObject value = (JSONObject) val;
                    // Summing sum(duration) over both the error and the success entries gives the
                    // total time that is divided by count below.
                    avgtt += StringUtils.getAsDouble(value.get("sum(duration)"));
                    if (value.get("error").toString().equals("true")) {
                        ec = StringUtils.getAsInteger(value.get("count"));
                    }
                }
                avgrt.add(name);
                avgrt.add(avgtt/tc);
                totalCount.add(name);
                totalCount.add(tc);
                err.add(name);
                // ec is an int but tc is a double, so the division is done in floating point and a
                // small error count is not cut to zero.
                err.add((ec/tc)*100.0);
                avg.add(avgrt);
                count.add(totalCount);
                errPert.add(err);
            }
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(avg, GraphInterface.GraphType.AVGRTDONUT));
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(count, GraphInterface.GraphType.COUNTDONUT));
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(errPert, GraphInterface.GraphType.ERRORDONUT));
            return result;
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Uses the non-Otel path of processRecordsByResource, so durations are rounded to two decimals
     * and name, type and host_name are left out. This method has no catch, so query failures reach
     * the caller.
     */
    public static Object getTraceRecordsByResource(String requestURI,String queryCondition,String resName) throws Exception {
        JSONArray queryResult = OtelApplogsDataHelper.getTraceRecordsByResourceData(requestURI, queryCondition, resName);
        return processRecordsByResource(queryResult,false);
    }
    /**
     * Each row is one trace, and its Value(s) holds two levels: an outer split by origin and,
     * under each origin, an inner split by error flag. The error counts and sum(duration) of every
     * inner entry are added into error and rt for the trace.
     */
    public static Object getSpanRecordsByResource(String requestURI,String queryCondition,String resName) throws Exception {
        JSONArray queryResult = OtelApplogsDataHelper.getSpanRecordsByResourceData(requestURI, queryCondition, resName);
        JSONArray result = new JSONArray();
        for(Object i:queryResult){
            Map<String, Object> txnList = new HashMap<>();
            JSONObject item = (JSONObject) i;
            Long count = StringUtils.getAsLong(item.get("count"));
            txnList.put("count",count);
            // Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235 and gives 12.35.
            txnList.put("avgrt",(Math.round(Double.valueOf(item.get("avg(duration)").toString())*100.0)/100.0));
            txnList.put("trace_id",item.get("trace_id"));
            txnList.put("start_time",item.get("start_time"));
            txnList.put("duration",item.get("duration"));
            JSONArray values = (JSONArray)item.get("Value(s)");
            Double sumRt = 0.0;
            int error = 0;
            for(Object val:values){
                JSONObject value = (JSONObject)val;
                // When several origins carry a name, the url field keeps the last one seen.
                if(value.get("origin_name")!=null){
                    txnList.put("url",value.get("origin_name"));
                }
                JSONArray errorSplit = (JSONArray) value.get("Value(s)");
                for(Object e : errorSplit){
                    JSONObject err = (JSONObject) e;
                    if(err.get("error").toString().equals("true")){
                        error += StringUtils.getAsInteger(err.get("count"));
                    }
                    sumRt = sumRt + StringUtils.getAsDouble(err.get("sum(duration)"));
                }
            }
            txnList.put("error",error);
            txnList.put("rt",Math.round(sumRt*100.0)/100.0);
            result.add(txnList);
        }
        return result;
    }

    /**
     * Wraps the rows in a summary {service, serviceType, totalCount, errCount, list}. service,
     * serviceType and totalCount, the number of rows, come from the first row. For an empty
     * result, only errCount 0 and an empty list are present.
     */
    private static Object processRecordsByResource(JSONArray queryResult,boolean isOtel) throws Exception
    {
        try {
            JSONArray result = new JSONArray();
            Map<String, Object> data = new HashMap<>();
            int errcount = 0;
            int itr = 0;
            for (Object i : queryResult) {
                Map<String, Object> item = (Map<String, Object>) i;
                Map<String, Object> txnList = new HashMap<>();
                Object error = item.get("error");
                // itr only marks the first row; after the first pass it stays 1.
                if (itr == 0) {
                    data.put("service", item.get("service_name"));
                    data.put("serviceType", item.get("service_type"));
                    data.put("totalCount", queryResult.size());
                    // For Otel rows, type and host_name are set only on the first row's entry, not
                    // on later ones.
                    if(isOtel){
                        txnList.put("type", item.get("type"));
                        txnList.put("host_name", item.get("host_name"));
                    }
                    itr = itr + 1;
                }
                if (error != null && error.toString().equals("true")) {
                    errcount = errcount + 1;
                }
                txnList.put("service", item.get("service_name"));
                txnList.put("serviceType", item.get("service_type"));
                if(isOtel) {
                    txnList.put("duration", item.get("duration"));
                    txnList.put("name", item.get("name"));
                    txnList.put("url", item.get("url"));
                }else{
                    // Casts duration to Double before rounding, for example 15.678 to 15.68. If
                    // the value is of another type, the ClassCastException goes to
                    // handleApiException through the catch below.
                    txnList.put("duration", Math.round((Double) item.get("duration") * 100.0) / 100.0);
                }
                txnList.put("startTime", item.get("start_time"));
                txnList.put("endTime", item.get("end_time"));
                // For Otel rows this puts the same url value again, so both paths end with the
                // row's url.
                txnList.put("url", item.get("url"));
                txnList.put("traceId", item.get("trace_id"));
                txnList.put("error", error);
                txnList.put("resource_hash",item.get("resource_hash"));
                result.add(txnList);
            }
            data.put("errCount", errcount);
            data.put("list", result);
            return data;
        } catch (Exception e) {
            return handleApiException(e);
        }
    }
    private static Map<String,Object> processKeyValue(JSONArray data)
    {
        Map<String,Object> mapData = new HashMap<>();
        if(data != null) {
            for (Object i : data)
            {
                Map<Object,Object> item = (Map<Object,Object>) i;
                mapData.put(item.get("key").toString(),item.get("value"));
            }
        }
        return mapData;
    }
    /**
     * Fills the "logs.get.records.by.resource" template with the log type, the caller's condition,
     * the resource_arn key name and the ARN, then reads matching records over timePair, newest
     * first.
     */
    public  JSONArray getTraceRecordsByResourceArn(String resourceARN,String condition,Long[] timePair) throws Exception {
        Object queryParams[] = {"s247metricstracedata",condition,
                APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.resource_arn.name(),resourceARN};
        String query=SQLQueryAPI.getSQLString("logs.get.records.by.resource",queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247metricstracedata",timePair,"DESC",query);
    }

    /**
     * Looks up the service's monitor and its response-time threshold, computes an apdex value per
     * transaction, and passes those values with the transaction list to getOtelResList. txnType is
     * appended to the query name, so it selects among the "logs.get.ot.txn.list." templates.
     */
    public static JSONArray getOtelTxnList(String requestURI, String service_name, String txnType) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object queryParams[] = {"s247metricstracedata"};
        Long monitorId = OtelApplogsDataHelper.getMonitorIdForServiceName(service_name);
        // getting threshold for the service - 2 cases
        Long threshold = InsightUtilApi.getThresholdForOtel(monitorId);
        // A threshold of -1 from the lookup is replaced by 2000 before the apdex query is built.
        threshold = (threshold == -1) ? 2000 : threshold;
        // The bounds follow the Apdex standard, where the frustrated boundary is four times the
        // threshold. For a threshold of 500 the parameters are 500, 500 and 2000.
        Object apdexQueryParams[] = {"s247metricstracedata",threshold,threshold,threshold * 4};    // to calculate apdex score
        JSONArray apdexHisto = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.service.apdex.resp.count.bytxn",apdexQueryParams,requestInfo.getTimePair(),service_name);
        Map<String,Double> txnVsApdex = getApdexScore(apdexHisto);
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.txn.list."+txnType,queryParams,requestInfo.getTimePair(),service_name);
        // The apdex query has already run by this point; only a null transaction result
        // short-circuits to an empty array.
        if(queryResult == null)
        {
            return new JSONArray();
        }
        return OtelApplogsDataHelper.getOtelResList(queryResult, false, false, txnVsApdex,txnType);
    }

    /**
     * Lists database calls for the service and passes an empty apdex map and an empty type to
     * getOtelResList, with the flags set to true, false.
     */
    public static JSONArray getOtelDbList(String requestURI, String service_name) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object queryParams[] = {"s247metricstracedata"};
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.db.list",queryParams,requestInfo.getTimePair(),service_name);
        return OtelApplogsDataHelper.getOtelResList(queryResult, true, false,new HashMap<>(),"");
    }

    /**
     * Same as getOtelDbList but for a different query and with both getOtelResList flags set to
     * true.
     */
    public static JSONArray getOtelDtTxnList(String requestURI,String service_name) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object queryParams[] = {"s247metricstracedata"};
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.dttxn.list",queryParams,requestInfo.getTimePair(),service_name);
        return OtelApplogsDataHelper.getOtelResList(queryResult, true, true,new HashMap<>(),"");
    }

    /**
     * Reads the first two entries of each row's Value(s) as the satisfied and tolerating counts,
     * and keys the score by origin_name. The score is satisfied + tolerating/2 without dividing by
     * the total, so 80 satisfied and 10 tolerating gives 85.0. A repeated origin_name keeps its
     * last score.
     */
    private static Map<String,Double> getApdexScore(JSONArray apdexHisto){
        Map<String,Double> txnVsApdex = new HashMap<>();
        for(Object item:apdexHisto)
        {
            JSONObject values = (JSONObject) item;
            JSONArray vals = (JSONArray) values.get("Value(s)");
            Double satisfied = StringUtils.getAsDouble(((JSONObject)vals.get(0)).get("count"));
            Double toleration = StringUtils.getAsDouble(((JSONObject)vals.get(1)).get("count"));
            Double apdex = satisfied + (toleration*.5);
            txnVsApdex.put(values.get("origin_name").toString(),apdex);
        }
        return txnVsApdex;
    }

    /**
     * Works in two steps: first find trace ids whose records match the requested name, sorted by
     * the sort key, then fetch the records of exactly those traces. sortInput is optional JSON
     * with sort_key and name; without it, sorting is by start_time and the name is empty.
     */
    public static JSONArray getDBTracesList(String requestURI,String sortInput,String service_name) throws Exception{
        String sort="start_time";
        String name="";
        if(!StringUtils.isEmptyString(sortInput)) {
            JSONObject sortJson = (JSONObject) new JSONParser().parse(sortInput);
            sort = sortJson.get("sort_key").toString();
            // The name is quote-escaped before it is placed into the query template; the sort key
            // is checked against the pattern below instead, and anything other than a single
            // identifier raises INVALID_INPUT.
            name = StringUtils.escapeQuotes(sortJson.get("name").toString());
            if (!sort.matches("[A-Za-z_]\\w*")) {   // the sort key is a field name
                throw new ApmApiException(ApmApiException.INVALID_INPUT);
            }
        }
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object queryParams[] = {"s247metricstracedata",name,sort};
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.traces.by.name",queryParams,requestInfo.getTimePair(),service_name);
        if(queryResult!=null && !queryResult.isEmpty()) {
            // For trace ids a and b this builds in("a","b"); the trailing comma is removed before
            // the closing parenthesis is added.
            StringBuilder inOp = new StringBuilder();
            inOp.append("in(");
            for (int i = 0; i < queryResult.size(); i++) {
                JSONObject item = (JSONObject) queryResult.get(i);
                inOp.append("\"");
                inOp.append(item.get("trace_id").toString());
                inOp.append("\",");
            }
            inOp.deleteCharAt(inOp.length() - 1);
            inOp.append(")");
            queryParams = new Object[]{"s247metricstracedata",inOp,sort};
            return OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.traces.by.traceid",queryParams,requestInfo.getTimePair(),service_name);
        }
        // No matching ids means the second query is skipped.
        return new JSONArray();
    }

    /**
     * Merges the services that have trace data in the time window with the services that the
     * current user monitors. A monitored service seen in the data gets its monitor id and tags; a
     * service with no monitor gets -1 and no tags. The monitored services left over are then added
     * without span data. On an exception the result comes from handleApiException.
     */
    public static Object getOtelDistinctServiceList(String requestURI) throws Exception {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            JSONArray queryResult = OtelApplogsDataHelper.getDistinctServiceVsAvgrt(requestInfo.getTimePair());
            Map<String, String> serviceVsId = InsightUtilApi.getExistingSerivceWithMonitor(InsightUtilApi.getActualUserId());
            // Collects every monitor id so that tags are fetched in a single batch call.
            Long[] monitorIds = new Long[serviceVsId.values().size()];
            int index =0;
            for(String item:serviceVsId.values()){
                monitorIds[index++]= StringUtils.getAsLong(item);
            }
            Map<Long, List<String>> appIdVsTags=APMInsightClientUtilAPI.getTagsEntries(monitorIds);
            int itr =0;
            if(queryResult!=null) {
                while (itr < queryResult.size()) {
                    List<String> tags = new ArrayList<>();
                    JSONObject row = (JSONObject) queryResult.get(itr);
                    String serviceName = row.get(APMInsightAPIConstants.OTEL_DATA_KEYS.service_name.name()).toString();
                    Long monitorId = -1L;
                    if (serviceVsId.containsKey(serviceName)) {
                        monitorId = StringUtils.getAsLong(serviceVsId.get(serviceName));
                        // Tags come from the batch lookup keyed by monitor id; when that lookup is
                        // null or empty, the service gets an empty list.
                        tags = appIdVsTags != null && appIdVsTags.size() > 0 ? appIdVsTags.get(monitorId) :  new ArrayList<>();
                        // Removing the matched service leaves serviceVsId with only the monitored
                        // services that had no trace data, which the loop after this one adds.
                        serviceVsId.remove(serviceName);
                    }
                    int spanCount = StringUtils.getAsInteger(row.get(APMInsightAPIConstants.OTEL_DATA_KEYS.count.name()));
                    // itr is incremented before use, so positions start at 1. For example, three
                    // data rows take 1 to 3, and two idle monitored services then take 4 and 5
                    // through ++itr below.
                    itr++;
                    OtelServiceStatusInfo service = new OtelServiceStatusInfo(monitorId, serviceName, spanCount, itr, row.get("avg(duration)").toString(),tags);
                    result.add(service.getDataAsJSON());
                }
            }
            for(Map.Entry<String,String> entry:serviceVsId.entrySet()){
                Long monitorId = StringUtils.getAsLong(entry.getValue());
                List<String> tags = appIdVsTags != null && appIdVsTags.size() > 0 ? appIdVsTags.get(monitorId) :  new ArrayList<>();
                OtelServiceStatusInfo service = new OtelServiceStatusInfo(monitorId, entry.getKey(),++itr,tags);
                result.add(service.getDataAsJSON());
            }
            return result;
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The OtelTraceData flag is set when the URI contains "/ot/", and it controls how the fetched
     * trace rows are serialised. Exceptions go to handleApiException.
     */
    public static Object getTraceDetails(String requestURI,String traceid) throws Exception {
        try {
            OtelTraceData trasData = new OtelTraceData(requestURI.contains("/ot/"));
            ArrayList<JSONObject> result = OtelApplogsDataHelper.getTraceData(traceid);
            return trasData.getTraceDataJson(result);
        } catch (Exception e) {
            return handleApiException(e);
        }

    }
    /**
     * Runs four queries for one service over the same window, in order: average response time,
     * request count, error split and exception count. They fill avgrt, count, errors, error_rate
     * and exceptions. Values that are missing default to 0, except errors and error_rate, which
     * are set only when an error entry exists.
     */
    public static Object getOtelTopBand(String requestURI, String service_name) throws Exception
    {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        // The service name is quote-escaped before it is substituted into every template below.
        Object queryParams[] = {"s247metricstracedata",StringUtils.escapeQuotes(service_name)};
        Map<String,Object> topband = new HashMap<>();
        Long Reqcount=0L,exceptionCount=0L;
        Double duration=0.0;
        JSONArray avgrt = InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", requestInfo.getTimePair(), "DESC", SQLQueryAPI.getSQLString("logs.get.service.avgrt",queryParams));
        if(avgrt!=null && !avgrt.isEmpty()) {
            duration = StringUtils.getAsDouble(((JSONObject) avgrt.get(0)).get("avg(duration)"));
        }
        topband.put(APMInsightAPIConstants.OTEL_DATA_KEYS.avgrt.name(),StringUtils.roundOff(duration));

        // The request count is the matched_count reported by the store, not the number of rows
        // returned within the "1-1000" range.
        JSONObject reqCount = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247metricstracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString("logs.get.service.resp.count",queryParams));
        if (reqCount != null ) {
            Reqcount = StringUtils.getAsLong(reqCount.get("matched_count"));
        }
        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(),Reqcount);

        JSONObject errPert = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247metricstracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString("logs.get.service.err.percentage",queryParams));
        if (errPert != null) {
            JSONArray values = (JSONArray)errPert.get("values");
            // Uses the request count from the earlier query, which is why that query must run
            // first. For example, 10 errors out of 400 requests gives error_rate 2.5.
            Double totalCount = StringUtils.getAsDouble(Reqcount);
            Double errorCount = 0.0,pert=0.0;
            for(Object value:values) {
                JSONObject item = (JSONObject) value;
                Double count = StringUtils.getAsDouble(item.get("count"));
                if(item.get("error").toString().equals("true")){
                    errorCount=count;
                    topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.errors.name(), errorCount);
                    // error_rate is left out when there were no requests, so the division never
                    // runs with a zero total.
                    if(totalCount > 0.0)
                    {
                        pert=StringUtils.roundOff(errorCount/totalCount*100.0);
                        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_rate.name(),pert);
                    }
                }
            }
        }

        JSONObject expCount = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247metricstracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString("logs.get.service.exp.tb.count",queryParams));
        if (expCount != null) {
            exceptionCount = StringUtils.getAsLong(expCount.get("matched_count"));
        }
        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exceptions.name(),exceptionCount);
        return topband;
    }
}
