package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a page or API request asks for: the monitor it is about (scope and scope id), the part of it (resource
 * type and id), its application and partition, the time window, and the request's options (view type, sort
 * attribute, list size, custom values such as sort keys and thresholds).
 * <p>
 * The custom value "applogs_data" (whether traces and exceptions are read from AppLogs) is always set; it
 * defaults to {@link InsightUtilApi#isApplogsEnabled()}.
 */
public class RequestInfo implements Cloneable {

    /** Stands for "every id" in {@code col IN (...)}: the query layer turns it into the column's own name. */
    public static final String VALUE_AS_VARIABLENAME = "#VALUE_AS_VARIABLENAME#";

    /** Applications with more instances than this are heavy: their graphs are read from roll-ups. */
    private static final int HEAVY_APPLICATION_INSTANCE_COUNT = 50;

    private ResourceType scope;
    private long scopeId;
    private ResourceType resourceType;
    private long resourceId;
    private long applicationId;
    private long parentId;
    private PartitionContext partitionContext;
    private List<Long> subResources;
    private TimeWindow timeWindow;
    private String timeWindowSelectedDay;
    private Long[] timePair;
    private int listSize;
    private String viewType;
    private String attribute;
    private String requestUrl = "";
    private Map<String, Object> customValues = new HashMap<>();

    public RequestInfo() {
        setTimeWindow(TimeWindow.HOUR);
        addCustom("applogs_data", InsightUtilApi.isApplogsEnabled());
    }

    public ResourceType getScope() {
        return scope;
    }

    public void setScope(ResourceType scope) {
        this.scope = scope;
    }

    public long getScopeId() {
        return scopeId;
    }

    public void setScopeId(long scopeId) {
        this.scopeId = scopeId;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public PartitionContext getPartitionContext() {
        return partitionContext;
    }

    public void setPartitionContext(PartitionContext partitionContext) {
        this.partitionContext = partitionContext;
    }

    public List<Long> getSubResources() {
        return subResources;
    }

    public void setSubResources(List<Long> subResources) {
        this.subResources = subResources;
    }

    /**
     * @param valueAsVariableName whether "every id" may be answered with {@link #VALUE_AS_VARIABLENAME}
     * @return the sub-resource ids (instances of the application, ...) as CSV. Without sub-resources: the
     * placeholder when valueAsVariableName is true, else the ids of the application's instances (the
     * placeholder when it has none).
     */
    public String checkAndGetSubResourceParam(boolean valueAsVariableName) {
        if (subResources != null && !subResources.isEmpty()) {
            return StringUtils.getAsCSV(subResources, false);
        }
        if (!valueAsVariableName) {
            Long[] instanceIds = APMInsightDBUtil.getInstanceIdsForAppId(applicationId);
            if (instanceIds.length > 0) {
                return StringUtils.getAsCSV(instanceIds, false);
            }
        }
        return VALUE_AS_VARIABLENAME;
    }

    /**
     * @return the sub-resource ids as CSV, or the ids of the application's instances when none are set
     */
    public String checkAndGetSubResourceParam() {
        return checkAndGetSubResourceParam(false);
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(TimeWindow timeWindow) {
        setTimeWindow(timeWindow, null);
    }

    /**
     * Sets the window and fixes its time pair.
     *
     * @param selectedDay the day or range of SELECTED_DAY / CUSTOM_RANGE, see {@link TimeWindow#getStartAndEndTime}
     */
    public void setTimeWindow(TimeWindow timeWindow, String selectedDay) {
        this.timePair = timeWindow.getStartAndEndTime(selectedDay);
        this.timeWindow = timeWindow;
        this.timeWindowSelectedDay = selectedDay;
    }

    public String getTimeWindowSelectedDay() {
        return timeWindowSelectedDay;
    }

    /**
     * @return [start, end] of the time window in epoch milliseconds
     */
    public Long[] getTimePair() {
        return timePair;
    }

    public long getStartTime() {
        return timePair[0];
    }

    public long getEndTime() {
        return timePair[1];
    }

    /**
     * @return the time pair moved by the milliseconds (a compare graph's earlier day: negative)
     */
    public Long[] getDaysDiffTimePair(long dayDiffMillis) {
        return new Long[] {timePair[0] + dayDiffMillis, timePair[1] + dayDiffMillis};
    }

    /**
     * @return the minutes each point of a chart stands for
     */
    public long getRenderInterval() {
        return timeWindow.getRenderInterval(timePair);
    }

    public int getListSize() {
        return listSize;
    }

    public void setListSize(int listSize) {
        this.listSize = listSize;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * @return the attribute lists are sorted by, or null
     */
    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void addCustom(String key, Object value) {
        customValues.put(key, value);
    }

    public Object getCustom(String key) {
        return customValues.get(key);
    }

    /**
     * @return whether the request is for the applications of a monitor group: such requests name the group with
     * the custom value "group_id"
     */
    public boolean isGroup() {
        return customValues.get("group_id") != null;
    }

    /**
     * @return whether the application has so many instances that its graphs are read from roll-ups
     */
    public boolean isHeavyApplication() {
        return applicationId > 0 && APMInsightDBUtil.getInstanceIdsForAppId(applicationId).length > HEAVY_APPLICATION_INSTANCE_COUNT;
    }

    /**
     * @return a copy that can be changed (partition context, sub-resources and custom values included) without
     * changing this request
     */
    @Override
    public Object clone() {
        try {
            RequestInfo copy = (RequestInfo) super.clone();
            copy.partitionContext = partitionContext == null ? null : partitionContext.clone();
            copy.subResources = subResources == null ? null : new ArrayList<>(subResources);
            copy.customValues = new HashMap<>(customValues);
            copy.timePair = timePair.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "RequestInfo[scope=" + scope + ":" + scopeId + ", resource=" + resourceType + ":" + resourceId
                + ", application=" + applicationId + ", timeWindow=" + timeWindow + " " + timePair[0] + "-" + timePair[1]
                + ", url=" + requestUrl + "]";
    }
}
