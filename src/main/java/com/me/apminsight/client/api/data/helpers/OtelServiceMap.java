/*
 * Builds a service flow map of nodes and links in a FlowMapData from three grouped app-log
 * queries: spans per service, parent span ids per service, and resources per host and type with
 * the services that use them. The constructor stores its inputs and runs populateData at once, so
 * the graph is complete when the object is returned. Span ids and counts per service are gathered
 * first, because parent rows are later resolved to calling services through those span lists;
 * resource nodes are added next and service nodes last. A trace id switches to trace-scoped
 * templates over the last 30 days, and a service name filters every query. If any of the three
 * results is null the graph stays empty.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelServiceMap {

    private RequestInfo requestInfo;
    private String traceId, serviceName;
    private JSONArray spanData, parentData, compData;
    private Object[] queryParams;
    private Long[] timePair;
    /**
     * Maps each service name to the span ids it produced; populateParentNodeDetails uses it to
     * find which service owns a parent span.
     */
    private Map<String, List<String>> serviceVsSpanIds = new HashMap<>();
    /**
     * Span count per service, used as the request count or total of its node.
     */
    private Map<String, Long> serviceVsCount = new HashMap<>();
    /**
     * Gathers every node and link; getMappingDetails returns it as is.
     */
    private FlowMapData graphData = new FlowMapData();

    public OtelServiceMap(RequestInfo requestInfo, String traceId, String serviceName) throws Exception {
        this.requestInfo = requestInfo;
        this.traceId = traceId;
        this.serviceName = serviceName;
        populateData();
    }

    /**
     * Overall function to calculate service map.
     */
    public void populateData() throws Exception {
        populateMappingQueryData();  //entire query to fetch data if available.
        // Any missing result leaves a fresh, empty graph.
        if(spanData == null || parentData == null || compData == null) {
            graphData = new FlowMapData();
            return;
        }
        populateServicesRelatedSpansAndCount();
        populateCompNodeDetails();
        populateParentNodeDetails();
    }

    public FlowMapData getMappingDetails() {
        return graphData;
    }

    /**
     * Function to fetch initial mapping data query.
     */
    public void populateMappingQueryData() throws Exception {
        // Both arrays keep the order span, parent, resource, which the index-based calls below
        // rely on.
        String[] traceMapQueries = {"logs.get.service.span.mapping.details.tr", "logs.get.service.parent.mapping.details.tr", "logs.get.service.comp.mapping.details.tr"};
        String[] ServiceMapQueries = {"logs.get.service.span.mapping.details", "logs.get.service.parent.mapping.details", "logs.get.service.comp.mapping.details"};
        timePair = requestInfo.getTimePair();
        // A trace lookup ignores the request window and uses the last 30 days, and adds
        // "Opentelemetry" and the trace id as template parameters.
        if (traceId != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DATE, -30);
            timePair = new Long[] {calendar.getTimeInMillis(), System.currentTimeMillis()};
            queryParams = new Object[] {"s247metricstracedata", "Opentelemetry", traceId};
            // Each call adds the service filter when serviceName is neither null nor empty.
            spanData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[0], queryParams, timePair, serviceName);
            parentData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[1], queryParams, timePair, serviceName);
            compData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[2], queryParams, timePair, serviceName);
        } else {
            queryParams = new Object[] {"s247metricstracedata"};
            spanData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[0], queryParams, timePair, serviceName);
            parentData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[1], queryParams, timePair, serviceName);
            compData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[2], queryParams, timePair, serviceName);
        }
    }

    /**
     * Function to calculate count for all distinct service name and also maintain its relevant spans.
     */
    public void populateServicesRelatedSpansAndCount() {
        // Each row holds one service's span count and its span ids; a service name that repeats
        // overwrites the earlier entry.
        for (Object i : spanData) {
            JSONObject item = (JSONObject) i;
            String serviceName = (String) item.get("service_name");
            Long count = StringUtils.getAsLong(item.get("count"));
            JSONArray values = (JSONArray) item.get("Value(s)");
            List<String> spanIds = new ArrayList<>();
            for (Object v : values) {
                JSONObject val = (JSONObject) v;
                spanIds.add(val.get("span_id").toString());
            }
            serviceVsSpanIds.put(serviceName, spanIds);
            serviceVsCount.put(serviceName, count);
        }
    }

    /**
     * Function to calculate all resource data and respective nodes to the graph.
     */
    public void populateCompNodeDetails() throws Exception {
        // Rows are grouped by host, then by type under "Value(s)", then by the services using that
        // host and type.
        for (Object comp : compData) {
            JSONObject item = (JSONObject) comp;
            String hostName = item.get("host_name").toString();
            JSONArray typeValues = (JSONArray) item.get("Value(s)");
            for (Object t : typeValues) {
                JSONObject types = (JSONObject) t;
                String type = types.get("type").toString();
                // The node key joins type and host, e.g. type "DB" on host "db1" gives
                // "DB|::|db1".
                String resName = type + "|::|" + hostName;
                HashMap<String, Object> compData = new HashMap<>();
                for (Object j: (JSONArray) types.get("Value(s)")) {
                    JSONObject services = (JSONObject) j;
                    // One error-count query runs for each host, type and service triple.
                    JSONObject err_count = OtelApplogsDataHelper.getErrorCountData(requestInfo, traceId, hostName, type, (String)services.get("service_name"));
                    // the node adds up the services that use the resource; its avgrt is their average weighed by their counts
                    long count = StringUtils.getAsLong(services.get("count")), total = (Long) compData.getOrDefault("reqCount", 0L);
                    // For example, a first service with avg 100 over 4 calls gives (0*0 + 100*4) /
                    // 4 = 100, and a second with avg 200 over 1 call gives (100*4 + 200*1) / 5 =
                    // 120.
                    compData.put("avgrt", ((Double) compData.getOrDefault("avgrt", 0d) * total + StringUtils.getAsDouble(services.get("avg(duration)")) * count) / (total + count));
                    compData.put("reqCount", total + count);
                    // The node's error count is the sum of the matched counts from each service's
                    // error query.
                    compData.put("errCount", StringUtils.getAsLong(compData.getOrDefault("errCount", 0L)) + StringUtils.getAsLong(err_count.get("matched_count")));
                    compData.put("status", 1);
                    // Each service using the resource gets a link from the service to the resource
                    // node.
                    graphData.addLink(new LinkData(services.get("service_name").toString(), resName));
                }
                // The node is added once, after all its services are merged, with the type as its
                // category.
                graphData.addNode(new NodeData(resName, compData, type, false));
            }
        }
    }

    /**
     * Function to calculate all application data and respective nodes to the graph.
     */
    public void populateParentNodeDetails() {
        for (Object i : parentData) {
            JSONObject item = (JSONObject) i;
            HashMap<String, Long> parentCount = new HashMap<>();
            HashMap<String, Double> parentAvgrt = new HashMap<>();
            String serviceName = (String) item.get("service_name");
            JSONArray values = (JSONArray) item.get("Value(s)");
            // A service with no parent rows gets an "Application" node carrying only its span
            // count under "total".
            if(values.isEmpty()) {
                HashMap<String, Object> compData = new HashMap<>();
                compData.put("total", serviceVsCount.get(serviceName));
                graphData.addNode(new NodeData(serviceName, compData, "Application", true));
                continue;
            }
            HashMap<String, Object> compData = new HashMap<>();
            for (Object v : values) {
                JSONObject val = (JSONObject) v;
                String parentId = val.get("parent_id").toString();
                Long count = StringUtils.getAsLong(val.get("count"));
                Double avgrt = StringUtils.getAsDouble(val.get("avg(duration)")) * count; // the group's total duration, so that the sums below weigh each average by its count
                // The parent id is credited to the first service whose span list contains it; ids
                // found in no list are ignored.
                for (Map.Entry<String, List<String>> entry: serviceVsSpanIds.entrySet()) {
                    List<String> ids = entry.getValue();
                    String key = entry.getKey();
                    if (ids.contains(parentId)) {
                        // Counts and total durations add up per calling service, e.g. groups of 3
                        // calls at avg 10 and 2 calls at avg 20 from service A give 5 calls and
                        // 70.
                        if (parentCount.containsKey(key)) {
                            count += parentCount.get(key);
                            avgrt += parentAvgrt.get(key);
                            parentCount.put(key, count);
                            parentAvgrt.put(key, avgrt);
                        } else {
                            parentCount.put(key, count);
                            parentAvgrt.put(key, avgrt);
                        }
                        break;
                    }
                }
            }
            Long totalCount = 0L;
            Double totalAvgrt = 0d;
            for(Map.Entry<String, Long> entry: parentCount.entrySet()) {
                HashMap<String, Object> parentRes = new HashMap<>();
                String key = entry.getKey();
                // Each calling service gets a link pointing to this service.
                graphData.addLink(new LinkData(key, serviceName));
                parentRes.put("parent", key);
                parentRes.put("avgrt", parentAvgrt.get(key) / parentCount.get(key));
                parentRes.put("count", parentCount.get(key));
                totalCount += parentCount.get(key);
                totalAvgrt += parentAvgrt.get(key);
            }
            // The request count comes from the span query, not from the parent counts, and is null
            // if the service had no span row.
            compData.put("reqCount", serviceVsCount.get(serviceName));
            // The weighted average is total duration over total count, 70 / 5 = 14 in the example
            // above; if no parent id matched any service both totals stay zero and the division
            // yields NaN.
            compData.put("avgrt", totalAvgrt/totalCount);
            compData.put("status", 1);
            graphData.addNode(new NodeData(serviceName, compData, "SERVICE", true));
        }
    }
}
