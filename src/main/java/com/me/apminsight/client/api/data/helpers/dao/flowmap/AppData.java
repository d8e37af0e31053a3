package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import org.json.simple.JSONObject;

/**
 * What the node of an application in a flow map shows: its current status, its instance and host counts.
 */
public class AppData {

    private final Integer status;
    private final int instanceCount;
    private final int hostCount;
    private final Long appId;

    public AppData(Integer status, int instanceCount, int hostCount, Long appId) {
        this.status = status;
        this.instanceCount = instanceCount;
        this.hostCount = hostCount;
        this.appId = appId;
    }

    public Long getAppId() {
        return appId;
    }

    /**
     * @return {"app_id", "status" (left out when unknown), "instance_count", "host_count"}
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("app_id", appId);
        if (status != null) {
            json.put("status", status);
        }
        json.put("instance_count", instanceCount);
        json.put("host_count", hostCount);
        return json;
    }
}
