/*
 * Builds the APM Insight home page's resource list, with one row per application or one row per
 * instance, and forwards to the "ApmInsight.Home" tile or, for XMLHttpRequest calls, to the path
 * of the "home" forward. Both list methods follow the same path. They load every application's
 * info and narrow each one to the current user with getUserSpecificAppInfo. They then set a
 * partition context on one shared RequestInfo and ask HomeActionHelper for apdex and response-time
 * values. Each row is packed as a five-element array of health info, resource info, apdex,
 * response time and HashInfo. An exception while building the list is logged, and the page still
 * renders with the rows gathered so far.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.APMinsightBaseActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.HomeActionHelper;
import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.struts.bean.HashInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.client.util.ApmInsightActionUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends APMInsightBaseAction implements APMInsightCacheKeys
{

    public ActionForward viewNewMonitorPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, Exception
    {
        // Forwards straight to the new-monitor tile without reading the request or form.
        return new ActionForward("ApmInsight.NewMonitor");
    }

    public ActionForward viewAPMInsightHome(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, Exception
    {
        // The home view is the application list, so this simply delegates.
        return fetchAllApplications(mapping, form, request, response);
    }

    public ActionForward fetchAllApplications(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        APMInsightLogger.getClientLogger().log(Level.FINE,"request url = "+request.getRequestURL());
        RequestInfo requestInfo = APMinsightBaseActionHelper.getRequestInfo(request);
        ApplicationInfo appInfo;
        Map<Long, ApplicationInfo> applicationInfoMap = null;
        List<Object[]> fetchAppList = null;
        // Each row is {AvailabilityHealthInfo, ApplicationInfo, apdex, response time, HashInfo},
        // the layout the page reads by position.
        ArrayList<Object[]> finalAppList = new ArrayList<>();
        try
        {
            applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            APMInsightLogger.getClientLogger().log(Level.INFO,"applicationInfoMap :: "+applicationInfoMap);
            for (Map.Entry<Long, ApplicationInfo> applicationInfo : applicationInfoMap.entrySet())
            {
                appInfo = APMInsightClientUtilAPI.getUserSpecificAppInfo(request, applicationInfo.getValue());
                int instanceCount = appInfo.getInstanceCount();
                // Applications with no instances get no row, so they never show on the home list.
                if (appInfo.getInstanceCount() > 0)
                {
                    HashInfo hashInfo = new HashInfo(requestInfo);
                    long resourceId = 0;
                    PartitionContext context = new PartitionContext(appInfo.getApplicationId());
                    context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
                    // The same requestInfo is reused for every application, so each pass
                    // overwrites its partition context, resource id and parent id. After the loop
                    // it holds the last processed application's values, and that object is what
                    // the page receives as "requestInfo".
                    requestInfo.setPartitionContext(context);
                    // With exactly one instance, the row links to that instance. For example,
                    // application 7 with sole instance 42 gives resourceId 42, parentId 7 and
                    // scope INSTANCE. With two or more instances it links to the application
                    // itself, giving resourceId 7, parentId 0 and scope APPLICATION.
                    if (instanceCount == 1)
                    {
                        resourceId = appInfo.getInstances()[0].getInstanceId();
                        requestInfo.setResourceId(resourceId);
                        requestInfo.setParentId(appInfo.getApplicationId());
                        hashInfo.setScope(ResourceType.INSTANCE);
                        hashInfo.setScopeId(resourceId);
                    }
                    else
                    {
                        resourceId = appInfo.getApplicationId();
                        requestInfo.setResourceId(resourceId);
                        requestInfo.setParentId(0L);
                        hashInfo.setScope(ResourceType.APPLICATION);
                        hashInfo.setScopeId(appInfo.getApplicationId());
                    }
                    hashInfo.setTab("O");
                    // Only the first returned row is used. Its element 0 is apdex and element 1 is
                    // response time.
                    fetchAppList = HomeActionHelper.getApdexAndRTValues(appInfo, requestInfo, "get.apdexrtvalues.forapp");
                    Object[] apdexAndRTvalues = fetchAppList.get(0);
                    if (apdexAndRTvalues != null)
                    {
                        // Health info is keyed by the application id even when the link scope is
                        // the single instance.
                        finalAppList.add(new Object[] { new AvailabilityHealthInfo(appInfo.getApplicationId(),ResourceType.APPLICATION), appInfo, apdexAndRTvalues[0], apdexAndRTvalues[1], hashInfo });
                    }
                    else
                    {
                        // A null value row still yields a row for the application, with empty
                        // apdex and response-time columns.
                        finalAppList.add(new Object[] { new AvailabilityHealthInfo(appInfo.getApplicationId(),ResourceType.APPLICATION), appInfo, null, null, hashInfo });
                    }
                }
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
        }
        // These attributes are set even after a caught failure, so the page renders a partial or
        // empty list rather than an error.
        request.setAttribute("requestInfo", requestInfo);
        request.setAttribute("viewBy", "Applications");
        request.setAttribute("resourceList", finalAppList);
        request.setAttribute("small", true);
        // Copies the session's custom reload period into a "reload" response header.
        // getSession(false) does not create a session.
        response.setHeader("reload", (String)request.getSession(false).getAttribute("customreloadperiod"));
        if (ApmInsightActionUtil.isXMLHttpRequest(request))
        {
            APMInsightLogger.getClientLogger().log(Level.INFO,"Ajax request forwarded to a page");
            // Ajax callers get the "home" forward's path with showHeader=true appended, instead of
            // the full tile.
            return new ActionForward(mapping.findForward("home").getPath() + "?showHeader=true");
        }
        else
        {
            request.setAttribute("HelpKey","APM Insight");
            APMInsightLogger.getClientLogger().log(Level.INFO,"Normal request, forwarded to a struts tile");
            return new ActionForward("ApmInsight.Home");
        }
    }

    /**
     * Same flow as fetchAllApplications, but it emits one row for every value row the helper
     * returns per application, using the instance query key. Applications without instances are
     * not skipped here.
     */
    public ActionForward fetchAllInstances(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        APMInsightLogger.getClientLogger().log(Level.FINE,"request url = "+request.getRequestURL());
        RequestInfo requestInfo = APMinsightBaseActionHelper.getRequestInfo(request);
        // Type and scope are fixed to INSTANCE once, before the loop, unlike the application list,
        // which picks the scope per application.
        requestInfo.setResourceType(ResourceType.INSTANCE);
        requestInfo.setScope(ResourceType.INSTANCE);
        ApplicationInfo appInfo;
        Map<Long, ApplicationInfo> applicationInfoMap = null;
        List<Object[]> fetchAppList = null;
        ArrayList<Object[]> finalInsList = new ArrayList<>();
        try
        {
            applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            APMInsightLogger.getClientLogger().log(Level.INFO,"applicationInfoMap :: "+applicationInfoMap);
            for (Map.Entry<Long, ApplicationInfo> applicationInfo : applicationInfoMap.entrySet())
            {
                appInfo = APMInsightClientUtilAPI.getUserSpecificAppInfo(request, applicationInfo.getValue());
                PartitionContext context = new PartitionContext(appInfo.getApplicationId());
                context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
                requestInfo.setPartitionContext(context);
                fetchAppList = HomeActionHelper.getApdexAndRTValues(appInfo, requestInfo, "get.apdexrtvalues.forins");
                for (Object[] apdexAndRTValue : fetchAppList)
                {
                    // Element 2 of each value row is the instance id. Casting to Number accepts
                    // any numeric type the query returns.
                    long resourceId = ((Number)apdexAndRTValue[2]).longValue();
                    HashInfo hashInfo = new HashInfo(requestInfo);
                    // Only the scope id is set on the HashInfo. The instance scope comes from the
                    // requestInfo it was built from.
                    hashInfo.setScopeId(resourceId);
                    hashInfo.setTab("O");
                    // The instance is looked up in the user-specific application info. Its
                    // application name is filled in so each instance row can show its owning
                    // application.
                    InstanceInfo iInfo = appInfo.getInstanceInfoById(resourceId);
                    iInfo.setApplicationName(appInfo.getApplicationName());
                    // Rows share the application list's layout but carry InstanceInfo and
                    // instance-keyed health info in the first two slots.
                    finalInsList.add(new Object[] { new AvailabilityHealthInfo(iInfo.getInstanceId(), ResourceType.INSTANCE), iInfo, apdexAndRTValue[0], apdexAndRTValue[1], hashInfo });
                }
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching metrics for all the instances", e);
        }
        request.setAttribute("requestInfo", requestInfo);
        request.setAttribute("viewBy", "Instances");
        request.setAttribute("resourceList", finalInsList);
        request.setAttribute("small", true);
        // Same reload header and forwarding rules as the application list.
        response.setHeader("reload", (String)request.getSession(false).getAttribute("customreloadperiod"));
        if (ApmInsightActionUtil.isXMLHttpRequest(request))
        {
            APMInsightLogger.getClientLogger().log(Level.INFO,"Ajax request forwarded to a page");
            return new ActionForward(mapping.findForward("home").getPath() + "?showHeader=true");
        }
        else
        {
            request.setAttribute("HelpKey","APM Insight");
            APMInsightLogger.getClientLogger().log(Level.INFO,"Normal request, forwarded to a struts tile");
            return new ActionForward("ApmInsight.Home");
        }
    }
    
    protected ActionForward unspecified(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Requests that name no dispatch method land on the application list through the home
        // view.
        return viewAPMInsightHome(actionMapping, actionForm, request, response);
    }

}
