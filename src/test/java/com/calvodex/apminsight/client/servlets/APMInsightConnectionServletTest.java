/*
 * Drives the collector's agent-facing operations end to end: each test posts a JSON or text body
 * to an operation through TestAgent.postToCollector, then checks the response code and the rows,
 * cache entries and files the operation left behind. Instances come from TestAgent.createInstance,
 * and the posts pass their keys from keyOf as the instance_id parameter. The static port counter
 * is the only state the tests share, and each createInstance call takes the next port. A few cases
 * call server classes directly to unmanage agents, create serverless applications, handle
 * OpenTelemetry spans or create hosts, then check what the posts or the database show.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;


import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * The collector's operations, posted the way agents post them. Applications and instances are created behind
 * the licence check, with the code a connect runs after it.
 */
public class APMInsightConnectionServletTest {

    /**
     * Starts at 9000 and only grows, so the first instance created in the run gets port 9000 and
     * the next gets 9001; no two instances made here share a host and port.
     */
    private static int port = 9000;

    static long createInstance(String applicationName) {
        // The post-increment hands the current port to the new instance and then advances the
        // counter.
        return TestAgent.createInstance(applicationName, "JAVA", "host1", port++);
    }

    static String keyOf(long resourceId) {
        return TestAgent.keyOf(resourceId);
    }

    /**
     * Posts the body to /arh/&lt;operation&gt; with the parameters; the response status is checked against status.
     */
    static JSONObject post(String operation, Map<String, String> params, String body, int status) throws Exception {
        // The result holds the HTTP status at index 0 and the parsed JSON body at index 1. The
        // body is null when the collector sends none, which is what the unknown-operation test
        // expects.
        Object[] response = TestAgent.postToCollector(operation, params, body);
        // The status is compared as an Object, so it must come back as an Integer equal to the
        // expected int.
        assertEquals(status, response[0]);
        return (JSONObject) response[1];
    }

    static Object responseCode(JSONObject response) {
        // Reads data.response-code, so a response without a data map fails here with a
        // NullPointerException. json-simple parses integers as Long, which is why the tests
        // compare against 701L, 703L and 900L.
        return ((Map) response.get("data")).get("response-code");
    }

    static List<Object[]> rows(String sql) throws Exception {
        return TestAgent.rows(sql);
    }

    @Test
    public void connect() throws Exception {
        String agentInfo = "{\"agent_info\":{\"application.name\":\"NewShop\",\"application.type\":\"JAVA\",\"hostname\":\"h\",\"port\":80,\"agent.version\":\"6.6.0\"},\"environment\":{}}";
        // Kept so the test can check, after the second connect, that handling a request leaves the
        // calling thread's name as it was.
        String threadName = Thread.currentThread().getName();
        assertEquals(701L, responseCode(post("connect", Map.of(), agentInfo, 200)));
        // The handler collects everything the collector logs during the connect that carries a
        // license.key parameter, so the test can check that the parameter's value is not written
        // out.
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
        APMInsightLogger.getLogger().addHandler(handler);
        assertEquals(703L, responseCode(post("connect", Map.of("license.key", "k"), agentInfo, 200)));
        APMInsightLogger.getLogger().removeHandler(handler);
        // StreamHandler buffers its output. Without the flush the captured text could still be
        // empty, and the check below would pass without testing anything.
        handler.flush();
        assertFalse(logged.toString().contains("license.key=k"));
        assertEquals(threadName, Thread.currentThread().getName());
        // Neither connect, with or without a license key, created an application named NewShop.
        assertTrue(rows("SELECT * FROM apm_resource WHERE resourcename = 'NewShop'").isEmpty());

        long instanceId = createInstance("Store");
        String connect = "{\"agent_info\":{\"application.name\":\"Store\",\"application.type\":\"JAVA\",\"hostname\":\"host1\",\"agent.version\":\"6.6.0\"},\"environment\":{}}";
        // An agent that reconnects with the key of an existing, managed instance gets 701.
        assertEquals(701L, responseCode(post("connect", Map.of("instance_id", keyOf(instanceId)), connect, 200)));
        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, instanceId);
        // After the instance is unmanaged, the same connect gets 900, along with the instance's
        // own key and its custom configuration, whose transaction.trace.enabled comes back true.
        Map data = (Map) post("connect", Map.of("instance_id", keyOf(instanceId)), connect, 200).get("data");
        assertEquals(900L, data.get("response-code"));
        assertEquals(keyOf(instanceId), ((Map) data.get("instance-info")).get("instanceid"));
        assertEquals(true, ((Map) data.get("custom_config_info")).get("transaction.trace.enabled"));
    }

    @Test
    public void data() throws Exception {
        long instanceId = createInstance("Billing");
        // The application id is looked up only when the key maps back to the instance. Otherwise
        // -1 is used, which cannot equal the stored applicationid, so the check below fails.
        long applicationId = InsightUtilApi.getIdFromMappedKey(keyOf(instanceId)) == instanceId ? com.calvodex.apminsight.server.db.APMInsightDBUtil.getAppIdForInsId(instanceId) : -1;
        // The body is an array of two numbers and a list of rows, each naming its target table.
        // The apdex row is stored with collectiontime 61000, the second number, and the collector
        // fills in the application id from the instance.
        String body = "[1000, 61000, [{\"table\":\"INS_APDEX_DATA\",\"satisfied\":5,\"totalreqcount\":6,\"responsetime\":900},"
                + "{\"table\":\"WT_APDEX_DATA\",\"transactionid\":7,\"totalreqcount\":6},{\"table\":\"WT_APDEX_DATA\",\"transactionid\":8,\"totalreqcount\":1}]]";
        post("data", Map.of("instance_id", keyOf(instanceId)), body, 200);
        Object[] row = rows("SELECT applicationid, collectiontime, satisfied FROM ins_apdex_data WHERE instanceid = " + instanceId).get(0);
        assertEquals(applicationId, row[0]);
        assertEquals(61000L, row[1]);
        assertEquals(5L, row[2]);
        // One WT_APDEX_DATA row is stored for each of the two transaction ids, 7 and 8.
        assertEquals(2, rows("SELECT * FROM wt_apdex_data WHERE instanceid = " + instanceId).size());
        String transaction = "[0, 60000, [{\"table\":\"TRANSACTION_INFO\",\"transactionid\":7,\"transactionname\":\"/pay\"}]]";
        // The same transaction id is posted twice with different names, and the first name row
        // read for the application afterwards carries the second name, /payment.
        post("data", Map.of("instance_id", keyOf(instanceId)), transaction, 200);
        post("data", Map.of("instance_id", keyOf(instanceId)), transaction.replace("/pay", "/payment"), 200);
        assertEquals("/payment", rows("SELECT transactionname FROM transaction_info WHERE applicationid = " + applicationId).get(0)[0]);
        // Posting data refreshes lastcommunicatedtime of both the instance and its application;
        // each must lie within the last 60000 ms.
        for (long id : new long[]{instanceId, applicationId}) {
            assertTrue(System.currentTimeMillis() - (Long) rows("SELECT lastcommunicatedtime FROM apm_resource WHERE resourceid = " + id).get(0)[0] < 60000);
        }
        // An unknown key still answers with HTTP 200 and carries response code 703 in the body.
        assertEquals(703L, responseCode(post("data", Map.of("instance_id", "nosuchkey"), body, 200)));
        // A body with only the two numbers and no row list is accepted and answers result true.
        assertEquals(true, post("data", Map.of("instance_id", keyOf(instanceId)), "[0, 60000]", 200).get("result"));
    }

    @Test
    public void tracesProfilesDumpsAndMemoryLeaks() throws Exception {
        long instanceId = createInstance("Orders");
        Map<String, String> params = Map.of("instance_id", keyOf(instanceId));
        // The trace row has transaction id 3 and collectiontime 50000. Its trace array goes to a
        // file, and trace_info records tracetype 0 for it.
        post("trace", params, "[0, 60000, [{\"transactionid\":3,\"collectiontime\":50000,\"responsetime\":4200,\"trace\":[[{\"id\":1}],[]]}]]", 200);
        assertEquals(0, rows("SELECT tracetype FROM trace_info WHERE instanceid = " + instanceId + " AND transactionid = 3").get(0)[0]);
        // The file's path comes from getTraceFilePath with the instance, transaction id and
        // collection time, resolved against InsightUtil.getHome. Its UTF-8 content is exactly the
        // posted trace array.
        File traceFile = new File(InsightUtil.getHome(), APMInsightOperationHandler.getTraceFilePath(instanceId, 3, 50000));
        assertEquals("[[{\"id\":1}],[]]", new String(java.nio.file.Files.readAllBytes(traceFile.toPath()), StandardCharsets.UTF_8));

        // Profiler parameters arrive as a JSON string inside the row, and the stored trace for
        // transaction 4 has tracetype 2.
        post("thread_profiler", params, "[0, 60000, [{\"transactionid\":4,\"parameters\":\"{\\\"Count\\\":3}\",\"trace\":[{\"threadDump\":[]}]}]]", 200);
        assertEquals(2, rows("SELECT tracetype FROM trace_info WHERE instanceid = " + instanceId + " AND transactionid = 4").get(0)[0]);
        // A thread dump is posted as plain text, not JSON. The action.id parameter is kept in
        // trace_info.parameters as {"action_id":"17"}.
        post("thread_dump", Map.of("instance_id", keyOf(instanceId), "action.id", "17"), "\"main\" #1 prio=5 tid=0x1 nid=0x2 runnable", 200);
        // The second profiler format posts a single object rather than the wrapped array used by
        // thread_profiler.
        post("thread_profiler_v2", params, "{\"threadDump\":[],\"profiledTrace\":{\"name\":\"run\"},\"transactionid\":5}", 200);
        // A tracetype above 1 selects the three rows from the thread dump and the two profilers.
        // Sorted by transaction id, the thread dump row comes first and the last row has tracetype
        // 2.
        List<Object[]> dumps = rows("SELECT transactionid, tracetype, parameters FROM trace_info WHERE instanceid = " + instanceId + " AND tracetype > 1 ORDER BY transactionid");
        assertEquals(3, dumps.size());
        assertEquals("{\"action_id\":\"17\"}", dumps.get(0)[2]);
        assertEquals(2, dumps.get(2)[1]);

        // Leak data is a bare array of rows, and elementscount is stored per object id and
        // instance.
        post("memory_leak_data", params, "[{\"objectid\":9,\"elementscount\":120,\"datacollectiontime\":70000}]", 200);
        assertEquals(120L, rows("SELECT elementscount FROM s247apmleakobjgrowth WHERE objectid = 9 AND instanceid = " + instanceId).get(0)[0]);
    }

    @Test
    public void agentStateOperations() throws Exception {
        long instanceId = createInstance("Payments");
        Map<String, String> params = Map.of("instance_id", keyOf(instanceId));
        // A health check with status 800 stores the string "true" in the cache under the
        // APM_INS_DOWN key built for this instance id.
        post("health_check", params, "{\"status\":800}", 200);
        assertEquals("true", APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", instanceId)));
        // Unlike data, a health check with an unknown key answers with HTTP 500 and result false.
        assertEquals(false, post("health_check", Map.of("instance_id", "nosuchkey"), "{\"status\":800}", 500).get("result"));

        // Only custom_config_info is written to apm_agent_config.configinfo; agent_specific_info
        // is not part of the stored value.
        post("agent_config_update", params, "{\"custom_config_info\":{\"sql.capture\":false},\"agent_specific_info\":{\"tags\":\"x\",\"log.level\":\"FINE\"}}", 200);
        assertEquals("{\"sql.capture\":false}", rows("SELECT configinfo FROM apm_agent_config WHERE resourceid = " + instanceId).get(0)[0]);
        // After a second update, the configuration read back for the instance holds sql.capture
        // true instead of false.
        post("agent_config_update", params, "{\"custom_config_info\":{\"sql.capture\":true}}", 200);
        assertEquals("{\"sql.capture\":true}", rows("SELECT configinfo FROM apm_agent_config WHERE resourceid = " + instanceId).get(0)[0]);

        // AGENT_REQUEST with type JAVA answers with a download_url ending in the Java agent
        // archive path.
        Map data = (Map) post("downloadupdate", params, "{\"status-code\":\"AGENT_REQUEST\",\"type\":\"JAVA\"}", 200).get("data");
        assertTrue(((String) data.get("download_url")).endsWith("java/apminsight-agent.zip"));
        // UPDATE_SCHEDULED caches the status-message, here 02:00, as the instance's update
        // schedule time.
        post("downloadupdate", params, "{\"status-code\":\"UPDATE_SCHEDULED\",\"status-message\":\"02:00\"}", 200);
        assertEquals("02:00", APMInsightUtil.getUpdateScheduleTimeFromCache(instanceId));

        // The reported port renames the instance to hostname:port, so host1 and 8081 give
        // host1:8081, both in apm_instance and in the resource's display name.
        post("agent_server_port", params, "{\"agent_port_info\":8081}", 200);
        assertEquals("host1:8081", rows("SELECT instancename FROM apm_instance WHERE instanceid = " + instanceId).get(0)[0]);
        assertEquals("host1:8081", rows("SELECT displayname FROM apm_resource WHERE resourceid = " + instanceId).get(0)[0]);
    }

    @Test
    public void serverless() throws Exception {
        // A serverless connect with empty agent info and no license key answers 703.
        assertEquals(703L, responseCode(post("serverlessconnect", Map.of(), "{\"agent_info\":{}}", 200)));
        // The serverless application and its child are made directly through the server classes,
        // not by a connect.
        long applicationId = ApmInsightMOCreater.checkAndCreateApplication(Map.of("application.name", "Lambdas", "application.type", "NODEJS", "application.serverless", true));
        long childId = ApmInsightAgentManagerAPI.createServerlessChild(applicationId, Map.of("application.type", "NODEJS", "hostname", "fn-resize", "port", 0, "agent.version", "3.2"));
        // Data and traces posted with the child's key are stored against the child. The apdex row
        // gets the application's id, and exactly one trace row results.
        post("serverlessdata", Map.of("instance_id", keyOf(childId)), "[0, 60000, [{\"table\":\"INS_APDEX_DATA\",\"totalreqcount\":4}]]", 200);
        post("serverlesstrace", Map.of("instance_id", keyOf(childId)), "[0, 60000, [{\"transactionid\":1,\"responsetime\":30}]]", 200);
        assertEquals(applicationId, rows("SELECT applicationid FROM ins_apdex_data WHERE instanceid = " + childId).get(0)[0]);
        assertEquals(1, rows("SELECT * FROM trace_info WHERE instanceid = " + childId).size());
    }

    @Test
    public void openTelemetry() throws Exception {
        // With license key k, both OpenTelemetry endpoints answer 703, one given an object with no
        // resourceSpans and the other an empty array.
        assertEquals(703L, responseCode(post("opentelemetry", Map.of("license.key", "k"), "{\"resourceSpans\":[]}", 200)));
        assertEquals(703L, responseCode(post("otel", Map.of("license.key", "k"), "[]", 200)));
        String spans = "{\"resource\":{\"attributes\":[{\"key\":\"service.name\",\"value\":{\"stringValue\":\"cart\"}}]},\"scopeSpans\":[{\"spans\":["
                + "{\"traceId\":\"t1\",\"spanId\":\"a\",\"name\":\"GET /cart\",\"kind\":2,\"startTimeUnixNano\":\"1000000000\",\"endTimeUnixNano\":\"1250000000\"},"
                + "{\"traceId\":\"t1\",\"spanId\":\"b\",\"parentSpanId\":\"a\",\"name\":\"SELECT\",\"kind\":3,\"startTimeUnixNano\":\"1100000000\",\"endTimeUnixNano\":\"1200000000\","
                + "\"attributes\":[{\"key\":\"db.system\",\"value\":{\"stringValue\":\"mysql\"}}],\"status\":{\"code\":2}}]}]}";
        // The spans are handed straight to handleOpentelemetryData, skipping the HTTP layer and
        // its license check.
        new APMInsightOperationHandler().handleOpentelemetryData((JSONObject) JSONValue.parse(spans));
        // Ordering by span id puts the server span a first and the database span b second.
        List<Object[]> stored = rows("SELECT span_id, kind, duration, type, error, _zl_timestamp, origin_name FROM s247metricstracedata WHERE trace_id = 't1' ORDER BY span_id");
        assertEquals(2, stored.size());
        assertEquals("SERVER", stored.get(0)[1]);
        // Duration is end minus start in milliseconds: 1250000000 - 1000000000 ns = 250000000 ns =
        // 250.0 ms.
        assertEquals(250.0, stored.get(0)[2]);
        // Kind 2 is stored as SERVER. Span b's db.system value mysql becomes the type MYSQL, and
        // its status code 2 is stored as error true.
        assertEquals("MYSQL", stored.get(1)[3]);
        assertEquals(true, stored.get(1)[4]);
        // The timestamp is the start time in milliseconds, so 1000000000 ns gives 1000.
        assertEquals(1000L, stored.get(0)[5]);
        // The child span's origin_name is its parent's span name, found through parentSpanId a.
        assertEquals("GET /cart", stored.get(1)[6]);
    }

    @Test
    public void hostOfAgentsConnectingAtOnce() throws Exception {
        // Each of the 20 rounds uses a fresh host name, so every round starts with no host of that
        // name.
        for (int round = 0; round < 20; round++) {
            String host = "shared" + round;
            ExecutorService pool = Executors.newFixedThreadPool(8);
            // invokeAll starts eight identical checkAndCreateHost calls for the same host and
            // waits for all of them. Each call must return the one id stored under that host name,
            // so concurrent calls end on a single host.
            for (Future<Long> hostId : pool.invokeAll(Collections.<Callable<Long>>nCopies(8, () -> ApmInsightMOCreater.checkAndCreateHost(host, -1L, false)))) {
                assertEquals(InsightUtilApi.getHostIdByName(host), (long) hostId.get());
            }
            pool.shutdown();
        }
    }

    @Test
    public void unknownOperation() throws Exception {
        // An operation the collector does not know answers HTTP 403 with no JSON body.
        assertEquals(null, post("nosuchoperation", Map.of(), "{}", 403));
    }
}
