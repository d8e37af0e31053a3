/*
 * Turns monitoring metrics into chart JSON for an API layer. Most graph kinds have a String entry
 * point that builds a RequestInfo from the request URI, optionally merged with JSON input, and a
 * RequestInfo overload that pulls series data from one of the data helpers. That overload hands
 * the data to a fresh GraphDataConstructor, or for the tier breakdown an FCBean, which renders it
 * as a line, multi-line, multi-area, split-up or line-with-bar chart. When compare is true,
 * several entry points switch to a comparison chart built from a named query and metric key. The
 * class has no fields, so calls share nothing beyond the RequestInfo they pass along. Overloads
 * that catch failures return handleApiException or processErrorResponse output instead of
 * throwing; the rest let exceptions reach their caller.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.fc.FCBean;
import com.calvodex.apminsight.client.graphs.ClientGraphInterface;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.me.apminsight.client.api.data.helpers.AppParamDataHelper;
import com.me.apminsight.client.api.data.helpers.ComponentDataHelper;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;
import com.me.apminsight.client.api.graphs.CompareGraphHelper;
import com.me.apminsight.client.api.graphs.DBGraphsDataHelper;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.JVMGraphsDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.CLASS_SERIES;
import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.DBOPN_SERIES;
import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.EXC_SERIES;
import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.HTTP_SERIES;
import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.THREAD_APP_SERIES;
import static com.me.apminsight.client.api.graphs.constructor.GraphInterface.THREAD_DEV_SERIES;

/**
 * constructRequestInfo, handleApiException, processErrorResponse and API_VIEW_URL_PATTERN are
 * inherited rather than declared here, and every URI parsed in this class is matched against
 * API_VIEW_URL_PATTERN.
 */
public class GraphsAPI extends APMInsightBaseAPI {

    /**
     * Creates a new FCBean on each call and copies the request's time window and selected day into
     * it; getResTimeBrokenByTierGraph(RequestInfo) is its only caller in this class.
     */
    public static ClientGraphInterface getclientGraphInstance(RequestInfo requestInfo) {
        FCBean clientGraphInstance = new FCBean();
        clientGraphInstance.setTimeWindow(requestInfo.getTimeWindow());
        clientGraphInstance.setTimeWindowSelectedDay(requestInfo.getTimeWindowSelectedDay());
        return clientGraphInstance;
    }

    /**
     * Creates a new GraphDataConstructor on each call and lets it read its time window from the
     * whole RequestInfo, so one request's chart settings never leak into another's; most charts in
     * this class are rendered through an instance from here.
     */
    public static GraphInterface getGraphInstance(RequestInfo requestInfo) {
        GraphDataConstructor graphInterface = new GraphDataConstructor();
        graphInterface.setTimeWindow(requestInfo);
        return graphInterface;
    }

    /**
     * Parsing failures go to handleApiException here, while failures in fetching or drawing are
     * already turned into a response by the RequestInfo overload and come back as a normal return
     * value.
     */
    public static JSONObject getApdexGraphData(String requestURI) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            return getApdexGraphData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The helper returns a map of String keys to Double values, which becomes a single line of
     * type APDEX; any exception is converted by processErrorResponse instead of being thrown.
     */
    public static JSONObject getApdexGraphData(RequestInfo requestInfo) {
        try {
            Map<String, Double> apdexGraphMap = GraphDataHelper.getApdex(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(apdexGraphMap,GraphType.APDEX);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shared by the compare branches: queryName and metric choose the stored query and value key,
     * compareWith is forwarded both to the data fetch and to the display name lookup, and type
     * only selects the GraphType given to the multi-line builder. Failures become
     * processErrorResponse output.
     */
    public static JSONObject getCompareGraph(RequestInfo requestInfo, String queryName, String metric, GraphType type, Integer compareWith)
    {
        try {
            List<Map<String, Double>> compareData = CompareGraphHelper.getCompareGraphData(requestInfo, queryName, metric, compareWith);
            List<String> displayNames = CompareGraphHelper.getDisplayName(requestInfo, compareWith);
            return getGraphInstance(requestInfo).getMultilineChart(compareData, displayNames, type);
        }
        catch (Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand that forwards with no JSON input.
     */
    public static JSONObject getResponseTimeGraphData(String requestURI,  Boolean compare, Integer compareWith) throws Exception {
        return getResponseTimeGraphData(requestURI, compare, compareWith, null);
    }

    /**
     * compare is a Boolean, so null counts as false and falls through to the plain response time
     * line; true draws a comparison of the "time" metric from the response time by resource query.
     */
    public static JSONObject getResponseTimeGraphData(String requestURI, Boolean compare, Integer compareWith, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.responsetime.graphdata.byresid", "time", GraphType.RESPONSETIME, compareWith);
            }
            return getResponseTimeGraphData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The helper's result is cast to HashMap, so any other Map type raises a ClassCastException,
     * which the catch turns into an error response like any other failure.
     */
    public static JSONObject getResponseTimeGraphData(RequestInfo requestInfo) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getResponseTime(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.RESPONSETIME);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input and a null isBgn.
     */
    public static JSONObject getResTimeBrokenByTierGraph(String requestURI) {
        return getResTimeBrokenByTierGraph(requestURI, null, null);
    }
    /**
     * Stores isBgn, possibly null, as the custom value "isBgn" on the request, then draws the
     * per-component response time area chart for web transactions. Here every failure, URI parsing
     * included, becomes processErrorResponse output rather than going through handleApiException.
     */
    public static JSONObject getResTimeBrokenByTierGraph(String requestURI, String jsonInput, Boolean isBgn) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            requestInfo.addCustom("isBgn", isBgn);
            return getTxnResponseTimeBrokenByComponentsGraph(requestInfo);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Requires the application to have at least one instance: the first instance's type, as a
     * string, is passed to the FCBean together with the helper's list of series maps to build the
     * tier breakdown.
     */
    public static JSONObject getResTimeBrokenByTierGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = GraphDataHelper.getResponseTimeBrokenByTier(requestInfo);
            final ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId());
            String iType = appInfo.getInstances()[0].getiType().toString();
            return getclientGraphInstance(requestInfo).getResTimeBrokenByTier(mapsList, iType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Component rows come from the web transaction helper; componentNames gets one slot more than
     * the number of rows, so 4 rows give 5 slots, and that same array later names the chart
     * series. Exceptions reach the caller.
     */
    public static JSONObject getTxnResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo) throws Exception {
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsWebTxns(requestInfo, null, true, null);
        String[] componentNames = new String[distinctComponents.size() + 1];
        return getTxnResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo);
    }

    /**
     * The helper receives the empty names array with the rows, and the multi-area builder then
     * reads it as series names. Afterwards column 1 of each component row is copied into an
     * average array: rows {"a", 12.5} and {"b", 3.0} give [12.5, 3.0].
     */
    public static JSONObject getTxnResponseTimeBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getResponseTimeOfComponentsBrokenByWebTxn(componentNames, distinctComponents, requestInfo, null);
        JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.RESPONSETIME, null);
        Object[] average = new Object[distinctComponents.size()];
        for(int i=0; i < average.length; i++) {
            average[i] = distinctComponents.get(i)[1];
        }
        // The averages are stored under key "0" and then "responsetimegraph", which is the
        // lower-cased RESPONSETIME name plus "graph", so a non-empty graph must have that nesting;
        // a null or empty graph is returned as is, without averages.
        if(graph != null && graph.size() > 0) {
            ((JSONObject)((JSONObject)graph.get("0")).get(GraphType.RESPONSETIME.name().toLowerCase() + "graph")).put("average", average);
        }
        return graph;
    }

    /**
     * Shorthand with neither component type nor JSON input.
     */
    public static JSONObject getExtCompResTimeBrokenByTierGraph(String requestURI) {
        return getExtCompResTimeBrokenByTierGraph(requestURI, null, null);
    }
    /**
     * compType narrows the external components listed; unlike most String entry points, failures
     * here, parsing included, become processErrorResponse output.
     */
    public static JSONObject getExtCompResTimeBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnResponseTimeBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * The name array has five slots whatever number of components the helper returns for compType,
     * which caps the chart at five component series.
     */
    public static JSONObject getExtCompTxnResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }

    /**
     * The average array holds the smaller of the component count and the slot count: 8 components
     * with 5 slots give 5 averages, 2 components give 2. Each entry is column 1 of the matching
     * row, and it is attached under "0"/"responsetimegraph" only when the graph is non-empty.
     */
    public static JSONObject getExtCompTxnResponseTimeBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getResponseTimeOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.RESPONSETIME, null);
        Object[] average = new Object[distinctComponents.size() >= componentNames.length ? componentNames.length : distinctComponents.size()];
        for(int i=0; i < distinctComponents.size() && i < componentNames.length; i++) {
            average[i] = distinctComponents.get(i)[1];
        }
        if(graph != null && graph.size() > 0) {
            ((JSONObject)((JSONObject)graph.get("0")).get(GraphType.RESPONSETIME.name().toLowerCase() + "graph")).put("average", average);
        }
        return graph;
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getExtCompThroughputBrokenByTierGraph(String requestURI, String compType) {
        return getExtCompThroughputBrokenByTierGraph(requestURI, compType, null);
    }

    /**
     * Parse, fetch and chart failures all return processErrorResponse output.
     */
    public static JSONObject getExtCompThroughputBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnThroughputBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Uses the same five-slot cap as the response time breakdown; the rows and the empty slots
     * both go to the throughput helper.
     */
    public static JSONObject getExtCompTxnThroughputBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnThroughputBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }

    /**
     * Per-component throughput is drawn as a multi-area chart of type TXNTHROUGHPUT; no average
     * array is added here.
     */
    public static JSONObject getExtCompTxnThroughputBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getThroughputOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.TXNTHROUGHPUT, null);
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getExtCompReqCountBrokenByTierGraph(String requestURI, String compType) {
        return getExtCompReqCountBrokenByTierGraph(requestURI, compType, null);
    }

    /**
     * Any failure, parsing included, becomes processErrorResponse output.
     */
    public static JSONObject getExtCompReqCountBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnReqCountBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Five series slots at most, shared by the request count helper and the chart labels.
     */
    public static JSONObject getExtCompTxnReqCountBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnReqCountBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }

    /**
     * Draws request counts per component as a REQUESTCOUNT multi-area chart with no average array.
     */
    public static JSONObject getExtCompTxnReqCountBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getReqCountOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.REQUESTCOUNT, null);
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getExtCompTotalResTimeBrokenByTierGraph(String requestURI, String compType) {
        return getExtCompTotalResTimeBrokenByTierGraph(requestURI, compType, null);
    }
    /**
     * Errors at any stage become processErrorResponse output.
     */
    public static JSONObject getExtCompTotalResTimeBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Prepares five name slots and the component rows for the total response time helper.
     */
    public static JSONObject getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }

    /**
     * Uses the RESPONSETIME chart type like the average breakdown, but the values come from the
     * total response time helper and no averages are attached.
     */
    public static JSONObject getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getTotalResponseTimeOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.RESPONSETIME, null);
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getExtCompFailCountBrokenByTierGraph(String requestURI, String compType) {
        return getExtCompFailCountBrokenByTierGraph(requestURI, compType, null);
    }

    /**
     * Errors at any stage become processErrorResponse output.
     */
    public static JSONObject getExtCompFailCountBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnFailCountBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Prepares five name slots and the component rows for the fail count helper.
     */
    public static JSONObject getExtCompTxnFailCountBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnFailCountBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }
    /**
     * Failures per component are drawn as a FAILEDCOUNT multi-area chart.
     */
    public static JSONObject getExtCompTxnFailCountBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getFailCountOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.FAILEDCOUNT, null);
    }

    /**
     * Forwards to the three-argument getExtCompFailRateBrokenByTierGraph with no JSON input.
     */
    public static JSONObject getExtCompFailRateBrokeByTierGraph(String requestURI, String compType) {
        return getExtCompFailRateBrokenByTierGraph(requestURI, compType, null);
    }

    /**
     * Errors at any stage become processErrorResponse output.
     */
    public static JSONObject getExtCompFailRateBrokenByTierGraph(String requestURI, String compType, String jsonInput) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExtCompTxnFailRateBrokenByComponentsGraph(requestInfo, compType);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Prepares five name slots and the component rows for the fail rate helper.
     */
    public static JSONObject getExtCompTxnFailRateBrokenByComponentsGraph(RequestInfo requestInfo, String compType) throws Exception {
        String[] componentNames = new String[5];
        List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
        return getExtCompTxnFailRateBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
    }
    /**
     * Fail rates per component are drawn with the RATE chart type.
     */
    public static JSONObject getExtCompTxnFailRateBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo, String compType) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getFailRateOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, componentNames, GraphType.RATE, null);
    }

    /**
     * Shorthand with no milestones and no JSON input.
     */
    public static JSONObject getThroughputGraph(String requestURI, Boolean compare, Integer compareWith) throws Exception {
        return getThroughputGraph(requestURI, compare, compareWith, null, null, null);
    }

    /**
     * Shorthand with no milestones.
     */
    public static JSONObject getThroughputGraph(String requestURI, Boolean compare, Integer compareWith, String jsonInput) throws Exception{
        return getThroughputGraph(requestURI, compare, compareWith, null, null, jsonInput);
    }

    /**
     * The order of checks matters: compare wins over milestones, and a milestone chart needs both
     * names, so with only one name the plain throughput line is drawn.
     */
    public static JSONObject getThroughputGraph(String requestURI, Boolean compare, Integer compareWith, String milestone, String milestoneCompare, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.throughput.graphdata.byresid", "time", GraphType.TXNTHROUGHPUT, compareWith);
            }

            // With milestone "v1" and milestoneCompare "v2" the list is [v1, v2]; it goes to the
            // compare helper in place of compareWith and is reused both as series names and as the
            // last argument of the multi-line builder.
            if(milestone != null && milestoneCompare != null) {
                JSONArray milestoneList = new JSONArray();
                milestoneList.add(milestone);
                milestoneList.add(milestoneCompare);
                List<Map<String, Double>> compareData = CompareGraphHelper.getCompareGraphData(requestInfo, "get.throughput.graphdata.byresid", "time", null, milestoneList);
                return getGraphInstance(requestInfo).getMultilineChart(compareData, milestoneList, GraphType.TXNTHROUGHPUT, milestoneList);
            }return getThroughputGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The cast requires the helper to return a HashMap; any failure is turned into
     * processErrorResponse output.
     */
    public static JSONObject getThroughputGraph(RequestInfo requestInfo) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getThroughput(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.TXNTHROUGHPUT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getRTandThroughputGraph(String requestURI) throws Exception {
        return getRTandThroughputGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getRTandThroughputGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getRTandThroughputGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The helper's list of maps goes to the line-with-bar builder together with two types in this
     * order: average response time first, then transaction throughput.
     */
    public static JSONObject getRTandThroughputGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = GraphDataHelper.getResTimeAndThroughput(requestInfo);
            List<GraphType> types = Arrays.asList(GraphType.AVGRESPONSETIME,GraphType.TXNTHROUGHPUT);
            return getGraphInstance(requestInfo).getlineWithBarChart(mapsList, types);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentsSplitupGraph(String requestURI) throws Exception {
        return getComponentsSplitupGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getComponentsSplitupGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getComponentsSplitupGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The transaction's component split-up comes back as a raw Map and is drawn as a SPILITUP
     * split-up chart.
     */
    public static JSONObject getComponentsSplitupGraph(RequestInfo requestInfo) {
        try {
            Map componentsSplitUpData = ComponentDataHelper.getComponentSplitupForTransaction(requestInfo);
            return getGraphInstance(requestInfo).getSplitupChart(componentsSplitUpData, GraphType.SPILITUP);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentResponseTimeGraph(String requestURI, Long compId, String compType) throws Exception {
        return getComponentResponseTimeGraph(requestURI, compId, compType, null);
    }

    /**
     * compId replaces the request's resource id only when compType is null and compId is positive,
     * so compType null with compId 42 sets resource id 42. When compType is set, compId is never
     * unboxed and may be null.
     */
    public static JSONObject getComponentResponseTimeGraph(String requestURI, Long compId, String compType,String jsonInput) throws Exception {

        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentResponseTimeGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The component's response time series must come back as a HashMap and is drawn as a single
     * RESPONSETIME line.
     */
    public static JSONObject getComponentResponseTimeGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentResponseTime(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.RESPONSETIME);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentThroughputGraph(String requestURI, Long compId, String compType) throws Exception {
        return getComponentThroughputGraph(requestURI, compId, compType, null);
    }

    /**
     * Same resource id override as the response time graph: only when compType is null and compId
     * is positive.
     */
    public static JSONObject getComponentThroughputGraph(String requestURI, Long compId, String compType, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentThroughputGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The component throughput map is drawn as a TXNTHROUGHPUT line; a non-HashMap result fails
     * the cast and becomes an error response.
     */
    public static JSONObject getComponentThroughputGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentThroughputGraph(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.TXNTHROUGHPUT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentTotalResponseTimeGraph(String requestURI,Long compId, String compType) throws Exception {
        return getComponentTotalResponseTimeGraph(requestURI, compId, compType, null);
    }

    /**
     * compId overrides the resource id only without a compType and only when positive.
     */
    public static JSONObject getComponentTotalResponseTimeGraph(String requestURI,Long compId, String compType, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentTotalResponseTimeGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Totals use the RESPONSETIME chart type, the same as the average response time graph, but
     * take their values from the total response time helper.
     */
    public static JSONObject getComponentTotalResponseTimeGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentTotalResponseTimeGraph(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.RESPONSETIME);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentTotalRequestCountGraph(String requestURI,Long compId, String compType) throws Exception {
        return getComponentTotalRequestCountGraph(requestURI, compId, compType, null);
    }
    /**
     * compId overrides the resource id only without a compType and only when positive.
     */
    public static JSONObject getComponentTotalRequestCountGraph(String requestURI,Long compId, String compType, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentTotalRequestCountGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Request counts are drawn as a single REQUESTCOUNT line.
     */
    public static JSONObject getComponentTotalRequestCountGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentTotalRequestCountGraph(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.REQUESTCOUNT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentFailedCountGraph(String requestURI,Long compId, String compType) throws Exception {
        return getComponentFailedCountGraph(requestURI, compId, compType, null);
    }
    /**
     * compId overrides the resource id only without a compType and only when positive.
     */
    public static JSONObject getComponentFailedCountGraph(String requestURI,Long compId, String compType, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentFailedCountGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Failed counts are drawn as a single FAILEDCOUNT line.
     */
    public static JSONObject getComponentFailedCountGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentFailedCountGraph(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.FAILEDCOUNT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getComponentFailedRateGraph(String requestURI,Long compId, String compType) throws Exception {
        return getComponentFailedRateGraph(requestURI, compId, compType, null);
    }
    /**
     * compId overrides the resource id only without a compType and only when positive.
     */
    public static JSONObject getComponentFailedRateGraph(String requestURI,Long compId, String compType, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compType == null && compId > 0) {
                requestInfo.setResourceId(compId);
            } 
            return getComponentFailedRateGraph(requestInfo, compType);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Failure rates are drawn as a single RATE line.
     */
    public static JSONObject getComponentFailedRateGraph(RequestInfo requestInfo, String compType) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getComponentFailedRateGraph(requestInfo, compType);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.RATE);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getExceptionSplitupGraph(String requestURI) throws Exception {
        return getExceptionSplitupGraph(requestURI, null);
    }
    /**
     * ResourceType.EXCEPTION is passed as the data selector for this entry point.
     */
    public static JSONObject getExceptionSplitupGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExceptionSplitupGraph(requestInfo, ResourceType.EXCEPTION);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The resourceType argument only selects the data; the metadata and the drill-down type are
     * fixed to EXCEPTION. Exceptions reach the caller, which for the String entry point means
     * handleApiException.
     */
    public static JSONObject getExceptionSplitupGraph(RequestInfo requestInfo, ResourceType resourceType) throws Exception {
        List<Object[]> exceptionSplitUpData = ExceptionDataHelper.getExceptionGraphData(requestInfo, resourceType);
        ResourceType rType = ResourceType.EXCEPTION;
        Map metaData = rType.getMetaInfoMap(requestInfo.getApplicationId());
        return getGraphInstance(requestInfo).getSplitupChartWithDrillDown(exceptionSplitUpData,metaData, rType);
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getErrorsSplitupGraph(String requestURI) throws Exception {
        return getErrorsSplitupGraph(requestURI, null);
    }
    /**
     * Asks for HTTP errors by passing ResourceType.HTTP.
     */
    public static JSONObject getErrorsSplitupGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getErrorsSplitupGraph(requestInfo,ResourceType.HTTP);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Error split-up data comes back as a raw Map and is drawn as a plain SPILITUP chart, without
     * drill-down metadata.
     */
    public static JSONObject getErrorsSplitupGraph(RequestInfo requestInfo, ResourceType resourceType) {
        try {
            Map errorsSplitUpData = ExceptionDataHelper.getErrorsGraphData(requestInfo, resourceType);
            return getGraphInstance(requestInfo).getSplitupChart(errorsSplitUpData,GraphType.SPILITUP);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getTransactionSplitupGraph(String requestURI) throws Exception {
        return getTransactionSplitupGraph(requestURI, null);
    }
    /**
     * Passes ResourceType.TRANSACTION as the data selector.
     */
    public static JSONObject getTransactionSplitupGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getTransactionSplitupGraph(requestInfo, ResourceType.TRANSACTION);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The custom value "applogs_data" is cast to boolean, so it must be set on the request as a
     * Boolean. True reads the transaction list from logs and false uses the split-up query for
     * resourceType. Exceptions reach the caller.
     */
    public static JSONObject getTransactionSplitupGraph(RequestInfo requestInfo, ResourceType resourceType) throws Exception {
        List<Object[]> txnSplitUpData  = ((boolean)requestInfo.getCustom("applogs_data")) ? ExceptionDataHelper.getTransactionListFromLogs(requestInfo) : ExceptionDataHelper.getTransactionSplitupData(requestInfo, resourceType);
        ResourceType rType = ResourceType.TRANSACTION;
        Map metaData = rType.getMetaInfoMap(requestInfo.getApplicationId());
        // Background transaction metadata is merged into the transaction metadata; putAll
        // overwrites, so on a duplicate key the background entry wins. The drill-down type stays
        // TRANSACTION.
        metaData.putAll(ResourceType.BG_TRANSACTION.getMetaInfoMap(requestInfo.getApplicationId()));
        return getGraphInstance(requestInfo).getSplitupChartWithDrillDown(txnSplitUpData,metaData, rType);
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBRTandThroughputGraph(String requestURI) throws Exception {
        return getDBRTandThroughputGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getDBRTandThroughputGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBRTandThroughputGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The line-with-bar chart receives the DB helper's maps with average response time first and
     * DB throughput second.
     */
    public static JSONObject getDBRTandThroughputGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBRTandThroughput(requestInfo);
            List<GraphType> types = Arrays.asList(GraphType.AVGRESPONSETIME,GraphType.DBTHROUGHPUT);
            return getGraphInstance(requestInfo).getlineWithBarChart(mapsList, types);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBRespTimebyOperationGraph(String requestURI) throws Exception {
        return getDBRespTimebyOperationGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getDBRespTimebyOperationGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBRespTimebyOperationGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Draws one response time line per DB operation, named by the fixed DBOPN_SERIES list.
     */
    public static JSONObject getDBRespTimebyOperationGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBRespTimebyOperation(requestInfo);
            GraphInterface graphInstance = getGraphInstance(requestInfo);
            return graphInstance.getMultilineChart(mapsList, DBOPN_SERIES, GraphType.RESPONSETIME);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBThroughputbyOperationGraph(String requestURI) throws Exception {
        return getDBThroughputbyOperationGraph(requestURI, null);
    }

    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getDBThroughputbyOperationGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBThroughputbyOperationGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Draws one DBTHROUGHPUT line per operation, reusing the DBOPN_SERIES names.
     */
    public static JSONObject getDBThroughputbyOperationGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBThroughputbyOperation(requestInfo);
            return getGraphInstance(requestInfo).getMultilineChart(mapsList, DBOPN_SERIES, GraphType.DBTHROUGHPUT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBOpnThroughputByCaller(String requestURI) throws Exception {
        return getDBOpnThroughputByCaller(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException; later failures are handled by the RequestInfo
     * overload.
     */
    public static JSONObject getDBOpnThroughputByCaller(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBOpnThroughputByCaller(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * The throughput of a DB operation, split by caller, is drawn as a SPILITUP split-up chart.
     */
    public static JSONObject getDBOpnThroughputByCaller(RequestInfo requestInfo) {
        try {
            Map<String, Double> dataList = DBGraphsDataHelper.getDBOpnThroughputByCaller(requestInfo);
            return getGraphInstance(requestInfo).getSplitupChart(dataList, GraphType.SPILITUP);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBOpnResponseTimeGraph(String requestURI,Boolean compare, Integer compareWith) throws Exception {
        return getDBOpnResponseTimeGraph(requestURI, compare, compareWith, null);
    }

    /**
     * Compare uses the same response time query as transactions but with the "r_time" metric key.
     */
    public static JSONObject getDBOpnResponseTimeGraph(String requestURI,Boolean compare, Integer compareWith, String jsonInput)throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.responsetime.graphdata.byresid", "r_time", GraphType.RESPONSETIME, compareWith);
            }
            return getDBOpnResponseTimeGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * A single operation's response time map is drawn as one RESPONSETIME line.
     */
    public static JSONObject getDBOpnResponseTimeGraph(RequestInfo requestInfo) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) DBGraphsDataHelper.getDBOpnResponseTime(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.RESPONSETIME);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBOpnThroughputGraph(String requestURI,Boolean compare, Integer compareWith) throws Exception {
        return getDBOpnThroughputGraph(requestURI, compare, compareWith, null);
    }
    /**
     * Compare uses the throughput query with the "r_time" metric and the DBTHROUGHPUT type.
     */
    public static JSONObject getDBOpnThroughputGraph(String requestURI,Boolean compare, Integer compareWith, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.throughput.graphdata.byresid", "r_time", GraphType.DBTHROUGHPUT, compareWith);
            }
            return getDBOpnThroughputGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * A single operation's throughput map is drawn as one DBTHROUGHPUT line.
     */
    public static JSONObject getDBOpnThroughputGraph(RequestInfo requestInfo) {
        try {
            Map<String, Double> dataMap = (HashMap<String, Double>) DBGraphsDataHelper.getDBOpnThroughput(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.DBTHROUGHPUT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBResponseTimeGraph(String requestURI) throws Exception {
        return getDBResponseTimeGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException.
     */
    public static JSONObject getDBResponseTimeGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBResponseTimeGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * A positive resource id selects one DB operation and draws its single line; zero or a
     * negative id draws one line per operation. Both branches catch their own failures.
     */
    public static JSONObject getDBResponseTimeGraph(RequestInfo requestInfo) {
        return requestInfo.getResourceId() > 0 ? getDBOpnResponseTimeGraph(requestInfo) : getDBRespTimebyOperationGraph(requestInfo);
    }
    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getDBThroughputGraph(String requestURI) throws Exception {
        return getDBThroughputGraph(requestURI, null);
    }
    /**
     * Parsing failures go to handleApiException.
     */
    public static JSONObject getDBThroughputGraph(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBThroughputGraph(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Chooses between a single operation's throughput and per-operation throughput by the same
     * positive resource id test as the response time graph.
     */
    public static JSONObject getDBThroughputGraph(RequestInfo requestInfo) {
        return requestInfo.getResourceId() > 0 ? getDBOpnThroughputGraph(requestInfo) : getDBThroughputbyOperationGraph(requestInfo);
    }

    /**
     * JVM CPU usage must come back as a HashMap and is drawn as a USAGE line; exceptions reach the
     * caller.
     */
    public static JSONObject getJvmCpuUtilGraph(RequestInfo requestInfo) throws Exception {
        HashMap<String, Double> dataMap = (HashMap<String, Double>) JVMGraphsDataHelper.getJvmCpuUtil(requestInfo);
        return getGraphInstance(requestInfo).getLineChart(dataMap,GraphType.USAGE);
    }

    /**
     * Runtime memory values are drawn as a MEMORY split-up chart.
     */
    public static JSONObject getJvmRuntimeMemoryInfoGraph(RequestInfo requestInfo) throws Exception {
        Map<String, Double> dataList = JVMGraphsDataHelper.getJvmRuntimeMemoryInfo(requestInfo);
        return getGraphInstance(requestInfo).getSplitupChart(dataList, GraphType.MEMORY);
    }
    /**
     * JIT compiler time must come back as a HashMap and is drawn as a TIMESPENT line.
     */
    public static JSONObject getJitCompilerTimeGraph(RequestInfo requestInfo) throws Exception {
        HashMap<String, Double> dataMap = (HashMap<String, Double>) JVMGraphsDataHelper.getJitCompilerTime(requestInfo);
        return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.TIMESPENT);
    }
    /**
     * Class counts are drawn as lines named by the fixed CLASS_SERIES list.
     */
    public static JSONObject getClassesInfoGraph(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getClassesInfo(requestInfo);
        GraphInterface graphInstance = getGraphInstance(requestInfo);
        return graphInstance.getMultilineChart(mapsList, CLASS_SERIES, GraphType.COLLECTIONCOUNT);
    }

    /**
     * The helper returns one map whose "series_names" and "graph_data" entries are raw Lists;
     * assigning them to typed lists is unchecked, so a wrong element type surfaces only inside the
     * builder.
     */
    public static JSONObject getHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception {
        Map<String, List> heapMemoryDetails = JVMGraphsDataHelper.getHeapMemoryDetails(requestInfo);
        List<String> seriesNames = heapMemoryDetails.get("series_names");
        List<Map<String, Double>> mapsList = heapMemoryDetails.get("graph_data");
        GraphInterface graphInstance = getGraphInstance(requestInfo);
        return graphInstance.getMultilineChart(mapsList,seriesNames,GraphType.MEMORY);
    }

    /**
     * Reads the same two keys as the heap variant and draws the non-heap series as MEMORY lines.
     */
    public static JSONObject getNonHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception {
        Map<String, List> nonHeapMemoryDetails = JVMGraphsDataHelper.getNonHeapMemoryDetails(requestInfo);
        List<String> seriesNames = nonHeapMemoryDetails.get("series_names");
        List<Map<String, Double>> mapsList = nonHeapMemoryDetails.get("graph_data");
        GraphInterface graphInstance = getGraphInstance(requestInfo);
        return graphInstance.getMultilineChart(mapsList,seriesNames,GraphType.MEMORY);
    }

    /**
     * instanceNames is sized to the number of instances (3 instances give 3 slots), handed to
     * getMapList with the per-instance data, and then used as the area chart's series names;
     * gcToLoad chooses the collector.
     */
    public static JSONObject getCurrentObjCollectionCtGraph(String gcToLoad, RequestInfo requestInfo) throws Exception {
        Map<String, HashMap<String,Double>> instanceDataMap = JVMGraphsDataHelper.getObjCollectionCount(gcToLoad, requestInfo);
        String[] instanceNames = new String[instanceDataMap.size()];
        List<Map<String, Double>> mapsList= JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.COLLECTIONCOUNT, null);
    }

    /**
     * Same flow as the collection count chart, but with collection time and TIMESPENT units.
     */
    public static JSONObject getCurrentObjCollectionTimeGraph(String gcToLoad, RequestInfo requestInfo) throws Exception {
        Map<String, HashMap<String,Double>> instanceDataMap = JVMGraphsDataHelper.getObjCollectionTime(gcToLoad, requestInfo);
        String[] instanceNames = new String[instanceDataMap.size()];
        List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.TIMESPENT, null);
    }

    /**
     * Covers all collectors rather than one gcToLoad; the instance names array is sized and filled
     * in the same way.
     */
    public static JSONObject getOverallCollectionCountGraph(RequestInfo requestInfo) throws Exception {
        Map<String, HashMap<String,Double>> instanceDataMap = JVMGraphsDataHelper.getOverallObjCollectionCount(requestInfo);
        String[] instanceNames = new String[instanceDataMap.size()];
        List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.COLLECTIONCOUNT, null);
    }

    /**
     * Overall collection time per instance, with one name slot per instance, drawn as TIMESPENT
     * areas.
     */
    public static JSONObject getOverallCollectionTimeGraph(RequestInfo requestInfo) throws Exception {
        Map<String, HashMap<String,Double>> instanceDataMap = JVMGraphsDataHelper.getOverallObjCollectionTime(requestInfo);
        String[] instanceNames = new String[instanceDataMap.size()];
        List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
        return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.TIMESPENT, null);
    }
    /**
     * Live and daemon thread counts are drawn as lines named by THREAD_APP_SERIES; failures become
     * processErrorResponse output.
     */
    public static JSONObject getLiveandDaemonThreadsGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getLiveandDaemonThreads(requestInfo);
            GraphInterface graphInstance = getGraphInstance(requestInfo);
            return graphInstance.getMultilineChart(mapsList, THREAD_APP_SERIES, GraphType.COLLECTIONCOUNT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * CPU and user time per thread are drawn as TIMESPENT lines named by THREAD_DEV_SERIES.
     */
    public static JSONObject getCpuandUserTimeGraph(RequestInfo requestInfo) {
        try {
            List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getCpuandUserTime(requestInfo);
            return getGraphInstance(requestInfo).getMultilineChart(mapsList, THREAD_DEV_SERIES, GraphType.TIMESPENT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
    /**
     * Shorthand with no JSON input.
     */
    public static Object getExceptionLineChart(String requestURI, Boolean compare, Integer compareWith) throws Exception {
        return getExceptionLineChart(requestURI, compare, compareWith, null);
    }

    /**
     * Compare draws the "exc" metric from the exception-by-id query as COLLECTIONCOUNT lines;
     * otherwise the plain count line is drawn.
     */
    public static Object getExceptionLineChart(String requestURI, Boolean compare, Integer compareWith, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.exc.graphdata.byexcid", "exc", GraphType.COLLECTIONCOUNT, compareWith);
            }
            return getExceptionLineChartData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Exception counts must come back as a HashMap and are drawn as one COLLECTIONCOUNT line.
     */
    public static Object getExceptionLineChartData(RequestInfo requestInfo) {
        try {
            Map<String, Double> exceptionCountData = (HashMap<String, Double>) GraphDataHelper.getExceptionCountData(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(exceptionCountData, GraphType.COLLECTIONCOUNT);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Has no RequestInfo overload: parsing, fetching and drawing failures all go to
     * handleApiException, and the error rates become a RATE line.
     */
    public static Object getTxnErrorRateLineChart(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            Map<String, Double> txnErrorRateData = (HashMap<String, Double>) GraphDataHelper.getTxnErrorRateData(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(txnErrorRateData, GraphType.RATE);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static Object getExceptionInfoChart(String requestURI) throws Exception {
        return getExceptionInfoChart(requestURI, null);
    }

    /**
     * Parsing failures and any failure in getExceptionInfoData go to handleApiException, since
     * that method does not catch.
     */
    public static Object getExceptionInfoChart(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getExceptionInfoData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }

    }
    /**
     * Exception info series are drawn as COLLECTIONCOUNT lines named by EXC_SERIES.
     */
    public static Object getExceptionInfoData(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getExceptionInfoData(requestInfo);
        return getGraphInstance(requestInfo).getMultilineChart(mapsList, EXC_SERIES, GraphType.COLLECTIONCOUNT);
    }

    /**
     * Shorthand with no JSON input.
     */
    public static Object getDataThroughPutChart(String requestURI) throws Exception {
        return getDataThroughPutChart(requestURI, null);
    }

    /**
     * Any failure here, including one in the unit lookup, goes to handleApiException.
     */
    public static Object getDataThroughPutChart(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDataThroughPutChart(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Expects at least three maps, the third non-empty. The third is removed, its first value in
     * iteration order picks the unit (element 1 of getDataThroughputUnits' result), and the rest
     * are drawn as HTTP_SERIES lines, so [m0, m1, m2] leaves [m0, m1] on the chart.
     */
    public static Object getDataThroughPutChart(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = GraphDataHelper.getDataThroughPutChart(requestInfo);
        String unit = (String) StringUtils.getDataThroughputUnits((Double) new ArrayList<>(mapsList.remove(2).values()).get(0)).get(1);
        return getGraphInstance(requestInfo).getMultilineChart(mapsList, HTTP_SERIES, GraphType.DATATHROUGHPUT, unit);
    }

    /**
     * Shorthand with no JSON input.
     */
    public static JSONObject getParamValueGraph(String requestURI, Integer graphType, Boolean compare, Integer compareWith, Boolean logs) throws Exception {
        return getParamValueGraph(requestURI, graphType, compare, compareWith, null, logs);
    }

    /**
     * Compare applies only to parameter type 1 (PARAMVALUESTOTAL) or 2 (PARAMVALUESAVG); any other
     * type falls through to the plain graph. An unknown parameter id raises ApmApiException 6005
     * before the type is read.
     */
    public static JSONObject getParamValueGraph(String requestURI, Integer graphType, Boolean compare, Integer compareWith, String jsonString, Boolean logs) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonString);
            if(compare != null && compare) {
                Map<String, String> allAppParameterInfo = APMInsightDBUtil.getAllAppParametersByApp(requestInfo.getApplicationId(), "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
                long paramId = requestInfo.getResourceId();
                if(!allAppParameterInfo.containsKey(String.valueOf(paramId))) {
                    throw new ApmApiException(6005);
                }
                String jsonStr = allAppParameterInfo.get(String.valueOf(paramId));
                AppParameterInfo paramInfo = JSONConverter.getDataAsObject(jsonStr, AppParameterInfo.class);
                if(paramInfo.getAppParameterType() == 1) {
                    return getCompareGraph(requestInfo, "get.paramvalue.graphdata", "appparam", GraphType.PARAMVALUESTOTAL, compareWith);
                }else if(paramInfo.getAppParameterType() == 2) {
                    return getCompareGraph(requestInfo, "get.paramvalue.graphdata", "appparam", GraphType.PARAMVALUESAVG, compareWith);
                }
            }
            return getParamValueGraphData(requestInfo, graphType, logs);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * logs is unboxed, so it must not be null. With logs true, the parameter's stored string is
     * turned into a map and the data lake service builds the graph; an APMException there is
     * logged at SEVERE and an empty JSONObject is returned. Otherwise graphType 1 draws totals and
     * any other value draws averages, and unknown ids throw 6005.
     */
    public static JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer graphType, Boolean logs) throws Exception {
        Map<String, String> allAppParameterInfo = APMInsightDBUtil.getAllAppParametersByApp(requestInfo.getApplicationId(), "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
        long paramId = requestInfo.getResourceId();
        if(allAppParameterInfo.containsKey(String.valueOf(paramId))) {
            if(logs) {
                Map appParamDetails = getAsMap(allAppParameterInfo.get(String.valueOf(paramId)));
                try {
                    return DataLakeClientUtilService.getInstance().getParamValueGraphData(requestInfo, graphType, appParamDetails);
                }catch(APMException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in processing appparam data from logs ",e);
                    return new JSONObject();
                }
            }else {
                Map<String, Double> dataMap = GraphDataHelper.getParamValue(requestInfo, graphType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, graphType == 1 ? GraphType.PARAMVALUESTOTAL : GraphType.PARAMVALUESAVG);
            }     
        }
        throw new ApmApiException(6005);
    }
    /**
     * Turns a flat object string into a map without a JSON parser: {"a": 1, "b": "x"} gives a to 1
     * and b to "x" with its quotes kept. Pairs are split at every comma and at the first colon, so
     * values may contain colons but not commas, and at least one pair is expected.
     */
    private static Map getAsMap(String value) {
        // Drops the first and last characters, which this format expects to be the braces.
        value = value.substring(1, value.length()-1);          
        String[] keyValuePairs = value.split(",");      
        Map map = new HashMap<>();
        for(String pair : keyValuePairs)                       
        {
            String[] entry = pair.split(":", 2);
            String key = entry[0].trim();
            // Keys lose their first and last character, the quotes, while values are only trimmed.
            map.put(key.substring(1, key.length()-1),entry[1].trim());
        }
        return map; 
    }

    /**
     * Shorthand with no JSON input.
     */
    public static Object getParamViewGraph(String requestURI, Boolean compare, Integer compareWith) throws Exception {
        return getParamViewGraph(requestURI, compare, compareWith, null);
    }

    /**
     * Parsing and lookup failures both go to handleApiException.
     */
    public static Object getParamViewGraph(String requestURI, Boolean compare, Integer compareWith, String jsonString) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonString);
            return getParamViewGraphData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Returns a JSONArray rather than a chart: one entry per parameter key in the view's stored
     * details, each with the key, the parameter type and the grid details built from that key's
     * JSON object. An unknown view id throws ApmApiException 6006.
     */
    public static Object getParamViewGraphData(RequestInfo requestInfo) throws Exception {
        JSONArray finalResult = new JSONArray();
        Map<String, String> allAppParameterViewInfo = APMInsightDBUtil.getAllAppParameterViewsByApp(requestInfo.getApplicationId(), "APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT");
        long viewId = requestInfo.getResourceId();
        if(allAppParameterViewInfo.containsKey(String.valueOf(viewId))) {
            String jsonString = allAppParameterViewInfo.get(String.valueOf(viewId));
            AppParameterViewInfo viewInfo = JSONConverter.getDataAsObject(jsonString, AppParameterViewInfo.class);
            JSONObject appParamDetails = (JSONObject) new JSONParser().parse(viewInfo.getAppParameterDetails());
            for(Object appParamKey : appParamDetails.keySet()) {
                // A key with exactly one underscore carries its type, so "15_2" gives the string
                // "2"; any other key, such as "15" or "15_2_3", has its type looked up by the part
                // before the first underscore.
                String[] appParamKeys = String.valueOf(appParamKey).split("_");
                JSONObject eachAppParam = new JSONObject();
                eachAppParam.put("app_param_id", appParamKey);
                eachAppParam.put("app_param_type", appParamKeys.length == 2 ? appParamKeys[1] : APMInsightDBUtil.getAppParameterInfoById(appParamKeys[0], requestInfo.getApplicationId()).getAppParameterType());
                eachAppParam.put("grid_details", AppParamDataHelper.getGridDetails((JSONObject) appParamDetails.get(appParamKey)));
                finalResult.add(eachAppParam);
            }
            return finalResult;
        }
        throw new ApmApiException(6006);
    }
    /**
     * Shorthand with no JSON input.
     */
    public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer compareWith) throws Exception {
        return getExceptionRateLineChart(requestURI, compare, compareWith, null);
    }
    /**
     * Shorthand with no milestones.
     */
    public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer compareWith, String jsonInput) throws Exception {
        return getExceptionRateLineChart(requestURI, compare, compareWith, null, null, jsonInput);
    }
    /**
     * The checks run in the same order as the throughput chart: compare wins, milestones need both
     * names, and otherwise the plain rate line is drawn. Both comparison paths read the "exc"
     * metric from the exception rate query with the RATE type.
     */
    public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer compareWith, String milestone, String milestoneCompare, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(compare != null && compare) {
                return getCompareGraph(requestInfo, "get.exc.graphdata.byexcrate", "exc", GraphType.RATE, compareWith);
            }if(milestone != null && milestoneCompare != null) {
                JSONArray milestoneList = new JSONArray();
                milestoneList.add(milestone);
                milestoneList.add(milestoneCompare);
                List<Map<String, Double>> compareData = CompareGraphHelper.getCompareGraphData(requestInfo, "get.exc.graphdata.byexcrate", "exc", null, milestoneList);
                return getGraphInstance(requestInfo).getMultilineChart(compareData, milestoneList, GraphType.RATE, milestoneList);
            }
            return getExceptionRateLineChartData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Exception rates must come back as a HashMap and are drawn as one RATE line.
     */
    public static Object getExceptionRateLineChartData(RequestInfo requestInfo) {
        try {
            Map<String, Double> exceptionRateData = (HashMap<String, Double>) GraphDataHelper.getExceptionRateData(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(exceptionRateData, GraphType.RATE);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static Object getElementSizeLineChartData(String requestURI) throws Exception {
        return getElementSizeLineChartData(requestURI, null);
    }

    /**
     * Parsing failures go to handleApiException; the RequestInfo overload handles its own
     * failures.
     */
    public static Object getElementSizeLineChartData(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getElementSizeLineChartData(requestInfo);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Element sizes must come back as a HashMap and are drawn as an ELEMENTSIZE line; failures
     * become processErrorResponse output.
     */
    public static Object getElementSizeLineChartData(RequestInfo requestInfo) throws Exception {
        try {
            Map<String, Double> elementSizeData = (HashMap<String, Double>) GraphDataHelper.getElementSizeGraphData(requestInfo);
            return getGraphInstance(requestInfo).getLineChart(elementSizeData, GraphType.ELEMENTSIZE);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }

    /**
     * Shorthand with no JSON input.
     */
    public static Object getCountBrokenByExceptionsChart(String requestURI) throws Exception {
        return getCountBrokenByExceptionsChart(requestURI, null);
    }
    /**
     * The RequestInfo is built outside the try, so a bad URI is thrown to the caller instead of
     * reaching handleApiException. A null or empty exception list yields an empty JSONObject.
     */
    public static Object getCountBrokenByExceptionsChart(String requestURI, String jsonInput) throws Exception {
        RequestInfo reqInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
        try {
            List<Object[]> distinctExceptions = ExceptionDataHelper.getDistinctExceptionsByCount(reqInfo);
            if(distinctExceptions != null && distinctExceptions.size() > 0) {
                // Legends get one slot per exception plus one, capped at 11: 4 exceptions give 5
                // slots and 12 exceptions give 11.
                String[] legends = distinctExceptions.size() > 9 ? new String[11] : new String[distinctExceptions.size()+1];
                return getCountBrokenByExceptionsGraph(reqInfo, distinctExceptions, legends);
            }
        }catch(Exception e) {
            return handleApiException(e);
        }
        return new JSONObject();
    }

    /**
     * Requests whose resource type is EXCEPTION use the exception-versus-count data, and every
     * other type uses the error-versus-count data. The legends array goes to the helper first and
     * then names the FAILEDCOUNT area series.
     */
    public static JSONObject getCountBrokenByExceptionsGraph(RequestInfo requestInfo, List<Object[]> values, String[] legends) {
        try {
            List<Map<String, Double>> chartData;
            if(requestInfo.getResourceType().equals(ResourceType.EXCEPTION)){
                chartData = GraphDataHelper.getExceptionVsCountGraphData(requestInfo, legends, values);
            }else{
                chartData = GraphDataHelper.getErrorVsCountGraphData(requestInfo, legends, values);
            }
            return getGraphInstance(requestInfo).getMultiAreaChart(chartData, legends, GraphType.FAILEDCOUNT, null);
        }catch(Exception e) {
            return processErrorResponse(e);
        }
    }
}
