/*
 * Builds the shop, a two-instance application with a tag and a group, and a serverless application
 * with two functions, all once for the class. Each test then calls ApplicationAPI URIs through
 * TestAgent.callApi and checks the JSON answers. The helper entry finds one application in a list
 * answer, and get walks a path of keys, so each check reads a single field. The tests only read,
 * and each one checks both what must appear and which applications a scope must leave out.
 */
package com.me.apminsight.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application lists and views of the JSON API, on the shop, an application "JApps Billing" (tag
 * japps-team:payments, group "JApps Group") and a serverless application "JApps Lambdas" with two functions.
 */
public class ApplicationAPITest {

    /**
     * Ids of the two applications made in createApplications, read by the tests.
     */
    private static long billingId, lambdasId;

    @BeforeClass
    public static void createApplications() throws Exception {
        ShopData.create();
        // Both instances carry the same application name, so they join one application, and that
        // is why instance_count reads 2.
        billingId = APMInsightDBUtil.getAppIdForInsId(TestAgent.createInstance("JApps Billing", "NODEJS", "jb1", 3000));
        TestAgent.createInstance("JApps Billing", "NODEJS", "jb2", 3000);
        JSONObject tags = new JSONObject();
        tags.put("japps-team", "payments");
        // Puts the billing application into the group and gives it the tag that the filter test
        // later looks up by id.
        InsightUtilApi.addAutoMonitorGroupsTags(Collections.singletonList("JApps Group"), tags, billingId);
        // A mutable copy, because the second function reuses the map with only its hostname
        // changed.
        Map<String, Object> function = new HashMap<>(Map.of("application.name", "JApps Lambdas", "application.type", "NODEJS",
                "application.serverless", "true", "hostname", "placeOrder", "port", 0, "agent.version", "3.2"));
        lambdasId = ApmInsightMOCreater.checkAndCreateApplication(function);
        // Each call adds one function under lambdasId, placeOrder and then refund, which gives
        // function_count 2.
        ApmInsightAgentManagerAPI.createServerlessChild(lambdasId, function);
        function.put("hostname", "refund");
        ApmInsightAgentManagerAPI.createServerlessChild(lambdasId, function);
    }

    static Object call(String uri, String body) throws Exception {
        // Index 1 of the TestAgent answer is the parsed body; the status at index 0 is not checked
        // here.
        return TestAgent.callApi(uri, body)[1];
    }

    /**
     * @return the entry of the list whose application_info (or the entry itself) has the application id, or null
     */
    static JSONObject entry(Object list, long applicationId) {
        for (Object each : (JSONArray) list) {
            // List entries either wrap the application in application_info or are flat; the id
            // comes from application_id, else id, and is compared as a Long, so an Integer id
            // would not match.
            JSONObject info = (JSONObject) ((JSONObject) each).getOrDefault("application_info", each);
            if (Long.valueOf(applicationId).equals(info.getOrDefault("application_id", info.get("id")))) {
                return (JSONObject) each;
            }
        }
        return null;
    }

    /**
     * Walks nested objects key by key; a key missing partway along the path ends in a
     * NullPointerException.
     */
    static Object get(JSONObject json, String... path) {
        Object value = json;
        for (String key : path) {
            value = ((JSONObject) value).get(key);
        }
        return value;
    }

    static long tagId(String tagType, String name) throws Exception {
        // Takes the first row matching the type and name, and fails if there is none.
        return (Long) TestAgent.rows("SELECT tagid FROM apm_tag WHERE tagtype = '" + tagType + "' AND tagname = '" + name + "'").get(0)[0];
    }

    @Test
    public void allApplicationsAreGivenWithTheirInstancesAndAnUnknownScopeIsRefused() throws Exception {
        // This answer is an object keyed by the application id as a string, not a list.
        JSONObject applications = (JSONObject) call("/api/ApplicationAPI/getAllApplications/application", null);
        assertEquals("Shop", get((JSONObject) applications.get(String.valueOf(ShopData.applicationId)), "application_name"));
        assertEquals(2L, get((JSONObject) applications.get(String.valueOf(billingId)), "instance_count"));
        assertFalse(applications.containsKey(String.valueOf(lambdasId)));
        // An unknown scope such as planet comes back with error_code 6000 in the body.
        assertEquals(6000L, get((JSONObject) call("/api/ApplicationAPI/getAllApplications/planet", null), "error_code"));
    }

    @Test
    public void allApplicationsDataGivesMetricsTagsAndStatesAndTheServerlessScopeItsOwnApplications() throws Exception {
        Object applications = call("/api/ApplicationAPI/getAllApplicationsData/application/-/0", null);
        JSONObject shop = entry(applications, ShopData.applicationId);
        assertEquals(4140L, get(shop, "response_time_data", "count"));
        assertEquals(0.924, get(shop, "apdex_data", "apdex"));
        assertEquals(1L, get(shop, "availability_health_info", "status"));
        assertEquals(2L, get(shop, "application_info", "managed_instance_count"));
        // The shop has no tags, so tags is an empty list rather than absent.
        assertEquals(List.of(), shop.get("tags"));
        JSONObject billing = entry(applications, billingId);
        assertEquals(List.of("japps-team:payments"), billing.get("tags"));
        // The application scope leaves out the serverless application, and the serverless scope
        // below leaves out the shop.
        assertNull(entry(applications, lambdasId));
        // With info as the last path segment, the entry still exists but has no apdex_data.
        assertFalse(entry(call("/api/ApplicationAPI/getAllApplicationsData/application/-/0/-/-/-/-/-/-/info", null), ShopData.applicationId).containsKey("apdex_data"));

        Object serverless = call("/api/ApplicationAPI/getAllApplicationsData/serverless/-/0", null);
        assertEquals(2L, get(entry(serverless, lambdasId), "application_info", "function_count"));
        assertNull(entry(serverless, ShopData.applicationId));
    }

    @Test
    public void theShortListNamesTheApplicationsButNotTheServerlessOnes() throws Exception {
        Object applications = call("/api/ApplicationAPI/getApplicationListShort/application", null);
        assertEquals("JAVA", get(entry(applications, ShopData.applicationId), "application_info", "agent_type"));
        assertEquals("JApps Billing", get(entry(applications, billingId), "application_info", "name"));
        assertNull(entry(applications, lambdasId));
    }

    @Test
    public void applicationsAreFilteredByTagsAndGroupsAndNoneWithoutTheIds() throws Exception {
        String uri = "/api/ApplicationAPI/getFilteredApplications/application/-/0";
        // An empty filter body lists every non-serverless application with its metrics.
        Object all = call(uri, "{}");
        assertEquals(4140L, get(entry(all, ShopData.applicationId), "response_time_data", "count"));
        assertTrue(entry(all, billingId) != null && entry(all, lambdasId) == null);
        // selection_type 1 filters by tag ids and 2 by group ids, and both leave only the billing
        // application.
        for (String filter : new String[]{"{\"selection_type\":1,\"ids\":[" + tagId("tag", "japps-team") + "]}",
                "{\"selection_type\":2,\"ids\":[" + tagId("group", "JApps Group") + "]}"}) {
            Object filtered = call(uri, filter);
            assertEquals(List.of("japps-team:payments"), entry(filtered, billingId).get("tags"));
            assertNull(entry(filtered, ShopData.applicationId));
        }
        // A selection type without ids gives an empty list, not every application.
        assertEquals(List.of(), call(uri, "{\"selection_type\":1}"));
    }

    @Test
    public void oneApplicationsDataAndItsInstanceSplitUpAndAnUnknownApplication() throws Exception {
        JSONObject shop = (JSONObject) call("/api/ApplicationAPI/getApplicationData/application/" + ShopData.applicationId + "/0", null);
        assertEquals(2L, get(shop, "application_info", "instance_count"));
        assertEquals(4140L, get(shop, "response_time_data", "count"));
        assertEquals(27000.0, shop.get("cputime"));
        assertEquals(false, shop.get("is_background"));
        assertEquals("Shop", get((JSONObject) call("/api/ApplicationAPI/getApplicationDataAsObject/application/" + ShopData.applicationId + "/0", null), "application_info", "application_name"));
        for (String uri : new String[]{"/api/ApplicationAPI/getInstanceWiseSplitUp/application/" + ShopData.applicationId + "/0",
                "/api/ApplicationAPI/getApplicationData/application/" + ShopData.applicationId + "/0/-/-/splitup"}) {
            Map<Object, Object> countByInstance = new HashMap<>();
            for (Object instance : (JSONArray) call(uri, null)) {
                countByInstance.put(get((JSONObject) instance, "instance_info", "host"), get((JSONObject) instance, "response_time_data", "count"));
            }
            // Both URIs split the same way: 2760 + 1380 = 4140, the application total checked
            // above.
            assertEquals(Map.of("web1", 2760L, "web2", 1380L), countByInstance);
        }
        // An unknown application id gives error_code 6001 in the data view, while the split-up
        // view returns no body.
        assertEquals(6001L, get((JSONObject) call("/api/ApplicationAPI/getApplicationData/application/99999/0", null), "error_code"));
        assertNull(call("/api/ApplicationAPI/getInstanceWiseSplitUp/application/99999/0", null));
    }
}
