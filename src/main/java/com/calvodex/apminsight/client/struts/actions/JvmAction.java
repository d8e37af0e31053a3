/*
 * Serves the JVM monitoring pages (overview, garbage collection, threads and configuration) as a
 * Struts action whose methods are each mapped to one page. Each method builds a RequestInfo from
 * the request through JvmActionHelper and stores it, with view and tab markers, as request
 * attributes. It then fills in more attributes from GraphsAPI JSON or helper lists and forwards to
 * "jvmTemplate" or to the "showGCGraphs" fragment. Graph views store the page-level RequestInfo
 * first and then use a second one from getApiRequestInfo for the GraphsAPI calls. No fields are
 * kept, so all data reaches the JSP through request attributes.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.JvmActionHelper;
import com.calvodex.apminsight.client.struts.bean.JvmInfo;
import com.calvodex.apminsight.client.util.ApmInsightActionUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.JvmStackTraceFileAPI;
import com.me.apminsight.client.api.GraphsAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Holds no instance state, so each method works only on the request and response it is given.
 * Every forward name returned must exist in the Struts mapping for this action.
 */
public class JvmAction extends APMInsightBaseAction
{
    /**
     * Exceptions from the data calls are caught and logged, so the template is still forwarded
     * with whatever attributes were set before the failure.
     */
    public ActionForward showOverviewInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
        request.setAttribute("requestInfo", requestInfo);
        String view = request.getParameter("view");
        // A missing or empty view becomes "GraphView". Any other value, compared
        // case-insensitively, takes the table branch below.
        view = StringUtils.isEmptyString(view) ? "GraphView" : view;
        request.setAttribute("view", view);
        request.setAttribute("subTab", "overview");
        
        try
        {
            if (view.equalsIgnoreCase("GraphView"))
            {
                // The API RequestInfo replaces the local variable only after the page-level one
                // was stored, so the JSP keeps the first while the graph calls use this one.
                requestInfo =  JvmActionHelper.getApiRequestInfo(request, null);
                // Each graph is serialized to a JSON string for the JSP to embed. Attribute names
                // such as "rumTimeMemoryInfo" must match the JSP exactly as spelled.
                request.setAttribute("cpuUtilGraphData", GraphsAPI.getJvmCpuUtilGraph(requestInfo).toJSONString());
                request.setAttribute("rumTimeMemoryInfo", GraphsAPI.getJvmRuntimeMemoryInfoGraph(requestInfo).toJSONString());
                request.setAttribute("jitTime", GraphsAPI.getJitCompilerTimeGraph(requestInfo).toJSONString());
                request.setAttribute("classesInfo", GraphsAPI.getClassesInfoGraph(requestInfo).toJSONString());
                request.setAttribute("heapMemory", GraphsAPI.getHeapMemoryDetailsGraph(requestInfo).toJSONString());
                request.setAttribute("nonheapMemory", GraphsAPI.getNonHeapMemoryDetailsGraph(requestInfo).toJSONString());
            }
            else
            {
                // The table view uses the page-level RequestInfo, and pool details are fetched
                // twice, once for "heap" and once for "nonheap".
                request.setAttribute("jvmMetrics", JvmActionHelper.getJvmMetrics(requestInfo));
                request.setAttribute("heapDetails", JvmActionHelper.getMemoryPoolDetails(requestInfo,"heap"));
                request.setAttribute("nonheapDetails", JvmActionHelper.getMemoryPoolDetails(requestInfo,"nonheap"));
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching JVM overview",e);
        }
        return mapping.findForward("jvmTemplate");
    }

    /**
     * Has no try/catch, so an exception from the helpers reaches Struts instead of being logged
     * here. sortBy may be null and is passed to both helpers as it is.
     */
    public ActionForward showGCInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        APMInsightLogger.getClientLogger().log(Level.FINE,"request query String = "+request.getQueryString());
        RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
        APMInsightLogger.getClientLogger().log(Level.INFO,"request info = "+requestInfo.toString());
        String sortBy = request.getParameter("sortBy");
        String view = request.getParameter("view");
        request.setAttribute("subTab", "gc");
        view = StringUtils.isEmptyString(view) ? "GraphView" : view;
        // The units label is derived from the sort attribute so the page can label the sorted
        // column.
        String units = ApmInsightActionUtil.getUnitsForAttribute(sortBy, null);
        List<Object[]> gcList = JvmActionHelper.getSortedGCList(sortBy, view, requestInfo);

        // resourceToLoadId and showRawData are copied to attributes only when non-empty, letting
        // the page reopen a chosen collector or its raw data.
        String resourceToLoad = request.getParameter("resourceToLoadId");
        if (!StringUtils.isEmptyString(resourceToLoad))
        {
            APMInsightLogger.getClientLogger().log(Level.INFO,"Garbage Collector to be loaded is " + resourceToLoad);
            request.setAttribute("resourceToLoadId", resourceToLoad);
        }
        String showRawData = request.getParameter("showRawData");
        if (!StringUtils.isEmptyString(showRawData))
        {
            APMInsightLogger.getClientLogger().log(Level.INFO," Value of showRawData " + showRawData);
            request.setAttribute("showRawData", showRawData);
        }

        request.setAttribute("garbageCollectors", gcList);
        request.setAttribute("requestInfo", requestInfo);
        // Sets "selectedtab" as well as "subTab", so the template gets both markers for this page.
        request.setAttribute("selectedtab", "garbageCollector");
        request.setAttribute("view", view);  
        request.setAttribute("sortBy", sortBy);
        request.setAttribute("units", units);

        return mapping.findForward("jvmTemplate");
    }
    
    /**
     * With a collector id, per-collector collection count and time graphs are loaded. Otherwise
     * overall graphs are stored under the same two attribute names, so the fragment reads one pair
     * of keys either way.
     */
    public ActionForward showGCGraphs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
            request.setAttribute("requestInfo", requestInfo);

            String gcToLoad = request.getParameter("resourceToLoadId");
            requestInfo = JvmActionHelper.getApiRequestInfo(request,null);
                if (gcToLoad != null && !StringUtils.isEmptyString(gcToLoad))
                {
                    APMInsightLogger.getClientLogger().log(Level.INFO,"Garbage Collector to be loaded is " + gcToLoad);
                    request.setAttribute("resourceToLoadId", gcToLoad);
                    
                    request.setAttribute("currentCollectionsCt", GraphsAPI.getCurrentObjCollectionCtGraph(gcToLoad, requestInfo).toJSONString());

                    request.setAttribute("currentCollectionsTime", GraphsAPI.getCurrentObjCollectionTimeGraph(gcToLoad, requestInfo).toJSONString());
                }
                else
                {
                    
                    request.setAttribute("currentCollectionsCt", GraphsAPI.getOverallCollectionCountGraph(requestInfo).toJSONString());

                    request.setAttribute("currentCollectionsTime", GraphsAPI.getOverallCollectionTimeGraph(requestInfo).toJSONString());
                    }               
        }
        catch(Exception ex)
        {
           APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching GC graphs",ex);
        }
        
        // Forwards to the graph fragment, not the full template, even after a caught exception.
        return mapping.findForward("showGCGraphs");
    }
    
    /**
     * The raw-data list is requested even when gcToLoad is null or empty, and showRawData is
     * copied from the parameter even when absent. The result shares the graph fragment's forward.
     */
    public ActionForward showGCRawData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
       RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
       request.setAttribute("requestInfo", requestInfo);
       String gcToLoad = request.getParameter("resourceToLoadId");
       if (gcToLoad != null && !StringUtils.isEmptyString(gcToLoad))
       {
           APMInsightLogger.getClientLogger().log(Level.INFO, "Garbage Collector to be loaded is " + gcToLoad);
           request.setAttribute("resourceToLoadId", gcToLoad);
       }
       request.setAttribute("showRawData", request.getParameter("showRawData"));
       request.setAttribute("rawData", JvmActionHelper.getGCRawDataList(gcToLoad, requestInfo));
 
       return mapping.findForward("showGCGraphs");
    }
    
    public ActionForward showThreadsInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
        request.setAttribute("requestInfo", requestInfo);
        String view = request.getParameter("view");
        view = StringUtils.isEmptyString(view) ? "GraphView" : view;
        request.setAttribute("view", view);
        request.setAttribute("subTab", "threads");
        long stackTraceId = StringUtils.getAsLong(request.getParameter("resourceToLoadId"));
        // When the parameter gives zero or less, the id is read from the "resourceToLoadId"
        // request attribute instead. This lets an id set by earlier processing still select a
        // trace.
        stackTraceId = (stackTraceId <= 0 ? StringUtils.getAsLong(request.getAttribute("resourceToLoadId")) : stackTraceId);
            if(view.equalsIgnoreCase("GraphView"))
            {
                // As in the overview, the page keeps the first RequestInfo while the graphs and
                // deadlocked-thread details use the API one.
                requestInfo =  JvmActionHelper.getApiRequestInfo(request, null);
                request.setAttribute("liveAndDeamonThreads", GraphsAPI.getLiveandDaemonThreadsGraph(requestInfo).toJSONString());
                request.setAttribute("cpuAndUserTime", GraphsAPI.getCpuandUserTimeGraph(requestInfo).toJSONString());
                
                request.setAttribute("dlThreads", JvmActionHelper.getDlThreadDetails(requestInfo));
                // The stack trace is loaded only in graph view and only for a positive id.
                // Example: resourceToLoadId=7 stores 7 and fetches trace 7 for the given time and
                // instanceId.
                if(stackTraceId > 0) 
                {
                    APMInsightLogger.getClientLogger().log(Level.INFO,"TraceInfo Id of the stack trace to be fetched is "+stackTraceId);
                    request.setAttribute("resourceToLoadId", stackTraceId);
                    long time = StringUtils.getAsLong(request.getParameter("time"));
                    long instanceId = StringUtils.getAsLong(request.getParameter("instanceId"));
                    // The stored trace is located by time, trace id and instance id taken from the
                    // request, and only its "stacktrace" entry is exposed to the page.
                    JSONObject traceData = JvmStackTraceFileAPI.getStoredTraceInfo(time, stackTraceId,instanceId);
                    request.setAttribute("stacktrace", traceData.get("stacktrace"));
                }
            }
            else
            {
                // The table view lists thread details from the page-level RequestInfo without
                // touching stack traces.
                request.setAttribute("threads", JvmActionHelper.getThreadDetails(requestInfo));
            }
        return mapping.findForward("jvmTemplate");
    }
    
    public ActionForward showJVMConfigInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        RequestInfo requestInfo = JvmActionHelper.getRequestInfo(request,null);
        request.setAttribute("requestInfo", requestInfo);
        List<Object[]> jvmInfoValues = JvmActionHelper.getJvmInfo(requestInfo);
        long instanceId;
        // The helper receives the full Struts context and returns the instances used to build the
        // selectable list below.
        List<InstanceInfo> instanceInfoList = JvmActionHelper.setAttributesForJvmInsSplitUp(mapping, form, request, response);
        List<Object[]> instancesList= new ArrayList<>();
        
        // Instance scope keeps only the entry whose id equals the resource id, while other scopes
        // list every instance. Example: scope INSTANCE with resource id 42 yields at most [name,
        // 42]; the list is empty if 42 is not found.
        if (requestInfo.getScope().equals(ResourceType.INSTANCE))
        {
            instanceId = requestInfo.getResourceId();
            for (InstanceInfo insInfo : instanceInfoList)
            {
                String insName = insInfo.getInstanceName();
                long insId = insInfo.getInstanceId();
                if (insId == instanceId)
                {
                    instancesList.add(new Object[] { insName, insId });
                    break;
                }
            }
        }
        else
        {
            for (InstanceInfo insInfo : instanceInfoList)
            {
                instancesList.add(new Object[] {insInfo.getInstanceName(),insInfo.getInstanceId()});
            }
        }
        request.setAttribute("subTab", "config");
        request.setAttribute("jvmInstances", instancesList);

        // An empty list falls back to id -1, so no configuration row will match unless
        // resourceToLoadId is given.
        Object[] firstJvmInsInfo = instancesList.isEmpty() ? new Object[] {null, -1L} : instancesList.get(0);
        // The id is held as an Object, so it is parsed through toString. An explicit
        // resourceToLoadId parameter overrides it and must parse as a long.
        Long idToDisplay = Long.parseLong(firstJvmInsInfo[1].toString());
        if (!StringUtils.isEmptyString(request.getParameter("resourceToLoadId")))
        {
            idToDisplay = Long.parseLong(request.getParameter("resourceToLoadId"));
        }
        
        JvmInfo jvmMetaInfo = null;
        for(Object[] jvmInfo : jvmInfoValues) 
        {
            // The boxed idToDisplay is unboxed for this comparison, so values are compared, not
            // references. Column 0 of each row holds the JVM id, and jvmMetaInfo stays null when
            // nothing matches.
            if(idToDisplay == Long.parseLong(jvmInfo[0].toString())) 
            {
                jvmMetaInfo = new JvmInfo(jvmInfo);
                break;
            }
        }
        
        request.setAttribute("resourceToLoadId", idToDisplay);
        // The environment map for the chosen id feeds the Java arguments and the "Classpath" and
        // "BootClasspath" lists extracted below.
        HashMap<String, Object> jvmConfigHashMap = JvmActionHelper.getJvmEnvironment(idToDisplay);
        request.setAttribute("jvmConfigInfoValues", jvmConfigHashMap);
        request.setAttribute("jvmInfoValues", jvmMetaInfo);
        request.setAttribute("javaarguments", JvmActionHelper.getJavaArgsAsList(jvmConfigHashMap));
        request.setAttribute("classpath", JvmActionHelper.getPathAsList(jvmConfigHashMap,"Classpath"));
        request.setAttribute("bootClasspath", JvmActionHelper.getPathAsList(jvmConfigHashMap,"BootClasspath"));
        // The reload header is copied from the session attribute "customreloadperiod" so the page
        // refreshes at the user's chosen period.
        response.setHeader("reload", (String) request.getSession(false).getAttribute("customreloadperiod"));
        return mapping.findForward("jvmTemplate");
    }
}
