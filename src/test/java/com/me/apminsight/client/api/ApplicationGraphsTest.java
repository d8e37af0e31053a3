/*
 * Reports metadata and one-minute data for two instances of Chart Shop through TestAgent.report.
 * The tests then ask GraphsAPI for charts over a ten-minute window and compare legends and series
 * values. Both reported minutes hold the same data, so each series has equal values. Data from a
 * day earlier has doubled response times, and only the charts that compare periods pick it up.
 * call and post build the URI from the method, the application, the window and a view suffix, and
 * chart flattens an answer into its legend followed by each series's values.
 */
package com.me.apminsight.client.api;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The graphs of an application and of its components, on data two instances sent for two minutes today and the
 * same two minutes a day earlier. The application's component ids are also those of the shop, whose data must
 * not show.
 */
public class ApplicationGraphsTest {

    /**
     * END is the current time rounded down to a whole minute and START ten minutes earlier; the
     * reported minutes end at END-120000 and END-60000.
     */
    private static final long DAY = 24 * 3600000L, END = System.currentTimeMillis() / 60000 * 60000, START = END - 600000;
    private static long applicationId, second;

    @BeforeClass
    public static void report() throws Exception {
        ShopData.create();
        long first = TestAgent.createInstance("Chart Shop", "JAVA", "c1", 8080);
        second = TestAgent.createInstance("Chart Shop", "JAVA", "c2", 8080);
        applicationId = APMInsightDBUtil.getAppIdForInsId(first);
        // The metadata spans from a day before START to END, so the names apply to both days'
        // data.
        TestAgent.report(first, "data", START - DAY, END, "[{\"table\":\"TRANSACTION_INFO\",\"transactionid\":1,\"transactionname\":\"/pay\"},"
                + "{\"table\":\"TRANSACTION_INFO\",\"transactionid\":2,\"transactionname\":\"/ship\"},"
                + "{\"table\":\"EXCEPTION_INFO\",\"exceptionid\":1,\"exceptionname\":\"java.io.IOException\"},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":1,\"componentname\":\"MYSQL\",\"host\":\"db\",\"port\":3306},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":2,\"componentname\":\"HTTP\",\"host\":\"pay\",\"port\":443,\"isextcomponent\":true},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":3,\"componentname\":\"HTTP\",\"host\":\"mail\",\"port\":25,\"isextcomponent\":true}]");
        for (long time : new long[] {END - 120000, END - 60000, END - DAY - 120000, END - DAY - 60000}) {
            // Data before START is from a day earlier and gets twice the response time.
            int slower = time < START ? 2 : 1;
            // Each minute the first instance sends 10 requests with 9 satisfied and 3000 ms, and
            // component 2 (pay) fails one of its 2 requests.
            TestAgent.report(first, "data", time - 60000, time, "[{\"table\":\"INS_APDEX_DATA\",\"satisfied\":9,\"frustrated\":1,\"totalreqcount\":10,\"responsetime\":" + 3000 * slower + "},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":1,\"totalreqcount\":4,\"responsetime\":400},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":2,\"totalreqcount\":2,\"responsetime\":1000,\"errorcount\":1},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":1,\"exceptionid\":1,\"exceptioncount\":3},"
                    + "{\"table\":\"ERRORS_RAW\",\"transactionid\":2,\"exceptionid\":1,\"exceptioncount\":1}]");
            // The second instance adds 10 requests with 5 satisfied and 4 tolerating, and calls
            // MYSQL and the mail HTTP component.
            TestAgent.report(second, "data", time - 60000, time, "[{\"table\":\"INS_APDEX_DATA\",\"satisfied\":5,\"tolerating\":4,\"frustrated\":1,\"totalreqcount\":10,\"responsetime\":" + 1000 * slower + "},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":1,\"totalreqcount\":2,\"responsetime\":200},"
                    + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":3,\"totalreqcount\":1,\"responsetime\":300}]");
        }
    }

    private static JSONObject call(String method, String view, String... args) throws Exception {
        return post(method, view, null, args);
    }

    private static JSONObject post(String method, String view, String body, String... args) throws Exception {
        // The view suffix goes after the time window, and args are handed to TestAgent as extra
        // parameters.
        Object[] answer = TestAgent.callApi("/api/GraphsAPI/" + method + "/application/" + applicationId + "/50:" + START + "," + END + view, body, args);
        return (JSONObject) answer[1];
    }

    /**
     * @return the chart's legend and then the values of each series
     */
    private static List<Object> chart(JSONObject graph) {
        // Takes the first chart under "0" in the JSONObject's iteration order, which only makes
        // sense for answers with one chart.
        JSONObject chart = (JSONObject) ((JSONObject) graph.get("0")).values().iterator().next();
        List<Object> legendAndValues = new ArrayList<>(Arrays.asList(chart.get("legend")));
        for (Object series : (JSONArray) chart.get("series")) {
            legendAndValues.add(((JSONObject) series).get("values"));
        }
        return legendAndValues;
    }

    @Test
    public void lineGraphsAndComparedPeriods() throws Exception {
        // Apdex is (9 + 5 + 4 / 2) / 20 = 0.8; the response time is 4000 / 20 = 200.0, and
        // throughput is 20 requests a minute.
        assertEquals(Arrays.asList(Arrays.asList("Server"), Arrays.asList(0.8, 0.8)), chart(call("getApdexGraphData", "")));
        assertEquals(Arrays.asList(200.0, 200.0), chart(call("getResponseTimeGraphData", "", "false", "")).get(1));
        assertEquals(Arrays.asList(Arrays.asList("Avg. Response Time", "Throughput"), Arrays.asList(200.0, 200.0), Arrays.asList(20.0, 20.0)),
                chart(call("getRTandThroughputGraph", "")));
        // With comparison on, series 2 is the day earlier: (6000 + 2000) / 20 = 400.0.
        assertEquals(Arrays.asList(400.0, 400.0), chart(call("getResponseTimeGraphData", "", "true", "1")).get(2));
        // Given two start times, the legend names each period by its start, and both periods show
        // 20 requests a minute.
        assertEquals(Arrays.asList(Arrays.asList("" + START, "" + (START - DAY)), Arrays.asList(20.0, 20.0), Arrays.asList(20.0, 20.0)),
                chart(call("getThroughputGraph", "", "false", "", "" + START, "" + (START - DAY), "")));
        Object[] unknownInstance = TestAgent.callApi("/api/GraphsAPI/getApdexGraphData/instance/99999/0", null);
        // An unknown instance still gets HTTP status 200, with error_code 6001 in the body.
        assertEquals(Arrays.asList(200, 6001L), Arrays.asList(unknownInstance[0], ((JSONObject) unknownInstance[1]).get("error_code")));
    }

    @Test
    public void responseTimeBrokenByTierAndSplitups() throws Exception {
        // Tier times spread component time over the application's 20 requests: HTTP (1000 + 300) /
        // 20 = 65.0 and MYSQL (400 + 200) / 20 = 30.0.
        assertEquals(Arrays.asList(Arrays.asList("HTTP", "MYSQL", "Overall response time"), Arrays.asList(65.0, 65.0), Arrays.asList(30.0, 30.0), Arrays.asList(200.0, 200.0)),
                chart(call("getResTimeBrokenByTierGraph", "")));
        // Split-ups total the whole window: HTTP 1300 and MYSQL 600 a minute, over two minutes.
        assertEquals(Arrays.asList(Arrays.asList("Splitup"), Arrays.asList(2600.0, 1200.0)), chart(call("getComponentsSplitupGraph", "")));
        // Exception 1 counts 3 on transaction 1 and 1 on transaction 2 each minute, giving 6 and
        // 2; an unknown exception gives no values.
        assertEquals(Arrays.asList(Arrays.asList("Splitup"), Arrays.asList(6.0, 2.0)), chart(call("getTransactionSplitupGraph", "/exception/1")));
        assertEquals(Arrays.asList(Arrays.asList("Splitup"), Arrays.asList()), chart(call("getTransactionSplitupGraph", "/exception/9")));
    }

    @Test
    public void componentGraphsByComponentAndBrokenByTier() throws Exception {
        String[] byComponent = {"getComponentResponseTimeGraph", "getComponentThroughputGraph", "getComponentTotalRequestCountGraph",
                "getComponentTotalResponseTimeGraph", "getComponentFailedCountGraph", "getComponentFailedRateGraph"};
        String[] brokenByTier = {"getExtCompResTimeBrokenByTierGraph", "getExtCompThroughputBrokenByTierGraph", "getExtCompReqCountBrokenByTierGraph",
                "getExtCompTotalResTimeBrokenByTierGraph", "getExtCompFailCountBrokenByTierGraph", "getExtCompFailRateBrokenByTierGraph"};
        // Rows match the method arrays; pay has a response time of 1000 / 2 = 500 and a failed
        // rate of 1 in 2 = 50, and mail never fails.
        double[][] payAndMail = {{500, 300}, {2, 1}, {2, 1}, {1000, 300}, {1, 0}, {50, 0}};
        for (int i = 0; i < byComponent.length; i++) {
            double pay = payAndMail[i][0], mail = payAndMail[i][1];
            assertEquals(byComponent[i], Arrays.asList(pay, pay), chart(call(byComponent[i], "/component/2", "2", "")).get(1));
            assertEquals(brokenByTier[i], Arrays.asList(Arrays.asList("pay:443", "mail:25"), Arrays.asList(pay, pay), Arrays.asList(mail, mail)),
                    chart(call(brokenByTier[i], "", "HTTP", "")));
        }
        // Id 0 with type HTTP combines all HTTP components: 1300 ms over 3 requests = 433.33.
        assertEquals(Arrays.asList(433.33, 433.33), chart(call("getComponentResponseTimeGraph", "/component/1", "0", "HTTP")).get(1));
        // sub_resources limits the chart to the second instance, whose only HTTP call is to mail,
        // once a minute.
        assertEquals(Arrays.asList(1.0, 1.0), chart(post("getComponentThroughputGraph", "/component/1", "{\"sub_resources\":[" + second + "]}", "0", "HTTP")).get(1));
        // An unknown component id gives empty series.
        assertEquals(Arrays.asList(), chart(call("getComponentResponseTimeGraph", "/component/7", "7", "")).get(1));
        // Without a component type, external components are grouped by type into one HTTP line
        // with 433.33.
        assertEquals(Arrays.asList(Arrays.asList("HTTP"), Arrays.asList(433.33, 433.33)), chart(call("getExtCompResTimeBrokenByTierGraph", "", "", "")));
    }
}
