package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.common.APMInsightConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of monitors that their data keeps up to date, such as when their agents last reported, and the
 * availability that follows from them.
 */
public class AttributeAndThresholdAPI {

    /**
     * A monitor whose agent has not reported for this long is down.
     */
    static final long DOWN_AFTER = 10 * APMInsightConstants.ApmTimeUnit.Minute.getValue();

    public static void updateAgentCommunicationTime(long resourceId, long communicationTime) {
        APMInsightDBUtil.update("update.lastcommunicatedtime", communicationTime, resourceId);
    }

    /**
     * A monitor is suspended when it is not managed; it is down when its agent reported its application down
     * (health check) or has not reported for ten minutes; an application is down too when all its managed
     * instances are.
     *
     * @return the availability of each monitor: [AvailabilityState numerical form (Integer), reason (String, empty
     * when it is available)], by id
     */
    public static Map<Long, List> getAvailabilityAndReason(List<Long> resourceIds) {
        Map<Long, Object[]> resources = APMInsightDBUtil.getResourcesInfo(resourceIds);
        Map<Long, List<Object[]>> instancesByApp = new HashMap<>();
        List<Long> applicationIds = new ArrayList<>();
        for (Object[] resource : resources.values()) {
            if (ResourceType.APPLICATION.getName().equals(resource[1]) || ResourceType.SERVERLESS.getName().equals(resource[1])) {
                applicationIds.add(StringUtils.getAsLong(resource[0]));
            }
        }
        if (!applicationIds.isEmpty()) {
            for (Object[] instance : APMInsightDBUtil.query("get.instances.state.forapps", StringUtils.getAsCSV(applicationIds, false))) {
                instancesByApp.computeIfAbsent(StringUtils.getAsLong(instance[1]), id -> new ArrayList<>()).add(instance);
            }
        }
        long now = System.currentTimeMillis();
        Map<Long, List> availability = new HashMap<>();
        for (Object[] resource : resources.values()) {
            long resourceId = StringUtils.getAsLong(resource[0]);
            String reason = getDownReason(resourceId, StringUtils.getAsLong(resource[6]), now);
            List<Object[]> instances = instancesByApp.get(resourceId);
            if (reason == null && instances != null && isEveryManagedInstanceDown(instances, now)) {
                reason = "All instances of the application are down";
            }
            AvailabilityState state = !Boolean.TRUE.equals(resource[3]) ? AvailabilityState.SUSPENDED
                    : (reason == null ? AvailabilityState.AVAILABLE : AvailabilityState.NOTAVAILABLE);
            if (state == AvailabilityState.SUSPENDED) {
                reason = Boolean.TRUE.equals(resource[4]) ? "Suspended automatically" : "Suspended";
            }
            availability.put(resourceId, new ArrayList<>(Arrays.asList(state.getNumericalForm(), reason == null ? "" : reason)));
        }
        return availability;
    }

    /**
     * @return why the monitor is down, or null when it is not
     */
    private static String getDownReason(long resourceId, long lastCommunicatedTime, long now) {
        if (APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", resourceId)) != null) {
            return "The agent reported the application down";
        }
        if (lastCommunicatedTime <= 0L) {
            return "The agent has not reported yet";
        }
        return now - lastCommunicatedTime > DOWN_AFTER ? "The agent has not reported for more than 10 minutes" : null;
    }

    /**
     * @param instances instanceid, applicationid, managed, lastcommunicatedtime of the instances of an application
     */
    private static boolean isEveryManagedInstanceDown(List<Object[]> instances, long now) {
        boolean anyManaged = false;
        for (Object[] instance : instances) {
            if (Boolean.TRUE.equals(instance[2])) {
                anyManaged = true;
                if (getDownReason(StringUtils.getAsLong(instance[0]), StringUtils.getAsLong(instance[3]), now) == null) {
                    return false;
                }
            }
        }
        return anyManaged;
    }
}
