/*
 * Turns servlet request parameters into RequestInfo objects and runs the shared metric queries
 * that read from them. Request parsing fills scope, ids, resource type, time window and a
 * partition context keyed by an application id; the query helpers then take the data table type
 * from that partition context and the time pair from the RequestInfo to build SQL for the raw-data
 * adapter. Some helpers set the data table type on the partition context before querying, and
 * others rely on whatever type was set last, so call order matters. Under application scope, id
 * filters are widened to a comma-separated list of the application's instance ids. Apdex rows are
 * post-processed into rounded percentages.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
* APMinsightBaseActionHelper is used to retrieve the common data required by the client side applications like Graphs,
* AppInfo, TranTable etc..
*/
public class APMinsightBaseActionHelper implements APMInsightCacheKeys {
	
	public static final String DEFAULT_VIEW = "GraphView";
	
	/**
	* Checks whether the request has the required params.Returns true if present , else false
	* @param request 
	*/
	public static boolean isRequieredParamsPresent(HttpServletRequest request) {
		// Only the presence of the keys is checked, so a parameter sent with an empty value still
		// passes.
		Map paramMap = request.getParameterMap();
		return paramMap.containsKey("resourceId") && paramMap.containsKey("parentId") && paramMap.containsKey("scope");
	}

	/**
	* Returns resourceId , parentId and scope based on the GraphType.
	* @param request 
	*/
	public static RequestInfo getRequestInfo(HttpServletRequest request) {
		// With no resource type, resourceToLoadId never replaces resourceId, and the resource type
		// falls back to the scope.
		return getRequestInfo(request, null);
	}
	/**
	 * resourceId is stored as the scope id before it may be replaced, so the scope id always keeps
	 * the requested id while the resource id may become a child resource.
	 */
	public static RequestInfo getRequestInfo(HttpServletRequest request, ResourceType rType) {
		long parentId = StringUtils.getAsLong(request.getParameter("parentId"));
		long resourceId = StringUtils.getAsLong(request.getParameter("resourceId"));
		RequestInfo rInfo = new RequestInfo();
		rInfo.setScopeId(resourceId);
		String tab = request.getParameter("tab");	
		tab = StringUtils.isEmptyString(tab) ? "Overview" : tab;
		if(!tab.equalsIgnoreCase("jvm")) { // If jvm is selected then resourceToLoadId doesn't make any sense because it is just logging info
			long resourceToLoadId = StringUtils.getAsLong(request.getParameter("resourceToLoadId"));
			// A request attribute is used when the parameter is missing or not positive.
			resourceToLoadId = resourceToLoadId <= 0 ?  StringUtils.getAsLong(request.getAttribute("resourceToLoadId")) : resourceToLoadId;
			// The swap happens only for transaction, DB-operation and background-transaction
			// types; for example resourceId 5, resourceToLoadId 42 and TRANSACTION give resource
			// id 42 and scope id 5.
			if(resourceToLoadId > 0 && ((ResourceType.TRANSACTION.equals(rType)) || ResourceType.DBOPERATION.equals(rType) || ResourceType.BG_TRANSACTION.equals(rType))) {
				resourceId = resourceToLoadId;
			}
		}
		rInfo.setResourceId(resourceId);
		// A parentId of zero or less is not set, so getPartitionContext can fill it later for
		// instance scope.
		if(parentId>0) {
			rInfo.setParentId(parentId);
		}
		
		
		String timeWindowId = request.getParameter("twID");
		// With no twID the window is the last hour; otherwise the window id and the optional
		// selectDate go to RequestInfo together.
		if (StringUtils.isEmptyString(timeWindowId)) {
			rInfo.setTimeWindow(TimeWindow.HOUR);
		}
		else {
			String selectedDate = request.getParameter("selectDate");
			rInfo.setTimeWindow(TimeWindow.getTimeWindowForTimeWindowId(timeWindowId),selectedDate);
		}
		rInfo.setScope(getScopeFromRequest(request));
		// An explicit rType wins over the scope as the resource type.
		ResourceType resType = rType == null ? rInfo.getScope() : rType;
		rInfo.setResourceType(resType);
		// This must run after setScope and setResourceType, because getPartitionContext compares
		// both; no context is built for a resource id of zero or less.
		if (resourceId > 0) {
			PartitionContext context = getPartitionContext(request, rInfo);
			rInfo.setPartitionContext(context);
		}
		// This runs after getPartitionContext, which may have filled parentId for instance scope.
		rInfo.setApplicationId(rInfo.getParentId()); // keep both ApplicationId and parentId, as in some cases we need either
		return rInfo; 
	}
	
	/**
	 * Unlike getRequestInfo, the parentId parameter is ignored, the partition context is built
	 * from the scope id before any resourceToLoadId swap, and rType becomes the resource type only
	 * when that swap happens.
	 */
	public static RequestInfo getApiRequestInfo(HttpServletRequest request, ResourceType rType) {
	    RequestInfo requestInfo = new RequestInfo();
	    long resourceId = StringUtils.getAsLong(request.getParameter("resourceId"));
	    requestInfo.setScopeId(resourceId);
	    requestInfo.setResourceId(resourceId);
	    requestInfo.setScope(getScopeFromRequest(request));
	    requestInfo.setResourceType(requestInfo.getScope());
	    if (resourceId > 0) {
	        // updatePartitionContext resolves the application id from the scope and scope id, so
	        // setScope must come first; it also overwrites the parent id.
	        updatePartitionContext(requestInfo);
	    }
	    String tab = request.getParameter("tab");	
	    tab = StringUtils.isEmptyString(tab) ? "Overview" : tab;
	    if(!tab.equalsIgnoreCase("jvm")) { // If jvm is selected then resourceToLoadId doesn't make any sense because it is just logging info
	        long resourceToLoadId = StringUtils.getAsLong(request.getParameter("resourceToLoadId"));
	        resourceToLoadId = resourceToLoadId <= 0 ?  StringUtils.getAsLong(request.getAttribute("resourceToLoadId")) : resourceToLoadId;
	        if(resourceToLoadId > 0 && ((ResourceType.TRANSACTION.equals(rType)) || ResourceType.DBOPERATION.equals(rType) || ResourceType.BG_TRANSACTION.equals(rType))) {
	            resourceId = resourceToLoadId;  
	            requestInfo.setResourceId(resourceId);
	            if (rType != null) {
	                requestInfo.setResourceType(rType);
	            }
	        }
	    }
	    
	    String timeWindowId = request.getParameter("twID");
	    if (StringUtils.isEmptyString(timeWindowId)) {
	        requestInfo.setTimeWindow(TimeWindow.HOUR);
	    }
	    else {
	        String selectedDate = request.getParameter("selectDate");
	        requestInfo.setTimeWindow(TimeWindow.getTimeWindowForTimeWindowId(timeWindowId),selectedDate);
	    }
	    
	    return requestInfo; 
	}

	/**
	 * Builds a fresh context each call; nothing is cached on the request, unlike
	 * getPartitionContext.
	 */
	public static void updatePartitionContext(RequestInfo rInfo) {
		updateApplicationId(rInfo);
        rInfo.setPartitionContext(new PartitionContext(rInfo.getApplicationId()));
    }
	
	private static void updateApplicationId (RequestInfo rInfo) {
		long applicationId = 0;
        // Instance scope looks the application up by instance id; if the lookup fails it is logged
        // and the id stays 0.
        if (rInfo.getScope().equals(ResourceType.INSTANCE)) {
            try {
                applicationId = APMInsightDBUtil.getAppIdForInsId(rInfo.getScopeId());
                rInfo.setParentId(applicationId);
            } catch(Exception e) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception occured while fetching applicationId from scopeId.", e);
            }
        } else if (rInfo.getScope().equals(ResourceType.APPLICATION) || rInfo.getScope().equals(ResourceType.SERVERLESS)) {
            applicationId = rInfo.getScopeId();
        }
        // Application id and parent id always end up equal here, including 0 when nothing
        // resolved.
        rInfo.setApplicationId(applicationId);
        rInfo.setParentId(applicationId);
	}
	
	/**
	* Returns PartitionContext of a request based on its resourceId and parentId
	* @param request The current processing request
	* @param rInfo object having resourceId, parentId and scope
	*/
	private static PartitionContext getPartitionContext(HttpServletRequest request, RequestInfo rInfo) {
		// The context is cached per request under this attribute, so later calls in the same
		// request reuse it and keep the first application id even if rInfo differs.
		PartitionContext pCtx=(PartitionContext)request.getAttribute("__partition_context__");
		if(pCtx==null){
			long applicationId=getApplicationId(rInfo);
			pCtx = new PartitionContext(applicationId);
			request.setAttribute("__partition_context__", pCtx);
		}
		// Only when scope and resource type are both INSTANCE and no parent id is known does the
		// parent id come from the context's application id.
		if(rInfo.getScope().equals(rInfo.getResourceType())  && (rInfo.getScope().equals(ResourceType.INSTANCE)) && rInfo.getParentId() <= 0){
			rInfo.setParentId(pCtx.getApplicationId());
		}
		return pCtx;
	}
	
	/**
	* Returns ResourceType from the scope in request
	* @param request The current processing request
	*/
	private static ResourceType getScopeFromRequest(HttpServletRequest request) {
		String scopeName = request.getParameter("scope");
		// A missing scope means APPLICATION; the name is upper-cased so "instance" matches, and an
		// unknown name makes valueOf throw IllegalArgumentException.
		return StringUtils.isEmptyString(scopeName) ? ResourceType.APPLICATION : ResourceType.valueOf(scopeName.toUpperCase());
	}
	
	/**
	* Returns ApplicationId for the given resource
	* @param rInfo object having resourceId, parentId and scope
	*/
	private static long getApplicationId(RequestInfo rInfo) {
		try {
			long applicationId = 0;
			// When scope equals resource type, the resource is the scoped entity itself; otherwise
			// it is a child and the parent id names the scoped entity.
			if (rInfo.getScope().equals(rInfo.getResourceType()))	{
				if (rInfo.getScope().equals(ResourceType.INSTANCE)) {
					// A known parent id skips the database lookup by instance id.
					applicationId = rInfo.getParentId() > 0 ? rInfo.getParentId() : APMInsightDBUtil.getAppIdForInsId(rInfo.getResourceId());
				} else if (rInfo.getScope().equals(ResourceType.APPLICATION) || rInfo.getScope().equals(ResourceType.SERVERLESS)) {
					applicationId = rInfo.getResourceId();
				}
			} else {
				if (rInfo.getScope().equals(ResourceType.INSTANCE)) {
					// Here the parent id is an instance id, so it is mapped to its application.
					applicationId = APMInsightDBUtil.getAppIdForInsId(rInfo.getParentId());
				} else if (rInfo.getScope().equals(ResourceType.APPLICATION) || rInfo.getScope().equals(ResourceType.SERVERLESS)) {
					applicationId = rInfo.getParentId();
				}	
			}
			return applicationId;
		} catch(Exception ex){
			APMInsightLogger.getClientLogger().log(Level.WARNING,"Exception occured while retrieving parent id", ex);
		}
		// Reached only after an exception, so 0 means both failure and a scope with no
		// application.
		return 0;
	}
	
	/**
	* Returns a List of Arrays
	* @param queryKey queryKey of the Statement
	* @param sortByAttribute Name of the attribute on which the query needs to be sorted
	* @param limit limit to be set on the query.If value is not positive , no limit
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static List<Object []> getResourcesAsListByAttribute (String queryKey, String sortByAttribute, int limit, RequestInfo requestInfo) throws Exception {
		PartitionContext context = requestInfo.getPartitionContext();
		Long[] timeWindow = requestInfo.getTimePair();
		
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
		
		Object[] queryParams = null;
		Object[] unionQueryParams = null;
		
		// Under application scope this is a CSV of instance ids rather than a number.
		Object parentIdParam = getParentIdParam(requestInfo);
		
		// Three shapes: limit without sort, no sort and no limit (no union parameters), or sort
		// with its order, where limit is then applied only by the executor.
		if (StringUtils.isEmptyString(sortByAttribute) && limit>0) {
			queryParams = new Object[] { null, parentIdParam, timeWindow[0], timeWindow[1], limit };
			unionQueryParams = new Object[] { null, limit};
		} else if(StringUtils.isEmptyString(sortByAttribute)) {
			queryParams = new Object[] { null, parentIdParam, timeWindow[0], timeWindow[1] };
		} else {
			// APDEX sorts ascending so the lowest scores come first; any other attribute sorts
			// descending.
			String sortOrder = sortByAttribute.equalsIgnoreCase("APDEX") ? "ASC" : "DESC";
			queryParams = new Object[] { null, parentIdParam, timeWindow[0], timeWindow[1], sortByAttribute, sortOrder};
			unionQueryParams = new Object[] { null, sortByAttribute, sortOrder};
		}
		int tableNameIndex = 0;
		// Prepending the interval shifts the null table slot from index 0 to 1, which is why
		// tableNameIndex changes too.
		if(queryKey.contains("throughput")){ // throughput value should be divided by time interval and hence we need timeInterval
			// Fixed windows use their own interval; a selected day or custom range derives it from
			// the actual time pair.
			int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(timeWindow);
			queryParams = ArrayUtils.insertElement(queryParams,timeInterval,0);
			tableNameIndex = 1;
		}
		String query = qC.constructQuery(queryKey, context, queryParams,tableNameIndex,unionQueryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch resources as list sorted by attribute is \n" + query);
		List<Object[]> resourceInfoList ;
		// A positive limit is passed to executeQueryWithLimit as well as, in the unsorted case, to
		// the query parameters.
		if(limit > 0) {
			resourceInfoList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit, new DefaultRSHandlers.ListOfFillableArrayHandler(-1,false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} else {
			resourceInfoList = SQLQueryAPI.getAsListOfArray (query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
		return resourceInfoList;
	}

	/**
	* Returns a List of Objects ,of [instanceId , ApdexInfo, RTInfo]
	* @param requestInfo object having resourceId, parentId and scope
	* @param appInfo object having applicationId, instanceId's for that application
	*/
	public static List getApdexRTValuesByInstanceForApp( RequestInfo requestInfo, ApplicationInfo appInfo ) {
		// This overwrites the table type on the request's partition context, so later helpers on
		// the same RequestInfo read instance apdex data unless they set their own type.
		requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_APDEX_DATA);
		PartitionContext context = requestInfo.getPartitionContext();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		Long[] time = requestInfo.getTimePair();
		int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(time);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
		// The three intervals fill slots 0 to 2, so the null slot filled by constructQuery is
		// index 3.
		Object[] queryParams= {timeInterval, timeInterval, timeInterval, null, StringUtils.getAsCSV(appInfo.getInstanceIds(), false), appInfo.getApplicationId(), time[0], time[1]};
		
		Map rows = new HashMap();
		try {
			String query = qC.constructQuery("get.apdexrtvalues.forins", context, queryParams,3);
			APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch apdexAndRtValues for instance wise split up is " + query);
			// A query failure is logged and leaves rows empty, so every instance then gets null
			// values below.
			rows = SQLQueryAPI.getAsMapForColumnKey(query, 1, true, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			APMInsightLogger.getClientLogger().log(Level.FINER, "ApdexAndRtValues for instance wise split up are " + rows);
		} catch(Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching ApdexAndRtValues for instance wise split up",e);
		}
		
		// One entry per instance id, in appInfo order; the list length always equals the number of
		// instance ids.
		List <Object[]> resultValues = new ArrayList ();
		Long ids[] = appInfo.getInstanceIds();
		for(Long id : ids){
			Object row[] = (Object [])rows.get(id);
			if(row!=null){
				// Apdex and response-time values are cut from fixed row positions that must match
				// the get.apdexrtvalues.forins column layout.
				ApdexInfo apdexInfo = new ApdexInfo (Utils.spliceArray(row, 1, 4));
				RTInfo rtInfo = new RTInfo (Utils.spliceArray(row, 5, 6));
				resultValues.add(new Object[]{id,apdexInfo,rtInfo});
			}
			else{
				resultValues.add(new Object[]{id,null,null});
			}
		}
		return resultValues;
	}

	/**
	* Returns object Array of [ApdexInfo,RTInfo] for the given resourceId
	* @param resId
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static Object[] getApdexAndRTvalues(long resId, RequestInfo requestInfo) {
		// The table type is chosen from the resource type, for example WT_APDEX_DATA for a
		// transaction.
		requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "apdex"));
		String queryKey = "get.apdexrtvalues.byid";
		int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(requestInfo.getTimePair());
		// The same interval fills three leading slots, so getAttributeValues puts its null slot at
		// index 3.
		Object [] additionalQueryParam = {timeInterval, timeInterval, timeInterval};
		
		Object apdex_rt_Values[] = getAttributeValues(queryKey, additionalQueryParam, resId, requestInfo);
		// Null means no row or a failed query; both give a pair of nulls.
		if(apdex_rt_Values==null) {
			return new Object [] {null, null};
		}

		// The first part of the row builds the apdex counts and the rest the response times.
		ApdexInfo apdexValues = new ApdexInfo(Utils.spliceArray(apdex_rt_Values, 0, 4));
		RTInfo rtValues = new RTInfo(Utils.spliceArray(apdex_rt_Values, 4, 6));
		// processApdex returns null when all counts are zero, giving {null, rtValues}.
		ApdexInfo processedApdex = processApdex(apdexValues);
		return new Object [] {processedApdex, rtValues};
	}

	/**
	* Returns ApdexInfo object for the given resourceId
	* @param resId
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static ApdexInfo getApdexValues(long resId, RequestInfo requestInfo) {
		// No table type is set here, so the result depends on what the partition context already
		// holds.
		String queryKey = "get.apdexvalues.byid";
		int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(requestInfo.getTimePair());
		Object[] apdexValues = getAttributeValues(queryKey, new Object[] {timeInterval, timeInterval, timeInterval}, resId, requestInfo);
		if (apdexValues!=null) {
			return processApdex(new ApdexInfo(apdexValues));
		}
		return null;
	}

	/**
	* Returns RTInfo object for the given resourceId
	* @param resId
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static RTInfo getResTimeValues(long resId, RequestInfo requestInfo) {
		String queryKey = "get.rtvalues.byid";
		// Only one leading slot is used, so the null slot sits at index 1.
		int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(requestInfo.getTimePair());
		Object [] additionalQueryParam = {timeInterval};
		Object[] rtValues = getAttributeValues(queryKey, additionalQueryParam, resId, requestInfo);
		if (rtValues!=null) {
			return new RTInfo(rtValues);
		}
		return null;
	}

	/**
	* Returns Object Array for the given resourceId
	* @param attributeQueryKey QueryKey of the query statement
	* @param additionalQueryParams Additional query parameters
	* @param resId resourceId to fetch attribute value
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static Object[] getAttributeValues(String attributeQueryKey, Object [] additionalQueryParams, long resId,RequestInfo requestInfo) {
		// Result is the first row of the query, or null when there is no row or the query fails.
		PartitionContext context = requestInfo.getPartitionContext();
		Long time[] = requestInfo.getTimePair();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
		
		Object resIdParam = resId;
		Object parentIdParam = requestInfo.getParentId();
		
		// Under application scope, an application-level request filters by the instance CSV with
		// the application id as parent; a child resource keeps its id and uses the CSV as parent.
		// For example parentId 0 and resId 7 give applicationId 7, so resIdParam becomes the CSV
		// of app 7's instances and parentIdParam "7".
		if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
			long applicationId = requestInfo.getParentId()==0 ? resId : requestInfo.getParentId();
			Long[] instanceIds = APMInsightDBUtil.getApplicationInfo(applicationId).getInstanceIds();
			if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) || resId==applicationId){
				resIdParam = StringUtils.getAsCSV(instanceIds, false);
				parentIdParam = String.valueOf(resId);
			}else{
				parentIdParam = StringUtils.getAsCSV(instanceIds, false);
			}			
		}
		String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
		// Extra parameters come first, so the null slot lands at additionalQueryParams.length, the
		// index passed to constructQuery.
		Object[] queryParams = Utils.mergeArrays(additionalQueryParams, new Object[] {null, idColumnName, resIdParam, parentIdParam, time[0], time[1]});
		Object[] attributeValues = null;
		try {
			String query = qC.constructQuery(attributeQueryKey, context, queryParams, additionalQueryParams.length);
			APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch attributeValues for resource {0} is {1}", new String[]{requestInfo.getResourceType().getName(), query});
			attributeValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching attributeValues for resource", e);
		}
		return attributeValues;
	}
	
	/**
	* Returns Processed ApdexInfo Object
	* @param apdex apdex object to be processed
	*/
	public static ApdexInfo processApdex(ApdexInfo apdex) {
		if(apdex!=null){
			// The total of the three counts is the divisor for every percentage.
			int count = (int)(apdex.getSatisfied()+apdex.getTolerating()+apdex.getFrustrated());
			// With no samples, null is returned instead of percentages.
			if(count<=0) return null;
			try {	
				// Apdex is rounded to three decimals, e.g. 0.87654 becomes round(876.54)/1000 =
				// 0.877.
				apdex.setApdex((Math.round(apdex.getApdex()*1000.0))/(1000*1.0));
				// Counts become percentages with one decimal: satisfied 3, tolerating 1,
				// frustrated 0 give count 4 and round(3000/4)/10 = 75.0, then 25.0 and 0.0.
				apdex.setSatisfied((Math.round((apdex.getSatisfied()*100.0*10)/(count)))/(10*1.0));
				apdex.setTolerating((Math.round((apdex.getTolerating()*100.0*10)/(count)))/(10*1.0));
				apdex.setFrustrated((Math.round((apdex.getFrustrated()*100.0*10)/(count)))/(10*1.0));
			} catch(Exception e){
				APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to process Apdex Values");
			}
		}
		return apdex;
	}
	
	/**
	* Returns List of Object Arrays appended with configuration info
	* @param rows List of object arrays to be appended with configuration info
	* @param rtype ResourceType
	* @param applicationId applicationId of the application to which configuration info is needed.
	*/
	public static List<Object[]> appendConfigurationInfo(List<Object[]> rows,ResourceType rtype, long applicationId) throws Exception{
		// Null or empty input returns null, not an empty list.
		if(rows!=null && rows.size()!=0){
			List<Object[]> rowsWithConfigData = new ArrayList<>();
			Map configData = rtype.getMetaInfoMap(applicationId);
			for(Object[] eachRow : rows){
				Object filledData[] = new Object[eachRow.length + 1];
				// Config is looked up by the string form of column 0 and placed in slot 0; the
				// original row shifts right by one, and a missing entry leaves null.
				filledData[0] = configData.get(String.valueOf(eachRow[0]));
				System.arraycopy(eachRow, 0, filledData, 1, eachRow.length);
				rowsWithConfigData.add(filledData);
			}
			return rowsWithConfigData;
		}
		return null;
	}
	
	/**
	* Returns DataTableType
	* @param rType ResourceType
	* @param metric attribute whose dataTable is to be fetched. [apdex/db]
	*/
	public static DataTableType getDataTableType(ResourceType rType,String metric) {
		DataTableType dataTableType = null;
		// Background transactions, transactions or traces, and DB operations each map to a fixed
		// table and ignore metric.
		if (rType.equals(ResourceType.BG_TRANSACTION)) {
			dataTableType = APMDataTableType.BGT_TIME_DATA;
		} else if (rType.equals(ResourceType.TRANSACTION) || rType.equals(ResourceType.TRACE)) {
			dataTableType = APMDataTableType.WT_APDEX_DATA;
		} else if (rType.equals(ResourceType.DBOPERATION)) {
			dataTableType = APMDataTableType.DBO_TIME_DATA;
		} else {
			// For every other type, metric "db" (any case) picks instance DB time data and any
			// other value picks instance apdex data.
			if (metric.equalsIgnoreCase("db")) {
				dataTableType = APMDataTableType.INS_DB_TIME_DATA;
			} else {
				dataTableType = APMDataTableType.INS_APDEX_DATA;
			}
		}
		return dataTableType;
	}
	
	/**
	* Returns ParentId Param which is used in query execution
	* @param requestInfo object having resourceId, parentId and scope
	*/
	public static Object getParentIdParam(RequestInfo requestInfo) {
		// When scope equals resource type the resource itself is the parent filter; otherwise the
		// stored parent id is used.
		long parentId = requestInfo.getScope().equals(requestInfo.getResourceType()) ? requestInfo.getResourceId() :requestInfo.getParentId();
		Object parentIdParam = parentId;
		// Under application scope the id is replaced by a CSV of that application's instance ids,
		// so queries filter by instances.
		if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
			Long[] instanceIds = APMInsightDBUtil.getApplicationInfo(parentId).getInstanceIds();
			parentIdParam = StringUtils.getAsCSV(instanceIds, false);
		}
		return parentIdParam;
	}
}
