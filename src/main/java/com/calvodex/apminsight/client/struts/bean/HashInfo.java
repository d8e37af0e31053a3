package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

/**
 * Where a link of a list leads: the monitor (scope and scope id), the tab and the time window of the request
 * the list was made for. {@link #getHash()} gives it as the request parameters the pages read.
 */
public class HashInfo {

    private ResourceType scope;
    private long scopeId;
    private String tab;
    private final int timeWindowId;
    private final String selectedDay;

    public HashInfo(RequestInfo requestInfo) {
        this.scope = requestInfo.getScope();
        this.scopeId = requestInfo.getScopeId();
        this.timeWindowId = requestInfo.getTimeWindow().getPeriod();
        this.selectedDay = requestInfo.getTimeWindowSelectedDay();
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

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    /**
     * @return e.g. "scope=INSTANCE&amp;resourceId=1005&amp;tab=O&amp;twID=0"
     */
    public String getHash() {
        String hash = "scope=" + scope + "&resourceId=" + scopeId + "&tab=" + tab + "&twID=" + timeWindowId;
        return selectedDay == null ? hash : hash + "&selectDate=" + selectedDay;
    }
}
