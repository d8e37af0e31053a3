package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.attributes.AvailabilityState;

import java.util.ArrayList;
import java.util.List;

/**
 * An OpenTelemetry service as the service list shows it: the spans it sent in the time window (how many, their
 * average duration in ms) and the monitor it is known as (-1 when it has none). A service that sent no span in the
 * window is not available.
 * JSON keys: monitor_id, service_name, span_count, avg_duration, index (its place in the list), availability
 * (AvailabilityState numerical form), tags.
 */
public class OtelServiceStatusInfo extends JSONConverter {

    private long monitorId;
    private String serviceName;
    private int spanCount;
    private Double avgDuration;
    private int index;
    private int availability;
    private List<String> tags;

    private OtelServiceStatusInfo() {
    }

    /**
     * A service that sent spans in the time window.
     */
    public OtelServiceStatusInfo(Long monitorId, String serviceName, int spanCount, int index, String avgDuration, List<String> tags) {
        this.monitorId = monitorId == null ? -1L : monitorId;
        this.serviceName = serviceName;
        this.spanCount = spanCount;
        this.index = index;
        this.avgDuration = StringUtils.roundOff(StringUtils.getAsDouble(avgDuration));
        this.availability = (spanCount > 0 ? AvailabilityState.AVAILABLE : AvailabilityState.NOTAVAILABLE).getNumericalForm();
        this.tags = tags == null ? new ArrayList<>() : tags;
    }

    /**
     * A service known as a monitor that sent no span in the time window.
     */
    public OtelServiceStatusInfo(Long monitorId, String serviceName, int index, List<String> tags) {
        this(monitorId, serviceName, 0, index, null, tags);
        this.avgDuration = null;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
