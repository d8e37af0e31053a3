/*
 * Builds the shop through ShopData and a second application, Ledger, whose one report holds HTTP
 * errors, DB time, two app parameters and a view of them. The tests then call GraphsAPI and check
 * chart legends and values. Most checks go over HTTP through api, which requires status 200. The
 * JVM checks build a RequestInfo and call the GraphsAPI methods directly. points compares values
 * as sets, so a series whose points are all equal is checked as one value. The shop's expected
 * values come from ShopData, and Ledger's counts of 1000 would show plainly in them if its data
 * were mixed in.
 */
package com.me.apminsight.client.api;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The graphs of exceptions and errors, DB operations, the JVM and app parameters of the shop, next to an application
 * "Ledger" that reports the same HTTP error and DB ids (which the shop's graphs must leave out) and has a
 * view of two app parameters.
 */
public class ErrorDbJvmParamGraphsTest {

    /**
     * Body for the exception and error charts, with applogs_data set to false.
     */
    private static final String NO_APPLOGS = "{\"applogs_data\":false}";
    private static long app, instance, ledger;

    @BeforeClass
    public static void createData() throws Exception {
        ShopData.create();
        app = ShopData.applicationId;
        instance = ShopData.instanceId;
        long ledgerInstance = TestAgent.createInstance("Ledger", "JAVA", "ledger1", 8080);
        ledger = APMInsightDBUtil.getAppIdForInsId(ledgerInstance);
        // Ledger reports one minute ending five minutes before ShopData.NOW; appparamdetails is a
        // JSON string inside the JSON, placing param 1 at col 1, row 1, two wide, and giving param
        // 2 only col 3.
        TestAgent.report(ledgerInstance, "data", ShopData.NOW - 360000, ShopData.NOW - 300000, "[{\"table\":\"ERRORS_RAW\",\"exceptionid\":500,\"ishttpcode\":1,\"exceptioncount\":1000},"
                + "{\"table\":\"ERRORS_RAW\",\"transactionid\":2,\"exceptionid\":500,\"ishttpcode\":1,\"exceptioncount\":1000},{\"table\":\"INS_DB_TIME_DATA\",\"totalreqcount\":1000,\"responsetime\":5000000},"
                + "{\"table\":\"APPPARAM_INFO\",\"paramid\":1,\"paramname\":\"invoices\",\"paramtype\":1},{\"table\":\"APPPARAM_INFO\",\"paramid\":2,\"paramname\":\"amount\",\"paramtype\":2},"
                + "{\"table\":\"APPPARAMVIEW_INFO\",\"viewid\":1,\"viewname\":\"Invoicing\",\"appparamdetails\":\"{\\\"1\\\":{\\\"col\\\":1,\\\"row\\\":1,\\\"size_x\\\":2,\\\"size_y\\\":1},\\\"2\\\":{\\\"col\\\":3}}\"}]");
    }

    /**
     * Fails the test on any status but 200, then returns the parsed body.
     */
    private static JSONObject api(String uri, String body, String... args) throws Exception {
        Object[] answer = TestAgent.callApi(uri, body, args);
        assertEquals(200, answer[0]);
        return (JSONObject) answer[1];
    }

    /** @return the chart of the graph type ("&lt;type&gt;graph") of an answer */
    private static JSONObject chart(JSONObject answer, String type) {
        // Charts sit under "0" with a key made of the type plus "graph", for example
        // spilitupgraph.
        return (JSONObject) ((JSONObject) answer.get("0")).get(type + "graph");
    }

    /** @return the points of the chart's series (by index), each value once */
    private static Set<Object> points(JSONObject chart, int series) {
        // A set drops repeated points and their order, so set(180.0) means every point of the
        // series is 180.0.
        return new HashSet<>((List<?>) ((JSONObject) ((JSONArray) chart.get("series")).get(series)).get("values"));
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void exceptionsAndErrors() throws Exception {
        String graphs = "/api/GraphsAPI/";
        JSONObject exceptions = chart(api(graphs + "getExceptionSplitupGraph/application/" + app + "/0/exception/0", NO_APPLOGS), "spilitup");
        assertEquals(Arrays.asList("java.lang.NullPointerException"), exceptions.get("labels"));
        assertEquals(set(180.0), points(exceptions, 0));
        JSONObject errors = chart(api(graphs + "getErrorsSplitupGraph/application/" + app + "/0/http/0", NO_APPLOGS), "spilitup");
        assertEquals(Arrays.asList("500"), errors.get("labels"));
        assertEquals(set(90.0), points(errors, 0));
        // Only /cart shows for HTTP 500; Ledger's code 500 on transactionid 2 stays out.
        JSONObject transactions = chart(api(graphs + "getTransactionSplitupGraph/application/" + app + "/0/http/500", NO_APPLOGS), "spilitup");
        assertEquals(Arrays.asList("/cart"), transactions.get("labels"));
        assertEquals(set(90.0), points(transactions, 0));
        JSONObject byException = chart(api(graphs + "getCountBrokenByExceptionsChart/instance/" + instance + "/0/exception/0", NO_APPLOGS), "failedcount");
        // The legend adds All after the exceptions, and series 1 holds that total.
        assertEquals(Arrays.asList("java.lang.NullPointerException", "All"), byException.get("legend"));
        assertEquals(set(4.0), points(byException, 1));
        assertEquals(set(3.0), points(chart(api(graphs + "getExceptionLineChart/application/" + app + "/0/http/500", NO_APPLOGS, "false", ""), "collectioncount"), 0));
        assertEquals(set(2.17), points(chart(api(graphs + "getExceptionRateLineChart/application/" + app + "/0/application/" + app + "/-/-/-/-/rate", null, "false", ""), "rate"), 0));
        JSONObject fatalAndWarnings = chart(api(graphs + "getExceptionInfoChart/application/" + app + "/0", null), "collectioncount");
        assertEquals(set(2.0), points(fatalAndWarnings, 0));
        assertEquals(set(3.0), points(fatalAndWarnings, 1));
        JSONObject dataThroughput = chart(api(graphs + "getDataThroughPutChart/application/" + app + "/0", null), "datathroughput");
        assertEquals("KB", dataThroughput.get("units"));
        // Data throughput is given in KB: 13800 bytes / 1024.
        assertEquals(set(13800 / 1024.0), points(dataThroughput, 0));
        // The body picks sub-category 9, whose series holds two distinct values.
        assertEquals(set(120.0, 180.0), points(chart(api(graphs + "getElementSizeLineChartData/application/" + app + "/0", "{\"subCategoryId\":9}"), "elementsize"), 0));
        // an application without exceptions: no chart
        assertEquals(new JSONObject(), api(graphs + "getCountBrokenByExceptionsChart/application/" + ledger + "/0/exception/0", NO_APPLOGS));
    }

    @Test
    public void dbOperationsAndJvm() throws Exception {
        String graphs = "/api/GraphsAPI/";
        JSONObject byOperation = chart(api(graphs + "getDBResponseTimeGraph/application/" + app + "/0/dboperation/0", null), "responsetime");
        // The legend lists all four operations even when one has no data; update's points are
        // null.
        assertEquals(Arrays.asList("select", "insert", "update", "delete"), byOperation.get("legend"));
        assertEquals(set(100.0), points(byOperation, 0));
        assertEquals(set(200.0), points(byOperation, 1));
        // The cast makes null a single varargs element instead of a null array.
        assertEquals(set((Object) null), points(byOperation, 2));
        // one operation given: its own line
        assertEquals(set(22.0), points(chart(api(graphs + "getDBThroughputGraph/instance/" + instance + "/0/dboperation/2", null), "dbthroughput"), 0));
        JSONObject allCalls = chart(api(graphs + "getDBRTandThroughputGraph/application/" + app + "/0/application/0", null), "avgresponsetime");
        // Series 0 holds the average response time and series 1 the throughput.
        assertEquals(set(113.58), points(allCalls, 0));
        assertEquals(set(243.0), points(allCalls, 1));
        JSONObject callers = chart(api(graphs + "getDBOpnThroughputByCaller/application/" + app + "/0/dboperation/1", null), "spilitup");
        assertEquals(Arrays.asList("/checkout"), callers.get("labels"));
        assertEquals(set(105.0), points(callers, 0));

        // Built from the URL pattern without an HTTP call, so one RequestInfo serves every JVM
        // chart below.
        RequestInfo shop = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, graphs + "getJvmCpuUtilGraph/application/" + app + "/0");
        assertEquals(set(15.0), points(chart(GraphsAPI.getJvmCpuUtilGraph(shop), "usage"), 0));
        JSONObject memory = chart(GraphsAPI.getJvmRuntimeMemoryInfoGraph(shop), "memory");
        assertEquals(Arrays.asList("Used", "Free"), memory.get("labels"));
        assertEquals(Arrays.asList("G1 Eden Space"), chart(GraphsAPI.getHeapMemoryDetailsGraph(shop), "memory").get("legend"));
        assertEquals(set(50.0), points(chart(GraphsAPI.getNonHeapMemoryDetailsGraph(shop), "memory"), 0));
        assertEquals(set(8000.0), points(chart(GraphsAPI.getClassesInfoGraph(shop), "collectioncount"), 0));
        assertEquals(set(70.0), points(chart(GraphsAPI.getJitCompilerTimeGraph(shop), "timespent"), 0));
        assertEquals(set(45.0), points(chart(GraphsAPI.getLiveandDaemonThreadsGraph(shop), "collectioncount"), 2));
        assertEquals(set(800.0), points(chart(GraphsAPI.getCpuandUserTimeGraph(shop), "timespent"), 1));
        JSONObject oldGen = chart(GraphsAPI.getCurrentObjCollectionTimeGraph("G1 Old Generation", shop), "timespent");
        // The legend names each instance as host:port, so series 1 is web2.
        assertEquals(Arrays.asList("web1:8080", "web2:8080"), oldGen.get("legend"));
        assertEquals(set(150.0), points(oldGen, 1));
        // no collector named: all collectors
        assertEquals(set(10.0), points(chart(GraphsAPI.getCurrentObjCollectionCtGraph("", shop), "collectioncount"), 0));
        assertEquals(set(170.0), points(chart(GraphsAPI.getOverallCollectionTimeGraph(shop), "timespent"), 1));
    }

    @Test
    public void appParameters() throws Exception {
        String graphs = "/api/GraphsAPI/getParamValueGraph/application/" + app + "/0/appparam/";
        // The argument after the URI picks the aggregate: 2 gives the average chart and 1 the
        // total.
        assertEquals(set(3.0), points(chart(api(graphs + 1, null, "2", "false", "", "false"), "paramvaluesavg"), 0));
        assertEquals(set(105.0), points(chart(api(graphs + 1, null, "1", "false", "", "false"), "paramvaluestotal"), 0));
        // one instance chosen
        assertEquals(set(35.0), points(chart(api(graphs + 1, null, "1", "false", "", "{\"sub_resources\":[" + ShopData.otherInstanceId + "]}", "false"), "paramvaluestotal"), 0));
        // Param 2 gives error_code 6005 for the shop, even though Ledger reports a param 2.
        assertEquals(6005L, api(graphs + 2, null, "2", "false", "", "false").get("error_code"));
        String views = "/api/GraphsAPI/getParamViewGraph/application/" + ledger + "/0/appparamview/";
        // The view answer is a list with one entry per parameter, carrying its placement in
        // grid_details.
        JSONArray view = (JSONArray) TestAgent.callApi(views + 1, null, "false", "")[1];
        assertEquals(2, view.size());
        for (Object param : view) {
            JSONObject grid = (JSONObject) ((JSONObject) param).get("grid_details");
            // app_param_id comes back as a string, while the type and grid values are longs.
            if ("1".equals(((JSONObject) param).get("app_param_id"))) {
                assertEquals(1L, ((JSONObject) param).get("app_param_type"));
                assertEquals(2L, grid.get("size_x"));
            } else {
                assertEquals(2L, ((JSONObject) param).get("app_param_type"));
                // Param 2 was reported with col only, yet row comes back as 1.
                assertEquals(Arrays.asList(3L, 1L), Arrays.asList(grid.get("col"), grid.get("row")));
            }
        }
        // Ledger has no view 2, so the answer carries error_code 6006.
        assertEquals(6006L, api(views + 2, null, "false", "").get("error_code"));
    }
}
