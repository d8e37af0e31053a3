/*
 * Exercises the instance endpoints of the JSON API through the call and get helpers of
 * ApplicationAPITest. A single @BeforeClass step creates the shop data, then creates instances jp1
 * and jp2 of one Node.js application through the agent connect path, looks up that application's
 * id, and unmanages jp2. Every test reads these static ids, so all of them depend on that setup
 * having run. List responses are reindexed by byInstance, so a test can pick out a known instance
 * whatever the order the API returns.
 */
package com.me.apminsight.client.api;

import static com.me.apminsight.client.api.ApplicationAPITest.call;
import static com.me.apminsight.client.api.ApplicationAPITest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The instance lists and views of the JSON API, on the shop's instances web1 and web2 and the instances of an
 * application "JApps Pay" (Node.js agents 1.0): jp1 on an Azure host and jp2 on a VMware host, suspended.
 */
public class InstanceAPITest {

    /**
     * Set once in createInstances: payId is the application both instances belong to, and jp1 and
     * jp2 are their instance ids.
     */
    private static long payId, jp1, jp2;

    @BeforeClass
    public static void createInstances() throws Exception {
        // Supplies Shop's instances web1 and web2, whose response time counts of 2760 and 1380 the
        // tests assert.
        ShopData.create();
        jp1 = createInstance("jp1", "Azure");
        jp2 = createInstance("jp2", "VMWAREVM");
        // Uses the same name and type as the connect info, and runs only after both instances
        // exist. The filtered instances test expects this id to equal jp2's application_id.
        payId = ApmInsightMOCreater.checkAndCreateApplication(Map.of("application.name", "JApps Pay", "application.type", "NODEJS"));
        // Only jp2 is unmanaged, which is why its status reads 5 where jp1's reads 0.
        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, jp2);
    }

    /**
     * Resolves the application from the same connect map first, then creates the instance under
     * that application id.
     */
    private static long createInstance(String host, String hostType) {
        // The agent version "1.0" is what the out-of-date alerts quote. The host type decides the
        // server types that the mapping test reads back.
        Map<String, Object> connectInfo = Map.of("application.name", "JApps Pay", "application.type", "NODEJS", "hostname", host, "port", 3000,
                "agent.version", "1.0", "host.type", hostType);
        return ApmInsightMOCreater.checkAndCreateInstance(ApmInsightMOCreater.checkAndCreateApplication(connectInfo), connectInfo, -1L, false, false);
    }

    /**
     * @return the entries of the list by the id of their instance_info
     */
    private static Map<Long, JSONObject> byInstance(Object list) {
        // Keys on the nested instance_info.instance_id. A duplicate id would leave only the last
        // entry with that id.
        Map<Long, JSONObject> entries = new HashMap<>();
        for (Object each : (JSONArray) list) {
            // The cast to Long holds because json-simple parses integral numbers as Long.
            entries.put((Long) get((JSONObject) each, "instance_info", "instance_id"), (JSONObject) each);
        }
        return entries;
    }

    @Test
    public void allInstancesDataGivesMetricsAndStates() throws Exception {
        // The id "-" with window 0 asks for every instance, and null is passed as the body.
        Map<Long, JSONObject> instances = byInstance(call("/api/InstanceAPI/getAllInstancesData/instance/-/0", null));
        assertEquals(2760L, get(instances.get(ShopData.instanceId), "response_time_data", "count"));
        assertEquals(1380L, get(instances.get(ShopData.otherInstanceId), "response_time_data", "count"));
        assertEquals("JApps Pay", get(instances.get(jp1), "instance_info", "application_name"));
        assertEquals(0L, get(instances.get(jp1), "availability_health_info", "status"));
        assertEquals(5L, get(instances.get(jp2), "availability_health_info", "status"));
        // jp1 has reported no metrics, so its entry has no response_time_data key at all rather
        // than a zero count.
        assertFalse(instances.get(jp1).containsKey("response_time_data"));
    }

    @Test
    public void oneInstancesDataWithItsApplicationAndAgentAlertsAndAnUnknownInstance() throws Exception {
        JSONObject web1 = (JSONObject) call("/api/InstanceAPI/getInstanceData/instance/" + ShopData.instanceId + "/0", null);
        assertEquals("web1", get(web1, "instance_info", "host"));
        assertEquals("Shop", get(web1, "application_info", "application_name"));
        assertEquals(2760L, get(web1, "response_time_data", "count"));
        // An agent that is up to date gets no alert_message key, so the lookup yields null.
        assertNull(web1.get("alert_message"));
        JSONObject old = (JSONObject) call("/api/InstanceAPI/getInstanceData/instance/" + jp1 + "/0", null);
        // jp1 was connected with agent version 1.0, hence the upgrade alert.
        assertEquals("Your agent (version 1.0) is out of date. Upgrade it to version 3.2.", old.get("alert_message"));
        // An unknown id 99999 gives error_code 6001 for both the instance and the application
        // resource types.
        assertEquals(6001L, get((JSONObject) call("/api/InstanceAPI/getInstanceData/instance/99999/0", null), "error_code"));
        assertEquals(6001L, get((JSONObject) call("/api/InstanceAPI/getInstanceData/application/99999/0", null), "error_code"));
    }

    @Test
    public void agentInfoTellsWhichAgentsAreUpToDate() throws Exception {
        Map<Long, JSONObject> agents = byInstance(call("/api/InstanceAPI/getAgentInfo/instance", null));
        assertEquals("The agent is up to date (version 6.6).", agents.get(ShopData.instanceId).get("agent_upgrade_status"));
        assertEquals("AVAILABLE", agents.get(ShopData.otherInstanceId).get("availability"));
        assertEquals("Your agent (version 1.0) is out of date. Upgrade it to version 3.2.", agents.get(jp1).get("agent_upgrade_status"));
        assertEquals(5L, agents.get(jp2).get("status"));
    }

    @Test
    public void instancesAreMappedToTheServersOfTheirHostsWhichAreShownWithTheirCloudTypes() throws Exception {
        for (long instanceId : new long[]{jp1, jp2}) {
            // Maps each instance to a server for its host, with an empty body rather than null.
            // This must run before the mapped-server queries below, which read these mappings.
            assertEquals(Map.of("status", true), call("/api/InstanceAPI/serverMapping/instance/" + instanceId, ""));
        }
        assertEquals(6001L, get((JSONObject) call("/api/InstanceAPI/serverMapping/instance/99999", ""), "error_code"));
        // Asked for jp1 alone, the answer still lists two server ids. Index 0 is jp1's host and
        // index 1 is jp2's, as the hostname checks further down show.
        JSONObject servers = (JSONObject) call("/api/InstanceAPI/getInstanceMappedServerMonitorDetails/instance/" + jp1 + "/0", null);
        JSONArray serverIds = (JSONArray) servers.get("serverIdforIns");
        assertEquals(2, serverIds.size());
        JSONObject first = (JSONObject) get(servers, "serverDetailsForIns", String.valueOf(serverIds.get(0)));
        // Only the hostname is filled in. The other identity fields are empty strings, and docker
        // is the string "false" rather than a boolean.
        assertEquals(Map.of("hostname", "jp1", "uuid", "", "fqdn", "", "cloudid", "", "docker", "false"), first);
        JSONObject azure = (JSONObject) call("/api/InstanceAPI/getInstanceMappedAzureMonitorDetails/instance/" + jp1 + "/0", null);
        // The per-server type is reported per host type: jp1's "Azure" appears as "AZURE-VM",
        // while jp2's "VMWAREVM" is passed through unchanged.
        assertEquals("AZURE-VM", get(azure, "serverDetailsForIns", String.valueOf(serverIds.get(0)), "type"));
        assertEquals("VMWAREVM", get(azure, "serverDetailsForIns", String.valueOf(serverIds.get(1)), "type"));
        // Called directly, the lookup returns Properties instead of JSON.
        assertEquals("jp2", ((Properties) InstanceAPI.getMappedServerDetails((Long) serverIds.get(1))).getProperty("hostname"));
    }

    @Test
    public void unfilteredInstancesAreAllGivenAndATagFilterWithoutIdsGivesNone() throws Exception {
        String uri = "/api/InstanceAPI/getFilteredInstances/instance/-/0";
        // An empty filter "{}" returns every instance with its metrics, the same as
        // getAllInstancesData.
        Map<Long, JSONObject> instances = byInstance(call(uri, "{}"));
        assertEquals(2760L, get(instances.get(ShopData.instanceId), "response_time_data", "count"));
        assertTrue(instances.containsKey(jp1) && instances.containsKey(jp2));
        assertEquals(payId, get(instances.get(jp2), "instance_info", "application_id"));
        // selection_type 1 with no ids listed selects nothing, so the result is an empty array
        // rather than all instances.
        assertEquals(new JSONArray(), call(uri, "{\"selection_type\":1}"));
    }
}
