/*
 * Stores three traces and four spans once through InsightUtilApi.insertDataToAppLogs, then queries
 * them back to check which records match, in what order, and how groupby nests its answer. Traces
 * carry datacollectiontime TIME+1 to TIME+3 and spans start_time TIME+1 to TIME+4. All of them
 * fall inside ALL_TIME, so a DESC query returns them latest first. The tests only read, so they
 * share the records from storeRecords and can run in any order.
 */
package com.calvodex.apminsight.framework.applogs;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the AppLogs query language that the views rest on, on records stored as the collector stores them.
 */
public class ApplogsQueryTest {

    private static final long TIME = 1700000000000L;
    /**
     * Time window given to most queries; TIME+100 leaves room above the latest record at TIME+4.
     */
    private static final Long[] ALL_TIME = {TIME, TIME + 100};
    private static final String TRACES = "logtype=\"s247apmtraces\" and applicationid=9001";
    private static final String SPANS = "logtype=\"s247metricstracedata\" and service_name=\"svc-test\"";

    @BeforeClass
    public static void storeRecords() throws Exception {
        JSONArray traces = new JSONArray();
        // Trace 11 has two external components and failed component 4, while 12 and 13 have no
        // failed component; the IsEmpty and != conditions split on exactly this.
        traces.add(trace(11, "/cart/add", 700, "3,4", "4", 1));
        traces.add(trace(12, "/Cart/view", 200, "3", null, 2));
        traces.add(trace(13, "/login", 900, "5", null, 3));
        InsightUtilApi.insertDataToAppLogs("s247apmtraces", traces);
        JSONArray spans = new JSONArray();
        spans.add(span("/a", false, 10.0, 1));
        spans.add(span("/a", true, 30.0, 2));
        spans.add(span("/a", false, 20.0, 3));
        spans.add(span("/b", false, 5.0, 4));
        InsightUtilApi.insertDataToAppLogs("s247metricstracedata", spans);
    }

    @Test
    public void conditionsSelectRecords() throws Exception {
        // contains ignores case, so "cart" matches both /cart/add and /Cart/view, and DESC puts 12
        // (TIME+2) before 11 (TIME+1).
        assertEquals(List.of(12L, 11L), transactionIds(TRACES + " and transactionname contains \"cart\""));
        // The keyword may be upper case and the value unquoted; responsetime>=500 keeps 11 (700)
        // and drops 12 (200).
        assertEquals(List.of(11L), transactionIds(TRACES + " and transactionname CONTAINS cart and responsetime>=500"));
        assertEquals(List.of(13L, 11L), transactionIds(TRACES + " and (transactionid=11 or transactionid=13)"));
        // The bracket matches 11 and 12 on component 3 and 12 and 13 on an empty failedcomponents;
        // failedcomponents!=4 then removes 11, leaving 13 and 12.
        assertEquals(List.of(13L, 12L), transactionIds(TRACES + " and (externalcomponents contains 3 or IsEmpty(failedcomponents)) and failedcomponents!=4"));
        // An = on a comma list matches one of its elements, so 11 with "3,4" passes as well as 12
        // with "3".
        assertEquals(List.of(12L, 11L), transactionIds(TRACES + " and externalcomponents=3 and transactionid in(11,12)"));
    }

    @Test
    public void rangeAndTimeSelectRecordsLatestFirst() throws Exception {
        // The range is 1-based and inclusive: of 13, 12, 11 in DESC order, "2-3" keeps the second
        // and third.
        JSONArray records = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", ALL_TIME, "DESC", "2-3", TRACES);
        assertEquals(List.of(12L, 11L), ids(records));
        // Both ends of the time window are inclusive: the records at TIME+1 and TIME+2 come back,
        // and 13 at TIME+3 does not.
        records = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", new Long[]{TIME + 1, TIME + 2}, "ASC", TRACES);
        assertEquals(List.of(11L, 12L), ids(records));
        // A sort clause in the query wins over the DESC argument, giving response times 200, 700,
        // 900.
        records = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", ALL_TIME, "DESC", TRACES + " sort responsetime ASC");
        assertEquals(List.of(12L, 11L, 13L), ids(records));
    }

    @Test
    public void groupbyNestsSubgroupsWithTheirAggregates() throws Exception {
        JSONArray groups = InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", ALL_TIME, "DESC", SPANS + " groupby url,error avg(duration)");
        assertEquals(2, groups.size());
        JSONObject first = (JSONObject) groups.get(0);
        assertEquals("/b", first.get("url"));
        JSONObject second = (JSONObject) groups.get(1);
        assertEquals("/a", second.get("url"));
        // /a has three spans with durations 10, 30 and 20, so the average is 60 / 3 = 20.0.
        assertEquals(3L, second.get("count"));
        assertEquals(20.0, second.get("avg(duration)"));
        JSONArray errors = (JSONArray) second.get("Value(s)");
        assertEquals(2, errors.size());
        for (Object each : errors) {
            JSONObject subgroup = (JSONObject) each;
            boolean error = (Boolean) subgroup.get("error");
            // Each subgroup has its own aggregates: the one error span gives 30.0, and the two
            // others give (10 + 20) / 2 = 15.0.
            assertEquals(error ? 1L : 2L, subgroup.get("count"));
            assertEquals(error ? 30.0 : 15.0, subgroup.get("avg(duration)"));
        }
        // matched_count counts the 4 matched spans, not the groups, while the range "1-1" keeps
        // one of the two url groups.
        JSONObject counted = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247metricstracedata", ALL_TIME, "DESC", "1-1", SPANS + " groupby url");
        assertEquals(4L, counted.get("matched_count"));
        assertEquals(1, ((JSONArray) counted.get("values")).size());
    }

    @Test
    public void rangeSubgroupsListEveryBucketInOrder() throws Exception {
        // Only /b with duration 5 matches, so 10-40 is empty, yet it is still listed with count 0
        // in the order the range gives.
        JSONArray groups = InsightUtilApi.queryDataFromAppLogs("s247metricstracedata", ALL_TIME, "DESC", SPANS + " and url=\"/b\" groupby url,duration range(0-10,10-40)");
        JSONArray buckets = (JSONArray) ((JSONObject) groups.get(0)).get("Value(s)");
        assertEquals("0-10", ((JSONObject) buckets.get(0)).get("duration"));
        assertEquals(1L, ((JSONObject) buckets.get(0)).get("count"));
        assertEquals("10-40", ((JSONObject) buckets.get(1)).get("duration"));
        assertEquals(0L, ((JSONObject) buckets.get(1)).get("count"));
    }

    private static List<Long> transactionIds(String query) throws Exception {
        return ids(InsightUtilApi.queryDataFromAppLogs("s247apmtraces", ALL_TIME, "DESC", query));
    }

    /**
     * Keeps the answer's order, so comparing the lists also checks the ordering.
     */
    private static List<Long> ids(JSONArray records) {
        List<Long> ids = new ArrayList<>();
        for (Object record : records) {
            ids.add((Long) ((JSONObject) record).get("transactionid"));
        }
        return ids;
    }

    /**
     * The time argument is an offset from TIME; it sets datacollectiontime and so the DESC order.
     */
    private static JSONObject trace(long transactionId, String name, long responseTime, String components, String failed, long time) {
        JSONObject trace = new JSONObject();
        trace.put("applicationid", 9001L);
        trace.put("instanceid", 9002L);
        trace.put("transactionid", transactionId);
        trace.put("transactionname", name);
        trace.put("responsetime", responseTime);
        trace.put("externalcomponents", components);
        trace.put("failedcomponents", failed);
        trace.put("datacollectiontime", TIME + time);
        return trace;
    }

    private static JSONObject span(String url, boolean error, double duration, long time) {
        JSONObject span = new JSONObject();
        span.put("service_name", "svc-test");
        span.put("url", url);
        span.put("error", error);
        span.put("duration", duration);
        span.put("start_time", TIME + time);
        return span;
    }
}
