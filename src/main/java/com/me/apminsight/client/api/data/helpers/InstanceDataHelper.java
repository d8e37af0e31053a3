package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instances of an application (its instance-wise split-up) and the upgrade state of their agents.
 * <p>
 * Upgrade messages are the texts "apminsight.agent.upgrade.status.message.&lt;status code in lower case&gt;" with
 * {0} the agent's version, {1} the newest version of its kind and {2} the scheduled time or the error message.
 */
public class InstanceDataHelper implements APMInsightAPIConstants {

    /**
     * @return for each instance of the application: instance_info, tags, availability_health_info and, unless the
     * request only asks for info, its apdex, response time and exception data in the request's time window
     */
    public static List<Map<String, Object>> getAllInstancesData(ApplicationInfo appInfo, RequestInfo requestInfo) {
        List<Map<String, Object>> instancesData = new ArrayList<>();
        Map<Long, Object> apdexRTValues = new HashMap<>();
        boolean includeMetrics = !requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name());
        if (includeMetrics) {
            RequestInfo insRequestInfo = (RequestInfo) requestInfo.clone();
            insRequestInfo.setResourceType(ResourceType.INSTANCE);
            List<Long> appIds = Collections.singletonList(appInfo.getApplicationId());
            Long[] time = requestInfo.getTimePair();
            Map<Long, List<String>> partitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(appIds,
                    BaseDataHelper.getAllPartitionContexts(insRequestInfo, appIds, time), time[0], time[1]);
            apdexRTValues = BaseDataHelper.getApdexAndRtValuesForInstances(Collections.singletonList(appInfo), insRequestInfo, true, partitionInfo);
        }
        Map<Long, List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(appInfo.getInstanceIds());
        for (InstanceInfo instanceInfo : appInfo.getInstances()) {
            long instanceId = instanceInfo.getInstanceId();
            Map<String, Object> instanceData = new HashMap<>();
            instanceData.put(COMMON_DATA_KEYS.instance_info.name(), instanceInfo.getDataAsJSON(true));
            instanceData.put(COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.containsKey(instanceId) ? instanceIdVsTags.get(instanceId) : new Object[0]);
            if (includeMetrics) {
                instanceData.putAll(BaseDataHelper.constructApdexAndRTData((Object[]) apdexRTValues.get(instanceId), 0.0));
            }
            instanceData.put(COMMON_DATA_KEYS.availability_health_info.name(), new AvailabilityHealthInfo(instanceId, ResourceType.INSTANCE).getDataAsJSON(true));
            instancesData.add(instanceData);
        }
        return instancesData;
    }

    /**
     * @return where the upgrade of the instance's agent to the newest version of its kind stands, as the agent
     * last reported it (an update is available when it reported nothing)
     */
    public static String getAgentUpgradeStatusMessage(InstanceInfo instanceInfo) {
        long instanceId = instanceInfo.getInstanceId();
        AgentUpgradeStatus status = APMInsightUtil.getUpgradeStatusFromCache(instanceId);
        AgentUpgradeStatusCode code = getUpgradeStatusCode(status);
        String detail = code == AgentUpgradeStatusCode.UPDATE_SCHEDULED ? APMInsightUtil.getUpdateScheduleTimeFromCache(instanceId)
                : (status == null ? null : status.getAgentVersion());
        return I18NHandlerApi.getString("apminsight.agent.upgrade.status.message." + code.name().toLowerCase(),
                I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()), I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()), detail);
    }

    /**
     * Puts the upgrade state of the instance's agent (agent_upgrade_status) and the alert shown with it
     * (alert_message) in the instance data. While the agent is not reporting (availability: an AvailabilityState
     * numerical form) an available update cannot reach it, and the alert says so.
     */
    public static void setAgentUpgradeStatusMessage(Map<String, Object> instanceData, InstanceInfo instanceInfo, int availability) {
        String status = getAgentUpgradeStatusMessage(instanceInfo);
        instanceData.put(COMMON_DATA_KEYS.agent_upgrade_status.name(), status);
        boolean updateAvailable = getUpgradeStatusCode(APMInsightUtil.getUpgradeStatusFromCache(instanceInfo.getInstanceId())) == AgentUpgradeStatusCode.UPDATE_AVAILABLE;
        instanceData.put(COMMON_DATA_KEYS.alert_message.name(), updateAvailable && availability == AvailabilityState.NOTAVAILABLE.getNumericalForm()
                ? I18NHandlerApi.getString("apminsight.agent.upgrade.alert.down", I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),
                        I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()))
                : status);
    }

    /**
     * Adds to the alert (alert_message) of the instance data that the service of its agent (PHP, Python) is older
     * than the newest service. The service is upgraded by hand, so whether the agent is reporting
     * (availability) does not change the alert.
     */
    public static void setServiceUpgradeStatusMessage(Map<String, Object> instanceData, InstanceInfo instanceInfo, int availability) {
        String message = I18NHandlerApi.getString("apminsight.service.update.alert.msg", instanceInfo.getServiceVersion(), InsightUtilApi.getServiceCurrentVersion());
        Object alert = instanceData.get(COMMON_DATA_KEYS.alert_message.name());
        instanceData.put(COMMON_DATA_KEYS.alert_message.name(), alert == null ? message : alert + " " + message);
    }

    private static AgentUpgradeStatusCode getUpgradeStatusCode(AgentUpgradeStatus status) {
        return status == null ? AgentUpgradeStatusCode.UPDATE_AVAILABLE : status.getAgentUpgradeStatusCode();
    }
}
