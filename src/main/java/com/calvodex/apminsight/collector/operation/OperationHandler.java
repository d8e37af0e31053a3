package com.calvodex.apminsight.collector.operation;

import com.calvodex.apminsight.common.exception.APMException;

import org.json.simple.JSONObject;

/**
 * Stores what agents report. The data of metric, trace and profiler reports is the third element of the report
 * ([start time, end time, data]); the context says which instance sent it and the time it covers.
 */
public interface OperationHandler {

    void handleMetricData(Object data, Object context);

    void handleTraceData(Object data, Object context);

    void handleProfilerData(Object data, Object context, int profilerVersion);

    void handleMemoryLeakData(Object data, OperationContext context);

    /**
     * Stores the spans of one resourceSpans entry of an OpenTelemetry (OTLP JSON) export.
     */
    void handleOpentelemetryData(JSONObject resourceSpans) throws APMException;
}
