package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Whether a monitor is up, why not, when its agent last reported, and whether it is managed (not suspended) and
 * under maintenance. Its status is what it shows as: SUSPENDED when unmanaged, MAINTENANCE when under
 * maintenance, else its availability.
 */
public class AvailabilityHealthInfo {

    private final long resourceId;
    private final ResourceType resourceType;
    private AvailabilityState availability = AvailabilityState.NOTAVAILABLE;
    private String statusReason;
    private final long lastCommunicationTime;
    private boolean managed = true;
    private boolean underMaintenance;

    /**
     * Reads the availability, last communication time, managed state and maintenance of the monitor.
     */
    public AvailabilityHealthInfo(long resourceId, ResourceType resourceType) {
        this(resourceId, resourceType, true);
        this.managed = !InsightUtilApi.isUnManaged(resourceId);
        this.underMaintenance = InsightUtilApi.getMonitorCurrentStatusFromRedis(resourceId) == AvailabilityState.MAINTENANCE.getNumericalForm();
    }

    /**
     * Reads the availability and last communication time of the monitor; the caller sets its managed state and
     * maintenance.
     */
    public AvailabilityHealthInfo(long resourceId, ResourceType resourceType, boolean stateSetByCaller) {
        this(resourceId, resourceType, AttributeAndThresholdAPI.getAvailabilityAndReason(Collections.singletonList(resourceId)).get(resourceId),
                APMInsightDBUtil.getAgentLastCommunicatedTime(resourceId));
    }

    /**
     * @param availabilityAndReason [availability (AvailabilityState numerical form), reason] as
     *                              AttributeAndThresholdAPI.getAvailabilityAndReason gives them, or null
     */
    public AvailabilityHealthInfo(long resourceId, ResourceType resourceType, List availabilityAndReason, Long lastCommunicationTime) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.lastCommunicationTime = lastCommunicationTime == null ? -1L : lastCommunicationTime;
        if (availabilityAndReason != null && !availabilityAndReason.isEmpty()) {
            int state = StringUtils.getAsInteger(availabilityAndReason.get(0));
            for (AvailabilityState eachState : AvailabilityState.values()) {
                if (eachState.getNumericalForm() == state) {
                    this.availability = eachState;
                }
            }
            this.statusReason = availabilityAndReason.size() > 1 ? (String) availabilityAndReason.get(1) : null;
        }
    }

    public long getResourceId() {
        return resourceId;
    }

    public AvailabilityState getAvailability() {
        return availability;
    }

    /**
     * @return the numerical form of the state the monitor shows as
     */
    public int getStatus() {
        if (!managed) {
            return AvailabilityState.SUSPENDED.getNumericalForm();
        }
        return underMaintenance ? AvailabilityState.MAINTENANCE.getNumericalForm() : availability.getNumericalForm();
    }

    public String getStatusReason() {
        return statusReason;
    }

    /**
     * @return when the agent last reported (epoch milliseconds), -1 when never
     */
    public long getLastCommunicationTime() {
        return lastCommunicationTime;
    }

    public boolean getManagedState() {
        return managed;
    }

    public void setManagedState(boolean managed) {
        this.managed = managed;
    }

    public boolean isUnderMaintenance() {
        return underMaintenance;
    }

    public void setMaintenance(boolean underMaintenance) {
        this.underMaintenance = underMaintenance;
    }

    /**
     * @param withReason whether the reason of the status and the last communication time are given
     * @return {"resource_id", "resource_type", "availability", "status", "managed", "under_maintenance",
     * "status_reason", "last_communication_time"}
     */
    public JSONObject getDataAsJSON(boolean withReason) {
        JSONObject json = new JSONObject();
        json.put("resource_id", resourceId);
        json.put("resource_type", resourceType.name());
        json.put("availability", availability.getNumericalForm());
        json.put("status", getStatus());
        json.put("managed", managed);
        json.put("under_maintenance", underMaintenance);
        if (withReason) {
            json.put("status_reason", statusReason);
            json.put("last_communication_time", lastCommunicationTime);
        }
        return json;
    }
}
