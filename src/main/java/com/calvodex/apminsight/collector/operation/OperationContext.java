package com.calvodex.apminsight.collector.operation;

/**
 * What a report of an agent is about: the time it covers and the instance (and application) that sent it.
 */
public class OperationContext {

    private final long startTime;
    private final long endTime;
    private final Long instanceId;
    private Long applicationId;

    public OperationContext(long startTime, long endTime, long instanceId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.instanceId = instanceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }
}
