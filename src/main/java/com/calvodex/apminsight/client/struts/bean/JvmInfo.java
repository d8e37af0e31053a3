package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * What a JVM is, as its agent last reported it (the JVM configuration page).
 */
public class JvmInfo {

    private final long instanceId;
    private final long collectionTime;
    private final String javaVersion;
    private final String javaVendor;
    private final String vmName;
    private final String vmVersion;
    private final long startTime;
    private final long uptime;

    /**
     * @param row [instance id, collection time, java version, java vendor, VM name, VM version, start time, uptime]
     * (JvmActionHelper.getJvmInfo); times in milliseconds
     */
    public JvmInfo(Object[] row) {
        this.instanceId = StringUtils.getAsLong(row[0]);
        this.collectionTime = StringUtils.getAsLong(row[1]);
        this.javaVersion = (String) row[2];
        this.javaVendor = (String) row[3];
        this.vmName = (String) row[4];
        this.vmVersion = (String) row[5];
        this.startTime = StringUtils.getAsLong(row[6]);
        this.uptime = StringUtils.getAsLong(row[7]);
    }

    public long getInstanceId() {
        return instanceId;
    }

    /**
     * @return when the agent reported this
     */
    public long getCollectionTime() {
        return collectionTime;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public String getVmName() {
        return vmName;
    }

    public String getVmVersion() {
        return vmVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return how long the JVM had been running when the agent reported this, in milliseconds
     */
    public long getUptime() {
        return uptime;
    }
}
