/*
 * Builds, once per JVM, the shared data the helper tests read: three instances in two
 * applications, one minute of metrics per instance ending at TIME, and, for depot1, traces,
 * AppLogs records and thread profiles. A thread dump is also posted for depot1 and for the Annex
 * instance. Every step goes through TestAgent, so the data takes the same path as an agent's
 * reports. create() must run before any test reads applicationId, instanceId or the other ids,
 * which stay 0 until it has.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An application "Depot" (Java) with instances depot1:9090 and depot2:9090, and an application "Depot Annex" with
 * one instance of the same name as Depot's first, depot1:9090 (on another machine), that reported through the
 * collector five minutes ago: transactions /orders (21) and /stock (22),
 * exceptions IOException (31) and SQLException (32) and HTTP 503 and 500 errors, with the totals of all
 * transactions (transaction 0), DB operations SELECT stock (41) and UPDATE stock (42), components MYSQL (61) and
 * REDIS (62), the app parameter batchSize (51), error traces, exceptions and a trace in AppLogs, two thread profiles
 * and a thread dump (the ThreadInfo texts of a shop server, test resource thread-dump.txt), and events of their new
 * instances. Depot's depot1 reports twice what the others do; only the first instance of each application tells
 * what it is made of. The traces, profiles and AppLogs records are depot1's; Depot Annex has a thread dump too.
 */
public class DepotData {

    /**
     * NOW is cut to the whole minute by integer division: 1_000_123_456 ms gives 16668 × 60000 =
     * 1_000_080_000, so every report window here starts and ends on a minute.
     */
    public static final long NOW = System.currentTimeMillis() / 60000 * 60000;
    /**
     * Five minutes before NOW; every report covers the minute ending at TIME, and the trace and
     * profile times lie inside it.
     */
    public static final long TIME = NOW - 5 * 60000L;
    /**
     * Read once when the class loads. A missing resource makes getResourceAsStream return null,
     * and the class initialisation then fails through the IllegalStateException.
     */
    public static final String THREAD_DUMP = resource("/com/me/apminsight/client/api/parser/thread-dump.txt");
    /**
     * Zero until create() has run; create() also tests it to skip a second build.
     */
    public static long applicationId;
    public static long instanceId;
    public static long otherInstanceId;
    public static long annexApplicationId;

    private static String resource(String name) {
        try {
            return new String(DepotData.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized together with the guard on applicationId, so test classes that each call it
     * share one set of data, even when they run in parallel.
     */
    public static synchronized void create() throws Exception {
        if (applicationId != 0) {
            return;
        }
        // The Annex instance has depot1's host and port but its own application name, so it
        // becomes an instance of another application; getAppIdForInsId then reads the application
        // each instance landed in.
        instanceId = TestAgent.createInstance("Depot", "JAVA", "depot1", 9090);
        otherInstanceId = TestAgent.createInstance("Depot", "JAVA", "depot2", 9090);
        long annexInstanceId = TestAgent.createInstance("Depot Annex", "JAVA", "depot1", 9090);
        applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        annexApplicationId = APMInsightDBUtil.getAppIdForInsId(annexInstanceId);
        for (long instance : new long[]{instanceId, otherInstanceId, annexInstanceId}) {
            // Every count and response time in the data report is multiplied by load, so Depot's
            // totals are three times the unit and the Annex's are one time the unit: IOException
            // over all transactions is 6 × 2 + 6 = 18 for Depot and 6 for the Annex.
            int load = instance == instanceId ? 2 : 1;
            // depot2 sends no metadata, so its rows carry only ids, and the names come from what
            // depot1 declared.
            String metaData = instance == otherInstanceId ? "" : "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":21,\"transactionname\":\"/orders\"},"
                    + "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":22,\"transactionname\":\"/stock\"},"
                    + "{\"table\":\"EXCEPTION_INFO\",\"exceptionid\":31,\"exceptionname\":\"java.io.IOException\"},"
                    + "{\"table\":\"EXCEPTION_INFO\",\"exceptionid\":32,\"exceptionname\":\"java.sql.SQLException\"},"
                    + "{\"table\":\"DBOPERATION_INFO\",\"dboperationid\":41,\"operationname\":\"SELECT\",\"tablename\":\"stock\"},"
                    + "{\"table\":\"DBOPERATION_INFO\",\"dboperationid\":42,\"operationname\":\"UPDATE\",\"tablename\":\"stock\"},"
                    + "{\"table\":\"COMPONENT_INFO\",\"componentid\":61,\"componentname\":\"MYSQL\",\"host\":\"db2\",\"port\":3306},"
                    + "{\"table\":\"COMPONENT_INFO\",\"componentid\":62,\"componentname\":\"REDIS\",\"host\":\"cache\",\"port\":6379},"
                    + "{\"table\":\"APPPARAM_INFO\",\"paramid\":51,\"paramname\":\"batchSize\",\"paramtype\":2},";
            // Transaction 0 rows hold the totals of all transactions, so the per-transaction
            // counts for exception 31 (5 + 1) match its total of 6. ERRORS_RAW rows with
            // ishttpcode carry HTTP status codes in exceptionid, not exception ids.
            TestAgent.report(instance, "data", TIME - 60000, TIME, "[" + metaData
                    + "{\"table\":\"INS_APDEX_DATA\",\"satisfied\":" + 40 * load + ",\"tolerating\":" + 6 * load + ",\"frustrated\":" + 4 * load + ",\"totalreqcount\":" + 50 * load + ",\"errorcount\":" + 4 * load + ",\"responsetime\":" + 30000 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":21,\"exceptionid\":31,\"exceptioncount\":" + 5 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":22,\"exceptionid\":31,\"exceptioncount\":" + load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":22,\"exceptionid\":32,\"exceptioncount\":" + 2 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":0,\"exceptionid\":31,\"exceptioncount\":" + 6 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":0,\"exceptionid\":32,\"exceptioncount\":" + 2 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":22,\"exceptionid\":503,\"ishttpcode\":1,\"exceptioncount\":" + 3 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":0,\"exceptionid\":503,\"ishttpcode\":1,\"exceptioncount\":" + 3 * load + "},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":0,\"exceptionid\":500,\"ishttpcode\":1,\"exceptioncount\":" + load + "},"
                    + "{\"table\":\"DBO_TIME_DATA\",\"dboperationid\":41,\"transactionid\":21,\"totalreqcount\":" + 40 * load + ",\"responsetime\":" + 4000 * load + ",\"minrt\":20,\"maxrt\":300,\"slowcount\":" + load + "},"
                    + "{\"table\":\"DBO_TIME_DATA\",\"dboperationid\":41,\"transactionid\":22,\"totalreqcount\":" + 10 * load + ",\"responsetime\":" + 500 * load + ",\"minrt\":10,\"maxrt\":90},"
                    + "{\"table\":\"DBO_TIME_DATA\",\"dboperationid\":42,\"transactionid\":22,\"totalreqcount\":" + 5 * load + ",\"errorcount\":" + load + ",\"responsetime\":" + 1500 * load + ",\"minrt\":100,\"maxrt\":700},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":61,\"totalreqcount\":" + 55 * load + ",\"responsetime\":" + 6000 * load + "},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":62,\"totalreqcount\":" + 20 * load + ",\"responsetime\":" + 400 * load + "},"
                    + "{\"table\":\"INS_PARAM_DATA\",\"paramid\":51,\"paramcount\":" + 10 * load + ",\"paramvalue\":" + 80.0 * load + ",\"minvalue\":2,\"maxvalue\":15}]");
            // Each instance marks its own NEW_INSTANCE event under the application its id resolves
            // to.
            InsightUtilApi.markEvent(instance, APMInsightDBUtil.getAppIdForInsId(instance), APMInsightUtil.APMEvent.NEW_INSTANCE);
        }
        // Only depot1 sends traces: a slow trace (type 0) and an error trace of /orders, an error
        // trace of /stock listing exceptions 31 and 32, and AppLogs records of the exceptions and
        // of the /stock error trace with its stack.
        TestAgent.report(instanceId, "trace", TIME - 60000, TIME, "["
                + "{\"transactionid\":21,\"collectiontime\":" + (TIME - 2000) + ",\"tracetype\":0,\"responsetime\":3000,\"parameters\":\"{}\",\"trace\":[[],[]]},"
                + "{\"transactionid\":21,\"collectiontime\":" + (TIME - 1000) + ",\"tracetype\":1,\"responsetime\":400,\"exccount\":5,\"exceptionids\":\"_31_\",\"parameters\":\"{}\",\"trace\":[[],[]]},"
                + "{\"transactionid\":22,\"collectiontime\":" + TIME + ",\"tracetype\":1,\"responsetime\":900,\"exccount\":3,\"exceptionids\":\"_31_32_\",\"parameters\":\"{}\",\"trace\":[[],[]]},"
                + "{\"table\":\"s247apmexceptions\",\"transactionid\":21,\"exceptionid\":31,\"exceptionname\":\"java.io.IOException\",\"exceptioncount\":5,\"datacollectiontime\":" + TIME + "},"
                + "{\"table\":\"s247apmexceptions\",\"transactionid\":22,\"exceptionid\":32,\"exceptionname\":\"java.sql.SQLException\",\"exceptioncount\":2,\"datacollectiontime\":" + TIME + "},"
                + "{\"table\":\"s247apmexceptions\",\"transactionid\":22,\"exceptionid\":503,\"exceptionname\":\"503\",\"ishttperror\":1,\"exceptioncount\":3,\"datacollectiontime\":" + TIME + "},"
                + "{\"table\":\"s247apmtraces\",\"transactionid\":22,\"transactionname\":\"/stock\",\"collectiontime\":" + TIME + ",\"iserrortrace\":1,\"responsetime\":900,"
                + "\"exceptioncount\":3,\"exceptions\":\"java.io.IOException,java.sql.SQLException\",\"parameters\":\"{}\",\"stacktrace\":\"{\\\"java.sql.SQLException\\\":"
                + "[{\\\"class\\\":\\\"StockDao\\\",\\\"method\\\":\\\"update\\\",\\\"line\\\":\\\"88\\\"},{\\\"class\\\":\\\"StockServlet\\\",\\\"method\\\":\\\"doPost\\\",\\\"line\\\":\\\"31\\\"}]}\"}]");
        // The /stock profile has more CPU time (500 against 200) and the earlier time, TIME -
        // 4000; ThreadProfileDataHelperTest expects it first and builds its id from that time.
        TestAgent.report(instanceId, "thread_profiler", TIME - 60000, TIME, "["
                + "{\"transactionid\":21,\"collectiontime\":" + (TIME - 3000) + ",\"cputime\":200,\"memalloc\":1024,\"parameters\":\"{\\\"Count\\\":2,\\\"minCpu\\\":5,\\\"maxCpu\\\":20,\\\"minMem\\\":1,\\\"maxMem\\\":4}\","
                + "\"trace\":[{\"threadDump\":[],\"profiledTrace\":{\"name\":\"OrderServlet.doGet\",\"line\":12,\"cpc\":100,\"children\":[]}}]},"
                + "{\"transactionid\":22,\"collectiontime\":" + (TIME - 4000) + ",\"cputime\":500,\"memalloc\":4096,\"parameters\":\"{\\\"Count\\\":4,\\\"minCpu\\\":50,\\\"maxCpu\\\":90,\\\"minMem\\\":2,\\\"maxMem\\\":8}\","
                + "\"trace\":[{\"threadDump\":[],\"profiledTrace\":{\"name\":\"StockServlet.doPost\",\"line\":31,\"cpc\":100,\"children\":[]}}]}]");
        // The same dump text goes to both instances under action ids 9 and 10, which lets a test
        // tell depot1's dump by its action id.
        for (long instance : new long[]{instanceId, annexInstanceId}) {
            TestAgent.postToCollector("thread_dump", Map.of("instance_id", TestAgent.keyOf(instance), "action.id", instance == instanceId ? "9" : "10"), THREAD_DUMP);
        }
    }
}
