package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Objects;

/**
 * What the JVM of a Java instance is: its name, vendor and version, when it started and how many processors it
 * has.
 */
public class JvmInfo {

    private final long instanceId;
    private final String jvmName;
    private final String jvmVendor;
    private final String jvmVersion;
    private final long startTime;
    private final int availableProcessors;

    /**
     * @param row [instance id, JVM name, JVM vendor, JVM version, start time (epoch milliseconds), available processors]
     */
    public JvmInfo(Object[] row) {
        this.instanceId = StringUtils.getAsLong(row[0]);
        this.jvmName = Objects.toString(row[1], null);
        this.jvmVendor = Objects.toString(row[2], null);
        this.jvmVersion = Objects.toString(row[3], null);
        this.startTime = StringUtils.getAsLong(row[4]);
        this.availableProcessors = StringUtils.getAsInteger(row[5]);
    }

    public long getInstanceId() {
        return instanceId;
    }

    public String getJvmName() {
        return jvmName;
    }

    public String getJvmVendor() {
        return jvmVendor;
    }

    public String getJvmVersion() {
        return jvmVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return how long the JVM has run, in milliseconds
     */
    public long getUpTime() {
        return startTime > 0 ? System.currentTimeMillis() - startTime : 0L;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }
}
