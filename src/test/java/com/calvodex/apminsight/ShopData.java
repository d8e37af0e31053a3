/*
 * Registers two instances of one application through TestAgent, then fills them with data by
 * posting to the collector servlet as an agent would, and passes OpenTelemetry spans straight to
 * the operation handler. Every timestamp is derived from NOW, so tests can ask for the last 30
 * minutes and land on this data. The static ids are shared with the tests that read them. A
 * non-zero applicationId marks the work as done, so later calls to create return at once.
 */
package com.calvodex.apminsight;

import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * An application "Shop" (Java) with two instances that reported, through the collector, the last 30 minutes of
 * data of every kind: web transactions /checkout (1) and /cart (2), background transaction InvoiceJob (3), the
 * MYSQL database (component 1) and an external payment service (component 2), NullPointerException (1) and HTTP
 * 500 errors (by transaction, and over all web transactions: transaction 0), DB operations SELECT orders (1) and INSERT payments (2), the app parameter cartSize (1), JVM data,
 * a slow and an error trace, a thread profile, a thread dump, traces and exceptions in AppLogs, and
 * OpenTelemetry spans of a service "cart". Created once per test run.
 */
public class ShopData {

    /**
     * Rounded down to a whole minute once, when the class is loaded, so minute buckets line up and
     * every test sees the same reference time; for example, 1,000,090,000 ms becomes 16668 * 60000
     * = 1,000,080,000.
     */
    public static final long NOW = System.currentTimeMillis() / 60000 * 60000;
    /**
     * Stays 0 until create has set it, and create uses that to decide whether to run.
     */
    public static long applicationId;
    /**
     * The instance on web1, which reports twice the counts of the other instance in each minute.
     */
    public static long instanceId;
    public static long otherInstanceId;

    /**
     * Synchronized, so tests that call it at the same moment still create the instances and
     * reports only once per run.
     */
    public static synchronized void create() throws Exception {
        if (applicationId != 0) {
            return;
        }
        instanceId = TestAgent.createInstance("Shop", "JAVA", "web1", 8080);
        otherInstanceId = TestAgent.createInstance("Shop", "JAVA", "web2", 8080);
        // The application id is looked up from the first instance.
        applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        // Spans the last hour and names the transactions, components, exception, DB operations and
        // parameter by id, which the minute records below refer to. The JVM start time lies two
        // hours back, matching the uptime of 7,200,000 ms.
        TestAgent.report(instanceId, "data", NOW - 3600000, NOW, "[{\"table\":\"TRANSACTION_INFO\",\"transactionid\":1,\"transactionname\":\"/checkout\"},"
                + "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":2,\"transactionname\":\"/cart\"},"
                + "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":3,\"transactionname\":\"InvoiceJob\",\"transactiontype\":\"BGT\"},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":1,\"componentname\":\"MYSQL\",\"host\":\"db1\",\"port\":3306},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":2,\"componentname\":\"HTTP\",\"host\":\"pay.example.com\",\"port\":443,\"isextcomponent\":true},"
                + "{\"table\":\"EXCEPTION_INFO\",\"exceptionid\":1,\"exceptionname\":\"java.lang.NullPointerException\"},"
                + "{\"table\":\"DBOPERATION_INFO\",\"dboperationid\":1,\"operationname\":\"SELECT\",\"tablename\":\"orders\"},"
                + "{\"table\":\"DBOPERATION_INFO\",\"dboperationid\":2,\"operationname\":\"INSERT\",\"tablename\":\"payments\"},"
                + "{\"table\":\"APPPARAM_INFO\",\"paramid\":1,\"paramname\":\"cartSize\",\"paramtype\":2},"
                + "{\"table\":\"JVM_INFO\",\"javaversion\":\"17.0.9\",\"javavendor\":\"Eclipse Adoptium\",\"vmname\":\"OpenJDK 64-Bit Server VM\",\"vmversion\":\"17.0.9+9\",\"starttime\":" + (NOW - 7200000) + ",\"uptime\":7200000}]");
        // Oldest minute first. For minute 30 the report covers [NOW - 1,860,000, NOW - 1,800,000];
        // for minute 1 it covers [NOW - 120,000, NOW - 60,000], so nothing is reported for the
        // minute that ends at NOW.
        for (int minute = 30; minute >= 1; minute--) {
            long time = NOW - minute * 60000L;
            for (long instance : new long[]{instanceId, otherInstanceId}) {
                // A multiplier for every count and time. Per minute web1 reports 92 requests and
                // web2 reports 46, so the application totals 30 * 138 = 4,140 requests over the
                // window.
                int load = instance == instanceId ? 2 : 1;
                // The rows are kept consistent with each other. Per unit of load, /checkout has 30
                // + 4 + 1 = 35 requests and /cart has 10 + 1 = 11, which adds up to the instance's
                // 46. The DB operations give 70 + 11 = 81 calls and 7000 + 2200 = 9200 ms, which
                // is what INS_DB_TIME_DATA and the MYSQL row for transaction 0 report. The
                // ERRORS_RAW rows without a transactionid repeat the per-transaction counts as
                // totals.
                TestAgent.report(instance, "data", time - 60000, time, "["
                        + "{\"table\":\"INS_APDEX_DATA\",\"satisfied\":" + (40 * load) + ",\"tolerating\":" + (5 * load) + ",\"frustrated\":" + load + ",\"totalreqcount\":" + (46 * load)
                        + ",\"errorcount\":" + load + ",\"responsetime\":" + (46000 * load) + ",\"minrt\":20,\"maxrt\":9000,\"slowcount\":" + (5 * load) + ",\"veryslowcount\":" + load
                        + ",\"exceptioncount\":" + (2 * load) + ",\"warningcount\":1,\"fatalcount\":" + load + ",\"cputime\":" + (300.0 * load) + ",\"httpbytesin\":" + (4600.0 * load) + ",\"httpbytesout\":" + (92000.0 * load) + "},"
                        + "{\"table\":\"WT_APDEX_DATA\",\"transactionid\":1,\"satisfied\":" + (30 * load) + ",\"tolerating\":" + (4 * load) + ",\"frustrated\":" + load + ",\"totalreqcount\":" + (35 * load)
                        + ",\"errorcount\":0,\"responsetime\":" + (42000 * load) + ",\"minrt\":100,\"maxrt\":9000,\"slowcount\":" + (4 * load) + ",\"veryslowcount\":" + load + ",\"exceptioncount\":" + (2 * load)
                        + ",\"fatalcount\":" + load + ",\"cputime\":" + (250.0 * load) + ",\"httpbytesin\":" + (3500.0 * load) + ",\"httpbytesout\":" + (70000.0 * load) + ",\"httpbytesincount\":" + (35 * load)
                        + ",\"minhttpbytesin\":50,\"maxhttpbytesin\":200,\"httpbytesoutcount\":" + (35 * load) + ",\"minhttpbytesout\":1000,\"maxhttpbytesout\":4000},"
                        + "{\"table\":\"WT_APDEX_DATA\",\"transactionid\":2,\"satisfied\":" + (10 * load) + ",\"tolerating\":" + load + ",\"frustrated\":0,\"totalreqcount\":" + (11 * load)
                        + ",\"errorcount\":" + load + ",\"responsetime\":" + (4000 * load) + ",\"minrt\":20,\"maxrt\":800,\"slowcount\":" + load + ",\"veryslowcount\":0,\"cputime\":" + (50.0 * load)
                        + ",\"httpbytesin\":" + (1100.0 * load) + ",\"httpbytesout\":" + (22000.0 * load) + ",\"httpbytesincount\":" + (11 * load) + ",\"httpbytesoutcount\":" + (11 * load) + "},"
                        + "{\"table\":\"BGT_TIME_DATA\",\"transactionid\":3,\"totalreqcount\":" + load + ",\"errorcount\":0,\"responsetime\":" + (12000 * load) + ",\"minrt\":12000,\"maxrt\":12000,\"slowcount\":" + load + ",\"cputime\":" + (900.0 * load) + "},"
                        + "{\"table\":\"DBO_TIME_DATA\",\"dboperationid\":1,\"transactionid\":1,\"totalreqcount\":" + (70 * load) + ",\"errorcount\":0,\"responsetime\":" + (7000 * load) + ",\"minrt\":10,\"maxrt\":900,\"slowcount\":" + load + "},"
                        + "{\"table\":\"DBO_TIME_DATA\",\"dboperationid\":2,\"transactionid\":2,\"totalreqcount\":" + (11 * load) + ",\"errorcount\":" + load + ",\"responsetime\":" + (2200 * load) + ",\"minrt\":50,\"maxrt\":400},"
                        + "{\"table\":\"INS_DB_TIME_DATA\",\"totalreqcount\":" + (81 * load) + ",\"errorcount\":" + load + ",\"responsetime\":" + (9200 * load) + "},"
                        + "{\"table\":\"ERRORS_RAW\",\"transactionid\":1,\"exceptionid\":1,\"exceptioncount\":" + (2 * load) + "},"
                        + "{\"table\":\"ERRORS_RAW\",\"transactionid\":2,\"exceptionid\":500,\"ishttpcode\":1,\"exceptioncount\":" + load + "},"
                        + "{\"table\":\"ERRORS_RAW\",\"exceptionid\":1,\"exceptioncount\":" + (2 * load) + "},"
                        + "{\"table\":\"ERRORS_RAW\",\"exceptionid\":500,\"ishttpcode\":1,\"exceptioncount\":" + load + "},"
                        + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":1,\"totalreqcount\":" + (81 * load) + ",\"responsetime\":" + (9200 * load) + ",\"errorcount\":" + load + "},"
                        + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":1,\"componentid\":1,\"totalreqcount\":" + (70 * load) + ",\"responsetime\":" + (7000 * load) + ",\"errorcount\":0},"
                        + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":2,\"totalreqcount\":" + (35 * load) + ",\"responsetime\":" + (17500 * load) + ",\"errorcount\":" + load + "},"
                        + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":1,\"componentid\":2,\"totalreqcount\":" + (35 * load) + ",\"responsetime\":" + (17500 * load) + ",\"errorcount\":" + load + "},"
                        + "{\"table\":\"INS_PARAM_DATA\",\"paramid\":1,\"paramcount\":" + (35 * load) + ",\"paramvalue\":" + (105.0 * load) + ",\"minvalue\":1,\"maxvalue\":9},"
                        + "{\"table\":\"JVM_METRICS_DATA\",\"cpuutil\":" + (10.0 * load) + ",\"cputime\":500,\"usertime\":400,\"totalmemory\":536870912,\"freememory\":268435456,\"maxmemory\":1073741824,"
                        + "\"livethreads\":40,\"daemonthreads\":30,\"peakthreads\":45,\"sleepingthreads\":12,\"classesloaded\":8000,\"classesunloaded\":12,\"jittime\":35},"
                        + "{\"table\":\"JVM_MEMORYPOOL_DATA\",\"pooltype\":\"heap\",\"poolname\":\"G1 Eden Space\",\"used\":104857600,\"committed\":209715200,\"maxsize\":-1},"
                        + "{\"table\":\"JVM_MEMORYPOOL_DATA\",\"pooltype\":\"nonheap\",\"poolname\":\"Metaspace\",\"used\":52428800,\"committed\":62914560,\"maxsize\":-1},"
                        + "{\"table\":\"JVM_GC_DATA\",\"gcname\":\"G1 Young Generation\",\"gccount\":9,\"gctime\":20},"
                        + "{\"table\":\"JVM_GC_DATA\",\"gcname\":\"G1 Old Generation\",\"gccount\":1,\"gctime\":150}]");
            }
        }
        // Ten minutes back, inside the 30 reported minutes.
        long traceTime = NOW - 10 * 60000L;
        // Root span 1 has parentId -1, and its child span 2 is the SQL call. The root's exclusive
        // time is 6200 - 5000 = 1200. sqlIdx 0 points at the first entry of the SQL list, the
        // second element of the trace array below.
        String span = "{\"id\":1,\"parentId\":-1,\"name\":\"CheckoutServlet.doPost\",\"component\":\"\",\"time\":0,\"total\":6200,\"exclusive\":1200},"
                + "{\"id\":2,\"parentId\":1,\"name\":\"SELECT orders\",\"component\":\"MYSQL\",\"time\":100,\"total\":5000,\"exclusive\":5000,\"hasSQL\":true,\"sqlIdx\":0}";
        // Sends a slow trace (tracetype 0, /checkout) and an error trace (tracetype 1, /cart,
        // status 500) with ids written as "_1_2_". It also sends the matching AppLogs rows. Their
        // exception counts equal web1's per-minute numbers: 2 * 2 = 4 for the NullPointerException
        // and 1 * 2 = 2 for HTTP 500. excIdx 0 points at the first entry of the exception list in
        // the error trace.
        TestAgent.report(instanceId, "trace", traceTime - 60000, traceTime, "["
                + "{\"transactionid\":1,\"collectiontime\":" + traceTime + ",\"tracetype\":0,\"responsetime\":6200,\"cputime\":900,\"sqltime\":5000,\"extcompcount\":1,\"dboperationids\":\"_1_\","
                + "\"componentids\":\"_1_2_\",\"parameters\":\"{\\\"HTTP Method\\\":\\\"POST\\\"}\",\"trace\":[[" + span + "],[\"SELECT * FROM orders\"],[],[],null,{\"HTTP Method\":\"POST\"},{},{},[],[],null]},"
                + "{\"transactionid\":2,\"collectiontime\":" + (traceTime + 1000) + ",\"tracetype\":1,\"responsetime\":800,\"cputime\":90,\"exccount\":1,\"httpstatuscode\":500,\"exceptionids\":\"_1_\","
                + "\"parameters\":\"{\\\"HTTP Method\\\":\\\"GET\\\"}\",\"trace\":[[{\"id\":1,\"parentId\":-1,\"name\":\"CartServlet.doGet\",\"component\":\"\",\"time\":0,\"total\":800,\"exclusive\":800,\"hasExcTrace\":true,\"excIdx\":0}],"
                + "[],[],[],null,{\"HTTP Method\":\"GET\"},{},{},[{\"name\":\"java.lang.NullPointerException\"}],[],null]},"
                + "{\"table\":\"s247apmtraces\",\"transactionid\":1,\"transactionname\":\"/checkout\",\"collectiontime\":" + traceTime + ",\"responsetime\":6200,\"cputime\":900,\"sqltime\":5000,"
                + "\"externalcomponentcount\":1,\"operations\":\"SELECT-orders\",\"externalcomponents\":\"2\",\"parameters\":\"{\\\"HTTP Method\\\":\\\"POST\\\"}\"},"
                + "{\"table\":\"s247apmtraces\",\"transactionid\":2,\"transactionname\":\"/cart\",\"collectiontime\":" + (traceTime + 1000) + ",\"iserrortrace\":1,\"responsetime\":800,\"cputime\":90,"
                + "\"exceptioncount\":1,\"exceptions\":\"java.lang.NullPointerException\",\"httpstatuscode\":500,\"parameters\":\"{\\\"HTTP Method\\\":\\\"GET\\\"}\","
                + "\"stacktrace\":\"{\\\"java.lang.NullPointerException\\\":[{\\\"class\\\":\\\"CartServlet\\\",\\\"method\\\":\\\"doGet\\\",\\\"line\\\":\\\"42\\\"}]}\"},"
                + "{\"table\":\"s247apmexceptions\",\"transactionid\":1,\"transactionname\":\"/checkout\",\"exceptionid\":1,\"exceptionname\":\"java.lang.NullPointerException\",\"exceptioncount\":4,\"datacollectiontime\":" + traceTime + "},"
                + "{\"table\":\"s247apmexceptions\",\"transactionid\":2,\"transactionname\":\"/cart\",\"exceptionid\":500,\"exceptionname\":\"500\",\"exceptioncount\":2,\"ishttperror\":1,\"datacollectiontime\":" + traceTime + "}]");
        // Collected 2 s after the traces. The trace holds a thread dump and a profiled call tree
        // with a single root and no children.
        TestAgent.report(instanceId, "thread_profiler", traceTime - 60000, traceTime, "[{\"transactionid\":1,\"collectiontime\":" + (traceTime + 2000) + ",\"cputime\":300,\"memalloc\":2048,"
                + "\"parameters\":\"{\\\"Count\\\":3,\\\"minCpu\\\":10,\\\"maxCpu\\\":40,\\\"minMem\\\":1,\\\"maxMem\\\":9}\",\"trace\":[{\"threadDump\":[{\"name\":\"http-1\",\"state\":\"RUNNABLE\"}],"
                + "\"profiledTrace\":{\"name\":\"CheckoutServlet.doPost\",\"line\":10,\"cpc\":100,\"children\":[]}}]}]");
        // Posted as plain text with an action id, not in the [start, end, records] form that
        // report builds.
        TestAgent.postToCollector("thread_dump", java.util.Map.of("instance_id", TestAgent.keyOf(instanceId), "action.id", "7"),
                "\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable [0x1]\n   java.lang.Thread.State: RUNNABLE\n\tat java.lang.Thread.sleep(Native Method)\n");
        // The same object id is sampled twice, one minute apart. Its element count grows from 120
        // to 180, so the data shows growth of 60 elements.
        TestAgent.postToCollector("memory_leak_data", java.util.Map.of("instance_id", TestAgent.keyOf(instanceId)),
                "[{\"objectid\":9,\"classname\":\"java.util.HashMap\",\"elementscount\":120,\"datacollectiontime\":" + (traceTime - 60000) + "},"
                        + "{\"objectid\":9,\"classname\":\"java.util.HashMap\",\"elementscount\":180,\"datacollectiontime\":" + traceTime + "}]");
        // Goes to the handler directly instead of through the collector servlet. Nanosecond times
        // are built by appending six zeros to millisecond values, so the server span a (kind 2)
        // lasts 250 ms. Its client child b (kind 3) runs from +100 to +200 ms and carries status
        // code 2, the OTLP error status.
        new APMInsightOperationHandler().handleOpentelemetryData((JSONObject) JSONValue.parse("{\"resource\":{\"attributes\":[{\"key\":\"service.name\",\"value\":{\"stringValue\":\"cart\"}}]},"
                + "\"scopeSpans\":[{\"spans\":[{\"traceId\":\"t1\",\"spanId\":\"a\",\"name\":\"GET /cart\",\"kind\":2,\"startTimeUnixNano\":\"" + traceTime + "000000\",\"endTimeUnixNano\":\"" + (traceTime + 250) + "000000\","
                + "\"attributes\":[{\"key\":\"http.url\",\"value\":{\"stringValue\":\"http://shop/cart\"}}]},"
                + "{\"traceId\":\"t1\",\"spanId\":\"b\",\"parentSpanId\":\"a\",\"name\":\"SELECT cart\",\"kind\":3,\"startTimeUnixNano\":\"" + (traceTime + 100) + "000000\",\"endTimeUnixNano\":\"" + (traceTime + 200) + "000000\","
                + "\"attributes\":[{\"key\":\"db.system\",\"value\":{\"stringValue\":\"mysql\"}},{\"key\":\"server.address\",\"value\":{\"stringValue\":\"db1\"}}],\"status\":{\"code\":2}}]}]}"));
    }
}
