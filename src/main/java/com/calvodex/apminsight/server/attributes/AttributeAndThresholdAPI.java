package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.server.db.APMInsightDBUtil;

/**
 * The attributes of monitors that their data keeps up to date, such as when their agents last reported.
 */
public class AttributeAndThresholdAPI {

    public static void updateAgentCommunicationTime(long resourceId, long communicationTime) {
        APMInsightDBUtil.update("update.lastcommunicatedtime", communicationTime, resourceId);
    }
}
