/*
 * Builds thread-profile data for the client API from one of two sources, chosen by the request's
 * applogs_data flag: SQL trace-info tables or an app-logs trace store. List calls return one row
 * per profile, made of source-specific leading columns followed by five values parsed from a JSON
 * parameters string. The dump call loads trace metadata and reads the stored trace file for the
 * instance. It merges the parsed parameters into the metadata and, when the stored profiled trace
 * is a flat array, rebuilds it as a nested stack tree and writes it back to the file. The list
 * call sets table and data types on a clone of the partition context, while the automation calls
 * set them on the request's own context.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadProfileDataHelper extends BaseDataHelper{
	
	/**
	 * Returns the app-logs rows when applogs_data is true; otherwise it builds a TRACE_INFO meta
	 * query bounded by the request's time pair and the processed parent id.
	 */
	public static List<List> getAllThreadProfileDetails(long parentId,RequestInfo requestInfo) throws Exception{
		if(((Boolean) requestInfo.getCustom("applogs_data"))) {
			return getAllThreadProfileDetailsFromAppLogs(requestInfo);
		}
		PartitionContext context = requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		String parentIdParam = processParamsForApp(parentId,requestInfo);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
		// Positional values for the query template: an unused leading slot, then the parent id
		// parameter, then the window start and end.
		Object[] queryParams = {null,parentIdParam,timeWindow[0],timeWindow[1]};
		String query = qC.constructQuery("get.allthreadprofiles", context, queryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);

		return getQueryResult(query,limit);

	}
	
	/**
	 * A non-positive limit falls back to 50 rows; for example, a list size of 0 queries 50. Any
	 * query failure is logged and yields an empty JSONArray, so callers get an empty list rather
	 * than an exception.
	 */
	private static List<List> getQueryResult(String query, int limit) {
		try {
			List<Object[]> resultSet = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (limit > 0 ? limit : 50 ), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null , SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter() );
			return processResultSet(resultSet);
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.WARNING,"ThreadProfileDataHelper : Unable to retrieve thread profile information.",e);
			return new JSONArray();
		}
	}

	/**
	 * Each row needs at least six columns. The first four are copied as they are, the fifth is
	 * converted to a long, and the sixth holds the parameters string. An exception stops the loop,
	 * so the rows already built are still returned.
	 */
	private static List<List> processResultSet(List<Object[]> resultSet) {
		List threadProfileList = new ArrayList();
		try {
			for(Object[] data : resultSet){
				List threadProfileMetrics = new ArrayList();
				threadProfileMetrics.add(data[0]);
				threadProfileMetrics.add(data[1]);
				threadProfileMetrics.add(data[2]);
				threadProfileMetrics.add(data[3]);
				threadProfileMetrics.add(StringUtils.getAsLong(data[4]));
				parseAndAppendAdditionalMetrics(castAndFormatParameterString(data[5]), threadProfileMetrics);
				threadProfileList.add(threadProfileMetrics);
				
			}
		}
		catch(Exception e) {
			APMInsightLogger.getClientLogger().log(Level.WARNING,"ThreadProfileDataHelper : Unable to process thread profile information.",e);
		}
		return threadProfileList;
	}
	
	/**
	 * Appends Count, minCpu, maxCpu, minMem and maxMem as longs, in that order. If parsing or
	 * conversion fails, the row keeps only the values appended before the failure, so its length
	 * can vary.
	 */
	private static void parseAndAppendAdditionalMetrics(String parametersString, List threadDetails) {
		try {
			JSONParser parser = new JSONParser();
			JSONObject parametersJson = (JSONObject) parser.parse(parametersString);
			threadDetails.add(StringUtils.getAsLong(parametersJson.get("Count"))); 
			threadDetails.add(StringUtils.getAsLong(parametersJson.get("minCpu"))); 
			threadDetails.add(StringUtils.getAsLong(parametersJson.get("maxCpu"))); 
			
			threadDetails.add(StringUtils.getAsLong(parametersJson.get("minMem"))); 
			threadDetails.add(StringUtils.getAsLong(parametersJson.get("maxMem"))); 
		}catch(Exception e) {
			APMInsightLogger.getClientLogger().log(Level.WARNING,"ThreadProfileDataHelper:getParametersAsJSON : Unable to parse parameters.",e);
		}
	}

	/**
	 * Builds the app-logs query for the traces store, sorts it by CPU time descending, and
	 * requests the range "1-limit"; a limit of 20 asks for entries 1-20.
	 */
	private static List<List> getAllThreadProfileDetailsFromAppLogs(RequestInfo requestInfo) throws Exception {
		int limit = requestInfo.getListSize();
		limit = limit > 0 ? limit : 50;
		Object[] queryParams = {"s247apmtraces",ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
		String query = SQLQueryAPI.getSQLString("logs.get.thread.profiles", queryParams);
		query += " sort " + APMInsightConstants.APM_APPLOG_KEYS.cputime.name() + " DESC";
		List<List> threadProfilesList = new ArrayList<>();
		JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query,requestInfo.getTimePair(), "1-" +limit); //No i18n
		// A null or empty result leaves the empty list in place.
		if(queryResult != null && queryResult.size() > 0){
			threadProfilesList = processResultJson(queryResult);
		}
		return threadProfilesList;
	}

	/**
	 * Row layout: collection time, a composite id, instance id, raw CPU time, allocated memory as
	 * a long, then the five parameter values.
	 */
	private static List<List> processResultJson(JSONArray logsResult) {
		List<List> threadProfileList = new ArrayList<>();
		for (Object eachData : logsResult){
			JSONObject eachProfile = (JSONObject)eachData;
			List<Object> threadDetails = new ArrayList<>();
			Object txnId = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
			Object collectionTime = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
			Object insId = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()));

			threadDetails.add(collectionTime);
			// The composite id joins instance, transaction and time with underscores; instance 7,
			// transaction 42 and time 1000 give "7_42_1000".
			threadDetails.add(insId + "_" + txnId + "_" + collectionTime);//No I18N
			threadDetails.add(insId);
			threadDetails.add(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.cputime.name()));
			threadDetails.add(StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name()))); //No I18N
			parseAndAppendAdditionalMetrics((String) eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.parameters.name()), threadDetails);
			threadProfileList.add(threadDetails);

		}
		return threadProfileList;
	}

	/**
	 * Exceptions inside the try are logged, and whatever was put into the result so far is
	 * returned, which may be an empty object.
	 */
	public static JSONObject getThreadDumpDetails(long parentId, RequestInfo requestInfo) {
		JSONObject json = new JSONObject();
		String traceInfoId = requestInfo.getCustom("traceInfoId").toString();
		try{
			long applicationId = requestInfo.getApplicationId();
			Map threadDumpInfo = ((boolean) requestInfo.getCustom("applogs_data")) ? getTraceDetailsFromAppLogs(traceInfoId, applicationId) : getTraceDetails(traceInfoId, applicationId, requestInfo.getTimePair());

			long instanceId = StringUtils.getAsLong(threadDumpInfo.get("instanceid"));
   			InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
			// An unknown instance gets an empty object, so callers always find the instanceInfo
			// key.
			threadDumpInfo.put("instanceInfo",iInfo == null ? new JSONObject() : iInfo.getDataAsJSON());
			JSONArray threadDumpArray = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, threadDumpInfo);
			// The parameters entry is removed and its keys are merged into the info map, so values
			// such as Count sit beside instanceid.
			if(threadDumpInfo.get("parameters") != null){
				JSONParser parser = new JSONParser();
				JSONObject parametersJson = (JSONObject) parser.parse(castAndFormatParameterString(threadDumpInfo.remove("parameters")));
				threadDumpInfo.putAll(parametersJson);
			}
			// Only the first stored entry is read, and output is filled only when it has a
			// threadDump key.
			if(threadDumpArray.size()>0){
				JSONParser parser = new JSONParser();
				JSONObject threadDumpJson = (JSONObject) parser.parse(threadDumpArray.get(0).toString());
				if(threadDumpJson.containsKey("threadDump")){ //No I18N
					JSONArray threadDumpDetails = (JSONArray) threadDumpJson.get("threadDump"); //No I18N
					json.put("thread_dump",threadDumpDetails); //No I18N
					json.put("thread_dump_info",threadDumpInfo); //No I18N
					// Version 2 marks entries that also carry profiledTrace; without it the
					// version is 1.
					json.put("thread_dump_version", (threadDumpJson.containsKey("profiledTrace")) ? 2 : 1); //No I18N
					// A tree stored as an object is returned directly, and a missing key yields
					// null. A flat array fails the cast and is handled in the catch.
					try{
						JSONObject profiledTrace = (JSONObject) threadDumpJson.get("profiledTrace"); //No I18N
						json.put("thread_profile_trace",profiledTrace); //No I18N
					}catch(ClassCastException e) {
						//Flat trace array in a stored file: convert it to a stack tree and rewrite the file
						JSONArray traceArray = new JSONArray();
						JSONObject traceContent = new JSONObject();
						JSONArray profiledTrace = (JSONArray) threadDumpJson.get("profiledTrace"); //No I18N
						JSONObject traceStackTree = constructLinerToStackTree(profiledTrace);
						traceContent.put("profiledTrace",traceStackTree);
						traceContent.put("threadDump",threadDumpDetails);
						traceArray.add(traceContent);
						// The info map must hold instanceid, transactionid and collectiontime as
						// Long values, because of the casts here.
						String filePath = getTraceFilePath((Long) threadDumpInfo.get("instanceid"), (Long)threadDumpInfo.get("transactionid"), (Long) threadDumpInfo.get("collectiontime"));
						InsightUtilApi.writeDataIntoFile(filePath,traceArray.toJSONString(),true);
						json.put("thread_profile_trace",traceStackTree); //No I18N
					}
				
				}
			}
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.WARNING,"ThreadProfileDataHelper : Unable to retrieve stack trace information.", e);
		}
		return json;
	}
	
	private static String getTraceFilePath(long instanceId, long transactionId, long snapshotTime) {
		// The directory name is the snapshot time formatted with TRACE_DIR_FMT, and the file name
		// is instance_transaction_time.json; for example, 7, 42 and 1000 give 7_42_1000.json under
		// that directory.
		String dateDir = APMInsightConstants.TRACE_DIR_FMT.format(new Date(snapshotTime));
		String filePath = dateDir + File.separator + instanceId + '_' + transactionId + '_' + snapshotTime +  ".json" ;
		// Every single backslash in the path becomes two.
		filePath = filePath.replaceAll("\\\\","\\\\\\\\"); //No I18N
		return filePath;
	} 
	
	/**
	 * Each array element carries index, parent, method_name, line and call_percent. Nodes are kept
	 * in a map by index and attached to their parent's children, so a parent must come before its
	 * children in the array, or the parent lookup fails.
	 */
	private static JSONObject constructLinerToStackTree(JSONArray stackArray) {
		JSONObject result=new JSONObject();
		for(int i=0; i < stackArray.size(); i++) {
			JSONObject eachChild=(JSONObject)stackArray.get(i);
			Long parentId = (Long)eachChild.get("parent");
			Long index=(Long)eachChild.get("index");
			JSONObject traceChild=new JSONObject();
			traceChild.put("name", eachChild.get("method_name"));
			traceChild.put("line", eachChild.get("line"));
			traceChild.put("cpc", eachChild.get("call_percent"));
			traceChild.put("children",new JSONArray());
			// Parent 0 marks a root that is only stored. For a repeated index, the new node is
			// still added to its parent, but the map keeps the first node, so later children
			// attach to that one.
			if(result.containsKey(index)==false) {
		if(parentId!=0)
			{
				JSONObject parent=(JSONObject)result.get(parentId);
				JSONArray children=(JSONArray)parent.get("children");
				children.add(traceChild);
			}
		result.put(index,traceChild);
		
			}
			else
			{
				JSONObject parent=(JSONObject)result.get(parentId);
				JSONArray children=(JSONArray)parent.get("children");
				children.add(traceChild);
				
			}
			
		}
		// Keys come from the JSON as Long values, so the long literal is needed for the lookup to
		// match. The result is null when no node has index 1.
		return (JSONObject)result.get(1l); // the collection of objects stored here always starts with index 1, so this is taken here

}
	
	/**
	 * Selects the per-instance query with the scope id, or for application scope the
	 * per-application query without it. Both queries are bounded by the request's time pair.
	 */
	public static List<Object[]> getAutomationThreadDumpList(RequestInfo rInfo) throws Exception { 
		PartitionContext context = rInfo.getPartitionContext();
		context.setDataTableType(APMDataTableType.TRACE_INFO); 
		context.setDataType(DataType.META); 
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, rInfo.getApplicationId()), rInfo.getTimePair());
		String queryKey = "get.threaddump.byins";
		Long[] timePair = rInfo.getTimePair();
		Object[] queryparams = {null, rInfo.getScopeId(), timePair[0], timePair[1]};
		if(rInfo.getScope().equals(ResourceType.APPLICATION)){
			queryKey = "get.threaddump.byapp";
			queryparams = new Object[]{null,timePair[0], timePair[1]};
		}
		String query = qC.constructQuery(queryKey, context, queryparams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch thread_dump list sql: " + query);
		return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	}
	
	public static Object[] getThreadDumpFileRow(RequestInfo rInfo, Long collectionTime) { 
		PartitionContext context = rInfo.getPartitionContext();
		context.setDataTableType(APMDataTableType.TRACE_INFO); 
		context.setDataType(DataType.META);
		// Both ends of the window equal the collection time, so the lookup targets one snapshot
		// instant.
		Long[] time =  {collectionTime,collectionTime};
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, rInfo.getApplicationId()), time);
		try {
			String sql = qC.constructQuery("get.threaddump.file.byins", context, new Object[]{null, rInfo.getScopeId(), collectionTime});
			APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch dump info is " + sql);
			// Failures are logged and null is returned.
			return SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "exception while fetching thread dump info ", e);
		}
		return null; 
	}

}
