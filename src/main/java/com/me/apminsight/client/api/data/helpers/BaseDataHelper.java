/*
 * Reads monitoring metrics from raw-data partition tables and shapes the rows into maps and JSON
 * for API responses. The metrics are apdex, response time, exceptions, HTTP bytes, CPU, counts,
 * traces and events. Most methods follow one path: set a table type on a PartitionContext, get its
 * RAW lookup info, build an APMInsightQueryConstructor over the request's time pair, fill a
 * positional parameter array for a named query, and run it through SQLQueryAPI on the raw-data
 * adapter. Many methods write to the shared RequestInfo (application id, sub-resources, partition
 * context), so later calls on that object see those changes. Row shaping depends on fixed column
 * positions, and most failures are logged and turned into empty, null or partial results.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.ExceptionInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.APMInsightConstants;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The class holds no fields; each method is static and works only on its arguments and on the
 * RequestInfo it is handed.
 */
public class BaseDataHelper implements APMInsightAPIConstants {

	/**
	 * Returns apdex/RT rows keyed by the value in column 1 for the application's instances, then
	 * pads the map so each expected id has an entry. An APPLICATION request guarantees a key for
	 * the application id; any other request guarantees one for each instance id. Unlike most
	 * helpers here, query failures are thrown to the caller, not logged.
	 */
	protected static Map<Long, Object> getApdexAndRTDataRows(ApplicationInfo appInfo, RequestInfo requestInfo, String queryName) throws Exception {
		// This overwrites the table type on the request's own context, so a caller reusing
		// requestInfo afterwards sees INS_APDEX_DATA.
		requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_APDEX_DATA);
		PartitionContext context = requestInfo.getPartitionContext();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		Long time[] = requestInfo.getTimePair();
		// For SELECTED_DAY and CUSTOM_RANGE the interval in minutes is computed from the actual
		// time pair. Every other window uses its own fixed interval. The same rule is repeated
		// wherever an interval is needed in this class.
		int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(time);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);

		Long[] instanceIds = appInfo.getInstanceIds();
		Map<Long, Object> rows = new HashMap<>();
		if (instanceIds != null && instanceIds.length > 0) {
			// Each query in this class has a null at the position passed as the table index (here
			// 3). Callers keep the two in step, so adding or removing a parameter means moving
			// both.
			Object[] queryParams = {timeInterval, timeInterval, timeInterval, null, StringUtils.getAsCSV(instanceIds, false), appInfo.getApplicationId(), time[0], time[1]};
			String query = qC.constructQuery(queryName, context, queryParams, 3);
			APMInsightLogger.getClientLogger().log(Level.FINER, "Query to fetch ApdexAndRTValues is \n" + query);
			// Only rows the query returns appear here; ids with no data are added as null keys
			// below.
			rows = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched ApdexAndRTValue rows are "+rows);
		}

		// Missing ids get a null value rather than being absent. For example, an APPLICATION
		// request with no data rows returns a map holding only the application id mapped to null.
		Long[] ids = requestInfo.getResourceType().equals(ResourceType.APPLICATION) ? new Long[] { appInfo.getApplicationId() } : instanceIds;
		for (Long id : ids) {
			if (!rows.containsKey(id)) {
				rows.put(id, null);
			}
		}
		return rows;
	}

	/**
	 * This method will return Apdex and RT Data of all the
	 * instances of all the applications.
	 * 
	 * @param eachAppInfos
	 * @param requestInfo
	 * @param asJSON
	 * @param allPartitionInfoMap
	 * @return Apdex and RT Data against instance Ids
	 */
	public static Map<Long, Object> getApdexAndRtValuesForInstances(List<ApplicationInfo> eachAppInfos, RequestInfo requestInfo, boolean asJSON, Map<Long, List<String>> allPartitionInfoMap) {
		String queryKey = "get.apdexrtvalues.forins";
		List<String> queryList = new ArrayList<>();
		List<Long> instanceIds = new ArrayList<>();
		Map<Long, Object> rows = new HashMap<>();
		// getQueryForApdex reads the application id and sub-resources from requestInfo, so both
		// are set per application before its query is built. Applications with a null or empty
		// partition list add no query.
		for(ApplicationInfo appInfo : eachAppInfos) {
			requestInfo.setApplicationId(appInfo.getApplicationId());
			requestInfo.setSubResources(appInfo.getInstanceIdsAsList());
			instanceIds.addAll(appInfo.getInstanceIdsAsList());
			List<String> tableNames = allPartitionInfoMap.get(appInfo.getApplicationId());
			if(tableNames != null && !tableNames.isEmpty()) {
				String query = getQueryForApdex(requestInfo,queryKey,tableNames.toArray(new String[tableNames.size()]));
				queryList.add(query);
			}
		}
		try {
			// All per-application queries run as one union query. Any failure is logged at FINE
			// and leaves the returned map empty.
			String unionQuery = StringUtils.getUnionQuery(queryList);
			Map<Long,Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			rows.putAll(apdexValues) ;
		}
		catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.FINE,"exception while fetching list of instances apdex values",e);	
		}
		return rows;
	}
	
	/**
	 * Reads app-param metric values for the given param ids, keyed by column 1. It replaces the
	 * request's partition context with a fresh one for applicationId, so requestInfo keeps that
	 * context afterwards. An empty id list returns an empty map without querying, and a query
	 * failure is logged at SEVERE with the map still empty.
	 */
	public static  Map<Long, Object> getMetricDataForAppParam(List<Integer> paramIds, RequestInfo requestInfo, Long applicationId) {
		Map<Long, Object> data = new HashMap<>();
		PartitionContext context = new PartitionContext(applicationId);
		requestInfo.setPartitionContext(context);
		requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_PARAM_DATA);
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, requestInfo.getTimePair());
		if (!paramIds.isEmpty()) {
			// Layout: table slot, param id CSV, start time, end time; the table slot is index 0 to
			// match the call below.
			Object queryParams[] = {null, StringUtils.getAsCSV(paramIds, false), requestInfo.getStartTime(), requestInfo.getEndTime()};
			try {
				String query = qC.constructQuery("get.paramvalue.data", context, queryParams,0);
				data = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

			} catch (Exception e) {
				APMInsightLogger.getClientLogger().log(Level.SEVERE, "exception while fetching metrics for app param monitor for " + applicationId, e);
			}
		}
		return data;
	}

	/**
	 * This method will return Apdex and RT Data of the given web
	 * and background Transaction Monitors.
	 * 
	 * @param webTxnIds
	 * @param bgTxnIds
	 * @param requestInfo
	 * @param asJSON
	 * @return Apdex and RT Data against transaction Ids
	 */
	public static Map<Long, Object> getApdexAndRtValuesForTransactions(List<Long> webTxnIds, List<Long> bgTxnIds, RequestInfo requestInfo, boolean asJSON) {
		// Web and background transactions are looked up separately, with their own table type and
		// query key, and then merged into one map. Because the background results are added
		// second, they win if an id appears in both lists. Sub-resources on requestInfo are
		// overwritten, first with webTxnIds and then with bgTxnIds when that list is non-empty.
		Map<Long, Object> rows = new HashMap<>();
		PartitionContext context = new PartitionContext(requestInfo.getApplicationId());
		Long[] timeWindow = requestInfo.getTimePair();
		if (!webTxnIds.isEmpty()) {
			List<String> queryList = new ArrayList<>();
			requestInfo.setSubResources(webTxnIds);
			context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
			// The local context is used only to list the partition tables for the time pair.
			// getQueryForApdex builds its own context from the request's resource type.
			String[] tableNames = DefaultPartitionHandler.getTables(context, timeWindow[0], timeWindow[1]);
			if (tableNames != null && tableNames.length > 0) {
				String query = getQueryForApdex(requestInfo, "get.apdexrtvalues.fortxn", tableNames);
				queryList.add(query);
			}
			try {
				String unionQuery = StringUtils.getUnionQuery(queryList);
				Map<Long, Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
				rows.putAll(apdexValues);
			} catch (Exception e) {
				APMInsightLogger.getClientLogger().log(Level.FINE, "Exception while fetching apdex values for transaction monitors", e);
			}
		}
		if (!bgTxnIds.isEmpty()) {
			List<String> queryList = new ArrayList<>();
			requestInfo.setSubResources(bgTxnIds);
			context.setDataTableType(APMDataTableType.BGT_TIME_DATA);
			String[] tableNames = DefaultPartitionHandler.getTables(context, timeWindow[0], timeWindow[1]);
			if (tableNames != null && tableNames.length > 0) {
				String query = getQueryForApdex(requestInfo, "get.apdexrtvalues.forbgtxn", tableNames);
				queryList.add(query);
			}
			try {
				String unionQuery = StringUtils.getUnionQuery(queryList);
				Map<Long, Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
				rows.putAll(apdexValues);
			} catch (Exception e) {
				APMInsightLogger.getClientLogger().log(Level.FINE, "Exception while fetching apdex values for transaction monitors", e);
			}
		}
		return rows;
	}

	/**
	 * Defaults to JSON output.
	 */
	public static Map<String, Object> getApdexAndRTvalues(long resId, RequestInfo requestInfo) {
		return getApdexAndRTvalues(resId, requestInfo, true);
	}
	
	/**
	 * Counts transactions per response-time range given as JSON of the form {"data": [[lo, hi],
	 * ...]}. Each pair becomes a CASE branch labelled "lo - hi", and one ELSE branch is labelled
	 * with the last pair's upper bound. For example, [[0,100],[100,500]] yields WHEN ... BETWEEN 0
	 * AND 100 THEN '0 - 100', WHEN ... BETWEEN 100 AND 500 THEN '100 - 500', ELSE '>500'. The
	 * result keeps the input order of the ranges.
	 */
	public static Map<String, List<Object[]>> getTxnCountByRt(RequestInfo requestInfo, String jsonInput) {
		String content = "WHEN responsetime BETWEEN INITIAL AND FINAL THEN 'INITIAL - FINAL'";
		String end = "ELSE '>FINAL'";
		StringBuilder dynamicQuery = new StringBuilder("");
		JSONParser parser = new JSONParser();
		List dataAsList = null;
		try {
			// A parse failure is logged at SEVERE and leaves dataAsList null.
			Map payLoadObj = (Map) parser.parse(jsonInput);
			dataAsList = (List) payLoadObj.get("data");
		} catch (ParseException e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while parsing range input", e);
		}
		List data = null;
		Map<String, List<Object[]>> rangeSet = new LinkedHashMap<>();
		for (int i = 0; i < dataAsList.size(); i++) {
			List<Object[]> finalData = new ArrayList<>();
			data = (List)dataAsList.get(i);
			data = Arrays.asList(new BigDecimal(data.get(0).toString()), new BigDecimal(data.get(1).toString())); // the bounds go into the query as text: numbers only
			// INITIAL is replaced before FINAL; the replacements are plain numeric strings, so
			// they carry no regex-special replacement characters.
			String temp = content.replaceAll("INITIAL", data.get(0).toString());
			temp = temp.replaceAll("FINAL", data.get(1).toString());
			dynamicQuery.append(temp + "\n");
			// Each range starts with an empty list, so ranges that match no rows still appear in
			// the result.
			rangeSet.put(data.get(0).toString() + " - " + data.get(1).toString(), finalData);
		}
		// After the loop, data holds the last pair, so the ELSE label uses its upper bound: 500 in
		// the example above.
		dynamicQuery.append(end.replaceAll("FINAL", data.get(1).toString()));
		List<Object[]> resultData = getCountData(requestInfo, "get.txncount.byrt", dynamicQuery.toString());
		for (Object[] row : resultData) {
			// Column 2 (row[1]) carries the range label. Rows labelled by the ELSE branch, such as
			// '>500', have no key in rangeSet and are dropped.
			if (rangeSet.get(row[1].toString()) != null) {
				rangeSet.get(row[1].toString()).add(row);
			}
		}
		return rangeSet;
	}

	/**
	 * Runs the request-versus-error count query without a CASE fragment; getCountData picks the
	 * apdex table for the resource type.
	 */
	public static List<Object[]> getReqVsErrCount(RequestInfo requestInfo) {
		return getCountData(requestInfo, "get.req.vs.errcount", null);
	}

	/**
	 * Runs a time-bucketed count query and returns all rows, or null if building or running the
	 * query fails. The range-count key reads TRACE_INFO; every other key reads the resource type's
	 * apdex table. The shared context's table type is overwritten either way.
	 */
	public static List<Object[]> getCountData(RequestInfo requestInfo, String queryKey, String dynamicQuery) {
		List<Object[]> data = null;
		PartitionContext context = requestInfo.getPartitionContext();
		// A substring match, so any key containing this text also selects TRACE_INFO.
		if(queryKey.contains("get.txncount.byrt")) {
			context.setDataTableType(APMDataTableType.TRACE_INFO);
		}
		else {
			context.setDataTableType(getDataTableType(requestInfo.getResourceType(), "apdex"));
		}
		Long[] timeWindow = requestInfo.getTimePair();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
		int tableIndex = 0;
		Object queryParams[] = null;
		// The bucket format follows the context's data type: minutes for RAW or unset data, hours
		// for HOURLY and days for DAILY. This keeps buckets no finer than the stored data.
		String dateFormat = "%Y-%m-%d %H:%i";
		if (context.getDataType() != null) {
			if (context.getDataType().equals(DataType.HOURLY)) {
				dateFormat = "%Y-%m-%d %H";
			} else if (context.getDataType().equals(DataType.DAILY)) {
				dateFormat = "%Y-%m-%d";
			}
		}
		// Without a fragment the layout is format, table, parent id, start, end, format, with the
		// table at 1. With a fragment, the fragment is added at both ends, which shifts the table
		// slot to 2.
		if (dynamicQuery == null) {
			queryParams = new Object[] { dateFormat, null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], dateFormat };
			tableIndex = 1;
		} else {
			queryParams = new Object[] { dynamicQuery, dateFormat, null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], dynamicQuery, dateFormat };
			tableIndex = 2;
		}
		try {
			String query = qC.constructQuery(queryKey, context, queryParams, tableIndex);
			data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching transaction count", e);
		}
		return data;
	}

	/**
	 * Fetches one resource's apdex, RT, exception, bytes and CPU columns and shapes them through
	 * constructApdexAndRTData. No CPU usage is passed, so that key is null.
	 */
	public static Map<String, Object> getApdexAndRTvalues(long resId, RequestInfo requestInfo, boolean asJSON) {
		requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "apdex"));
		String queryKey = "get.apdexrtvalues.byid";
		Object apdex_rt_Values[] = getAttributeValues(queryKey, resId, requestInfo);
		return constructApdexAndRTData(apdex_rt_Values, null, asJSON);
	}

	/**
	 * This method will return Json converted Apdex and RT Data of all the
	 * applications.
	 * 
	 * @param eachAppInfos
	 * @param requestInfo
	 * @param asJSON
	 * @param allPartitionInfoMap
	 * @return An instance of Map<long, Map<String,Object>> containing
	 *         application id and Json object(s)
	 */
	public static Map<Long, Map<String, Object>> getApdexAndRtValuesByApplicationIds(List<ApplicationInfo> eachAppInfos, RequestInfo requestInfo, boolean asJSON, Map<Long, List<String>> allPartitionInfoMap) {
		// Builds one apdex/RT map per application from a single union query. An application whose
		// partition list is absent from allPartitionInfoMap gets no entry at all. One with an
		// empty list gets an empty map, and one with tables gets a map built from its result row.
		String queryKey = "get.apdexrtvalues.byid";
		List<String> queryList = new ArrayList<>();
		Object[] apdex_rt_values;
		Map<Long,Map<String,Object>> apdexValues = new HashMap<>();
		for(ApplicationInfo appInfo : eachAppInfos) {
			long appId = appInfo.getApplicationId();
			requestInfo.setApplicationId(appId);
			requestInfo.setSubResources(appInfo.getInstanceIdsAsList());
			List<String> tableNames = allPartitionInfoMap.get(appId);
			if(tableNames != null && !tableNames.isEmpty()) {
				String query = getQueryForApdex(requestInfo,queryKey,tableNames.toArray(new String[tableNames.size()]));
				queryList.add(query);
			}
			else if(tableNames != null){
				// Putting the empty map here also marks this application as already handled for
				// the row-matching loop below.
				apdexValues.put(appId, new HashMap<>());
			}
		}
		try {
			String unionQuery = StringUtils.getUnionQuery(queryList);
			int index = 0;
			// Result rows are matched to applications purely by order, one row per queried
			// application. For example, with apps A (tables), B (empty list) and C (tables), A
			// takes row 0, B keeps its empty map and C takes row 1.
			List<Object[]> apdex_rt_values_list = SQLQueryAPI.getAsListOfArray(unionQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			for(ApplicationInfo appInfo : eachAppInfos) {
				// This selects exactly the applications that contributed a query, in the same
				// order they were added to queryList.
				if(allPartitionInfoMap.containsKey(appInfo.getApplicationId()) && !apdexValues.containsKey(appInfo.getApplicationId())) {
					apdex_rt_values = apdex_rt_values_list.get(index++);
					apdexValues.put(appInfo.getApplicationId(),constructApdexAndRTData(apdex_rt_values,null,asJSON));
				}
			}
		}
		catch (Exception e) {
			// A failure here, including too few rows for the queried applications, is logged at
			// FINE. The method then returns only the entries filled so far.
			APMInsightLogger.getClientLogger().log(Level.FINE,"exception while fetching list of applications apdex values",e);	
		}
		return apdexValues;
	}

	/**
	 * Builds, without running it, the apdex/RT query for the request's application over the given
	 * tables. The query text is returned; an empty string comes back if construction failed. The
	 * context comes from getAllPartitionContexts, which sets the table type from the resource
	 * type.
	 */
	public static String getQueryForApdex(RequestInfo requestInfo,String attributeQueryKey, String[] tableNames) {
		Long[] time = requestInfo.getTimePair();
		List<PartitionContext> contexts = getAllPartitionContexts(requestInfo, Arrays.asList(requestInfo.getApplicationId()), time);
		PartitionContext context = contexts.get(0);
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
		Object resIdParam = getResourceIdParam(requestInfo);
		Object parentIdParam = getParentIdParam(requestInfo);
		String idColumnName = context.getDataTableType().getIdColumnName();
		// The marker value is replaced by the table's id column name, which goes into the query in
		// place of a literal id.
		if (resIdParam.equals(RequestInfo.VALUE_AS_VARIABLENAME)) { //No I18N
			resIdParam = idColumnName;
		}
		TimeWindow tw = requestInfo.getTimeWindow();
		// Interval rule as in the other helpers: computed from the time pair for selected-day and
		// custom ranges.
		int timeInterval = !tw.equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? tw.getTimeIntervalInMinutes() : tw.getTimeIntervalInMinutes(time);
		String query = "";
		try {
			Object queryParams[] = null;
			if (requestInfo.getResourceType().equals(ResourceType.INSTANCE)) {
				
				// If no sub-resources are set on the request, all instances of the application are
				// used.
				List<Long> instanceIds = requestInfo.getSubResources() != null ? requestInfo.getSubResources() : APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId()).getInstanceIdsAsList();
				queryParams = new Object[] { timeInterval, timeInterval, timeInterval, null, StringUtils.getAsCSV(instanceIds, false), parentIdParam, time[0], time[1] };
				query = qC.constructQuery(attributeQueryKey, tableNames, queryParams, 3, null);
			}
			else if (requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) {
				// Key-transaction layout: interval, table slot at 1, transaction id CSV, start,
				// end.
				queryParams = new Object[] { timeInterval, null, StringUtils.getAsCSV(requestInfo.getSubResources(), false), time[0], time[1] };
				query = qC.constructQuery(attributeQueryKey, tableNames, queryParams, 1, null);
			}
			else {
				// Default layout: three intervals, table slot at 3, id column name, resource id,
				// parent id, start, end.
				queryParams = new Object[] { timeInterval, timeInterval, timeInterval, null, idColumnName, resIdParam, parentIdParam, time[0], time[1] };
				query = qC.constructQuery(attributeQueryKey, tableNames, queryParams, 3, null);
			}
			// A single-table query is wrapped with the companion "<key>.union" query, so callers
			// get the same outer shape whether one or several tables were used.
			if(!query.contains("UNION ALL")) {
				query = GroupsDataHelper.getUnionQuery(Arrays.asList(query),attributeQueryKey+".union");
			}

			
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while constructing the query to fetch attributeValues", e);
			APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch attributeValues for resource {0} is {1}", new String[] { requestInfo.getResourceType().getName(), query });
		}
		return query;
	}

	/**
	 * Defaults to JSON output.
	 */
	public static Map<String, Object> constructApdexAndRTData(Object[] apdex_rt_values, Object cpuUsage) {
		return constructApdexAndRTData(apdex_rt_values, cpuUsage, true);
	}
	
	/**
	 * Splits one result row into named parts. A row of 12 or more columns is read as apdex in 0-3,
	 * response time in 4-9, exceptions in 10-11, CPU time in 12 and HTTP bytes in and out in
	 * 13-14. A row of 7 to 11 columns is read as response time in 0-5 and CPU time in 6. A null or
	 * shorter row gives an empty map. Each group is added only if at least one of its values is
	 * non-null.
	 */
	protected static Map<String, Object> constructApdexAndRTData(Object[] apdex_rt_values, Object cpuUsage, boolean asJSON) {
		Map<String, Object> apdexRTData = new HashMap<>();
		if (apdex_rt_values != null && apdex_rt_values.length >= 12) {
			Object[] apdex_values = Utils.spliceArray(apdex_rt_values, 0, 4);
			Object[] rt_values = Utils.spliceArray(apdex_rt_values, 4, 6);
			Object[] exception_values = Utils.spliceArray(apdex_rt_values, 10, 2);
			Object[] httpBytes_values = Utils.spliceArray(apdex_rt_values, 13, 2);

			if (!StringUtils.areAllNulls(apdex_values)) {
				ApdexInfo apdex = new ApdexInfo(apdex_values);
				apdex = processApdex(apdex);
				// If processApdex drops an apdex with zero counts, the key is still added with a
				// null value.
				apdexRTData.put(COMMON_DATA_KEYS.apdex_data.name(), asJSON && apdex != null ? apdex.getDataAsJSON(true) : apdex);
			}
			if (!StringUtils.areAllNulls(rt_values)) {
				RTInfo rt = new RTInfo(rt_values);
				apdexRTData.put(COMMON_DATA_KEYS.response_time_data.name(), asJSON ? rt.getDataAsJSON(true) : rt);
			}
			if (!StringUtils.areAllNulls(exception_values)) {
				ExceptionInfo excInfo = new ExceptionInfo(exception_values);
				apdexRTData.put(COMMON_DATA_KEYS.exception_info.name(), asJSON ? excInfo.getDataAsJSON(true) : excInfo);
			}
			if (!StringUtils.areAllNulls(httpBytes_values)) {
				// Once either byte value is present, a missing partner is reported as 0.0 instead
				// of null.
				apdexRTData.put(COMMON_DATA_KEYS.httpbytesin.name(), httpBytes_values[0] != null ? httpBytes_values[0] : 0.0d);
				apdexRTData.put(COMMON_DATA_KEYS.httpbytesout.name(), httpBytes_values[1] != null ? httpBytes_values[1] : 0.0d);
			}
			apdexRTData.put(COMMON_DATA_KEYS.cputime.name(), apdex_rt_values[12]);
			// CPU usage is stored even when null, so the key is present in both row shapes.
			apdexRTData.put(COMMON_DATA_KEYS.cpu_usage.name(), cpuUsage);
		} else if (apdex_rt_values != null && apdex_rt_values.length >= 7) {
			Object[] rt_values = Utils.spliceArray(apdex_rt_values, 0, 6);
			if (!StringUtils.areAllNulls(rt_values)) {
				RTInfo rt = new RTInfo(rt_values);
				apdexRTData.put(COMMON_DATA_KEYS.response_time_data.name(), asJSON ? rt.getDataAsJSON(true) : rt);
			}
			apdexRTData.put(COMMON_DATA_KEYS.cputime.name(), apdex_rt_values[6]);
			apdexRTData.put(COMMON_DATA_KEYS.cpu_usage.name(), cpuUsage);
		}
		return apdexRTData;
	}

	/**
	 * Uses whatever table type is already on the request's context. It returns null when there is
	 * no row or when all apdex counts are zero.
	 */
	public static ApdexInfo getApdexValues(long resId, RequestInfo requestInfo) {
		String queryKey = "get.apdexvalues.byid";
		Object[] apdexValues = getAttributeValues(queryKey, resId, requestInfo);
		if (apdexValues != null) {
			return processApdex(new ApdexInfo(apdexValues));
		}
		return null;
	}

	/**
	 * Chooses the query by resource type: database operations use get.rtvalues.byid, and every
	 * other type uses get.bgrtvalues.byid. For background transactions, column 6 is read as CPU
	 * time.
	 */
	public static RTInfo getResTimeValues(long resId, RequestInfo requestInfo) {
		requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "r_time"));
		ResourceType rType = requestInfo.getResourceType();
		String queryKey = rType.equals(ResourceType.DBOPERATION) ? "get.rtvalues.byid" : "get.bgrtvalues.byid";
		Object[] rtValues = getAttributeValues(queryKey, resId, requestInfo);

		if (rtValues != null) {
			RTInfo rtInfo = new RTInfo(rtValues);
			if (rType.equals(ResourceType.BG_TRANSACTION) && rtValues[6] != null) {
				rtInfo.setCpu(StringUtils.getAsDouble(rtValues[6]));
			}
			return rtInfo;
		}
		return null;
	}

	/**
	 * Runs a single-row attribute query for one resource and returns the first row, or null on
	 * failure. The parameter layout depends on the lookup info: apdex and web-transaction lookups
	 * take three intervals with the table at 3, and others take one interval with the table at 1.
	 */
	protected static Object[] getAttributeValues(String attributeQueryKey, long resId, RequestInfo requestInfo) {
		PartitionContext context = requestInfo.getPartitionContext();
		Long[] time = requestInfo.getTimePair();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
		Object resIdParam = getResourceIdParam(requestInfo);
		Object parentIdParam = getParentIdParam(requestInfo);
		String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
		// For a component, the single resource id is replaced by the ids of every component in the
		// application that shares its name, so the values cover all of them.
		if (requestInfo.getResourceType().equals(ResourceType.COMPONENT)) {
			long applicationId = requestInfo.getApplicationId();
			resIdParam = APMInsightDBUtil.getComponentIdsForType(applicationId, APMInsightDBUtil.getComponentNameById(applicationId, requestInfo.getResourceId()));
		}
		if (resIdParam.equals(RequestInfo.VALUE_AS_VARIABLENAME)) { //No I18N
			resIdParam = idColumnName;
		}
		TimeWindow tw = requestInfo.getTimeWindow();
		int timeInterval = !tw.equals(TimeWindow.SELECTED_DAY)&& !tw.equals(TimeWindow.CUSTOM_RANGE) ? tw.getTimeIntervalInMinutes() : tw.getTimeIntervalInMinutes(time);
		Object queryParams[] = null;
		int tableNameIndex = 1;
		// Plain substring tests on the lookup string; any lookup containing "wt" anywhere takes
		// the nine-parameter layout.
		if (lookupInfo.contains("ins_apdex") || lookupInfo.contains("wt")) { //No I18N
			queryParams = new Object[] { timeInterval, timeInterval, timeInterval, null, idColumnName, resIdParam, parentIdParam, time[0], time[1] };
			tableNameIndex = 3;
		} else {
			queryParams = new Object[] { timeInterval, null, idColumnName, resIdParam, parentIdParam, time[0], time[1] };
		}
		Object attributeValues[] = null;
		try {
			String query = qC.constructQuery(attributeQueryKey, context, queryParams, tableNameIndex);
			APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch attributeValues for resource {0} is {1}", new String[] { requestInfo.getResourceType().getName(), query });
			attributeValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching attributeValues for resource", e);
		}
		return attributeValues;
	}

	/**
	 * Treats an apdex with no samples as absent. Satisfied 3, tolerating 1 and frustrated 0 give
	 * 4, so the object is returned; 0+0+0 gives null. A null input is returned as is.
	 */
	protected static ApdexInfo processApdex(ApdexInfo apdex) {
		if (apdex != null) {
			int count = (int) (apdex.getSatisfiedCount() + apdex.getToleratingCount() + apdex.getFrustratedCount());
			if (count > 0) {
				return apdex;
			} else {
				return null;
			}
		} else {
			return apdex;
		}
	}

	/**
	 * Maps a resource type to its data table. The metric argument only matters for types not
	 * listed, such as applications and instances: "db" (any case) selects the instance DB-time
	 * table, and anything else selects the instance apdex table.
	 */
	public static DataTableType getDataTableType(ResourceType rType, String metric) {
		if (rType.equals(ResourceType.BG_TRANSACTION)) {
			return APMDataTableType.BGT_TIME_DATA;
		} else if (rType.equals(ResourceType.TRANSACTION) || rType.equals(ResourceType.TRACE)) {
			return APMDataTableType.WT_APDEX_DATA;
		} else if (rType.equals(ResourceType.DBOPERATION)) {
			return APMDataTableType.DBO_TIME_DATA;
		} else if (rType.equals(ResourceType.EXCEPTION) || rType.equals(ResourceType.HTTP)) {
			return APMDataTableType.ERRORS_RAW;
		} else if (rType.equals(ResourceType.COMPONENT)) {
			return APMDataTableType.COMPONENTDETAILS_DATA;
		}else if (rType.equals(ResourceType.APPPARAM) || rType.equals(ResourceType.APPPARAMVIEW)) {
			return APMDataTableType.INS_PARAM_DATA;
		}else {
			if(metric.equalsIgnoreCase("db")) {
				return APMDataTableType.INS_DB_TIME_DATA;
			}
			return APMDataTableType.INS_APDEX_DATA;
		}
	}

	/**
	 * The branch order matters. If the scope equals the resource type, the application id is used
	 * first, even when both are APPLICATION. Otherwise an APPLICATION scope uses the sub-resource
	 * parameter (with the true flag), a SERVERLESS scope uses the no-argument variant, and any
	 * other scope uses the scope id.
	 */
	public static Object getParentIdParam(RequestInfo requestInfo) {
		Object parentIdParam = null;
		if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
			parentIdParam = requestInfo.getApplicationId();
		} else if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
			return requestInfo.checkAndGetSubResourceParam(true); // No I18N
		} else if (requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
			return requestInfo.checkAndGetSubResourceParam();
		} else {
			parentIdParam = requestInfo.getScopeId();
		}
		return parentIdParam;
	}

	public static Object getResourceIdParam(RequestInfo requestInfo) {
		Object resIdParam = requestInfo.getResourceId();
		ResourceType scope = requestInfo.getScope();
		// Because && binds tighter than ||, this reads as "(scope equals resource type and is
		// APPLICATION) or resource id is 0". For example, resource id 0 with an INSTANCE scope
		// still returns the sub-resource parameter.
		if (scope.equals(requestInfo.getResourceType()) && scope.equals(ResourceType.APPLICATION) || requestInfo.getResourceId() == 0) {//No I18N
			return requestInfo.checkAndGetSubResourceParam(true);
		}
		return resIdParam;
	}

	/**
	 * An application scope returns all of the application's instance ids; any other scope returns
	 * just the scope id as a single-element array.
	 */
	public static Long[] getInstanceIds(RequestInfo requestInfo) {
		if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
			return APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId()).getInstanceIds();
		} else {
			return new Long[] { requestInfo.getScopeId() };
		}
	}

	/**
	 * Lists resources matching the given id list, optionally sorted and limited. An empty match
	 * list returns an empty list without querying. There are three parameter shapes: unsorted with
	 * a limit, unsorted without one, and sorted. Only the limited and sorted shapes pass extra
	 * parameters for the union wrapper.
	 */
	protected static List<Object[]> getResourcesAsListByAttribute(String queryKey, RequestInfo requestInfo, String matchTxnId) throws Exception {
		if (StringUtils.isEmptyString(matchTxnId)) {
			return new ArrayList<>();
		}
		PartitionContext context = requestInfo.getPartitionContext();
		String sortByAttribute = requestInfo.getAttribute();
		int listSize = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
		Object queryParams[] = null;
		Object unionQueryParams[] = null;
		int tableNameIndex = 0;
		Object parentIdParam = getParentIdParam(requestInfo);
		if (StringUtils.isEmptyString(sortByAttribute) && listSize > 0) {
			queryParams = new Object[] { null, parentIdParam, matchTxnId, timeWindow[0], timeWindow[1], listSize };
			unionQueryParams = new Object[] { null, listSize };
		} else if (StringUtils.isEmptyString(sortByAttribute)) {
			queryParams = new Object[] { null, parentIdParam, matchTxnId, timeWindow[0], timeWindow[1] };
		} else {
			String sortOrder = (String) requestInfo.getCustom("sort_order");
			// An explicit "sort_order" value wins. Otherwise APDEX sorts ascending, putting the
			// lowest scores first, and other attributes sort descending.
			sortOrder = !StringUtils.isEmptyString(sortOrder) ? sortOrder : (sortByAttribute.equalsIgnoreCase("APDEX") ? "ASC" : "DESC");
			// The throughput attribute name is mapped to the totalreqcount column, because the
			// attribute name itself is not a column.
			sortByAttribute = APMInsightAPIConstants.RequestAttributeType.throughput.name().equalsIgnoreCase(sortByAttribute) ? "totalreqcount" : sortByAttribute;
			queryParams = new Object[] { null, parentIdParam, matchTxnId, timeWindow[0], timeWindow[1], sortByAttribute, sortOrder };
			unionQueryParams = new Object[] { null, sortByAttribute, sortOrder };
		}
		if (queryKey.contains("throughput")) {
			int timeInterval = !requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(timeWindow);
			// Prepending the interval moves the null table slot from index 0 to index 1, which is
			// why the table index is set to 1 next.
			queryParams = ArrayUtils.insertElement(queryParams, timeInterval, 0);
			tableNameIndex = 1;
		}
		String query = qC.constructQuery(queryKey, context, queryParams, tableNameIndex, unionQueryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch resources as list sorted by attribute is \n" + query);
		// With a positive list size, the row limit is applied when the query runs, in addition to
		// any limit parameter passed above.
		if (listSize > 0) {
			return (List) SQLQueryAPI.executeQueryWithLimit(query, listSize, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} else {
			return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}
	}

	protected static List<Object> appendConfigurationInfo(List<Object[]> rows, RequestInfo rInfo) throws Exception {
		return appendConfigurationInfo(rows, rInfo, -1);
	}

	/**
	 * Turns query rows into JSON elements that combine each resource's configuration info with its
	 * metrics. Column 0 is the resource id. Rows whose id has no configuration entry are skipped,
	 * so the output can be shorter than the input. Traces are added only when traceLimit is
	 * positive.
	 */
	protected static List<Object> appendConfigurationInfo(List<Object[]> rows, RequestInfo rInfo, int traceLimit) throws Exception {
		ResourceType rtype = rInfo.getResourceType();
		Long applicationId = rInfo.getApplicationId();
		boolean trace = traceLimit > 0;
		List<Object> rowsWithConfigData = new ArrayList<Object>();
		if (rows == null || rows.size() == 0) {
			return rowsWithConfigData;
		}
		Map configData = rtype.getMetaInfoMap(applicationId);
		for (Object[] eachRow : rows) {
			JSONObject eachElementData = new JSONObject();
			Long uniqueId = StringUtils.getAsLong(eachRow[0]);
			Object info = rtype.getMetaInfo(configData, uniqueId, applicationId);
			if (info == null) {
				continue;
			} // This will happen when config has changed but records are still
				// available
			eachElementData.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) info).getDataAsJSON(true));
			// Rows of up to six columns are summary rows: column 1 is the value, and groups also
			// get an error percentage.
			if (eachRow.length <= 6) {
				eachElementData.put(COMMON_DATA_KEYS.value.name(), eachRow[1]);
				if (rInfo.isGroup()) {
					// The error share is col4 / (col4 + col2) * 100, rounded to one decimal place.
					// For example, col4=5 and col2=15 gives round(5000/20)=250, which becomes
					// 25.0. Zero or negative error counts give 0.
					eachElementData.put(COMMON_DATA_KEYS.errors.name(), StringUtils.getAsDouble(StringUtils.getAsDouble(eachRow[4]) <= 0 ? 0 : (Math.round(StringUtils.getAsDouble(eachRow[4]) * 100 * 10 / (StringUtils.getAsDouble(eachRow[4]) + StringUtils.getAsDouble(eachRow[2]))) / 10.0)));  //No I18N
				}

			} else {
				// For transactions, column 1 is apdex and the index moves to 2. Every later offset
				// shifts by one, so average RT is read from column 4 for transactions and column 3
				// otherwise.
				int index = 1;
				if (rtype.equals(ResourceType.TRANSACTION)) {
					eachElementData.put(COMMON_DATA_KEYS.apdex.name(), eachRow[index++]);
					// With the index already at 2, the fatal count comes from column 9.
					eachElementData.put(COMMON_DATA_KEYS.fatal_count.name(), eachRow[index + 7]);
				}
				RTInfo rtInfo = new RTInfo(StringUtils.getAsDouble(eachRow[index + 2]),  //Avg RT
						StringUtils.getAsLong(eachRow[index + 3]), //Slow  count
						StringUtils.getAsLong(eachRow[index + 4]), //Very Slow count
						-1, // Cpu
						StringUtils.getAsLong(eachRow[index]),
						StringUtils.getAsLong(eachRow[index+1])
				);
				rtInfo.setTotalRT(StringUtils.getAsLong(eachRow[index + 5]));
				if (rtype.equals(ResourceType.TRANSACTION)) {
					rtInfo.setAvgHttpBytesIn(eachRow[index + 8] != null ? StringUtils.getAsDouble(eachRow[index + 8]) : 0);
					rtInfo.setTotalHttpBytesIn(StringUtils.getAsDouble(eachRow[index + 9]));
					rtInfo.setMinBytesIn(StringUtils.getAsDouble(eachRow[index + 18]));
					rtInfo.setMaxBytesIn(StringUtils.getAsDouble(eachRow[index + 19]));
					rtInfo.setMinBytesOut(StringUtils.getAsDouble(eachRow[index + 20]));
					rtInfo.setMaxBytesOut(StringUtils.getAsDouble(eachRow[index + 21]));
					rtInfo.setAvgHttpBytesOut(eachRow[index + 10] != null ? StringUtils.getAsDouble(eachRow[index + 10]) : 0);
					rtInfo.setTotalHttpBytesOut(StringUtils.getAsDouble(eachRow[index + 11]));
				}
				// Database operations never get a CPU value; other types get one only when the
				// column is non-null.
				if (!rtype.equals(ResourceType.DBOPERATION) && eachRow[index + 6] != null) {
					rtInfo.setCpu(StringUtils.getAsDouble(eachRow[index + 6]));
				}
				JSONObject resTimeData = rtInfo.getDataAsJSON(true);
				// Background transactions have no HTTP traffic, so the byte fields are removed
				// from their JSON.
				if (rtype.equals(ResourceType.BG_TRANSACTION)) {
					List bytesList = Arrays.asList("avg_http_bytes_in", "avg_http_bytes_out", "total_http_bytes_in", "total_http_bytes_out");
					for (Object key : bytesList) {
						resTimeData.remove(key);
					}
				}
				eachElementData.put(COMMON_DATA_KEYS.response_time_data.name(), resTimeData);
			}
			if (trace) {
				eachElementData.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getOtherTraces(rInfo, uniqueId, traceLimit));
			}
			rowsWithConfigData.add(eachElementData);
		}
		return rowsWithConfigData;
	}
	
	/**
	 * Parses a trace id of the form instance_transaction_time using the first and last
	 * underscores; for example, "7_42_9000" gives instance 7, transaction 42 and time 9000. The
	 * incoming time pair is replaced by [time, time], so the partition lookup targets the
	 * collection time only.
	 */
	private static String getTraceDetailsSQL(String traceInfoId, long applicationId, Long[] time) throws Exception {
		PartitionContext context = getPartitionContextForApp(applicationId);
		int firstIndex = traceInfoId.indexOf("_");
		int lastIndex = traceInfoId.lastIndexOf("_");
		long instanceId = StringUtils.getAsLong(traceInfoId.substring(0, firstIndex));
		long transactionId = StringUtils.getAsLong(traceInfoId.substring(firstIndex + 1, lastIndex));
		long collectionTime = StringUtils.getAsLong(traceInfoId.substring(lastIndex + 1));
		time = new Long[] { collectionTime, collectionTime };
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, applicationId), time);
		String sql = qC.constructQuery("get.trace.bytraceinfo", context, new Object[] { null, instanceId, transactionId, collectionTime });
		APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch trace info is "+sql);
		return sql;
	}

	public static Map getTraceDetails(String traceInfoId, long applicationId, Long[] time) throws Exception {
		String sql = getTraceDetailsSQL(traceInfoId, applicationId, time);
		// A case-insensitive map lets callers read column names regardless of the case the
		// database reports them in.
		Map traceInfoMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		SQLQueryAPI.fillFirstResultInMap(sql, traceInfoMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		APMInsightLogger.getClientLogger().log(Level.FINE, "Trace info map = "+traceInfoMap);
		return traceInfoMap;
	}
	
	/**
	 * Same trace lookup against the log store. The id is split on every underscore, so only the
	 * first three parts are used. An empty map is returned when nothing is found, otherwise the
	 * first result.
	 */
	public static Map getTraceDetailsFromAppLogs(String traceInfo,long applicationId) throws Exception {
			Map traceInfoMap = new HashMap<>();
			String traceInfoArray[] = traceInfo.split("_");
			Long instanceId = StringUtils.getAsLong(traceInfoArray[0]);
			Long transactionId = StringUtils.getAsLong(traceInfoArray[1]);
			Long collectionTime = StringUtils.getAsLong(traceInfoArray[2]);
			String queryName = "logs.get.trace.details"; 
			Object[] queryParams = {"s247apmtraces", instanceId, transactionId, collectionTime};
			JSONArray logsResult = ApplogsQueryAPI.executeTraceQuery(SQLQueryAPI.getSQLString(queryName, queryParams),new Long[] {collectionTime,collectionTime});
			if(logsResult != null && logsResult.size()>0) {
				traceInfoMap=  (Map) logsResult.get(0);
				APMInsightLogger.getLogger().log(Level.FINE,"Trace info map (from applogs) = "+traceInfoMap);
			}
			return traceInfoMap;
	}

	/**
	 * Trace info is metadata, so this context uses the META data type instead of RAW.
	 */
	private static PartitionContext getPartitionContextForApp(long applicationId) {
		PartitionContext context = new PartitionContext(applicationId);
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		return context;
	}

	/**
	 * An application or serverless scope yields the sub-resource parameter; any other scope yields
	 * the resource id as text.
	 */
	protected static String processParamsForApp(long resourceId, RequestInfo requestInfo) {
		return (!requestInfo.getScope().equals(ResourceType.APPLICATION) && !requestInfo.getScope().equals(ResourceType.SERVERLESS)) ? String.valueOf(resourceId) : requestInfo.checkAndGetSubResourceParam();
	}

	/**
	 * Returns a comma-separated list of matching metadata from column 1, or "" on failure. An
	 * underscore is a single-character wildcard in LIKE, so it is escaped: "a_b" becomes "a[_]b"
	 * on MSSQL and "a\_b" elsewhere.
	 */
	public static String getMatchedMetaData(RequestInfo rInfo, String searchPattern){
		ResourceType rType=null;
		try{
			rType=rInfo.getResourceType();
			String queryKey=rType.getSearchQuery() ;
			Long appId = rInfo.getApplicationId();
			String search = searchPattern;
			if(searchPattern.contains("_")){
				if(SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)){
					search = searchPattern.replaceAll("_", "[_]");
				}else{
					search = searchPattern.replaceAll("_","\\\\_");
				}
			}
			Object[] queryParams = {appId,search};
			String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
			return SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}catch(Exception e){
			APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch matched meta list for resource ::"+rType,e);
			return "";
		}
	}

	/**
	 * Builds one RAW context per application id, using the resource type's apdex table. When data
	 * archiving is on, a start time older than a week selects DAILY and one older than a day
	 * selects HOURLY. The week test runs first, so the coarser level wins.
	 */
	public static List<PartitionContext> getAllPartitionContexts(RequestInfo reqInfo, List<Long> allAppIds,Long timePair[]) {
		List<PartitionContext> listContext = new ArrayList<>();
		for (long appId : allAppIds) {
			PartitionContext context = new PartitionContext(appId);
			DataTableType dtType = BaseDataHelper.getDataTableType(reqInfo.getResourceType(), "apdex");
			context.setDataTableType(dtType);
			context.setDataType(DataType.RAW);
			// The context null test cannot fail here; the real conditions are a non-null time pair
			// and archiving being enabled.
			if(context!=null && timePair != null && InsightUtilApi.isAPMInsightDataArchived()) {
				if (timePair[0] < (System.currentTimeMillis() - APMInsightConstants.ApmTimeUnit.Week.getValue())) {
					context.setDataType(DataType.DAILY);
				} else if (timePair[0] < (System.currentTimeMillis() - APMInsightConstants.ApmTimeUnit.Day.getValue())) {
					context.setDataType(DataType.HOURLY);
				}
			}
			listContext.add(context);
		}
		return listContext;
	}
	
	/**
	 * Expands a comma-separated id list into chained comparisons and drops the trailing condition.
	 * For example, attribute "id", ids "1,2", operator "=" and condition " OR " give "(id=1 OR
	 * id=2)".
	 */
	public static String replaceINOperator(String attribute, String matchIds, String operator, String condition) {
	    String[] idArray = matchIds.split(","); 
	    String result = "(";
	    for (String eachId : idArray) {
	      result += attribute + operator + eachId + condition;
	    }
	    result = result.substring(0, result.length() - condition.length()) + ")";
	    return result;
	}

	/**
	 * Same expansion for a list of values, which are inserted exactly as given.
	 */
	public static String replaceINOperator(String attribute, List<String> matchIds, String operator, String condition) {
	    String result = "(";
	    for (String eachParam : matchIds) {
	      result += attribute + operator + eachParam + condition;
	    }
	    result = result.substring(0, result.length() - condition.length()) + ")";
	    return result;
	}

	/**
	 * Builds transaction JSON from log-derived rows, skipping ids that are no longer in the
	 * configuration. Column 0 is the id, 1 the request count, 3 exceptions, 4 total RT, 5 and 6
	 * the slow counts and 7 CPU. Columns 8-11 and 12-15 hold the inbound and outbound byte total,
	 * minimum, maximum and count.
	 */
	protected static List<Object> appendTxnInfoForLogsData(List<Object[]> txnDataList, RequestInfo requestInfo, int traceLimit) throws Exception {
		List<Object> resultWithInfo = new ArrayList<>();
		if (txnDataList == null || txnDataList.size() == 0) {
			return resultWithInfo;
		}
		ResourceType rtype = requestInfo.getResourceType();
		Long applicationId = requestInfo.getApplicationId();
		Map metaMap = rtype.getMetaInfoMap(applicationId);

		for (Object[] eachTxnData : txnDataList) {
			JSONObject eachTxn = new JSONObject();
			Long txnId = StringUtils.getAsLong(eachTxnData[0]);
			Object txnObj = rtype.getMetaInfo(metaMap, txnId, applicationId);
			if (txnObj == null) { // if txn is deleted from config tables
				continue;
			}
			eachTxn.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) txnObj).getDataAsJSON(true));
			eachTxn.put("exception_count", eachTxnData[3]);
			// Average RT is total RT divided by request count; for example, 1200 over 4 requests
			// gives 300.0.
			Double avgRt = StringUtils.getAsDouble(eachTxnData[4]) / StringUtils.getAsLong(eachTxnData[1]);
			RTInfo rtInfo = new RTInfo(avgRt, StringUtils.getAsLong(eachTxnData[5]), StringUtils.getAsLong(eachTxnData[6]), -1, StringUtils.getAsLong(eachTxnData[1]), StringUtils.getAsLong(eachTxnData[2]));
			rtInfo.setTotalRT(StringUtils.getAsLong(eachTxnData[4]));
			
			if (rtype.equals(ResourceType.TRANSACTION)) {
				long bytesInCount = StringUtils.getAsLong(eachTxnData[11]);
				// Byte averages are computed only when the sample count is positive; for example,
				// 3000 bytes over 4 samples gives 750. Otherwise all four inbound fields are set
				// to 0.0.
				if (bytesInCount > 0) {
					double totBytesIn = StringUtils.getAsDouble(eachTxnData[8]);
					rtInfo.setTotalHttpBytesIn(totBytesIn);
					rtInfo.setMinBytesIn(StringUtils.getAsDouble(eachTxnData[9]));
					rtInfo.setMaxBytesIn(StringUtils.getAsDouble(eachTxnData[10]));
					rtInfo.setAvgHttpBytesIn(totBytesIn / bytesInCount);
				} else {
					rtInfo.setTotalHttpBytesIn(0.0);
					rtInfo.setMinBytesIn(0.0);
					rtInfo.setMaxBytesIn(0.0);
					rtInfo.setAvgHttpBytesIn(0.0);
				}
				// The outbound bytes follow the same rule, using their own count in column 15.
				long bytesOutCount = StringUtils.getAsLong(eachTxnData[15]);
				if (bytesOutCount > 0) {
					double totBytesOut = StringUtils.getAsDouble(eachTxnData[12]);
					rtInfo.setTotalHttpBytesOut(totBytesOut);
					rtInfo.setMinBytesOut(StringUtils.getAsDouble(eachTxnData[13]));
					rtInfo.setMaxBytesOut(StringUtils.getAsDouble(eachTxnData[14]));
					rtInfo.setAvgHttpBytesOut(totBytesOut / bytesOutCount);
				} else {
					rtInfo.setTotalHttpBytesOut(0.0);
					rtInfo.setMinBytesOut(0.0);
					rtInfo.setMaxBytesOut(0.0);
					rtInfo.setAvgHttpBytesOut(0.0);
				}
			}

			if (!rtype.equals(ResourceType.DBOPERATION) && eachTxnData[7] != null) {
				rtInfo.setCpu(StringUtils.getAsDouble(eachTxnData[7]));
			}
			JSONObject rtJson = rtInfo.getDataAsJSON(true);

			if (rtype.equals(ResourceType.BG_TRANSACTION)) {
				List bytesList = Arrays.asList("avg_http_bytes_in", "avg_http_bytes_out", "total_http_bytes_in","total_http_bytes_out");
				for (Object key : bytesList) {
					rtJson.remove(key);
				}
			}
			eachTxn.put(COMMON_DATA_KEYS.response_time_data.name(), rtJson);

			if (traceLimit > 0) {
				eachTxn.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getTxnTracesFromLogs(requestInfo, txnId, traceLimit));
			}
			resultWithInfo.add(eachTxn);

		}
		return resultWithInfo;
	}

	/**
	 * Converts a parameter value to text. A Clob is read whole, and JDBC substring positions start
	 * at 1. A SQLException is logged and leaves the text empty. For the APM collector, backslashes
	 * are then run through EscapeUtil with an empty replacement.
	 */
	static String castAndFormatParameterString(Object parameterObj) {
		String parameterString = "";
		if(parameterObj instanceof Clob) {
			try {
				parameterString = ((Clob)parameterObj).getSubString(1, (int) ((Clob)parameterObj).length());
			} catch (SQLException e) {
				APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to parse parameterString.", e);
			}
		} else {
			parameterString = parameterObj.toString();
		}
		if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.APM)) {
			parameterString = EscapeUtil.replaceCharExcludeNumbersFromCheck(parameterString, new char[] {'\\'}, new String[] {""});
		}
		return parameterString;
	}
	
	
	/**
	 * Returns events for the request as a JSON array of time, type, instance name and message. An
	 * application scope filters by monitor id only. Any other scope also matches the instance and
	 * application names against the source or node name. Errors are logged, and whatever was
	 * collected is returned.
	 */
	public static Object getEventsList(RequestInfo requestInfo) {
		JSONArray eventArray = new JSONArray();
		try {
			String condition = "";
			InstanceInfo info = null;
			if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
				condition = "monitorid=" + requestInfo.getApplicationId();
			}else {
				info = APMInsightDBUtil.getInstanceInfoForInsId(requestInfo.getScopeId());
				condition = "monitorid="+requestInfo.getApplicationId() + " and (sourcename CONTAINS \"" +info.getInstanceName()+"-"+info.getApplicationName()+"\" or nodename CONTAINS \""+info.getInstanceName()+"\")";
			}
			String query = SQLQueryAPI.getSQLString("logs.get.events.data", new Object[]{"s247oneindex", condition});
			JSONArray applogResult = ApplogsQueryAPI.executeEventQuery(query, requestInfo.getTimePair(),"1-1000");
			if(applogResult != null && applogResult.size()>0) {
				for(Object eachEvent : applogResult) {
					JSONObject eventJson = (JSONObject) eachEvent;
					JSONObject object = new JSONObject();
					object.put("time", eventJson.get("_zl_timestamp"));
					object.put("eventType", eventJson.get("eventtype"));
					// For "Hostname Updated" events the instance name comes from the source name;
					// for all others it comes from the node name.
					object.put("instanceName", eventJson.get("eventtype").equals("Hostname Updated")?eventJson.get("sourcename"):eventJson.get("nodename"));
					object.put("message", eventJson.get("message"));
					eventArray.add(object);
				}
			}
		}
		catch(Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting stack trace of exception.", e);
		}
		return eventArray;
	}
}
