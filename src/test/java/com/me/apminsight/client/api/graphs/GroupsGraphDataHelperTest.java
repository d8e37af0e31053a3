/*
 * Checks the group graph helpers against the applications that DepotData.create() loads: the table
 * of component calls, the exception sunburst split by application, an empty result for another
 * time window, and the response-time division and breakdown graph. Each request is built from the
 * view URL pattern, with the time window carried as a path segment.
 */
package com.me.apminsight.client.api.graphs;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.DepotData;
import com.me.apminsight.client.api.data.helpers.GroupsDataHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * Graphs of a group of applications: the calls of their components, and their exceptions by application.
 */
public class GroupsGraphDataHelperTest {

    /**
     * The time window is the segment after "-/": the tests use "0" and "50:0,60000".
     */
    private static RequestInfo request(String timeWindow) throws Exception {
        return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/GroupAPI/view/application/-/" + timeWindow + "/exception");
    }

    @Test
    public void componentsAndExceptionsOfAGroup() throws Exception {
        DepotData.create();
        // Both DepotData applications in this order, the same order the test expects in the
        // sunburst's labels.
        List<Long> group = List.of(DepotData.applicationId, DepotData.annexApplicationId);
        JSONObject components = GroupsGraphDataHelper.getAppComponentsInfoGraph(group, request("0"));
        assertEquals("{MYSQL=220.0, REDIS=80.0}", components.get("table").toString());

        // The top exceptions from GroupsDataHelper are passed to getExcErrorGraph, so the sunburst
        // is built from that same selection.
        List<Object> topExceptions = GroupsDataHelper.getExceptionOrErrorData(group, request("0"), true, false);
        Map graph = (Map) ((Map) GroupsGraphDataHelper.getExcErrorGraph(group, request("0"), topExceptions, true).get("0")).get("sunburstgraph");
        assertEquals(List.of("Depot", "Depot Annex"), graph.get("labels"));
        Map depot = (Map) ((Map) graph.get("children")).get("Depot");
        // The labels and values are parallel lists, and zipping them into a map makes the check
        // ignore their order.
        Map<Object, Object> depotExceptions = new HashMap<>();
        for (int i = 0; i < ((List<?>) depot.get("labels")).size(); i++) {
            depotExceptions.put(((List<?>) depot.get("labels")).get(i), ((List<?>) depot.get("values")).get(i));
        }
        assertEquals(Map.of("java.io.IOException", 18.0, "java.sql.SQLException", 6.0), depotExceptions);

        // For the window "50:0,60000" the test expects no component entry at all, not even an
        // empty table.
        assertEquals(new JSONObject(), GroupsGraphDataHelper.getAppComponentsInfoGraph(group, request("50:0,60000")));
    }

    @Test
    public void responseTimesOfAGroup() throws Exception {
        // the response time added over the group's applications, per request
        assertEquals(Map.of("t", 100.0), GroupsGraphDataHelper.calculateResTime(new HashMap<>(Map.of("t", 4000.0)), Map.of("t", 40.0)));
        // the components' time in one transaction: the depot's components report only their time over all web transactions
        DepotData.create();
        // The path ends in transaction 21, so the breakdown is asked for one transaction, not for
        // all of them.
        RequestInfo orders = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/GroupAPI/view/application/-/0/transaction/21");
        Map graph = (Map) ((Map) GroupsGraphDataHelper.getAppComponentsRespTimeBrokenGraph(List.of(DepotData.applicationId, DepotData.annexApplicationId), orders).get("0")).get("responsetimegraph");
        // With component time known only over all web transactions, the breakdown for one
        // transaction is expected to have no labels.
        assertEquals(List.of(), graph.get("labels"));
    }
}
