/*
 * Builds flow-map data for the applications a user may see: a node per application, a node per
 * external component it calls, and links between them. constructApplicationNodes picks the
 * application set from the request's filter JSON or from a default monitor group, limited to the
 * user's permitted ids. It then calls one of two constructComponentNodes overloads for each
 * application: one reads component metrics from the raw-data database, the other from
 * per-application JSON fetched from the data lake. Both overloads share one FlowMapData and one
 * componentsMap keyed by component display name, so a component reached from several applications
 * becomes a single node with merged metrics. getComponentsDataForInstance separately maps
 * application to instance to component host:port sets over the last 30 minutes.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.APMInsightConstants;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.AppData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.CompData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class ApplicationFlowMapHelper {

    /**
     * Keys read from the request's filter_json; APP_GROUP, TAG and MONITOR_ID values are parsed as
     * longs, MONITOR_PREFIX is kept as a string.
     */
    public static final String APP_GROUP = "app_group";
    public static final String MONITOR_PREFIX = "monitor_prefix";
    public static final String MONITOR_ID = "monitor_id";
    public static final String TAG = "tag";
    public static final String COMPONENT = "component";
    /**
     * Returns a JSON object whose graph_data holds the flow map; when the default filter is on, it
     * also holds default_filter.group_id, which is -1 if no group was chosen.
     */
    public static JSONObject constructApplicationNodes(RequestInfo requestInfo) {
        JSONObject fMJsonData = new JSONObject();
        JSONObject filterOption = (JSONObject) requestInfo.getCustom("filter_json");
        List<Long> filteredAppIds = new ArrayList<>();
        List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
        Map<Long, ApplicationInfo> appInfoMap = new HashMap<>();
        FlowMapData fMData = new FlowMapData();
        Map<String, NodeData> componentsMap = new HashMap<>();
        Boolean isLogs = (Boolean) requestInfo.getCustom("log");
        Boolean isDefaultFilter = (Boolean) requestInfo.getCustom("default_filter");
        JSONObject componentsData = null;
        Long groupId = -1L;
        // A non-empty filter takes priority over the default filter. A filter holding only
        // COMPONENT does not narrow the application set, so every permitted application is loaded
        // and only the components are filtered later.
        if(!filterOption.isEmpty()){
            if(filterOption.size() == 1 && filterOption.containsKey(COMPONENT)){
                appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
            }else {
                // Each filter key that is absent is passed as null, so only the keys present
                // narrow the result.
                filteredAppIds = InsightUtilApi.getFilteredAppIdForFlowMap(filterOption.containsKey(APP_GROUP) ?
                        Long.valueOf(Long.parseLong(filterOption.get(APP_GROUP).toString())) : null,
                        filterOption.containsKey(TAG) ? Long.valueOf(Long.parseLong(filterOption.get(TAG).toString())) : null,
                        filterOption.containsKey(MONITOR_PREFIX) ? filterOption.get(MONITOR_PREFIX).toString() : null,
                        filterOption.containsKey(MONITOR_ID) ? Long.valueOf(Long.parseLong(filterOption.get(MONITOR_ID).toString())) : null);
                // Keeps only the filtered ids that are also in the user's permitted list. For
                // example, filtered [1,2,3] and permitted [2,3,4] load applications 2 and 3.
                appInfoMap = InsightUtilApi.getAllApplicationInfo(filteredAppIds.stream().filter(id -> userSpecificAppIds.contains(id)).collect(Collectors.toList()));
            }
        }else if(isDefaultFilter){
            // -1 means no group was found, and the code falls back to every permitted application.
            groupId = InsightUtilApi.getMonitorGrpIdForFlowMapBasedOnMaxCount();
            if(groupId != -1L){
                filteredAppIds = InsightUtilApi.getFilteredAppIdForFlowMap( groupId, null, null, null);
                appInfoMap = InsightUtilApi.getAllApplicationInfo(filteredAppIds.stream().filter(id -> userSpecificAppIds.contains(id)).collect(Collectors.toList()));
            }else{
                appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
            }
        }else{
            appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
        }
        // Applies to both component paths. When it is null, every external component is kept.
        String componentNameFilter  = filterOption.containsKey(COMPONENT)  ? filterOption.get(COMPONENT).toString() : null;
        DataLakeCommonUtil dataLakeCommonUtil=new DataLakeCommonUtil();
        // Data lake component data is fetched only for log requests or beta users. On failure it
        // is logged and componentsData stays null.
        if (isLogs || dataLakeCommonUtil.isDataLakeBetaUser()) {
            try {
                // The application map is passed only when an application filter actually produced
                // ids. With no filter, a component-only filter or the fallback paths,
                // filteredAppIds is empty and null is passed.
                componentsData = DataLakeClientUtilService.getInstance().getComponentsDataForFlowmap(filteredAppIds.size() > 0 ? appInfoMap : null, componentNameFilter,requestInfo);
            } catch (APMException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing flowmap data from logs ", e);
            }
        }
        ArrayList<Long> appIds = new ArrayList<>(appInfoMap.keySet());
        Map<Long,Integer> cassMonitorStatus = new HashMap<>();
        try {
            // If this lookup throws, the map stays empty and every AppData below gets a null
            // status.
            cassMonitorStatus =  DataLakeClientUtilService.getInstance().getCassStatusForApps(appIds);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting current status for apps ", e);
        }
        for(Map.Entry<Long, ApplicationInfo> entry : appInfoMap.entrySet()){
            Long appId = entry.getKey();
            ApplicationInfo applicationInfo = entry.getValue();
            // The status comes from the map by id, so an application missing from the map gets
            // null.
            AppData appData = new AppData(cassMonitorStatus.get(appId), applicationInfo.getInstanceCount(),
                    applicationInfo.getHostCount(), appId);
            NodeData node = new NodeData(applicationInfo.getApplicationName(), appData, "Application",
                    true);
            // This must use the same condition as the fetch above, so that the JSON overload runs
            // only when componentsData was requested.
            if (isLogs || dataLakeCommonUtil.isDataLakeBetaUser()) {
                constructComponentNodes(node, requestInfo, componentNameFilter, fMData, componentsMap, componentsData);
            } else {
                constructComponentNodes(node, requestInfo, componentNameFilter, fMData, componentsMap);
            }
        }
        if (isDefaultFilter) {
            Long finalGroupId = groupId;
            // Uses an anonymous JSONObject subclass to set group_id inline. finalGroupId is needed
            // because the lambda-like inner class can only capture effectively final values.
            fMJsonData.put("default_filter", new JSONObject() {{
                put("group_id", finalGroupId);
            }});
        }
        fMJsonData.put("graph_data", fMData.toJSONFFM());
        return fMJsonData;
    }

    /**
     * Adds the application node, then queries raw component metrics for the request's time range.
     * Rows whose component is external and matches the name filter become component nodes, or
     * merge into an existing node of the same display name. Any exception is logged and stops only
     * this application.
     */
    public static void constructComponentNodes(NodeData sourceNode, RequestInfo reqInfo, String componentNameFilter, FlowMapData fMData, Map<String, NodeData> componentsMap) {
        try {
            Long appId = ((AppData) sourceNode.getData()).getAppId();
            Long[] timePair = reqInfo.getTimePair();
            // Targets the raw component-details table partitions of this one application.
            PartitionContext context = new PartitionContext(appId);
            context.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);
            context.setDataType(DataType.RAW);
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timePair);
            // The node is added before the query, so the application still appears when there are
            // no metrics or the query fails.
            fMData.addNode(sourceNode);
            // The parameters are the window's interval in minutes, null, then the start and end of
            // the time pair. The rows read below use column 0 as component id, 1 as response time,
            // 2 as request count and 4 as error count.
            String query = qC.constructQuery("get.comp.flow.metrics", context, new Object[]{reqInfo.getTimeWindow().getTimeIntervalInMinutes(), null, timePair[0], timePair[1]}, 1);
            List<Object[]> metrics = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            TimeWindow timeWindow = reqInfo.getTimeWindow();
            // Fixed windows use their preset interval in minutes. SELECTED_DAY and CUSTOM_RANGE
            // derive the interval from the actual start and end in timePair. This value is the
            // divisor for throughput.
            int timeInterval = !(timeWindow.equals(TimeWindow.SELECTED_DAY) || timeWindow.equals(TimeWindow.CUSTOM_RANGE)) ? timeWindow.getTimeIntervalInMinutes() : timeWindow.getTimeIntervalInMinutes(timePair);
            if (!metrics.isEmpty()) {
                // Maps a component id in string form to a serialized ComponentInfo, which is why
                // compId is converted back to a string for the lookup.
                Map<String, String> compInfoMap = APMInsightDBUtil.getAllComponentsInfoByApp(appId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
                for (Object[] eachMetric : metrics) {
                    Long compId = StringUtils.getAsLong(eachMetric[0]);
                    ComponentInfo compInfo = JSONConverter.getDataAsObject(compInfoMap.get(String.valueOf(compId)), ComponentInfo.class);
                    // Skips components that are unknown or internal, and those not matching the
                    // component filter when one is given.
                    if (compInfo != null && compInfo.isExtComponent() && (componentNameFilter == null || compInfo.getComponentName().equals(componentNameFilter))) {
                        String compType = compInfo.getComponentName();
                        String compName = null;
                        boolean isRoot = false;
                        // The display name is built as decrypted host plus ":port" when the port
                        // is positive. For example, host db1 and port 5432 give db1:5432.
                        if (StringUtils.isEmptyString(compName)) {
                            compName = InsightUtilApi.getDecryptedValue(appId, compInfo.getHost());
                            if (compInfo.getPort() > 0) {
                                compName += ":" + compInfo.getPort();
                            }
                        }
                        // When the component maps to a monitored instance, that instance's
                        // application name is appended, giving for example db1:5432 (Orders).
                        if (compInfo.getMappedInstanceId() > 0) {
                            ApplicationInfo insAppInfo = APMInsightDBUtil.getApplicationInfoForInsId(compInfo.getMappedInstanceId());
                            if (insAppInfo != null) {
                                compName += " (" + insAppInfo.getApplicationName() + ")";
                            }
                        }
                        // A link is added for every matching row, including rows merged into an
                        // existing node.
                        fMData.addLinkFFM(sourceNode.getName(), compName);
                        JSONObject linkedParentData = new JSONObject();
                        linkedParentData.put("name", sourceNode.getName());
                        linkedParentData.put("comp_id", compInfo.getComponentId());
                        linkedParentData.put("id", appId);
                        // The component was already seen, from this or an earlier application. Its
                        // counts are added and throughput and average response time are
                        // recalculated with the same interval.
                        if (componentsMap.containsKey(compName)) {
                            CompData compData = (CompData) componentsMap.get(compName).getData();
                            compData.addParent(linkedParentData);
                            compData.addRequestCountValue(StringUtils.getAsLong(eachMetric[2]));
                            compData.addResponseTimeValue(StringUtils.getAsLong(eachMetric[1]));
                            compData.addErrorCountValue(StringUtils.getAsLong(eachMetric[4]));
                            compData.setThroughtPutValue(timeInterval);
                            compData.setAvgrtValue();
                            continue;
                        } else {
                            // A new component node takes the whole metric row as its initial
                            // values and is never marked as root.
                            CompData compData = new CompData(eachMetric);
                            compData.addParent(linkedParentData);
                            NodeData compNode = new NodeData(compName, compData, compType, isRoot);
                            fMData.addNode(compNode);
                            componentsMap.put(compName, compNode);
                        }
                    }
                }
            }
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing component details of application - " + sourceNode.getName(), e);
        }
    }

    /**
     * Same output as the database overload, but metrics come from
     * componentsData.widgetData[appId].table_data. A component mapped to a monitored instance is
     * shown as that application, as a root node of type Application, instead of host:port.
     */
    public static void constructComponentNodes(NodeData sourceNode, RequestInfo reqInfo, String componentNameFilter, FlowMapData fMData, Map<String, NodeData> componentsMap, JSONObject componentsData) {
        try {
            Long appId = ((AppData) sourceNode.getData()).getAppId();
            Long[] timePair = reqInfo.getTimePair();
            // Added first, so the application node is present even when there is no data lake
            // entry for it. A null componentsData throws here, and the outer catch logs it.
            fMData.addNode(sourceNode);
            JSONObject json = (JSONObject) ((JSONObject)componentsData.get("widgetData")).get(appId.toString());
            // The application has no entry in the data lake result, so it keeps no component
            // links.
            if(json == null) {
                return;
            }
            List<JSONObject> eachApp = (List<JSONObject>) json.get("table_data"); //For each app
            if (!eachApp.isEmpty()) {
                Map<String, String> compInfoMap = APMInsightDBUtil.getAllComponentsInfoByApp(appId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
                TimeWindow timeWindow = reqInfo.getTimeWindow();
                // Same interval rule as the database overload: for SELECTED_DAY and CUSTOM_RANGE
                // it is derived from the time pair.
                int timeInterval = !(timeWindow.equals(TimeWindow.SELECTED_DAY) || timeWindow.equals(TimeWindow.CUSTOM_RANGE)) ? timeWindow.getTimeIntervalInMinutes() : timeWindow.getTimeIntervalInMinutes(timePair);
                for (JSONObject eachMetric : eachApp) {
                    // Errors are caught per row, so one malformed row is logged and skipped while
                    // the other rows of the application are still processed.
                    try {
                        // The component id arrives as a string in the row and is converted to a
                        // long before the string-keyed lookup.
                        Long compId = StringUtils.getAsLong((String) eachMetric.get("Component Id"));
                        ComponentInfo compInfo = JSONConverter.getDataAsObject(compInfoMap.get(String.valueOf(compId)), ComponentInfo.class);
                        if (compInfo != null && compInfo.isExtComponent() && (componentNameFilter == null || compInfo.getComponentName().equals(componentNameFilter))) {
                            String compType = compInfo.getComponentName();
                            String compName = null;
                            boolean isRoot = false;
                            // Naming the node after the mapped application lets the component
                            // merge, by display name, with components of other applications that
                            // map to the same application.
                            if (compInfo.getMappedInstanceId() > 0) {
                                ApplicationInfo insAppInfo = APMInsightDBUtil.getApplicationInfoForInsId(compInfo.getMappedInstanceId());
                                if (insAppInfo != null) {
                                    compName = insAppInfo.getApplicationName();
                                    isRoot = true;
                                    compType = "Application";
                                }
                            }
                            // Runs only when no mapped application name was found: no mapped
                            // instance, or no application for it.
                            if (StringUtils.isEmptyString(compName)) {
                                compName = InsightUtilApi.getDecryptedValue(appId, compInfo.getHost());
                                if (compInfo.getPort() > 0) {
                                    compName += ":" + compInfo.getPort();
                                }
                            }
                            fMData.addLinkFFM(sourceNode.getName(), compName);
                            JSONObject linkedParentData = new JSONObject();
                            linkedParentData.put("name", sourceNode.getName());
                            linkedParentData.put("comp_id", compInfo.getComponentId());
                            linkedParentData.put("id", appId);
                            if (componentsMap.containsKey(compName)) {
                                CompData compData = (CompData) componentsMap.get(compName).getData();
                                compData.addParent(linkedParentData);
                                // Counts are read from the named JSON fields and added to the
                                // existing node.
                                compData.addRequestCountValue(StringUtils.getAsLong(eachMetric.get("component_count")));
                                compData.addResponseTimeValue(StringUtils.getAsLong(eachMetric.get("response_time")));
                                compData.addErrorCountValue(StringUtils.getAsLong(eachMetric.get("error_count")));
                                compData.setThroughtPutValue(timeInterval);
                                compData.setAvgrtValue();
                                continue;
                            } else {
                                // Builds a row in the same layout as a database metric row so that
                                // CompData can be built from it. Index 0, the component id, is
                                // left null.
                                Object[] metricRow = new Object[5];
                                metricRow[1] = eachMetric.get("response_time");
                                metricRow[2] = eachMetric.get("component_count");
                                // Throughput is (component_count + error_count) / interval. For
                                // example, 120.0 + 30.0 over 60 minutes gives 2.50. Both fields
                                // must be Double values or the cast throws and the row is skipped.
                                Double throughPut = ((Double) eachMetric.get("component_count") + (Double) eachMetric.get("error_count")) / timeInterval;
                                metricRow[3] = String.format("%.2f", throughPut);
                                metricRow[4] = eachMetric.get("error_count");
                                CompData compData = new CompData(metricRow);
                                compData.addParent(linkedParentData);
                                NodeData compNode = new NodeData(compName, compData, compType, isRoot);
                                fMData.addNode(compNode);
                                componentsMap.put(compName, compNode);
                            }
                        }
                        }catch(Exception e){
                            APMInsightLogger.getLogger().log(Level.SEVERE,  "Exception in processing component details of eachmetric - " + eachMetric, e);
                        }
                    }
                }

        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing component details of application - " + sourceNode.getName(), e);
        }
    }

    /**
     * For every application resource, returns application id → instance id → {instance_name, ip,
     * components}. Here components maps a component name to the set of host:port strings it was
     * reached at within the last 30 minutes.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getComponentsDataForInstance() {
        Map<Long, Map<Long, Map<String, Object>>> applicationLevel = null;
        try {
            // A bare request whose only setting is the COMPONENT resource type, used to select the
            // partition contexts.
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.setResourceType(ResourceType.COMPONENT);
            List<Long> applicationIds = InsightUtilApi.getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()});
            Map<Long, ApplicationInfo> allApplicationInfo = APMInsightDBUtil.getAllApplicationInfo(applicationIds);
            // The window is the last 30 minutes, in milliseconds, ending now.
            Long[] timeWindow = new Long[]{System.currentTimeMillis() - 30L * APMInsightConstants.ApmTimeUnit.Minute.getValue(), System.currentTimeMillis()};
            List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo, applicationIds, timeWindow);
            // Partition tables are resolved once for all applications and then reused for each
            // application inside the loop.
            Map<Long, List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(applicationIds, partContexts, timeWindow[0], timeWindow[1]);
            DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
            applicationLevel = new HashMap<>();
            for (Long appId : applicationIds) {
                // Values are Object arrays in which index 1 is the component name, 2 the encrypted
                // host and 3 the port.
                Map componentIdVsComponentInfo = APMInsightDBUtil.getAllComponentsForApplicationIds(List.of(appId));
                // Lists, for each instance of this application, the ids of the components it used
                // within the window.
                Map<Long, List<Long>> instanceVsComponentsList = APMInsightDBUtil.getInstanceVsComponentsList(timeWindow, allPartitionInfo, dtType, appId);
                Map<Long, Map<String, Object>> instanceLevel = new HashMap<>();
                ApplicationInfo applicationInfo = allApplicationInfo.get(appId);
                for (Map.Entry<Long, List<Long>> instanceVsComponentList : instanceVsComponentsList.entrySet()) {
                    Long instanceId = instanceVsComponentList.getKey();
                    InstanceInfo instanceInfo = applicationInfo.getInstanceInfoById(instanceId);
                    Map<String, Object> componentsLevel = new HashMap<>();
                    Map<String,Set<String>> componentsVsIPList = new HashMap<>();
                    for(Long componentId : instanceVsComponentList.getValue()) {
                        // Ids with no component entry are skipped.
                        Object[] componentInfo = (Object[]) componentIdVsComponentInfo.get(componentId);
                        if (componentInfo != null) {
                            String hostName = InsightUtilApi.getDecryptedValue(appId, componentInfo[2].toString());
                            String componentHostName = hostName + ":" + componentInfo[3].toString();
                            String componentName = componentInfo[1].toString();
                            if(componentsVsIPList.containsKey(componentName)) {
                                componentsVsIPList.get(componentName).add(componentHostName);
                            } else {
                                // A set per component name, so repeated host:port pairs for the
                                // same instance are kept once.
                                componentsVsIPList.put(componentName,new HashSet<String>(){{add(componentHostName);}});
                            }
                        }
                    }
                    // The instance is looked up from the application's info. The entry holds its
                    // name, IP and the name-to-hosts map built above.
                    componentsLevel.put("instance_name", instanceInfo.getInstanceName());
                    componentsLevel.put("ip", instanceInfo.getIPAddress());
                    componentsLevel.put("components", componentsVsIPList);
                    instanceLevel.put(instanceId, componentsLevel);
                }
                applicationLevel.put(appId, instanceLevel);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"error while getting component data :" + e.getMessage(), e);
        }
        return applicationLevel;
    }

}
