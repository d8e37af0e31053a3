package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds the view of a distributed trace from its spans as s247metricstracedata stores them (trace_id, span_id,
 * parent_id, name, service_name, start_time, end_time, duration, error ...): the spans nested under their parents,
 * each with its "component" and its "children" (by start time); a span whose parent is not among the spans is a
 * root. The component of a span is its service for an OpenTelemetry trace, its function (resource_arn, or its
 * service when it has none) for a serverless one.
 */
public class OtelTraceData {

    private final boolean opentelemetry;

    public OtelTraceData(boolean opentelemetry) {
        this.opentelemetry = opentelemetry;
    }

    /**
     * @return {"trace_id", "meta_data": {"min_starttime", "max_endtime", "span_count", "error_count",
     * "component_filter_options"}, "nested_trace": [root span...]}
     */
    public JSONObject getTraceDataJson(ArrayList<JSONObject> spans) {
        Map<Object, JSONObject> spansById = new HashMap<>();
        List<JSONObject> spanList = new ArrayList<>();
        JSONArray components = new JSONArray();
        long minStartTime = Long.MAX_VALUE;
        long maxEndTime = 0;
        int errorCount = 0;
        for (JSONObject eachSpan : spans) {
            JSONObject span = new JSONObject(eachSpan);
            Object component = opentelemetry || StringUtils.isEmptyString((String) span.get("resource_arn")) ? span.get("service_name") : span.get("resource_arn");
            span.put("component", component);
            span.put("children", new JSONArray());
            if (component != null && !components.contains(component)) {
                components.add(component);
            }
            minStartTime = Math.min(minStartTime, StringUtils.getAsLong(span.get("start_time")));
            maxEndTime = Math.max(maxEndTime, StringUtils.getAsLong(span.get("end_time")));
            errorCount += Boolean.parseBoolean(String.valueOf(span.get("error"))) ? 1 : 0;
            spansById.put(span.get("span_id"), span);
            spanList.add(span);
        }
        spanList.sort(Comparator.comparingLong(span -> StringUtils.getAsLong(span.get("start_time"))));
        JSONArray roots = new JSONArray();
        for (JSONObject span : spanList) {
            JSONObject parent = spansById.get(span.get("parent_id"));
            if (parent == null || parent == span) {
                roots.add(span);
            } else {
                ((JSONArray) parent.get("children")).add(span);
            }
        }
        JSONObject metaData = new JSONObject();
        metaData.put("min_starttime", spanList.isEmpty() ? 0 : minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", spanList.size());
        metaData.put("error_count", errorCount);
        metaData.put("component_filter_options", components);
        JSONObject json = new JSONObject();
        json.put("trace_id", spanList.isEmpty() ? null : spanList.get(0).get("trace_id"));
        json.put("meta_data", metaData);
        json.put("nested_trace", roots);
        return json;
    }
}
