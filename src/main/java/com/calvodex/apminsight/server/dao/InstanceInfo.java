/*
 * Builds one instance from a 17-column query row plus an application name passed in separately;
 * that name is the only field that can change afterwards. Its JSON has a short form (identity,
 * agent type, host, port) and a full form that adds agent, machine and host details. The
 * no-argument getDataAsJSON and toJSONString both give the short form, which is also what
 * ApplicationInfo embeds.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * An instance: one running agent of an application. Put in JSON as it is, it is written as {@link #getDataAsJSON()}.
 */
public class InstanceInfo implements JSONAware {

    private final long instanceId;
    private final long applicationId;
    /**
     * Not final, because setApplicationName can replace it after construction.
     */
    private String applicationName;
    private final String instanceName;
    private final String displayName;
    private final InstanceType iType;
    private final String host;
    private final int port;
    private final float agentVersion;
    private final String machineName;
    private final String ipAddress;
    private final String serviceVersion;
    private final String hostType;
    private final String cloudType;
    private final long hostId;
    private final long serverId;
    private final boolean hostLicense;
    private final long createdTime;

    /**
     * @param row the columns of the query get.instance.details
     */
    public InstanceInfo(Object[] row, String applicationName) {
        this.instanceId = StringUtils.getAsLong(row[0]);
        this.applicationId = StringUtils.getAsLong(row[1]);
        this.applicationName = applicationName;
        this.instanceName = (String) row[2];
        this.displayName = (String) row[3];
        // valueOf needs the constant name, such as DOTNET_CORE, not the display name ".NET Core";
        // any other text throws IllegalArgumentException.
        this.iType = InstanceType.valueOf((String) row[4]);
        this.host = (String) row[5];
        this.port = StringUtils.getAsInteger(row[6]);
        // The double is narrowed to float, so a stored 6.6 is held as the nearest float value.
        this.agentVersion = (float) StringUtils.getAsDouble(row[7]);
        this.machineName = (String) row[8];
        this.ipAddress = (String) row[9];
        // A null column becomes "0.0", while an empty string is kept as "".
        this.serviceVersion = row[10] == null ? "0.0" : (String) row[10];
        this.hostType = (String) row[11];
        this.cloudType = (String) row[12];
        this.hostId = StringUtils.getAsLong(row[13]);
        this.serverId = StringUtils.getAsLong(row[14]);
        // Only a Boolean TRUE gives true; null, the number 1 or the string "true" all give false.
        this.hostLicense = Boolean.TRUE.equals(row[15]);
        this.createdTime = StringUtils.getAsLong(row[16]);
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public InstanceType getiType() {
        return iType;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public float getAgentVersion() {
        return agentVersion;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    /**
     * @return the version of the agent's service (PHP, Python), "0.0" until the agent reported its environment,
     * "" when it has none
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getCloudType() {
        return cloudType;
    }

    public boolean isCloudIns() {
        // ApplicationInfo.isCloudApp relies on this check, so one instance with a non-empty cloud
        // type marks its whole application as cloud.
        return !StringUtils.isEmptyString(cloudType);
    }

    public long getServerId() {
        return serverId;
    }

    public boolean isHostLicense() {
        return hostLicense;
    }

    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }

    @Override
    public String toJSONString() {
        // The short form is used here, so an instance put directly into a JSON collection has no
        // agent or host details.
        return getDataAsJSON().toJSONString();
    }

    /**
     * @param full whether the details of the host and agent are given too
     */
    public JSONObject getDataAsJSON(boolean full) {
        JSONObject json = new JSONObject();
        json.put("instance_id", instanceId);
        json.put("instance_name", instanceName);
        json.put("display_name", displayName);
        json.put("application_id", applicationId);
        json.put("application_name", applicationName);
        json.put("agent_type", iType.name());
        json.put("host", host);
        json.put("port", port);
        if (full) {
            json.put("agent_version", agentVersion);
            json.put("machine_name", machineName);
            json.put("ip_address", ipAddress);
            json.put("service_version", serviceVersion);
            json.put("host_type", hostType);
            json.put("cloud_type", cloudType);
            json.put("host_id", hostId);
            json.put("server_id", serverId);
            json.put("created_time", createdTime);
        }
        return json;
    }
}
