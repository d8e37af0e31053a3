/*
 * Struts dispatch action for an application's detail pages. Each method builds request info
 * through the helper classes, stores the data a view needs as request attributes, and forwards to
 * a named mapping. A request with no dispatch method falls through to `unspecified`, which shows
 * the details page. Most methods catch and log any exception but still forward, so the view
 * renders with whatever attributes were already set.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.APMinsightBaseActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.OverviewActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.TraceActionHelper;
import com.calvodex.apminsight.client.struts.actionhelpers.TransactionsActionHelper;
import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.me.apminsight.client.api.GraphsAPI;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;

/*
 * Application Details 
 */
public class OverviewAction extends APMInsightBaseAction {

	/**
	 * Builds the details page and sets `showJvm` when the application has at least one Java
	 * instance.
	 */
	public ActionForward showDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		OverviewActionHelper.setOverviewAttributesToRequestObj(mapping, form, request, response);
		RequestInfo requestInfo = OverviewActionHelper.getRequestInfo(request);
		ApplicationInfo appInfo = OverviewActionHelper.getApplicationInfo(requestInfo, request);
		boolean showJvm = false;
		InstanceInfo iInfoList[] = appInfo.getInstances();
		for (InstanceInfo iInfo : iInfoList) {
			// The match ignores case and the loop stops at the first hit; for example, instances
			// of types [.Net, Java] give true.
			if(iInfo.getiType().getDisplayName().equalsIgnoreCase("Java")){
				showJvm = true;
				break;
			}
		}
		
		request.setAttribute("showJvm", showJvm);
		request.setAttribute("HelpKey", "APM Insight");
		return new ActionForward("ApmInsight.Details");
	}
	
	public ActionForward showOverview(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		OverviewActionHelper.setOverviewAttributesToRequestObj(mapping, form, request, response);
		// Copies the session's custom reload period into a `reload` response header.
		response.setHeader("reload",(String)request.getSession(false).getAttribute("customreloadperiod"));
		return mapping.findForward("overview");
	}
	
	public ActionForward showOverviewGraphs(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			// All four graphs are built from this one request info, and each graph object is
			// serialized to a JSON string for the view.
			RequestInfo requestInfo = OverviewActionHelper.getApiRequestInfo(request,null);
			request.setAttribute("rtByTierGraphData", GraphsAPI.getResTimeBrokenByTierGraph(requestInfo).toJSONString());
			request.setAttribute("apdexGraphData", GraphsAPI.getApdexGraphData(requestInfo).toJSONString());
			request.setAttribute("rtGraphData", GraphsAPI.getResponseTimeGraphData(requestInfo).toJSONString());
			request.setAttribute("throughputGraphData", GraphsAPI.getThroughputGraph(requestInfo).toJSONString());
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching overview graphs data",e);
		}
		
		return mapping.findForward("showOverviewGraphs");
	}
	
	public ActionForward showInstancesList(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			RequestInfo requestInfo = OverviewActionHelper.getRequestInfo(request);
			long resourceId = requestInfo.getResourceId();
			// `parseBoolean` is true only for the text "true" in any case; a missing parameter
			// gives false.
			boolean showOverviewInfo = Boolean.parseBoolean(request.getParameter("showOverviewInfo"));
			request.setAttribute("requestInfo", requestInfo);
			ApplicationInfo appInfo = OverviewActionHelper.getApplicationInfo(requestInfo, request);
			request.setAttribute("appInfo", appInfo);
			AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(resourceId, requestInfo.getScope());
			request.setAttribute("availabilityHealthInfo", availabilityHealthInfo);
			long instanceId = 0;
			// Instance-specific data is only gathered when the scope is a single instance.
			if(requestInfo.getScope().equals(ResourceType.INSTANCE)){
				// Uses the resource's own id when it is an instance; otherwise the resource sits
				// under an instance, so its parent id is used.
				instanceId = requestInfo.getResourceType().equals(ResourceType.INSTANCE)? requestInfo.getResourceId():
				requestInfo.getParentId();
				InstanceInfo instanceInfo = appInfo.getInstanceInfoById(instanceId);	
				request.setAttribute("instanceInfo", instanceInfo);				
				// The unmanaged message takes precedence, so a resource that is both unmanaged and
				// under maintenance shows only the unmanaged message.
				if(!availabilityHealthInfo.getManagedState()){
					request.setAttribute("message", I18NHandlerApi.getString("apminsight.message.alert.unmanaged"));
				}else if(availabilityHealthInfo.isUnderMaintenance()){
					request.setAttribute("message", I18NHandlerApi.getString("apminsight.message.alert.undermaintenance"));
				}
				// Non-Java agents are always treated as updatable; only Java agents depend on a
				// per-instance check.
				boolean allowUpdate = instanceInfo.getiType().isJava() ? APMInsightUtil.isJavaAgentUpdateAllowed(instanceId) : true;
				if(instanceInfo.getAgentVersion() < instanceInfo.getiType().getCurrentAgentVersion() && allowUpdate){
					float agentVersion = instanceInfo.getAgentVersion();
					String agentType = instanceInfo.getiType().getDisplayName();
					// `&&` binds tighter than `||`, so the plain version alert covers Java agents
					// below 1.9, .Net agents below 2.0, and any outdated Ruby agent. For example,
					// Java 1.8 with current version 2.1 gets the alert showing both versions,
					// while Java 1.9 goes to the upgrade-status branch.
					if(agentType.equals("Java") && agentVersion<1.9f || agentType.equals(".Net") && agentVersion<2.0f || agentType.equals("Ruby")){
						request.setAttribute("alertMessage", I18NHandlerApi.getString("apminsight.version.update.alert.msg",
								new Object[]{I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion())}));
					}else if(availabilityHealthInfo.getManagedState()){
						// Other outdated agents get an upgrade status message, chosen from the
						// numeric availability, but only while the resource is managed.
						OverviewActionHelper.setAgentUpgradeStatusMessage(request, instanceInfo, availabilityHealthInfo.getAvailability().getNumericalForm());
					}
				}
			}
			request.setAttribute("showOverviewInfo",showOverviewInfo);
			// Apdex and response-time values are only computed when the caller asks for the
			// overview section; index 0 holds the Apdex values and index 1 the response-time
			// values.
			if(showOverviewInfo){
				Object[] apdexandRTValues = OverviewActionHelper.getApdexAndRTvalues(resourceId,requestInfo);
				request.setAttribute("apdexValues",apdexandRTValues[0]);
				request.setAttribute("rtValues",apdexandRTValues[1]);
			}
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while instances list for an application",e);
		}
		return mapping.findForward("showInstancesList");
	}
	
	public ActionForward showActionsMenu(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		RequestInfo requestInfo = APMinsightBaseActionHelper.getRequestInfo(request);
		try{
			JSONArray actions = APMInsightClientUtilAPI.getUserSpecficActionsMenu(requestInfo);
			request.setAttribute("actionsMenuList",actions);
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching data for actions menu",e);
		}
		
		return mapping.findForward("showActionsMenu");
	}
	
	public ActionForward showRecentThings(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		
		RequestInfo requestInfo = OverviewActionHelper.getRequestInfo(request);
		long resourceId = requestInfo.getResourceId();
		// The data table type is set on the shared partition context before any fetch, so all
		// three fetches below see it.
		requestInfo.getPartitionContext().setDataTableType(APMDataTableType.WT_APDEX_DATA);
		try{
			// Fetches slow-transaction traces with a count of 5 and adds configuration info for
			// the application. The same pattern follows for error traces.
			request.setAttribute("st",TraceActionHelper.appendConfigurationInfo(TraceActionHelper.getTraces(resourceId, requestInfo, 5, TraceActionHelper.TraceType.SLOW_TRANSACTION),
					ResourceType.TRACE,requestInfo.getPartitionContext().getApplicationId()));
			request.setAttribute("errors",TraceActionHelper.appendConfigurationInfo(TraceActionHelper.getTraces(resourceId, requestInfo, 5, TraceActionHelper.TraceType.ERRORS),
					ResourceType.TRACE,requestInfo.getPartitionContext().getApplicationId()));
			// Lists web transactions sorted by total response time, again with a count of 5.
			request.setAttribute("mostTimeConsuming",TransactionsActionHelper.getSortedWEBTxnsList("TotalResponseTime","list",5,requestInfo));
		}catch(Exception e){
			// Failures here are logged only as warnings, and the view still renders without the
			// missing lists.
			APMInsightLogger.getClientLogger().log(Level.WARNING,"Exception while fetching show recent things",e);
		}
		return mapping.findForward("showRecentTracesAndErrors");
	}
	
	/**
	 * Display Application Details page by default 
	 */
	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		return showDetails(mapping,form,request,response);
	}
}
