/*
 * Builds the JSON graphs for a group of applications by merging the chart data of several
 * applications into one map per chart and passing it to the graph instance from GraphsAPI. Most
 * methods share one data shape: each application's Properties holds, under key "0", one Properties
 * per chart attribute whose "chart_data" is a list of [point, value] pairs. getDataByAttribute
 * sums these pairs by point across applications, and getFormattedData keeps them per application.
 * The component methods run one query per application, union them, and fold the rows by component
 * name. Several methods change the passed RequestInfo as they go, so their order of steps matters.
 */
package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.GroupsDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Stateless helper; every method is static and keeps its working data in locals, apart from the
 * changes made to the passed RequestInfo.
 */
public class GroupsGraphDataHelper extends BaseDataHelper {

    public static JSONObject getThroughPutGraph(List<Properties> throughPut,RequestInfo requestInfo)throws Exception
    {
        // Throughput values for the same point are summed across all applications before charting.
        return GraphsAPI.getGraphInstance(requestInfo).getLineChartCassandra(getDataByAttribute(throughPut, "ThroughputGraph"),GraphInterface.GraphType.TXNTHROUGHPUT);
    }

    public static JSONObject getResponseTimeGraph(List<Properties> resData,List<Properties> countData,RequestInfo requestInfo)throws Exception
    {
        // The merged response-time totals are divided by the merged counts, so each point shows
        // the group's average rather than a sum.
        return GraphsAPI.getGraphInstance(requestInfo).getLineChartCassandra(calculateResTime(getDataByAttribute(resData, "ResponseTimeChart"), getDataByAttribute(countData, "CountGraph")),GraphInterface.GraphType.RESPONSETIME);
    }

    /**
     * Computes Apdex per point from the merged satisfied, tolerating and frustrated counts. Points
     * are taken from the satisfied map, so a point found only in the other two maps is left out.
     */
    public static JSONObject getApdexGraphData(List<Properties> satisfied, List<Properties> tolerating, List<Properties> frustrated, RequestInfo requestInfo) throws Exception {
        Map<String, Double> satisfiedData = getDataByAttribute(satisfied,"SatisfiedGraph");
        Map<String, Double> toleratingData = getDataByAttribute(tolerating,"ToleratingGraph");
        Map<String, Double> frustratedData = getDataByAttribute(frustrated,"FrustratedGraph");
        Map<String, Double> apdexData = new HashMap<>();
        for(Map.Entry<String, Double> entry : satisfiedData.entrySet()) {
            Double apmApdex = 0.0;
            Double satisfiedVal = entry.getValue();
            Double frustratedVal = frustratedData.get(entry.getKey());
            Double toleratingVal = toleratingData.get(entry.getKey());
            // A point with no requests at all gets 0.0 instead of a division by zero. Example:
            // satisfied 80, tolerating 10, frustrated 10 gives (80 + 10/2) / 100 = 0.85.
            if(toleratingVal + satisfiedVal + frustratedVal > 0){
                apmApdex = (satisfiedVal + (toleratingVal/2)) /  (satisfiedVal + toleratingVal + frustratedVal);
            }
            apdexData.put(entry.getKey(), apmApdex);
        }
        return GraphsAPI.getGraphInstance(requestInfo).getLineChartCassandra(apdexData,GraphInterface.GraphType.APDEX);
    }

    /**
     * Builds a two-slice split-up chart from the error total and the request total, each summed
     * over every point and every application.
     */
    public static JSONObject getSuccessErrorData(List<Properties> errorData, List<Properties> countData, RequestInfo requestInfo) throws Exception {
        Map<String, Double> mapsList = new HashMap<>();
        Double success = 0.0;
        Double error = 0.0;
        Map<String, Double> errorMaps = getDataByAttribute(errorData, "ErrorCountGraph");
        Map<String, Double> successMaps = getDataByAttribute(countData, "CountGraph");
        for(Double value : errorMaps.values()) {
            error = error + value;
        }
        for(Double value : successMaps.values()) {
            success = success + value;
        }
        // When the request total is zero, the map stays empty, so the chart gets no slices and
        // does not show an error-only slice.
        if(success > 0) {
            mapsList.put("SUCCESS", success);
            mapsList.put("ERROR", error);
        }
        return GraphsAPI.getGraphInstance(requestInfo).getSplitupChart(mapsList,GraphInterface.GraphType.MEMORY);
    }


    /**
     * Returns a line-with-bar chart in which the first map in mapsList pairs with the first graph
     * type and the second with the second, so the order of the add calls must match the types
     * list.
     */
    public static JSONObject getAvgrtThroughPut(List<Long> applicationIds,List<Properties> resData, List<Properties> throughPutData,List<Properties> countData, RequestInfo requestInfo)throws Exception
    {
        List<Map<String, Double>> mapsList = new ArrayList<>();
        mapsList.add(getDataByAttribute(throughPutData, "ThroughputGraph"));
        mapsList.add(calculateResTime(getDataByAttribute(resData, "ResponseTimeChart"), getDataByAttribute(countData, "CountGraph")));
        List types = Arrays.asList(GraphInterface.GraphType.DBTHROUGHPUT, GraphInterface.GraphType.AVGRESPONSETIME);
        return GraphsAPI.getGraphInstance(requestInfo).getlineWithBarChartCassandra(mapsList,types);
    }

    /**
     * Turns summed response times into averages in place and returns the same map object that was
     * passed in. Example: a total of 500 with a count of 4 becomes 125 after StringUtils.roundOff.
     * A point with no count keeps its summed value.
     */
    public static Map<String, Double> calculateResTime(Map<String, Double> resTime, Map<String, Double> count){
        Iterator<Map.Entry<String, Double>> itr = resTime.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry<String, Double> eachData = itr.next();
            Double countVal = count.get(eachData.getKey());
            if(countVal!= null) {
                Double grpAvgResTime = StringUtils.roundOff(eachData.getValue() / countVal);
                // Replacing the value of a key that already exists is not a structural change, so
                // the iterator stays valid.
                resTime.put(eachData.getKey(), grpAvgResTime);
            }
        }
        return resTime;
    }
    /**
     * Builds a sunburst of call counts for each component across the applications, together with a
     * table of totals sorted largest first. Any exception is logged and gives an empty or partly
     * filled JSONObject instead of being thrown.
     */
    public static JSONObject getAppComponentsInfoGraph(List<Long> applicationIds,RequestInfo requestInfo)
    {
        JSONObject overAllData = new JSONObject();
        try
        {
            String queryKey = "get.componentdetails.splitup.bytxn";
            // The resource type must be COMPONENT before getQueryList builds the queries for each
            // application.
            requestInfo.setResourceType(ResourceType.COMPONENT);
            List<String> appComponentsQueries = GroupsDataHelper.getQueryList(queryKey, requestInfo, applicationIds);
            String unionQuery = GroupsDataHelper.getUnionQuery(appComponentsQueries, queryKey + ".union");
            // Each row carries a component reference in column 0 and a count in column 2; the rows
            // of all applications come back through one union query.
            List<Object[]> componentsRt = SQLQueryAPI.getAsListOfArray(unionQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            HashMap<String,Double> componentMap = new HashMap<>();
            Map<Long, Map<String, Long>> eachAppComp = new HashMap<>();
            Map<Long,ComponentInfo> allApplicationCompMetaInfoMap = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllComponentsInfoforAllApp(applicationIds,"APPLICATION_COMP_LIST_ID_VS_OBJECT"));
            if(componentsRt != null) {
                for(Object[] eachRow : componentsRt) {
                    // The component's metadata decides its application and name, so rows for the
                    // same component name in different applications are merged by name.
                    Object compInfoObj = allApplicationCompMetaInfoMap.get(String.valueOf(eachRow[0]));
                    ComponentInfo compInfo = JSONConverter.getDataAsObject(compInfoObj.toString(), ComponentInfo.class);
                    if(compInfo != null) {
                        Long applicationId = compInfo.getApplicationId();
                        // eachAppComp holds per-application counts for each component name, while
                        // componentMap holds the total for each name across all applications; each
                        // row adds to both.
                        if(!eachAppComp.containsKey(applicationId)) {
                            eachAppComp.put(applicationId,new HashMap<>());
                            eachAppComp.get(applicationId).put(compInfo.getComponentName(),StringUtils.getAsLong(eachRow[2]));
                        }
                        else {
                            Map<String, Long> compData = eachAppComp.get(applicationId);
                            if(compData.containsKey(compInfo.getComponentName())){
                                eachAppComp.get(applicationId).put(compInfo.getComponentName(), StringUtils.getAsLong(eachRow[2]) + compData.get(compInfo.getComponentName()));
                            }
                            else {
                                eachAppComp.get(applicationId).put(compInfo.getComponentName(),StringUtils.getAsLong(eachRow[2]));
                            }
                        }
                        if(componentMap.containsKey(compInfo.getComponentName())){
                            componentMap.put(compInfo.getComponentName(),StringUtils.getAsDouble(eachRow[2]) + StringUtils.getAsDouble(componentMap.get(compInfo.getComponentName())));
                        }
                        else {
                            componentMap.put(compInfo.getComponentName(),StringUtils.getAsDouble(eachRow[2]));
                        }
                    }
                }
            }
            // The descending sort fixes the order of the sunburst series and of the table.
            componentMap = sortHashMapByValues(componentMap);
            Iterator<Map.Entry<String, Double>> itr = componentMap.entrySet().iterator();
            List<Map<String, Double>> appComponentsMap = new ArrayList<>();
            List<String> series = new ArrayList<>();
            while(itr.hasNext())
            {
                Map.Entry<String, Double> entry = itr.next();
                series.add(entry.getKey());
                // For each component, in sorted order, adds the split of its count by application
                // name, so appComponentsMap stays index-aligned with series.
                appComponentsMap.add(getApplicationSplitByComponents(entry.getKey(),eachAppComp));
            }
            // With no component rows, no "table" or "graph" key is added.
            if(!componentMap.isEmpty()) {
                overAllData.put("table",componentMap);
                overAllData.put("graph",GraphsAPI.getGraphInstance(requestInfo).getSunBurstChart(appComponentsMap,series));
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while getting app components Data"+ e);
        }
        return overAllData;
    }

    /**
     * Returns a LinkedHashMap whose iteration order is by value from largest to smallest.
     * Collections.sort is stable, so tied values keep the order in which the given map iterated
     * them. Values are compared as Double, so each value in the map must be a Double.
     */
    public static HashMap<String,Double> sortHashMapByValues(Map unsortedMap) throws Exception {
        List<Map.Entry<String,Double>> list = new ArrayList<>(unsortedMap.entrySet());
        Comparator<Map.Entry<String, Double>> compareByValue = new Comparator<Map.Entry<String,Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        };
        Collections.sort(list,compareByValue);
        HashMap<String,Double> sortedMap = new LinkedHashMap<>();
        Iterator<Map.Entry<String, Double>> it = list.iterator();
        while (it.hasNext()){
            Map.Entry<String,Double> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * For one component name, collects its count in each application that has it, keyed by
     * application name taken from APMInsightDBUtil. Applications without that component are
     * skipped.
     */
    public static Map<String,Double> getApplicationSplitByComponents(String compName,Map<Long,Map<String,Long>> eachAppComp) throws Exception{
        Map<String,Double> componentsData = new HashMap<>();
        HashMap<String,Double> compSplitByApplications = new HashMap<>();
        for (Map.Entry<Long, Map<String, Long>> obj : eachAppComp.entrySet()) {
            Map<String,Long> eachData = obj.getValue();
            if(eachData.containsKey(compName))
            {
                compSplitByApplications.put(APMInsightDBUtil.getApplicationInfo(obj.getKey()).getApplicationName(),(double)eachData.get(compName));
            }
        }
        compSplitByApplications = sortHashMapByValues(compSplitByApplications);
        Iterator<Map.Entry<String, Double>> topItr = compSplitByApplications.entrySet().iterator();
        while (topItr.hasNext()) {
            Map.Entry<String, Double> entry = topItr.next();
            componentsData.put(entry.getKey(), entry.getValue());
        }
        return componentsData;
    }

    /**
     * Builds a sunburst limited to the top exceptions or top errors. When isException is true,
     * each item is a JSONObject whose "exception_info" holds "exception_name". Otherwise each item
     * is a list of rows whose first column is the name.
     */
    public static JSONObject getExcErrorGraph(List<Long> applicationIds,RequestInfo requestInfo,List<Object> topExceptions,boolean isException)throws Exception
    {
        List<Object> topExcNames = new ArrayList<>();
        List<String> series = new ArrayList<>();
        List<Map<String, Double>> dataMaps = new ArrayList<>();
        for(Object eachData : topExceptions)
        {
            if(isException)
            {
                topExcNames.add(((JSONObject) ((JSONObject) eachData).get("exception_info")).get("exception_name"));
            }
            else
            {
                for(Object[] errData : (List<Object[]>)eachData)
                {
                    topExcNames.add(errData[0]);
                }
            }
            
        }
        // Only the first element of the returned list is used; it is a JSONObject that maps each
        // series key to a map of exception or error names.
        List<Object> graphData = GroupsDataHelper.getExceptionOrErrorData(applicationIds,requestInfo,isException,true);
        if(!graphData.isEmpty()) {
            JSONObject excGraphData = new JSONObject();
            for(Object eachData : ((JSONObject)graphData.get(0)).keySet()) {
                Map excData = (Map) ((JSONObject)graphData.get(0)).get(eachData);
                Iterator iter = excData.keySet().iterator();
                // Names that are not in the top list are removed through the iterator, which
                // changes the fetched map in place instead of copying it.
                while (iter.hasNext()) {
                    Object excName = iter.next();
                    if(!topExcNames.contains(excName))
                    {
                        iter.remove();
                    }
                }
                excGraphData.put(eachData,excData);
            }
            // series and dataMaps are filled in one pass, so each series name matches the data map
            // at the same index.
            for (Object key : excGraphData.keySet()) {
                series.add(key.toString());
                dataMaps.add((Map) excGraphData.get(key));
            }
        }
        return GraphsAPI.getGraphInstance(requestInfo).getSunBurstChart(dataMaps,series);
    }

    /**
     * Returns a JSONObject whose keys 0, 1 and 2 hold, per component name, the average value
     * sorted descending, the application ids that have that component, and the matching component
     * ids. The caller reads them back by these keys.
     */
    private static JSONObject getDistinctComponents(List<Long> applicationIds,RequestInfo requestInfo) throws Exception{
        Map<Object, List<Long>> compAppMapper = new HashMap<>();
        Map<String, List<Long>> compIdMapper = new HashMap<>();
        JSONObject distinctData = new JSONObject();
        String queryKey = "get.distinct.componentids.webtxn";
        List<String> appComponentsQueries = GroupsDataHelper.getQueryList(queryKey, requestInfo, applicationIds);
        String unionQuery = GroupsDataHelper.getUnionQuery(appComponentsQueries, queryKey + ".union");
        Map<Long,ComponentInfo> allApplicationCompMetaInfoMap = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllComponentsInfoforAllApp(applicationIds,"APPLICATION_COMP_LIST_ID_VS_OBJECT"));
        List<Object[]> componentsRt = SQLQueryAPI.getAsListOfArray(unionQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<String, Double> componentMap = new HashMap<>();
        if(componentsRt != null) {
            for(Object[] eachRow : componentsRt) {
                Object compInfoObj = allApplicationCompMetaInfoMap.get(String.valueOf(eachRow[0]));
                ComponentInfo compInfo = JSONConverter.getDataAsObject(compInfoObj.toString(),ComponentInfo.class);
                if(compInfo != null) {
                    if(componentMap.containsKey(compInfo.getComponentName())) {
                        List<Long> compIds = compIdMapper.get(compInfo.getComponentName());
                        // Keeps a running mean across components that share a name, with
                        // compIds.size() as the number of values seen so far. Example: values 100,
                        // 200 and 300 give (200 + 100*1)/2 = 150, then (300 + 150*2)/3 = 200.
                        componentMap.put(compInfo.getComponentName(), StringUtils.getAsDouble((StringUtils.getAsDouble(eachRow[1]) + StringUtils.getAsDouble(componentMap.get(compInfo.getComponentName())) * compIds.size()) / (compIds.size() + 1)));
                        compIds.add(compInfo.getComponentId());
                        compIdMapper.put(compInfo.getComponentName(), compIds);
                        List<Long> appIds = compAppMapper.get(compInfo.getComponentName());
                        // An application id is added only once, even if it has several components
                        // with the same name.
                        if(!appIds.contains(compInfo.getApplicationId())){
                            appIds.add(compInfo.getApplicationId());
                        }
                        compAppMapper.put(compInfo.getComponentName(), appIds);
                    }
                    else {
                        componentMap.put(compInfo.getComponentName(),StringUtils.getAsDouble(eachRow[1]));
                        compIdMapper.put(compInfo.getComponentName(), new ArrayList<>(Arrays.asList(compInfo.getComponentId())));
                        compAppMapper.put(compInfo.getComponentName(), new ArrayList<>(Arrays.asList(compInfo.getApplicationId())));
                    }
                }
            }
        }
        componentMap = sortHashMapByValues(componentMap);
        distinctData.put(0, componentMap);
        distinctData.put(1, compAppMapper);
        distinctData.put(2, compIdMapper);
        return distinctData;
    }

    /**
     * Charts response time over time for up to ten components, chosen by the highest average from
     * getDistinctComponents. Errors are logged and return an empty JSONObject.
     */
    public static JSONObject getAppComponentsRespTimeBrokenGraph(List<Long> applicationIds,RequestInfo requestInfo) {
        try {
            Map<Long,ApplicationInfo> allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
            requestInfo.addCustom("isBgn", false);
            Long time[] = requestInfo.getTimePair();
            // The transaction id must be read before the resource type is overwritten; a resource
            // that is not a transaction or background transaction gives 0, which means no filter
            // on a single transaction.
            long transactionId = (requestInfo.getResourceType().equals(ResourceType.TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)) ? requestInfo.getResourceId() : 0;
            // Partition contexts and the distinct-component query are built with the resource type
            // set to COMPONENT, and the type is switched to TRANSACTION only afterwards when no
            // transaction id was found.
            requestInfo.setResourceType(ResourceType.COMPONENT);
            List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo, applicationIds, time);
            Map<Long, List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(applicationIds,partContexts,time[0],time[1]);
            JSONObject distinctData = getDistinctComponents(applicationIds,requestInfo);
            Map totalComponents = (HashMap) distinctData.get(0);
            Map<Object, List<Long>> compAppMapper = (Map<Object, List<Long>>) distinctData.get(1);
            Map<String, List<Long>> compIdMapper = (Map<String, List<Long>>) distinctData.get(2);
            List<Map<String, Double>> mapsList = new ArrayList<>();
            if(transactionId == 0){
                requestInfo.setResourceType(ResourceType.TRANSACTION);
            }
            // The array always has ten slots; when there are fewer components, the unused slots
            // stay null.
            String[] componentNames = new String[10];
            List<String> compNames = new ArrayList<>(totalComponents.keySet());
            for(int index = 0;index < 10 && index < compNames.size(); index++)
            {
                componentNames[index] = compNames.get(index);
                List compAssoAppIds = compAppMapper.get(compNames.get(index));
                // A component name found in several applications needs one query per application,
                // each built after setting that application's id, partition context and instance
                // ids on requestInfo, and the queries are joined with a union. A component in a
                // single application is fetched directly as a map.
                if(compAssoAppIds.size() > 1) {
                    String queryKey = "get.responsetimebycomp.graphdata.byinsid";
                    List<String> queryList = new ArrayList<>();
                    for(Object appId: compAssoAppIds){
                        requestInfo.setApplicationId((Long)appId);
                        PartitionContext context = new PartitionContext((Long) appId);
                        requestInfo.setPartitionContext(context);
                        // The instance ids come from the application info map loaded at the start,
                        // keyed by application id.
                        requestInfo.setSubResources(allAppInfo.get(appId).getInstanceIdsAsList());
                        String query = GraphDataHelper.getComponentResponseTimeByWebTxn(requestInfo,transactionId,"COMPONENTID",StringUtils.getAsCSV(compIdMapper.get(compNames.get(index)), false),true,allPartitionInfo).toString();
                        queryList.add(query);
                    }
                    String unionQuery = GroupsDataHelper.getUnionQuery(queryList, queryKey + ".union");
                    mapsList.add(GraphDataHelper.getResultAsMap(unionQuery, GraphDataHelper.RESPONSE_TIME));
                }
                else {
                    requestInfo.setApplicationId((Long) compAssoAppIds.get(0));
                    PartitionContext context = new PartitionContext((Long) compAssoAppIds.get(0));
                    requestInfo.setPartitionContext(context);
                    requestInfo.setSubResources(allAppInfo.get(compAssoAppIds.get(0)).getInstanceIdsAsList());
                    mapsList.add((Map) GraphDataHelper.getComponentResponseTimeByWebTxn(requestInfo, transactionId, "COMPONENTID", StringUtils.getAsCSV(compIdMapper.get(compNames.get(index)), false), false,allPartitionInfo));
                }
            }
            // mapsList and componentNames share index order, since both are filled in the same
            // loop over the sorted names.
            return GraphsAPI.getGraphInstance(requestInfo).getMultilineChart(mapsList,componentNames,GraphInterface.GraphType.RESPONSETIME);
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception in group app components graph  ",e);
        }
        return new JSONObject();
    }

    /**
     * Draws one line per application for the five applications ranked highest on the given
     * attribute. Items in cassandraData are matched to appIds by position. Throughput uses the
     * throughput graph type and any other attribute uses response time.
     */
    public static JSONObject getAttributeGraphByTopApplications(List<Properties> monData, String attribute,List<Long> appIds,List<Properties> cassandraData,String chartName,RequestInfo requestInfo,List<Properties> countData){
        List<Map<String, Double>> finalData = null;
        try {
            List<String> series = new ArrayList<>();
            Map<Long,Properties> topAppData = new HashMap<>();
            List<Properties> topData = new ArrayList<>();
            int i = 0;
            for(Properties eachData : cassandraData) {
                topAppData.put(appIds.get(i++),eachData);
            }
            Map data = getTopApplicationByAttribute(monData,attribute);
            int topIndex = 0;
            for(Object entry : data.keySet()) {
                // An application whose chart data is empty is skipped and does not use up one of
                // the five places.
                if(topIndex < 5 && !(topAppData.get(StringUtils.getAsLong(entry.toString())).isEmpty())) {
                    topData.add(topAppData.get(StringUtils.getAsLong(entry.toString())));
                    // The series label is the "name" of the monData entry whose "id" equals the
                    // ranked key, which keeps the labels in the same order as topData.
                    for (Properties eachMon : monData) {
                        if (eachMon.get("id").equals(entry)) {
                            series.add(eachMon.get("name").toString());
                        }
                    }
                    topIndex++;
                }
            }
            finalData = getFormattedData(topData, chartName);
            return GraphsAPI.getGraphInstance(requestInfo).getMultilineChartCassandra(finalData,series,attribute.equals("THROUGHPUT")?GraphInterface.GraphType.TXNTHROUGHPUT:GraphInterface.GraphType.RESPONSETIME);
        }
        catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception in top application by Throughput ",e);
        }
        return new JSONObject();
    }

    /**
     * Maps each application's "id" to its value for the attribute, using 0.00 when the value is
     * missing, and sorts these from largest to smallest. If sorting throws, the error is logged
     * and the map is returned unsorted.
     */
    public static Map getTopApplicationByAttribute(List<Properties> monData, String attribute){
        Map data = new HashMap();
        try {
            for (Properties appData : monData) {
                data.put(appData.get("id"), appData.get(attribute) != null ? appData.get(attribute) : 0.00);
            }
            data = sortHashMapByValues(data);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in top application data ", e);
        }
        return data;
    }

    /**
     * Merges one chart attribute across all applications into a single map from point to summed
     * value. Empty Properties are skipped, and an empty list gives an empty map.
     */
    public static Map<String,Double> getDataByAttribute(List<Properties> cassandraData,String attribute){
        Map<String, Double> overAll = new HashMap<>();
        for(Properties eachData : cassandraData) {
            if(!eachData.isEmpty()) {
                getGroupChartData(eachData,attribute,overAll);
            }
        }
        return overAll;
    }

    /**
     * Adds the pairs of one application into overAll; an application without the attribute under
     * key "0" adds nothing. Example: point "t1" with 3.0 from one application and 4.5 from another
     * ends as 7.5 after rounding.
     */
    public static void getGroupChartData(Properties chartData, String attribute,Map<String, Double> overAll){
        Properties attributeData = (Properties) (chartData.get("0"));
        if(attributeData.containsKey(attribute)) {
            List<Object[]> eachChartData = (ArrayList) ((Properties)attributeData.get(attribute)).get("chart_data");
            for (Object[] chData : eachChartData) {
                if(!overAll.isEmpty() && overAll.containsKey(chData[0].toString())) {
                    overAll.put(chData[0].toString(), StringUtils.getAsDouble(StringUtils.roundOff(overAll.get(chData[0]) + StringUtils.getAsDouble(chData[1]))));
                }
                else {
                    // The first value for a point is stored as the raw Double from chart_data.
                    overAll.put(chData[0].toString(), (Double) chData[1]);
                }
            }
        }
    }

    /**
     * Unlike getDataByAttribute, keeps one map per application and does not sum them. An
     * application without data under "0" still gets an empty map, so the output stays
     * index-aligned with the input list and the series labels.
     */
    public static List<Map<String, Double>> getFormattedData(List<Properties> topAppData,String attribute){
        List<Map<String, Double>> finalData = new ArrayList<>();
        for(Properties data : topAppData) {
            Map<String, Double> overAll = new HashMap<>();
            Properties attributeData = (Properties) (data.get("0"));
            if (attributeData != null && !attributeData.isEmpty()) {
                List<Object[]> eachChartData = (ArrayList) ((Properties) attributeData.get(attribute)).get("chart_data");
                for (Object[] chData : eachChartData) {
                    overAll.put(chData[0].toString(), (Double) chData[1]);
                }
            }
            finalData.add(overAll);
        }
        return finalData;
    }
}
