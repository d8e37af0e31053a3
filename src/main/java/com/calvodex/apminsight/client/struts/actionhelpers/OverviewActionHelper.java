package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Data of the application details page (overview tab) of an application or an instance.
 */
public class OverviewActionHelper extends APMinsightBaseActionHelper {

    /**
     * @return the application the request is about (the application itself, or the application of the instance), as
     * the signed-in user may see it
     * @throws IllegalArgumentException when there is no such application
     */
    public static ApplicationInfo getApplicationInfo(RequestInfo requestInfo, HttpServletRequest request) {
        long applicationId = requestInfo.getPartitionContext() != null ? requestInfo.getPartitionContext().getApplicationId() : requestInfo.getApplicationId();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        if (appInfo == null) {
            throw new IllegalArgumentException("No application with the id " + applicationId);
        }
        return APMInsightClientUtilAPI.getUserSpecificAppInfo(request, appInfo);
    }

    /**
     * Puts what every view of the details page shows into the request: "requestInfo", "appInfo", "instanceInfo"
     * (instance scope only), "resourceName", "tab" and "view".
     */
    public static void setOverviewAttributesToRequestObj(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RequestInfo requestInfo = getRequestInfo(request);
        ApplicationInfo appInfo = getApplicationInfo(requestInfo, request);
        String resourceName = appInfo.getApplicationName();
        if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
            InstanceInfo instanceInfo = appInfo.getInstanceInfoById(requestInfo.getResourceId());
            request.setAttribute("instanceInfo", instanceInfo);
            resourceName = instanceInfo != null ? instanceInfo.getInstanceName() : resourceName;
        }
        String tab = request.getParameter("tab");
        String view = request.getParameter("view");
        request.setAttribute("requestInfo", requestInfo);
        request.setAttribute("appInfo", appInfo);
        request.setAttribute("resourceName", resourceName);
        request.setAttribute("tab", StringUtils.isEmptyString(tab) ? "Overview" : tab);
        request.setAttribute("view", StringUtils.isEmptyString(view) ? DEFAULT_VIEW : view);
    }

    /**
     * Puts the state of the agent's upgrade ("alertMessage") into the request, while the instance is available:
     * an agent that does not run can be neither offered nor sent an upgrade.
     *
     * @param availability the numerical form of the instance's availability
     */
    public static void setAgentUpgradeStatusMessage(HttpServletRequest request, InstanceInfo instanceInfo, int availability) {
        if (availability == AvailabilityState.AVAILABLE.getNumericalForm()) {
            String message = InstanceDataHelper.getAgentUpgradeStatusMessage(instanceInfo);
            if (!StringUtils.isEmptyString(message)) {
                request.setAttribute("alertMessage", message);
            }
        }
    }
}
