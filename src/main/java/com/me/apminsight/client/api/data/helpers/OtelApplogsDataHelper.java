/*
 * Builds app-log queries over OpenTelemetry trace data stored under the logtype
 * "s247metricstracedata", runs them for a time window and returns the rows as JSON. Most methods
 * look up a named query template with SQLQueryAPI.getSQLString, fill its placeholders with the
 * logtype and then an optional condition, trace id or resource, and pass the text to
 * InsightUtilApi.queryDataFromAppLogs in descending order. The window comes either from a
 * RequestInfo built from the request URI, from the caller, or from the last 30 days for trace
 * lookups. Caller conditions pass through getDynamicCondition, and service filters are spliced in
 * after the logtype prefix. getOtelResList turns grouped result rows into per-name response-time
 * summaries.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelApplogsDataHelper extends APMInsightBaseAPI {

    /**
     * Its length is the prefix size that appendServiceNameCondition assumes every service-filtered
     * query starts with; the service clause is inserted right after that many characters.
     */
    public static final String LOGTYPE_STRING = "logtype=\"s247metricstracedata\" ";

    /**
     * Begins with "and" so that, joined with the quoted host name, it reads as an extra clause; it
     * stays empty when no host is given.
     */
    private static final String HOST_CONDITION = "and host_name CONTAINS ";

    /**
     * Function to fetch details for flow map query.
     * @param requestURI - request
     * @return span data.
     */

    public static JSONArray getMappingDetailsData(String requestURI, String traceId) throws Exception {
        // Only the time pair of the parsed request is used here.
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object[] queryParams;
        String queryStr;
        // With a trace id the ".tr" template takes the id as its second parameter; without one the
        // template is filled with the logtype alone.
        if (traceId != null) {
            queryParams = new Object[] {"s247metricstracedata", traceId};
            queryStr = "logs.get.mapping.details.tr";
        } else {
            queryParams = new Object[] {"s247metricstracedata"};
            queryStr = "logs.get.mapping.details";
        }
        return getResultForQuery(queryStr, queryParams, requestInfo.getTimePair());
    }

    /**
     * Function to fetch service error based on component and type info.
     * @param requestInfo
     * @param traceId
     * @param hostName
     * @param type
     * @param serviceName
     * @return error count.
     */

    public static JSONObject getErrorCountData(RequestInfo requestInfo, String traceId, String hostName, String type, String serviceName) throws Exception {
        String errorQuery;
        if (traceId != null) {
            Object[] queryParams = {"s247metricstracedata", traceId, hostName, type, serviceName};
            errorQuery = SQLQueryAPI.getSQLString("logs.get.service.error.comp.mapping.details.tr", queryParams);
        } else {
            Object[] queryParams = {"s247metricstracedata", hostName, type, serviceName};
            errorQuery = SQLQueryAPI.getSQLString("logs.get.service.error.comp.mapping.details", queryParams);
        }
        // Rows "1-1000" are requested, and the result carries a matched count; OtelServiceMap
        // reads only its "matched_count" key.
        return InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247metricstracedata", requestInfo.getTimePair(), "DESC", "1-1000", errorQuery);
    }

    /**
     * Function to aggregate for avg response time of a txn.
     * @param requestInfo - time info
     * @param condition - extra query to match
     * @return result.
     */

    public static JSONArray getAvgRespTimeByTxnData(RequestInfo requestInfo, String condition) throws Exception {
        return getResultForQueryWithCondition(requestInfo, condition, "logs.get.avg.resptime.by.txn");
    }

    /**
     * Function to aggregate for avg response time of a errored txn.
     * @param requestInfo - time info
     * @param queryCondition - extra query to match.
     * @param txnName - name of the txn
     * @return result.
     */

    public static JSONArray getAvgErrorRespTimeForTxnData(RequestInfo requestInfo, String queryCondition, String txnName) throws Exception {
        // The normalized condition fills the second placeholder and the transaction name the
        // third.
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams = {"s247metricstracedata", condition, txnName};
        return getResultForQuery("logs.get.error.over.resptime.by.txn", queryParams, requestInfo.getTimePair());
    }

    /**
     * Function to fetch datas with extra condition check for query.
     * @param requestInfo
     * @param queryCondition - extra condition to decide the query
     * @param queryStr - query to run
     * @return result.
     */

    public static JSONArray getResultForQueryWithCondition(RequestInfo requestInfo, String queryCondition, String queryStr) throws Exception {
        // Shared path for templates that take just the logtype and one condition.
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams = {"s247metricstracedata", condition};
        return getResultForQuery(queryStr, queryParams, requestInfo.getTimePair());
    }

    /**
     * Function to fetch trace data.
     * @param traceId
     * @return trace map data
     */
    public static ArrayList<JSONObject> getTraceData(String traceId) throws Exception {
        // The window runs from 30 days before now until now; the clock is read twice, so the end
        // can be a few milliseconds later than the start's base.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, -30);
        Long[] timePair = {calendar.getTimeInMillis(), System.currentTimeMillis()};
        Object[] queryParams = {"s247metricstracedata", traceId};
        return getResultForQuery("logs.get.tr", queryParams, timePair);
    }

    /**
     * A null condition becomes "", one starting with "groupby" at index 0 is kept as is, and any
     * other gets "and " in front, e.g. "status=500" becomes "and status=500" while "groupby name"
     * is unchanged.
     */
    private static String getDynamicCondition(String queryCondition){
        if (queryCondition != null && queryCondition.indexOf("groupby") == 0) {
            queryCondition = queryCondition == null ? "" : queryCondition;
        } else {
            queryCondition = queryCondition == null ? "" : "and " + queryCondition;
        }
        return queryCondition;
    }

    /**
     * Splits the query after the first LOGTYPE_STRING.length() characters and inserts the service
     * condition with the escaped, quoted name plus a space, e.g. "<prefix>rest" becomes
     * "<prefix><condition>\"svc\" rest"; a query shorter than the prefix makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String appendServiceNameCondition(String service_name, String query) {
        return query.substring(0, LOGTYPE_STRING.length()) + APMInsightConstants.SERVICE_NAME_CONDITION + "\"" + StringUtils.escapeQuotes(service_name) + "\" " + query.substring(LOGTYPE_STRING.length());
    }

    public static JSONArray getResultForServiceBasedQuery(String queryStr, Object[] queryParams, Long[] timePair, String service_name) throws Exception {
        String query = SQLQueryAPI.getSQLString(queryStr, queryParams);
        // A null or empty service name leaves the query unfiltered; the query is trimmed before
        // splicing so leading whitespace does not shift the split point.
        if (service_name != null && !service_name.isEmpty()){
            query = appendServiceNameCondition(service_name, query.trim());
        }
        return InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", timePair, "DESC", query.trim());
    }

    /**
     * Unlike the service-based variant, the filled query is passed without trimming and without a
     * row range.
     */
    private static JSONArray getResultForQuery(String queryStr, Object[] queryParams, Long[] timePair) throws Exception {
        String query = SQLQueryAPI.getSQLString(queryStr, queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", timePair, "DESC", query);
    }

    /**
     * Function to fetch trace records data.
     * @param requestURI - request
     * @param queryCondition - extra query to match
     * @param limits - rows to fetch
     * @return result
     */
    public static JSONArray getTraceRecordsData(String requestURI, String queryCondition, String limits) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams = {"s247metricstracedata", condition};
        String queryStr = "logs.get.tr.record";
        // Requests whose URL contains "/ot/" switch to the root-span template with "Opentelemetry"
        // as its parameter, so the caller's condition is dropped for them.
        if (requestInfo.getRequestUrl().contains("/ot/")) {
            queryParams = new Object[] {"s247metricstracedata", "Opentelemetry"};
            queryStr = "logs.get.url.root.span";
        }
        String query = SQLQueryAPI.getSQLString(queryStr, queryParams);
        // The caller's limits string is passed as the row range.
        return InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", requestInfo.getTimePair(), "DESC", limits, query);
    }

    /**
     * Function to fetch span records data by specific resource.
     * @param requestURI - request
     * @param hostName - component name
     * @param resName - resource name
     * @return span data
     */

    public static JSONArray getSpanRecordsByResourceData(String requestURI, String hostName, String resName) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String hostCondition = "";
        // With no host name the host placeholder is filled with an empty string, so all hosts
        // match.
        if (hostName != null) {
            hostCondition = HOST_CONDITION + "\"" + hostName + "\"";
        }
        // The resource name is passed twice because the template has two placeholders for it; only
        // the first 25 rows are requested.
        Object[] queryParams = {"s247metricstracedata", hostCondition, resName, resName};
        String query = SQLQueryAPI.getSQLString("logs.get.spans.by.resource", queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", requestInfo.getTimePair(),  "DESC", "1-25", query);
    }

    /**
     * Function to fetch trace records data for specific resource.
     * @param requestURI - request
     * @param queryCondition - extra condition to match
     * @param resName - resource name
     * @return records data
     */
    public static JSONArray getTraceRecordsByResourceData(String requestURI, String queryCondition, String resName) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String condition = getDynamicCondition(queryCondition);
        // The field matched against resName is the name of the enum constant resource_hash.
        String resField = APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.resource_hash.name();
        Object[] queryParams = {"s247metricstracedata", condition, resField, resName};
        return getResultForQuery("logs.get.records.by.resource", queryParams, requestInfo.getTimePair());
    }

    /**
     * Returns null when the name is null, empty or has no entry in the user's service map; the map
     * is fetched afresh on each call for the actual user id.
     */
    public static Long getMonitorIdForServiceName(String service_name) {
        if (service_name != null && !service_name.isEmpty()) {
            Map<String, String> serviceVsId = InsightUtilApi.getExistingSerivceWithMonitor(InsightUtilApi.getActualUserId());
            if (serviceVsId.get(service_name) != null) {
                return StringUtils.getAsLong(serviceVsId.get(service_name));
            }
        }
        return null;
    }

    public static JSONArray getDistinctServiceVsAvgrt(Long[] timePair) throws Exception {
        return getResultForQuery("logs.get.services.avgrt", new Object[] {"s247metricstracedata"}, timePair);
    }

    /**
     * For each grouped row in errsplit, sums and compares the duration figures of its sub-rows in
     * "Value(s)" to build an info block and a response_time_data block per name.
     */
    public static JSONArray getOtelResList(JSONArray errsplit, boolean dbList, boolean dttrace, Map<String, Double> txnVsApdex, String txnType) {
        JSONArray result = new JSONArray();
        int itr = 0;
        for (Object i : errsplit) {
            Map<String, Object> res = new HashMap<>();
            Map<String, Object> info = new HashMap<>();
            Map<String, Object> resp = new HashMap<>();
            JSONObject item = (JSONObject) i;
            // Transaction lists take the name from "origin_name", all others from "name".
            String name = txnType.contains("txn")?item.get("origin_name").toString():item.get("name").toString();
            info.put("name", name);
            // The counter advances before any row is skipped, so skipped rows still use up an
            // index.
            info.put("index", itr++);
            if (dbList) {
                // Database names are split on whitespace, e.g. "SELECT users" gives operation
                // "SELECT" and table "users", while a single word gives an empty table name.
                String[] ops = name.split("\\s+");
                info.put("operation_name", ops[0]);
                info.put("table_name", ops.length > 1 ? ops[1] : "");
            }
            Double count = StringUtils.getAsDouble(item.get("count"));
            Double sum = 0.0;
            Double max = 0.0;
            Double min = 0.0;
            Double errPert = 0.0;
            Double errCount = 0.0;
            JSONArray values = (JSONArray) item.get("Value(s)");
            // This reduces to dttrace with fewer than two sub-rows, so only in dttrace mode are
            // rows with a null, empty or single-entry "Value(s)" left out.
            if (dttrace && (!dttrace || values == null || values.size() <= 1)) {
                continue;
            } else {
                for (Object v : values) {
                    JSONObject val = (JSONObject) v;
                    // Error counts come from the sub-row whose "error" is "true", as a share of
                    // the row's count, e.g. 5 errors over a count of 200 give 2.5 percent.
                    if (!dttrace && val.get("error").toString().equals("true")) {
                        errCount = StringUtils.getAsDouble(val.get("count"));
                        errPert = (errCount/count) * 100;
                    }
                    sum = sum + StringUtils.getAsDouble(val.get("sum(duration)"));
                    Double pMax = StringUtils.getAsDouble(val.get("max(duration)"));
                    Double pMin = StringUtils.getAsDouble(val.get("min(duration)"));
                    if (pMax > max) max = pMax;
                    // A min of 0.0 counts as not yet set, so the first sub-row's minimum is always
                    // taken.
                    if (pMin < min || min == 0.0) min = pMin;
                }
                if (txnVsApdex.get(info.get("name")) != null) {
                    // The apdex value stored for the name is divided by the request count and
                    // rounded.
                    resp.put("apdex", StringUtils.roundOff(txnVsApdex.get(info.get("name"))/count));
                }
                resp.put("request_count", count);
                // The average is the total duration over the count, e.g. a sum of 3000 over 20
                // requests gives 150.
                resp.put("response_time", StringUtils.roundOff(sum/count));
                resp.put("max_response_time", max);
                resp.put("min_response_time", min);
                // "err_count" holds the raw error count and "error_count" the rounded percentage;
                // both are left out in dttrace mode.
                if (!dttrace) {
                    resp.put("err_count", errCount);
                    resp.put("error_count", StringUtils.roundOff(errPert));
                }
                res.put("info", info);
                res.put("response_time_data", resp);
                result.add(res);
            }
        }
        return result;
    }
}
