package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.VulnerabilityScanner;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The agent side of monitors: their configuration, environment, upgrades, and the profiling that users ask of
 * them (thread profiles, memory-leak detection), which is kept in the cache until the agent next reports.
 */
public class APMInsightUtil {

    public enum APMEvent {
        NEW_INSTANCE("New Instance"),
        UNMANAGE("Instance Suspended");

        private final String displayName;

        APMEvent(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static final String UPGRADE_STATUS = "APM_AGENT_UPGRADE_STATUS";
    private static final String IIS_UPGRADE_STATUS = "APM_IIS_AGENT_UPGRADE_STATUS";
    private static final String UPDATE_SCHEDULE_TIME = "APM_AGENT_UPDATE_SCHEDULE_TIME";
    private static final String PROFILER = "INSID_VS_PROFILER";
    public static final String MEMLEAK_PROFILER = "INSID_VS_MEMLEAK_PROFILER";
    private static final String MEMLEAK_USER_ACTION = "APM_MEMLEAK_USER_ACTION";
    private static final String MEMLEAK_DETECTION = "memleak.detection.enabled";

    /**
     * @return whether the monitor exists as an instance (true), exists as another kind of monitor (false), or
     * does not exist (null)
     */
    public static Boolean isValidAgent(long instanceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(instanceId);
        return resource == null ? null : "INSTANCE".equals(resource[1]);
    }

    /**
     * Stores the agent configuration of an application (isApplication) or instance.
     */
    public static AgentConfigInfo createAgentConfig(long resourceId, Map agentConfig, Map agentSpecificInfo, boolean isApplication) {
        Map<String, Object> config = agentConfig == null ? new HashMap<>() : new HashMap<>(agentConfig);
        Map<String, Object> specificInfo = agentSpecificInfo == null ? new HashMap<>() : new HashMap<>(agentSpecificInfo);
        APMInsightDBUtil.update("set.agent.config", resourceId, EscapeUtil.escSplCharsAsSQL(JSONValue.toJSONString(config)),
                EscapeUtil.escSplCharsAsSQL(JSONValue.toJSONString(specificInfo)));
        return new AgentConfigInfo(config, specificInfo);
    }

    /**
     * Stores the custom instrumentation (custom_instrumentation, instrumentation_type) of an application or instance.
     */
    public static void createCustomInstrumentation(long resourceId, JSONObject instrumentation) {
        Object instrumented = instrumentation.get("custom_instrumentation");
        String value = instrumented == null ? null : (instrumented instanceof String ? (String) instrumented : JSONValue.toJSONString(instrumented));
        APMInsightDBUtil.update("set.custom.instrumentation", resourceId, StringUtils.getAsInteger(instrumentation.get("instrumentation_type")),
                EscapeUtil.escSplCharsAsSQL(value));
    }

    /**
     * @return the environment the instance last reported, as JSON, or null when it reported none
     */
    public static String getAgentEnvironment(long instanceId) {
        String environment = APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING", instanceId));
        if (environment == null) {
            Object stored = APMInsightDBUtil.queryValue("get.application.environment", instanceId);
            environment = stored == null ? null : InsightUtilApi.getDecryptedValue(instanceId, stored.toString());
        }
        return environment;
    }

    public static void updateInstanceDetails(long instanceId, String host, String port, String agentVersion, String machineName, String ipAddresses, String serviceVersion) {
        APMInsightDBUtil.update("update.instance.details", EscapeUtil.escSplCharsAsSQL(host), StringUtils.getAsInteger(port), EscapeUtil.escSplCharsAsSQL(agentVersion),
                EscapeUtil.escSplCharsAsSQL(machineName), EscapeUtil.escSplCharsAsSQL(ipAddresses), EscapeUtil.escSplCharsAsSQL(serviceVersion), instanceId);
    }

    /**
     * Notes that an update is available for the agent when it is older than the newest agent of its kind.
     */
    public static void checkForAgentUpdate(long instanceId) {
        if (instanceId <= 0 || getUpgradeStatusFromCache(instanceId) != null) {
            return;
        }
        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        if (iInfo != null && iInfo.getAgentVersion() < iInfo.getiType().getCurrentAgentVersion()) {
            saveUpgradeStatusInCache(instanceId, AgentUpgradeStatusCode.UPDATE_AVAILABLE, String.valueOf(iInfo.getiType().getCurrentAgentVersion()));
        }
    }

    private static AgentUpgradeStatus getStatus(String prefix, long instanceId) {
        Map<String, String> status = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId(prefix, instanceId));
        return status == null || !status.containsKey("status") ? null
                : new AgentUpgradeStatus(AgentUpgradeStatusCode.valueOf(status.get("status")), status.get("message"));
    }

    private static void saveStatus(String prefix, long instanceId, AgentUpgradeStatusCode code, String message) {
        Map<String, String> status = new HashMap<>();
        status.put("status", code.name());
        if (message != null) {
            status.put("message", message);
        }
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId(prefix, instanceId), status);
    }

    public static AgentUpgradeStatus getUpgradeStatusFromCache(long instanceId) {
        return getStatus(UPGRADE_STATUS, instanceId);
    }

    public static void saveUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode code, String message) {
        saveStatus(UPGRADE_STATUS, instanceId, code, message);
    }

    public static AgentUpgradeStatus getIISUpgradeStatusFromCache(long instanceId) {
        return getStatus(IIS_UPGRADE_STATUS, instanceId);
    }

    public static void saveIISUpgradeStatusInCache(long instanceId, AgentUpgradeStatusCode code, String message) {
        saveStatus(IIS_UPGRADE_STATUS, instanceId, code, message);
    }

    public static void clearAgentUpgradeStatus(long instanceId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(UPGRADE_STATUS, instanceId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(UPDATE_SCHEDULE_TIME, instanceId));
    }

    public static void clearIISAgentUpgradeStatus(long instanceId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(IIS_UPGRADE_STATUS, instanceId));
    }

    public static String getUpdateScheduleTimeFromCache(long instanceId) {
        return APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId(UPDATE_SCHEDULE_TIME, instanceId));
    }

    public static void saveUpdateScheduleTimeInCache(long instanceId, String scheduledTime) {
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId(UPDATE_SCHEDULE_TIME, instanceId), scheduledTime);
    }

    private static String getProfilerValue(long instanceId, String field) {
        Map<String, String> profiler = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId(PROFILER, instanceId));
        return profiler == null ? null : profiler.get(field);
    }

    /**
     * @return the duration of the thread profile a user asked of the instance, or null when none is asked
     */
    public static Object getProfilerDurationFromCache(long instanceId) {
        return getProfilerValue(instanceId, "duration");
    }

    public static Object getNValueFromCache(long instanceId) {
        return getProfilerValue(instanceId, "n_value");
    }

    public static void removeProfilerDurationFromCache(long instanceId) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId(PROFILER, instanceId), new String[]{"duration", "n_value"});
    }

    public static void clearProfilerCacheEntries(long instanceId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(PROFILER, instanceId));
    }

    /**
     * @return whether memory-leak detection is on for the instance ("true" or "false", as its agent configuration
     * says), falling back to its application's configuration when checkApplication is set; null when neither says
     */
    public static String isMemoryLeakDetectionEnabled(long instanceId, boolean checkApplication) {
        AgentConfigInfo config = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        Object enabled = config == null ? null : config.getAgentSpecificConfig().get(MEMLEAK_DETECTION);
        if (enabled == null && checkApplication) {
            AgentConfigInfo appConfig = APMInsightDBUtil.getAgentConfigForApplicationId(APMInsightDBUtil.getAppIdForInsId(instanceId));
            enabled = appConfig == null ? null : appConfig.getAgentSpecificConfig().get(MEMLEAK_DETECTION);
        }
        return enabled == null ? null : enabled.toString();
    }

    /**
     * @return the memory-leak profiling a user asked of the instance (duration, object_age), or null
     */
    public static Map<String, String> getMemoryLeakDetectionDataFromCache(long instanceId) {
        return APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithId(MEMLEAK_PROFILER, instanceId));
    }

    public static void removeInsMemoryLeakProfilerFromCache(long instanceId, String field) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId(MEMLEAK_PROFILER, instanceId), new String[]{field});
    }

    /**
     * @return the actions (JSON) a user asked on leaking objects of the instance, or null
     */
    public static List<String> getMemoryLeakUserActionDataFromCache(long instanceId) {
        return APMInsightCacheAPI.getList(APMInsightCacheAPI.getCacheKeyWithId(MEMLEAK_USER_ACTION, instanceId));
    }

    public static void removeMemoryLeakUserActionFromCache(long instanceId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(MEMLEAK_USER_ACTION, instanceId));
    }

    /**
     * @return whether the Java agent of the instance may be updated from the UI: the newest Java agent needs Java 8
     * or later, so not when the instance reported (in its environment, java.version) an older JVM
     */
    public static boolean isJavaAgentUpdateAllowed(long instanceId) {
        String environment = getAgentEnvironment(instanceId);
        Object javaVersion = StringUtils.isEmptyString(environment) ? null : APMInsightDBUtil.parseJSON(environment).get("java.version");
        if (javaVersion == null) {
            return true;
        }
        String[] parts = javaVersion.toString().split("[._-]");
        int major = StringUtils.getAsInteger(parts[0]);
        return (major == 1 && parts.length > 1 ? StringUtils.getAsInteger(parts[1]) : major) >= 8;
    }

    /**
     * @return whether a newer data exporter service (InsightUtilApi.getServiceCurrentVersion) than the one the
     * instance's agent runs with is available
     */
    public static boolean isServiceUpdateAvilable(InstanceInfo instanceInfo) {
        String serviceVersion = instanceInfo.getServiceVersion();
        return !StringUtils.isEmptyString(serviceVersion)
                && VulnerabilityScanner.compareVersions(serviceVersion, InsightUtilApi.getServiceCurrentVersion()) < 0;
    }
}
