package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;

/**
 * Creates the monitors agents report for: applications (named by application.name, of the agent type
 * application.type) and their instances (one per hostname and port).
 */
public class ApmInsightMOCreater {

    /**
     * Creates a monitor and gives it the key its agent identifies itself with.
     *
     * @return its resource id
     */
    static long createResource(ResourceType type, String name) {
        // The key is a random UUID without its dashes: 32 hex characters.
        String mappedKey = UUID.randomUUID().toString().replace("-", "");
        APMInsightDBUtil.update("add.resource", type.getName(), EscapeUtil.escSplCharsAsSQL(name), mappedKey, System.currentTimeMillis());
        // The insert does not give back the new id, so it is read back by the unique key. This
        // gives -1 when no row has the key.
        return InsightUtilApi.getIdFromMappedKey(mappedKey);
    }

    static String getAgentType(Map connectInfo) {
        // Upper-casing uses the English locale, so the result does not depend on the server's
        // locale. An unknown or missing application.type throws IllegalArgumentException.
        return InstanceType.valueOf(String.valueOf(connectInfo.get("application.type")).toUpperCase(Locale.ENGLISH)).name();
    }

    /**
     * @return the id of the application the agent reports for, or -1 when it does not exist yet
     */
    public static Object isExistingApplication(Map connectInfo) {
        return isExistingApplication(connectInfo, ResourceType.APPLICATION);
    }

    static long isExistingApplication(Map connectInfo, ResourceType type) {
        // The match is on both name and type, so an application and a serverless application can
        // share a name.
        Object id = APMInsightDBUtil.queryValue("get.application.byname", EscapeUtil.escSplCharsAsSQL((String) connectInfo.get("application.name")), type.getName());
        return id == null ? -1L : StringUtils.getAsLong(id);
    }

    /**
     * Creates the application (a serverless application when application.serverless is set) unless it exists.
     *
     * @return its id
     */
    public static long checkAndCreateApplication(Map connectInfo) {
        // Only "true", in any case, makes the application serverless. A missing value counts as
        // false.
        boolean serverless = Boolean.parseBoolean(String.valueOf(connectInfo.get("application.serverless")));
        return checkAndCreateApplication(connectInfo, serverless ? ResourceType.SERVERLESS : ResourceType.APPLICATION);
    }

    /**
     * The check and the create run under one class lock, shared with the other synchronized
     * methods here. Two agents of the same application connecting at once in this process
     * therefore create it only once.
     */
    static synchronized long checkAndCreateApplication(Map connectInfo, ResourceType type) {
        long applicationId = isExistingApplication(connectInfo, type);
        if (applicationId == -1L) {
            applicationId = createResource(type, (String) connectInfo.get("application.name"));
            // The resource row comes first, because the application row needs its id.
            APMInsightDBUtil.update("add.application", applicationId, getAgentType(connectInfo));
        }
        return applicationId;
    }

    /**
     * @return the instance of the application that runs on the agent's hostname and port, or -1
     */
    public static long isExistingInstance(long applicationId, Map connectInfo) {
        Object id = APMInsightDBUtil.queryValue("get.instance.byhostport", applicationId,
                EscapeUtil.escSplCharsAsSQL((String) connectInfo.get("hostname")), StringUtils.getAsInteger(connectInfo.get("port")));
        return id == null ? -1L : StringUtils.getAsLong(id);
    }

    public static long checkAndCreateInstance(long applicationId, Map connectInfo, long hostId, boolean applyHostLicense, boolean isDocker) {
        // Instances are always created with the INSTANCE type.
        return checkAndCreateInstance(applicationId, connectInfo, hostId, applyHostLicense, ResourceType.INSTANCE);
    }

    static synchronized long checkAndCreateInstance(long applicationId, Map connectInfo, long hostId, boolean applyHostLicense, ResourceType type) {
        // An instance is identified by application, hostname and port together.
        long instanceId = isExistingInstance(applicationId, connectInfo);
        if (instanceId == -1L) {
            String host = (String) connectInfo.get("hostname");
            int port = StringUtils.getAsInteger(connectInfo.get("port"));
            // The resource is first named host:port. Its final name may need the id, which exists
            // only after creation.
            instanceId = createResource(type, host + ":" + port);
            String instanceName = getInstanceName(instanceId, host, port);
            APMInsightDBUtil.update("add.instance", instanceId, applicationId, EscapeUtil.escSplCharsAsSQL(instanceName), getAgentType(connectInfo),
                    EscapeUtil.escSplCharsAsSQL(host), port, EscapeUtil.escSplCharsAsSQL(String.valueOf(connectInfo.get("agent.version"))),
                    EscapeUtil.escSplCharsAsSQL(connectInfo.containsKey("host.type") ? (String) connectInfo.get("host.type") : ""),
                    EscapeUtil.escSplCharsAsSQL(connectInfo.containsKey("cloud.type") ? (String) connectInfo.get("cloud.type") : ""),
                    hostId, applyHostLicense);
            // The resource is renamed to the instance name, which can differ from the host:port it
            // was created with.
            APMInsightDBUtil.update("update.mo.name", EscapeUtil.escSplCharsAsSQL(instanceName), EscapeUtil.escSplCharsAsSQL(instanceName), instanceId);
        }
        return instanceId;
    }

    static String getInstanceName(long instanceId, String host, int port) {
        // Host "web1" with port 8080 gives "web1:8080". A port of 0 or less gives "Instance_12"
        // for instance 12.
        return port > 0 ? host + ":" + port : "Instance_" + instanceId;
    }

    /**
     * @return the name of the instance once it listens on the port: its host and port
     */
    public static String constructInstanceName(long instanceId, int port) {
        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        return getInstanceName(instanceId, iInfo.getHost(), port);
    }

    /**
     * @return the host of that name (creating it), on which instances with a host licence run
     */
    public static synchronized Long checkAndCreateHost(String hostName, long hostId, boolean isDocker) {
        // A positive host id is returned as it is, without checking that such a host exists.
        if (hostId > 0L) {
            return hostId;
        }
        long existingHostId = InsightUtilApi.getHostIdByName(hostName);
        if (existingHostId == -1L) {
            APMInsightDBUtil.update("add.host", EscapeUtil.escSplCharsAsSQL(hostName), "", "", "", isDocker);
            // The new host's id is read back by its name.
            existingHostId = InsightUtilApi.getHostIdByName(hostName);
        }
        return existingHostId;
    }

    /**
     * @return the custom instrumentation of the application or instance (custom_instrumentation,
     * instrumentation_type), or null when it has none
     */
    public static JSONObject readInstrumentedPackages(long resourceId) {
        List<Object[]> rows = APMInsightDBUtil.query("get.custom.instrumentation", resourceId);
        // Only the first row is read. No row, or no stored instrumentation, gives null.
        if (rows.isEmpty() || rows.get(0)[0] == null) {
            return null;
        }
        JSONObject instrumentation = new JSONObject();
        instrumentation.put("custom_instrumentation", rows.get(0)[0]);
        instrumentation.put("instrumentation_type", StringUtils.getAsLong(rows.get(0)[1]));
        return instrumentation;
    }
}
