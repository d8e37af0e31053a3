package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.Map;

/**
 * Manages monitors: activating and suspending agents, and creating the hosts and serverless functions they run.
 */
public class ApmInsightAgentManagerAPI {

    /**
     * Activates the instances.
     *
     * @return whether all of them were activated
     */
    public static boolean manageAgents(Long[] instanceIds) {
        return APMInsightDBUtil.update("update.resource.managed", true, false, StringUtils.getAsCSV(instanceIds, false)) == instanceIds.length;
    }

    /**
     * Suspends the monitor. The collector suspends instances itself (when an auto-scaled instance is taken over,
     * or when its application is suspended), so they are marked auto-suspended.
     */
    public static void unManageAgents(ResourceType resourceType, long resourceId) {
        APMInsightDBUtil.update("update.resource.managed", false, resourceType == ResourceType.INSTANCE, resourceId);
    }

    /**
     * @return the id of the new host
     */
    public static long createHost(String hostName) {
        return ApmInsightMOCreater.checkAndCreateHost(hostName, -1L, false);
    }

    /**
     * Creates the function (child monitor) of the serverless application that the agent reports for.
     *
     * @return its id
     */
    public static long createServerlessChild(long applicationId, Map connectInfo) {
        return ApmInsightMOCreater.checkAndCreateInstance(applicationId, connectInfo, -1L, false, ResourceType.FUNCTION);
    }
}
