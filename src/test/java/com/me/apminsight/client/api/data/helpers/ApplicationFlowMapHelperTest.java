/*
 * Runs ApplicationFlowMapHelper on requests built by APMInsightBaseAPI.constructRequestInfo for a
 * flowMap view URL. flowMap attaches a filter and turns off the log and default-filter flags, then
 * returns only the graph_data part. The test creates the shop data and an application FlowMapApp,
 * reports component rows for it, and checks the graph's nodes and links. It also checks a node
 * built from log widget data and the per-instance component sets.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.AppData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * The application flow map and the components of each instance, for an application whose component ids are also
 * those of Shop's components.
 */
public class ApplicationFlowMapHelperTest {

    private static JSONObject flowMap(String filter) throws Exception {
        RequestInfo requestInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/X/flowMap/application/-/0");
        // The filter is parsed JSON; its monitor_prefix picks the application by name.
        requestInfo.addCustom("filter_json", JSONValue.parse(filter));
        requestInfo.addCustom("log", false);
        requestInfo.addCustom("default_filter", false);
        return (JSONObject) ApplicationFlowMapHelper.constructApplicationNodes(requestInfo).get("graph_data");
    }

    @Test
    public void applicationsLinkToTheirExternalComponents() throws Exception {
        ShopData.create();
        long instanceId = TestAgent.createInstance("FlowMapApp", "JAVA", "fm1", 9090);
        long time = System.currentTimeMillis() - 300000;
        // Component 2 (MYSQL) has no isextcomponent flag. Component 3 is mapped to Shop's instance
        // web1. The metrics cover the minute ending at time.
        TestAgent.report(instanceId, "data", time - 60000, time, "[{\"table\":\"COMPONENT_INFO\",\"componentid\":1,\"componentname\":\"HTTP\",\"host\":\"api.example.org\",\"port\":443,\"isextcomponent\":true},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":2,\"componentname\":\"MYSQL\",\"host\":\"fmdb\",\"port\":3306},"
                + "{\"table\":\"COMPONENT_INFO\",\"componentid\":3,\"componentname\":\"HTTP\",\"host\":\"web1\",\"port\":8080,\"isextcomponent\":true,\"mappedinstanceid\":" + ShopData.instanceId + "},"
                + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":1,\"totalreqcount\":10,\"responsetime\":1000,\"errorcount\":1},"
                + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":2,\"totalreqcount\":20,\"responsetime\":400,\"errorcount\":0},"
                + "{\"table\":\"COMPONENTDETAILS_DATA\",\"transactionid\":0,\"componentid\":3,\"totalreqcount\":5,\"responsetime\":500,\"errorcount\":0}]");
        JSONObject graph = flowMap("{\"monitor_prefix\":\"FlowMapApp\"}");
        List<Object> names = new ArrayList<>();
        for (Object node : (List) graph.get("nodes")) {
            names.add(((Map) node).get("name"));
        }
        // Nodes appear in order: the application, component 1 as host:port, then component 3
        // labelled with the application of its mapped instance. MYSQL gets no node here.
        assertEquals(List.of("FlowMapApp", "api.example.org:443", "web1:8080 (Shop)"), names);
        Map api = (Map) ((Map) ((List) graph.get("nodes")).get(1)).get("data");
        // avgrt is the response time over the request count: 1000 / 10 = 100.
        assertEquals(List.of(10L, 1L, 100.0), List.of(api.get("reqCount"), api.get("errCount"), api.get("avgrt")));
        // The two links are one from the application to each external node.
        assertEquals(2, ((List) graph.get("links")).size());
        // An unknown prefix yields an empty node list rather than an error.
        assertEquals(List.of(), flowMap("{\"monitor_prefix\":\"NoSuchFlowMapApp\"}").get("nodes"));

        // from logs: a component's calls and errors a minute of the request's window (an hour)
        long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        FlowMapData fromLogs = new FlowMapData();
        ApplicationFlowMapHelper.constructComponentNodes(new NodeData("FlowMapApp", new AppData(null, 1, 1, applicationId), "Application", true),
                APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/X/flowMap/application/-/0"), null, fromLogs, new HashMap<>(),
                (JSONObject) JSONValue.parse("{\"widgetData\":{\"" + applicationId + "\":{\"table_data\":[{\"Component Id\":\"1\",\"response_time\":1000.0,\"component_count\":100.0,\"error_count\":20.0}]}}}"));
        // Node 1 is component 1's node, built from the widget row rather than from the reported
        // data.
        assertEquals(2.0, ((Map) ((Map) ((List) fromLogs.toJSONFFM().get("nodes")).get(1)).get("data")).get("throughput"));

        // The result nests application id, then instance id, then a "components" map from
        // component type to a set of host:port strings.
        Map<Long, Map<Long, Map<String, Object>>> components = ApplicationFlowMapHelper.getComponentsDataForInstance();
        assertEquals(Map.of("HTTP", Set.of("pay.example.com:443"), "MYSQL", Set.of("db1:3306")),
                components.get(ShopData.applicationId).get(ShopData.instanceId).get("components"));
        // FlowMapApp's HTTP set holds both HTTP components, including web1:8080, which is mapped
        // to Shop.
        assertEquals(Set.of("api.example.org:443", "web1:8080"),
                ((Map) components.get(APMInsightDBUtil.getAppIdForInsId(instanceId)).get(instanceId).get("components")).get("HTTP"));
    }
}
