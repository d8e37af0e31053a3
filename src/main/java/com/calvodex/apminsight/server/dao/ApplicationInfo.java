/*
 * Holds one application, read from a query row, together with the instances added to it one by
 * one. Counts, ids, distinct hosts and the cloud flag are worked out from that list on each call
 * rather than stored. getDataAsJSON builds the API object: it adds rum_info only once setRumInfo
 * has been given a value, and adds each instance's short form only when full is true. toJSONString
 * always uses the full form, so an ApplicationInfo placed inside a JSON structure is written with
 * its instances.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * An application and its instances. As JSON (an API answer) it is its full JSON form.
 */
public class ApplicationInfo implements JSONAware {

    private final long applicationId;
    private final String applicationName;
    private final ResourceType resourceType;
    private final String applicationType;
    private final long createdTime;
    /**
     * Filled only through addInstance, in call order, with no check for duplicates: adding one
     * instance twice counts it twice in getInstanceCount and in the ids.
     */
    private final List<InstanceInfo> instances = new ArrayList<>();
    private JSONObject rumInfo;

    /**
     * @param row the columns of the query get.application.details
     */
    public ApplicationInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.applicationName = (String) row[1];
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // text.
        this.resourceType = ResourceType.valueOf((String) row[2]);
        this.applicationType = (String) row[3];
        this.createdTime = StringUtils.getAsLong(row[4]);
    }

    public void addInstance(InstanceInfo instance) {
        instances.add(instance);
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public InstanceInfo[] getInstances() {
        // A new array is built on each call, so changing it leaves the instance list as it was.
        return instances.toArray(new InstanceInfo[0]);
    }

    public int getInstanceCount() {
        return instances.size();
    }

    public Long[] getInstanceIds() {
        return getInstanceIdsAsList().toArray(new Long[0]);
    }

    public List<Long> getInstanceIdsAsList() {
        List<Long> ids = new ArrayList<>();
        for (InstanceInfo instance : instances) {
            ids.add(instance.getInstanceId());
        }
        return ids;
    }

    /**
     * Linear scan in insertion order; the first instance with the id wins, and null means none
     * matched.
     */
    public InstanceInfo getInstanceInfoById(long instanceId) {
        for (InstanceInfo instance : instances) {
            if (instance.getInstanceId() == instanceId) {
                return instance;
            }
        }
        return null;
    }

    public int getHostCount() {
        // Distinct host strings are counted, so hosts a, a, b give 2; instances on one host count
        // once.
        Set<String> hosts = new HashSet<>();
        for (InstanceInfo instance : instances) {
            hosts.add(instance.getHost());
        }
        return hosts.size();
    }

    /**
     * Sets the RUM application mapped to the application (InsightUtilApi.getMappedRUMApplication), which its JSON
     * then gives as rum_info.
     */
    public void setRumInfo(JSONObject rumInfo) {
        this.rumInfo = rumInfo;
    }

    /**
     * @return whether any of its instances runs in a cloud
     */
    public boolean isCloudApp() {
        for (InstanceInfo instance : instances) {
            if (instance.isCloudIns()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param full whether its instances are given too
     */
    public JSONObject getDataAsJSON(boolean full) {
        JSONObject json = new JSONObject();
        json.put("application_id", applicationId);
        json.put("application_name", applicationName);
        json.put("application_type", applicationType);
        json.put("resource_type", resourceType.name());
        json.put("instance_count", getInstanceCount());
        json.put("created_time", createdTime);
        if (rumInfo != null) {
            json.put("rum_info", rumInfo);
        }
        if (full) {
            List<JSONObject> instanceList = new ArrayList<>();
            for (InstanceInfo instance : instances) {
                // Each instance goes in its short form, without its agent and host details.
                instanceList.add(instance.getDataAsJSON(false));
            }
            json.put("instances", instanceList);
        }
        return json;
    }

    @Override
    public String toJSONString() {
        return getDataAsJSON(true).toJSONString();
    }
}
