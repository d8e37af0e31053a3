/*
 * Checks TracesDataHelper and the TracesAPI on ShopData's traces and on small applications built
 * here. The tests cover listing slow, error, exception, operation and AppLogs traces, showing a
 * trace and its nested form, resolving a distributed call, filtering AppLogs traces, serverless
 * error traces, and deleting traces. Trace ids are instance, transaction and collection time
 * joined by underscores. Tests that add data make their own application, so ShopData's traces stay
 * the same whatever order the tests run in.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traces as TracesDataHelper finds, shows and deletes them: from trace_info and the trace files, and from AppLogs.
 */
public class TracesDataHelperTest {

    /**
     * Ten minutes before ShopData.NOW: the time of the shop's slow trace of transaction 1, and the
     * time given to the traces the later tests report.
     */
    private static final long TRACE_TIME = ShopData.NOW - 600000L;
    /**
     * Set by createData and read by the distributed trace test and the method call search.
     */
    private static long frontInstanceId;

    /**
     * An application of its own: the trace of /front calls the background transaction Mailer (a distributed
     * trace) and calls FrontServlet.render().
     */
    @BeforeClass
    public static void createData() throws Exception {
        // ShopData is built first, as every test here also reads it.
        ShopData.create();
        frontInstanceId = TestAgent.createInstance("TraceShop", "JAVA", "front1", 8080);
        // The /front trace is sent five minutes before NOW, and the distributed trace test builds
        // its id from the same time.
        long time = ShopData.NOW - 300000L;
        // Transaction 6 is declared as a background transaction (BGT).
        TestAgent.report(frontInstanceId, "data", time - 60000, time, "[{\"table\":\"TRANSACTION_INFO\",\"transactionid\":5,\"transactionname\":\"/front\"},"
                + "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":6,\"transactionname\":\"Mailer\",\"transactiontype\":\"BGT\"}]");
        // The Mailer trace, at time - 1000 with 4000 ms, is the one the /front trace points to:
        // its node is marked dtTrace with dtIdx 0, and entry 0 of the call list names this
        // instance, transaction/bckgrnd/Mailer and the same start time. The AppLogs record gives
        // /front the message searched for by method and the trace id f{1}.
        TestAgent.report(frontInstanceId, "trace", time - 60000, time, "[{\"transactionid\":6,\"collectiontime\":" + (time - 1000) + ",\"responsetime\":4000,\"trace\":[[],[],[],[],null,null]},"
                + "{\"transactionid\":5,\"collectiontime\":" + time + ",\"responsetime\":7000,\"distributedtracecount\":1,\"trace\":[[{\"id\":1,\"parentId\":-1,\"name\":\"FrontServlet.doGet\","
                + "\"component\":\"\",\"time\":0,\"total\":7000,\"exclusive\":3000,\"dtTrace\":true,\"dtIdx\":0}],[],[],[],null,{},{},{},[],"
                + "[{\"instance_id\":" + frontInstanceId + ",\"txn_name\":\"transaction/bckgrnd/Mailer\",\"start_time\":" + (time - 1000) + "}],null]},"
                + "{\"table\":\"s247apmtraces\",\"transactionid\":5,\"transactionname\":\"/front\",\"collectiontime\":" + time + ",\"responsetime\":7000,\"message\":\"FrontServlet.render() 2 s\",\"traceid\":\"f{1}\"}]");
    }

    /**
     * Builds the request for a Traces list view of one application from the given view path.
     */
    private static RequestInfo request(long applicationId, String view) throws Exception {
        return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/Traces/list/application/" + applicationId + "/0/" + view);
    }

    /**
     * Collects the first column of each row, in the order given.
     */
    private static List<Object> ids(List<Object[]> traces) {
        List<Object> ids = new ArrayList<>();
        traces.forEach(trace -> ids.add(trace[0]));
        return ids;
    }

    /**
     * @return the transaction names of traces given with their transaction: objects, or rows that begin with it
     */
    private static List<Object> names(Object traces) {
        List<Object> names = new ArrayList<>();
        for (Object trace : (List<?>) traces) {
            names.add(((Map) (trace instanceof Object[] ? ((Object[]) trace)[0] : trace)).get("transaction_name"));
        }
        return names;
    }

    /**
     * Calls a TracesAPI method on one trace through TestAgent and keeps element 1 of the result,
     * which holds the JSON answer.
     */
    private static JSONObject callTracesApi(String method, long instanceId, String traceInfoId, String body) throws Exception {
        return (JSONObject) TestAgent.callApi("/api/TracesAPI/" + method + "/ins/" + instanceId + "/tr/" + traceInfoId, body)[1];
    }

    @Test
    public void tracesOfTheShopFromTraceInfoAndTraceFiles() throws Exception {
        long shop = ShopData.applicationId;
        RequestInfo transactions = request(shop, "transaction/-/list/-/-/-");
        // Transactions 1 and 2 have slow traces, but only transaction 2 has an error trace.
        assertEquals(List.of(1L, 2L), ids(TracesDataHelper.getSlowTransactionTraces(shop, transactions, "transactionid", 0)));
        assertEquals(List.of(2L), ids(TracesDataHelper.getErrorTraces(shop, transactions, "transactionid", 0)));
        // Exception 1 and HTTP 500 both lead to the /cart trace.
        assertEquals(List.of("/cart"), names(TracesDataHelper.getExceptionTraces(request(shop, "exception/1"), true)));
        assertEquals(List.of("/cart"), names(TracesDataHelper.getExceptionTraces(request(shop, "http/500"), true)));
        assertEquals(List.of("/checkout"), names(TracesDataHelper.getTracesByOpn(request(shop, "dboperation/1"), true)));
        // An unknown exception gives an empty list, not an error.
        assertEquals(List.of(), TracesDataHelper.getExceptionTraces(request(shop, "exception/99"), true));

        // The slow trace of transaction 1, taken at TRACE_TIME.
        String slowTrace = ShopData.instanceId + "_1_" + TRACE_TIME;
        JSONObject details = callTracesApi("getTraceDetails", ShopData.instanceId, slowTrace, "{}");
        assertEquals(List.of("SELECT * FROM orders"), ((Map) details.get("trace_data")).get("sqls"));
        assertEquals(6200L, ((Map) details.get("trace_details")).get("response_time"));
        JSONObject nested = (JSONObject) callTracesApi("getNestedJSONTraceFormat", ShopData.instanceId, slowTrace, null).get("nested_trace");
        // The first child of the nested trace is the SELECT on orders.
        assertEquals("SELECT orders", ((Map) ((List) nested.get("children")).get(0)).get("name"));
        // An instance that does not exist gives error code 6001 instead of details.
        assertEquals(6001L, callTracesApi("getTraceDetails", 999999, slowTrace, "{}").get("error_code"));
    }

    @Test
    public void aDistributedTraceNamesTheTraceItCalledEachTimeItIsShown() throws Exception {
        // The id of the /front trace, which was sent at NOW - 300000.
        String frontTrace = frontInstanceId + "_5_" + (ShopData.NOW - 300000L);
        // The trace is shown twice: after the first call has resolved the distributed call, the
        // second must still name Mailer, id 6 and 4000 ms.
        for (int time = 0; time < 2; time++) {
            List<?> calls = (List<?>) ((Map) callTracesApi("getTraceDetails", frontInstanceId, frontTrace, "{}").get("trace_data")).get("distributed_traces");
            // Only these three keys are compared; the other fields of the call are left out.
            assertEquals(Map.of("txn_name", "Mailer", "txn_id", 6L, "resp_time", 4000L), Map.of("txn_name", ((Map) calls.get(0)).get("txn_name"),
                    "txn_id", ((Map) calls.get(0)).get("txn_id"), "resp_time", ((Map) calls.get(0)).get("resp_time")));
        }
    }

    @Test
    public void tracesOfTheShopFromAppLogs() throws Exception {
        long shop = ShopData.applicationId;
        RequestInfo transactions = request(shop, "transaction/-/list/-/-/-");
        // The AppLogs versions give the same transactions as the trace_info versions in the test
        // above.
        assertEquals(List.of(1L, 2L), ids(TracesDataHelper.getSlowTxnTracesFromLogs(transactions, null, 0)));
        assertEquals(List.of(2L), ids(TracesDataHelper.getErrorTracesFromLogs(transactions, null, 0)));
        // Each filter finds the one shop trace whose component, DB operation, exception,
        // parameters or part of its name matches: cart matches /cart, and nosuch matches nothing.
        assertEquals(List.of("/checkout"), names(TracesDataHelper.getTracesByComponentFromLogs(transactions, "2", null, null)));
        assertEquals(List.of("/checkout"), names(TracesDataHelper.getTracesByDbOpnFromLogs(transactions, "orders", "select", null)));
        assertEquals(List.of("/cart"), names(TracesDataHelper.getTracesByExceptionFromLogs(transactions, "NullPointer", 1, null)));
        assertEquals(List.of("/cart"), names(TracesDataHelper.getTracesByParametersFromLogs(transactions, "GET", null, null)));
        assertEquals(List.of("/cart"), names(TracesDataHelper.getTracesByTxnNameFromLogs(transactions, "cart")));
        assertEquals(List.of(), names(TracesDataHelper.getTracesByTxnNameFromLogs(transactions, "nosuch")));
        long front = APMInsightDBUtil.getAppIdForInsId(frontInstanceId);
        // render is found in the /front record's message FrontServlet.render() 2 s.
        assertEquals(List.of("/front"), names(TracesDataHelper.getTracesByMethodCallFromLogs(request(front, "transaction/-/list/-/-/-"), "render", null)));

        RequestInfo traces = request(shop, "trace/-/list/-/-/-");
        // The param filter is a JSON string inside JSON; HTTP Method POST matches exactly one
        // trace, /checkout.
        JSONObject byParameters = TracesDataHelper.getTraceFilterResultFromLogs(traces, (JSONObject) JSONValue.parse("{\"param\":\"{\\\"HTTP Method\\\":\\\"POST\\\"}\"}"));
        assertEquals(List.of(1L, "/checkout"), List.of(byParameters.get("total_count"), names(byParameters.get("traces")).get(0)));
        // The options are compared as a set, since their order is not checked.
        assertEquals(Set.of("POST", "GET"), Set.of(TracesDataHelper.getFilterOptionsFromLogs(traces, "method").stream().map(option -> option.get("name")).toArray()));

        // A name holding double quotes matches nothing and gives a count of 0 rather than an
        // error.
        assertEquals(0, TracesDataHelper.getTraceFilterResultFromLogs(request(shop, "trace/-/list/-/-/-"), (JSONObject) JSONValue.parse("{\"txn\":\"cart \\\"x\\\"\"}")).get("total_count"));
        // The AppLogs trace id f{1} of the front application resolves to transaction 5.
        assertEquals(5L, TracesDataHelper.getTxnIdForTraceIdFromLogs(transactions.getTimePair(), "f{1}", front).get("transactionid"));

        // With applogs_data true, the error trace of transaction 2 at TRACE_TIME + 1000 is read as
        // type 1.
        JSONObject errorTrace = callTracesApi("getTraceDetails", ShopData.instanceId, ShopData.instanceId + "_2_" + (TRACE_TIME + 1000), "{\"applogs_data\":true}");
        assertEquals(1L, ((Map) errorTrace.get("trace_details")).get("trace_type"));
    }

    @Test
    public void aTraceOfFourPartsAndTheErrorTracesOfOneKindOfFunction() throws Exception {
        // A separate application, so its records are the only ones the serverless filter below can
        // see.
        long instanceId = TestAgent.createInstance("TraceLambda", "JAVA", "fn1", 8080);
        long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        // The prefix ends right after the childtype key's colon; each use closes it with a value
        // and a brace, giving one applogic error record and one api error record.
        String errorTrace = "{\"table\":\"s247apmtraces\",\"transactionid\":7,\"transactionname\":\"/fn\",\"collectiontime\":" + TRACE_TIME + ",\"responsetime\":90,\"iserrortrace\":1,\"childtype\":";
        // The trace itself has four parts where the other traces have six or more, yet its details
        // still read 300 ms.
        TestAgent.report(instanceId, "trace", TRACE_TIME - 60000, TRACE_TIME, "[{\"table\":\"TRANSACTION_INFO\",\"transactionid\":7,\"transactionname\":\"/fn\"},"
                + errorTrace + "\"applogic\"}," + errorTrace + "\"api\"},{\"transactionid\":7,\"collectiontime\":" + TRACE_TIME + ",\"responsetime\":300,\"trace\":[[],[],[],[]]}]");
        assertEquals(300L, ((Map) callTracesApi("getTraceDetails", instanceId, instanceId + "_7_" + TRACE_TIME, "{}").get("trace_details")).get("response_time"));

        RequestInfo errors = request(applicationId, "error/-/list/-/-/-");
        // Serverless scope over the one instance, with child_type applogic, counts only one of the
        // two error records.
        errors.setScope(ResourceType.SERVERLESS);
        errors.setSubResources(List.of(instanceId));
        errors.addCustom("serverless_sub_type", true);
        errors.addCustom("child_type", "applogic");
        assertEquals(1L, TracesDataHelper.getTraceFilterResultFromLogs(errors, new JSONObject()).get("total_count"));
    }

    @Test
    public void deletingATraceAndAllTracesOfAnApplication() throws Exception {
        long instanceId = TestAgent.createInstance("TraceBinShop", "JAVA", "bin1", 8080);
        long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        // Two traces of transaction 8, 1 ms apart, so deleting one leaves the other in place.
        TestAgent.report(instanceId, "trace", TRACE_TIME - 60000, TRACE_TIME, "[{\"transactionid\":8,\"collectiontime\":" + TRACE_TIME + ",\"responsetime\":900,\"trace\":[[]]},"
                + "{\"transactionid\":8,\"collectiontime\":" + (TRACE_TIME + 1) + ",\"responsetime\":950,\"trace\":[[]]}]");
        RequestInfo request = request(applicationId, "");
        request.addCustom("traceInfoId", instanceId + "_8_" + TRACE_TIME);
        // The first delete succeeds; the second, on the same id, reports status 500 because the
        // trace is gone.
        assertEquals("yes", TracesDataHelper.deleteTrace(request).get("show_traces"));
        assertEquals("500", TracesDataHelper.deleteTrace(request).get("status"));
        // A deleted trace shows as an empty object.
        assertEquals(Map.of(), callTracesApi("getTraceDetails", instanceId, instanceId + "_8_" + TRACE_TIME, "{}"));
        String traceRows = "SELECT COUNT(*) FROM trace_info WHERE applicationid = ";
        // Counts rows in trace_info directly: the second trace is still there.
        assertEquals(1L, ((Number) TestAgent.rows(traceRows + applicationId).get(0)[0]).longValue());

        // Deleting all traces empties this application's rows.
        assertEquals("yes", TracesDataHelper.deleteAllTrace(request(applicationId, "")).get("show_traces"));
        assertEquals(0L, ((Number) TestAgent.rows(traceRows + applicationId).get(0)[0]).longValue());
        // The shop's two traces of types 0 and 1 are left untouched.
        assertEquals(2L, ((Number) TestAgent.rows(traceRows + ShopData.applicationId + " AND tracetype IN (0, 1)").get(0)[0]).longValue());
    }
}
