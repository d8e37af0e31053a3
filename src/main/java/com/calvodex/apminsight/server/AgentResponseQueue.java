package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.response.ResponseCode;

/**
 * The response code waiting for an agent (or for all agents of an application) until it next reports. The cache
 * holds it under AGENT_RESPONSE_QUEUE_&lt;id&gt; as the code's name, followed by _&lt;value&gt; when a value goes with it
 * (the action id of a thread dump request, a new licence key).
 */
public class AgentResponseQueue {

    private static String getKey(long resourceId) {
        return APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", resourceId);
    }

    public static ResponseCode get(long resourceId) {
        String value = APMInsightCacheAPI.getSimpleValue(getKey(resourceId));
        if (value != null) {
            for (ResponseCode code : ResponseCode.values()) {
                if (value.equals(code.name()) || value.startsWith(code.name() + "_")) {
                    return code;
                }
            }
        }
        return null;
    }

    public static void remove(long resourceId) {
        APMInsightCacheAPI.removeFromCache(getKey(resourceId));
    }
}
