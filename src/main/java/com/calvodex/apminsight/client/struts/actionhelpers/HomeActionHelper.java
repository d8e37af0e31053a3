package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data of the APM Insight home page: the apdex and response time of each application or instance.
 */
public class HomeActionHelper extends BaseDataHelper {

    /**
     * @param appInfo     the application
     * @param requestInfo the request; its resource type tells whether the application (APPLICATION) or each of its
     *                    instances is asked for
     * @param queryName   get.apdexrtvalues.forapp (one row per application) or get.apdexrtvalues.forins (one row
     *                    per instance)
     * @return for the application: one element, {ApdexInfo, RTInfo} or null when it reported nothing in the time
     * window; for instances: {ApdexInfo, RTInfo, instanceId} for each instance, the first two null when it
     * reported nothing
     */
    public static List<Object[]> getApdexAndRTValues(ApplicationInfo appInfo, RequestInfo requestInfo, String queryName) throws Exception {
        Map<Long, Object> rows = getApdexAndRTDataRows(appInfo, requestInfo, queryName);
        List<Object[]> values = new ArrayList<>();
        if (requestInfo.getResourceType().equals(ResourceType.APPLICATION)) {
            Object[] row = (Object[]) rows.get(appInfo.getApplicationId());
            values.add(row == null ? null : toApdexAndRT(row));
        } else {
            for (Long instanceId : appInfo.getInstanceIds()) {
                Object[] row = (Object[]) rows.get(instanceId);
                Object[] apdexAndRT = row == null ? new Object[2] : toApdexAndRT(row);
                values.add(new Object[] { apdexAndRT[0], apdexAndRT[1], instanceId });
            }
        }
        return values;
    }

    /**
     * @param row apdex score, satisfied, tolerating, frustrated counts, then the six response time values
     */
    private static Object[] toApdexAndRT(Object[] row) {
        ApdexInfo apdex = APMinsightBaseActionHelper.processApdex(new ApdexInfo(Utils.spliceArray(row, 0, 4)));
        return new Object[] { apdex, new RTInfo(Utils.spliceArray(row, 4, 6)) };
    }
}
