/*
 * Serves the application views of the monitoring client by turning a request URI into a
 * RequestInfo and then gathering per-application records from the database, the cache and helper
 * APIs. Each String-taking entry point builds the RequestInfo with constructRequestInfo and hands
 * any exception to handleApiException, logApiError or processErrorResponse, while the RequestInfo
 * overloads do the actual assembly. The list builders first fix the user-specific application ids
 * and drop serverless ids where needed. They then fetch lookups for those ids, optionally load
 * apdex and response time values in batches of 20, and build one map per application. The
 * single-application path sets a WT_APDEX_DATA partition context on the RequestInfo before it
 * fetches metrics or switches to the instance split-up view.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Declares only static methods and no fields, so calls share no state inside this class; all the
 * data they combine comes from the database, cache and helper APIs they call.
 */
public class ApplicationAPI extends APMInsightBaseAPI {

    /**
     * Builds a RequestInfo with the view URL pattern and returns the id-to-ApplicationInfo map. An
     * exception raised while building the request goes to handleApiException, and its result is
     * returned in place of data, because the RequestInfo overload catches its own failures.
     */
    public static Object getAllApplications(String requestURI) throws Exception {
        try {
            APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            return getAllApplications(requestInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Get the entire list of application info
     */
    public static Map<Long, ApplicationInfo> getAllApplications(RequestInfo requestInfo) {
        // Stays null when the database read throws, so callers get null rather than an empty map
        // on failure. The map comes straight from getAllApplicationInfo, with no user or
        // serverless filtering applied here.
        Map<Long, ApplicationInfo> applicationInfoMap = null;
        try {
            applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: " + applicationInfoMap);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
        }
        return applicationInfoMap;
    }


    /**
     * This call will fetch the data of all applications, or of all serverless applications when the requested scope is serverless
     * @param requestURI
     * @return the application data list, or the error response
     * @throws Exception
     */
    public static Object getAllApplicationsData(String requestURI) throws Exception {
        try {
            APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            // Serverless scope is routed to a separate builder whose records hold only
            // application_info; any other scope gets the full per-application records from
            // getAllApplicationsData(RequestInfo).
            if(requestInfo.getScope().equals(ResourceType.SERVERLESS)){
                return getAllServerlessApplicationsData(requestInfo);
            }
            return getAllApplicationsData(requestInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Walks the full serverless id list and keeps the ids that also appear in the user-specific
     * list, so output order follows getServerlessApplicationIds rather than the user list. The
     * user filter is requested with the APPLICATION resource name, and each record holds only the
     * application_info JSON. An exception anywhere ends the loop; it is logged and the records
     * added before it are returned, so the result is never null but may be partial.
     */
    public static List<Map<String, Object>> getAllServerlessApplicationsData(RequestInfo requestInfo) {
        Map<Long, ServerlessApplicationInfo> applicationInfoMap = null;
        List<Map<String, Object>> finalAppList = new ArrayList<>();
        try {
            applicationInfoMap = APMInsightDBUtil.getAllServerlessApplicationInfo();
            APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: " + applicationInfoMap);
            List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo,ResourceType.APPLICATION.getName());
            List<Long> allAppIds = InsightUtilApi.getServerlessApplicationIds();
            for(long appId : allAppIds)
            {
                ServerlessApplicationInfo appInfo = applicationInfoMap.get(appId);
                if(userSpecificIds.contains(appId)) {
                    Map<String, Object> applicationData = new HashMap<>();
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), appInfo.getDataAsJSON(true));
                    finalAppList.add(applicationData);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
        }
        return finalAppList;
    }


    /**
     * This call will return list of second level application info
     * @param requestURI
     * @return List<JSONObject>
     */
    public static Object getApplicationListShort(String requestURI) throws Exception {
        try {
            return getApplicationList(constructRequestInfo(API_SHORT_URL_PATTERN,requestURI));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Lists only non-serverless ids, each wrapped as application_info holding id, name and
     * agent_type. The user-specific ids are fetched with a null RequestInfo, so the passed
     * requestInfo plays no part in the selection. agent_type is read from the first instance, so
     * every listed id needs a map entry with at least one instance. Exceptions are not caught
     * here; the short-list entry point turns them into an error response.
     */
    public static List<JSONObject> getApplicationList(RequestInfo requestInfo) throws Exception {
        List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(null, ResourceType.APPLICATION.getName());
        Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
        List<JSONObject> applicationsList = new ArrayList<JSONObject>();
        List<Long> serverlessIds = InsightUtilApi.getServerlessApplicationIds();
        for(Long appId : userSpecificIds)
        {
            if(!serverlessIds.contains(appId)) {
                JSONObject appJson = new JSONObject();
                appJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), appId);
                appJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), applicationInfoMap.get(appId).getApplicationName());
                appJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.agent_type.name(), applicationInfoMap.get(appId).getInstances()[0].getiType().name());
                JSONObject json = new JSONObject();
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), appJson);
                applicationsList.add(json);
            }
        }
        return applicationsList;
    }


    /**
     * The body is parsed with json-simple and cast to JSONObject, so a malformed body or a
     * top-level JSON array fails before any lookup and ends in handleApiException.
     */
    public static Object getFilteredApplications(String requestURI, String json) throws Exception {
        try {
            JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
            return getFilteredApplications(constructRequestInfo(API_VIEW_URL_PATTERN,requestURI), inputJson);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Builds records similar to getAllApplicationsData, filtered by a JSON input. Starting from
     * the user-specific ids minus the serverless ids, selection_type 1 narrows them by the tags
     * given in ids and 2 by the groups given in ids; any other value, or a missing key, keeps them
     * all. An empty database map returns the empty list at once. Errors outside the
     * per-application loop are logged and whatever has been collected is returned.
     */
    public static List<Map<String,Object>> getFilteredApplications(RequestInfo requestInfo, JSONObject jsonInput) {
        List<Map<String, Object>> applicationsList = new ArrayList<Map<String, Object>>();
        try {
            Map<Long, ApplicationInfo> appInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            if (appInfoMap.isEmpty()) {
                return applicationsList;
            }
            // A new list is filled so that removeAll works on this copy and leaves the list
            // returned by getUserSpecficResouces untouched.
            List<Long> userSpecificIds = new ArrayList<Long>();
            userSpecificIds.addAll(APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo,ResourceType.APPLICATION.getName()));
            userSpecificIds.removeAll(InsightUtilApi.getServerlessApplicationIds());
            if(jsonInput.containsKey("selection_type")) {
                int filterType = StringUtils.getAsInteger(jsonInput.get("selection_type"));
                JSONArray ids = (JSONArray) jsonInput.get("ids");
                if(filterType == 1) {
                    userSpecificIds = APMInsightClientUtilAPI.filterResourcesByAssociatedTags(userSpecificIds, ids);
                } else if(filterType == 2) {
                    userSpecificIds = APMInsightClientUtilAPI.filterResourcesByAssociatedGroups(userSpecificIds, ids);
                }
            }
            // A null or empty id list after filtering skips every lookup and returns the empty
            // list.
            if(userSpecificIds!=null && !userSpecificIds.isEmpty()) {
                Map<Long, List<String>> appIdVsTags = APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
                Long[] time = requestInfo.getTimePair();
                HashMap<Long, Long> monitorStatusList = InsightUtilApi.getMonitorStatus(userSpecificIds);
                // Holds every application in the database map, not only the filtered ids, so the
                // apdex batches below are computed for all of them.
                List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>(appInfoMap.values());
                Map<Long, ApplicationConfig> appConfigs = InsightUtilApi.getAppConfigs(userSpecificIds);
                Map<Long, Boolean> isCloudApp = InsightUtilApi.isCloudApps(appInfoMap);
                Map<Long, Map<String, Object>> apdex_rt_values  = new HashMap<Long, Map<String, Object>>();
                boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
                Map<String,String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
                // Any request URL containing the text info skips the partition and apdex work and
                // leaves the metric entries out of each record; the same flag is checked again
                // inside the loop.
                boolean includeMetrics = !requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name());
                Map<Long, Integer[]> appVsInsCount = InsightUtilApi.getInstanceCountByState(appInfoList);
                if(includeMetrics) {
                    List<PartitionContext> contexts = BaseDataHelper.getAllPartitionContexts(requestInfo, userSpecificIds, time);
                    Map<Long,List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(userSpecificIds, contexts, time[0], time[1]);
                    // apdex and response time values are fetched in batches of 20 applications
                    for(int i = 0; i < appInfoList.size(); i += 20) {
                        // Example: with 45 applications the windows are [0,20), [20,40) and
                        // [40,45), and Math.min keeps the last window inside the list. Each batch
                        // result is merged into one map keyed by application id.
                        List<ApplicationInfo> appInfo = appInfoList.subList(i, Math.min(appInfoList.size(), i + 20));
                        apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesByApplicationIds(appInfo,requestInfo,true,allPartitionInfo));
                    }
                }
                for (long appId : userSpecificIds) {
                    try {
                        // Ids come from the filtered list while appInfoMap holds every
                        // application, so each id is looked up; the catch below logs anything this
                        // record throws and continues with the next id, leaving that application
                        // out of the result.
                        ApplicationInfo appInfo = appInfoMap.get(appId);
                        Map<String, Object> applicationData = new HashMap<String, Object>();
                        JSONObject applicationInfo = appInfo.getDataAsJSON(true);

                        // Counted once per application from its instance ids; the key is written
                        // only for a positive count, so it is absent when there are none.
                        Long vulnerableJarCount = APMInsightDBUtil.getVulnerableJarsCount(appInfo.getApplicationId(), appInfo.getInstanceIds());
                        if (vulnerableJarCount > 0L) {
                            applicationInfo.put("vulnerable_jars_count", vulnerableJarCount);
                        }

                        Integer[] insCountByState = appVsInsCount.get(appId);

                        // Index 0 is written as the managed count and index 1 as the unmanaged
                        // count, with values at or below zero written as 0, e.g. -1 becomes 0.
                        // These two entries are keyed by the enum constants themselves, not by
                        // name() strings as the other keys are.
                        applicationInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.managed_instance_count, insCountByState[0]>0?insCountByState[0]:0);
                        applicationInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1]>0?insCountByState[1]:0);
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), applicationInfo);
                        AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(appInfo.getApplicationId(),
                                                                                                   ResourceType.APPLICATION, true);
                        // A monitor status equal to SUSPENDED's numerical form marks the
                        // application unmanaged, and one equal to MAINTENANCE's marks it under
                        // maintenance; any other status leaves it managed and not in maintenance.
                        boolean isUnManaged = (((StringUtils.getAsInteger(monitorStatusList.get(appId))) == AvailabilityState.SUSPENDED.getNumericalForm()));
                        availabilityHealthInfo.setManagedState(!isUnManaged);
                        boolean isUnderMaintanence = ((StringUtils.getAsInteger(monitorStatusList.get(appId))) == AvailabilityState.MAINTENANCE.getNumericalForm());
                        availabilityHealthInfo.setMaintenance(isUnderMaintanence);
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
                        // A missing configuration yields an empty JSON object, so every built
                        // record has app_config, carrying is_cloud_app from the isCloudApps
                        // lookup.
                        JSONObject appConfigJSON = appConfigs.get(appId) != null ? appConfigs.get(appId).getAsJSON() : new JSONObject();
                        appConfigJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_cloud_app.name(), isCloudApp.get(appInfo.getApplicationId()));
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
                        if (includeMetrics) {
                            applicationData.putAll(apdex_rt_values.get(appInfo.getApplicationId()));
                        }
                        // A null or empty tag map gives every record an empty array; otherwise the
                        // application's own entry is used, which may be null for an application
                        // without one.
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(),appIdVsTags != null && appIdVsTags.size() > 0 ? appIdVsTags.get(appInfo.getApplicationId()) : new Object[] {});
                        // True only when the per-user cache map exists and holds this application
                        // id, as a string, among its values; the keys are not consulted.
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), (tlsInstanceIdMap != null && tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId()))));
                        // Added only when archiving is enabled, so the key is absent rather than
                        // false when it is off.
                        if (isDataArchivingEnabled) {
                            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
                        }
                        AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
                        // Without an agent configuration for the application the port number is
                        // shown by default.
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(), agentConfig != null ? agentConfig.isShowInstancePortNumber() : true);
                        applicationsList.add(applicationData);
                    } catch (Exception ex) {
                        APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the application info for - " + appId, ex);
                    }
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while filtering APM applications",e);
        }
        return applicationsList;
    }

    /**
     * Builds the full per-application list with lookups made once for all ids. Four empty
     * collections are passed to getUserSpecificApplicationsProperties to be filled with the ids,
     * monitor status, tags and port-number flags, and the remaining maps are fetched before the
     * loop. An empty info map ends early with an empty list. Failures before the loop are logged
     * and yield the empty list; failures inside it drop only that application.
     */
    public static List<Map<String, Object>> getAllApplicationsData(RequestInfo requestInfo) {
        List<Map<String, Object>> finalAppList = new ArrayList<>();
        try {
            Map<Long,Integer> appIdVsMonitorStatus = new HashMap<>();
            Map<Long,List<String>> appIdVsTags = new HashMap<>();
            Map<Long,Boolean> showInstancePortNumberByAppId = new HashMap<>();
            List<Long> userSpecificIds = new ArrayList<>();
            InsightUtilApi.getUserSpecificApplicationsProperties(new String[]{ResourceType.APPLICATION.getName()},userSpecificIds,appIdVsMonitorStatus,appIdVsTags,showInstancePortNumberByAppId);
            Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(userSpecificIds);
            if(applicationInfoMap.isEmpty()) {
                APMInsightLogger.getClientLogger().log(Level.INFO, "No APM Insight application present.");
                return finalAppList;
            }
            APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: " + applicationInfoMap);
            boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
            Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
            Long[] time = requestInfo.getTimePair();
            int index = 0;
            Map<Long, ApplicationConfig> appConfigs = InsightUtilApi.getAppConfigs(userSpecificIds);
            List<ApplicationInfo> applicationInfos = new ArrayList<ApplicationInfo>(applicationInfoMap.values());
            Map<Long, Map<String, Object>> apdex_rt_values  = new HashMap<Long, Map<String, Object>>();
            Map<Long, Integer[]> appVsInsCount = InsightUtilApi.getInstanceCountByStateFromAppIds(userSpecificIds);
            Map<Long, List> availabilityAndReasonByAppId = AttributeAndThresholdAPI.getAvailabilityAndReason(userSpecificIds);
            Map<Long, Integer> vulnerableJarCountByAppId = APMInsightDBUtil.getVulnerableJarsCount(userSpecificIds);
            // Returned as a list, not a map, so entries are matched to applications by position:
            // the loop's index must follow the same order as userSpecificIds.
            List<String> lastCommunicationTimeList = APMInsightDBUtil.getAgentLastCommunicatedTime(userSpecificIds);
            // The same rule as the filtered path: a request URL containing the text info leaves
            // out apdex and response time values and skips the partition lookups.
            boolean includeApdexRT = ! requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name());
            if(includeApdexRT) {
                List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo, userSpecificIds, time);
                Map<Long,List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(userSpecificIds, partContexts, time[0], time[1]);
                // apdex and response time values are fetched in batches of 20 applications
                for (int i = 0; i < applicationInfos.size(); i += 20) {
                    List<ApplicationInfo> eachAppInfos = applicationInfos.subList(i, Math.min(applicationInfos.size(), i + 20));
                    apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesByApplicationIds(eachAppInfos,requestInfo,true,allPartitionInfo));
                }
            }
            // Each id is expected to have an ApplicationInfo and an instance-count entry; an
            // exception for one id is logged and the loop moves on.
            for (long appId : userSpecificIds) {
                try {
                    ApplicationInfo appInfo = applicationInfoMap.get(appId);
                    Map<String, Object> applicationData = new HashMap<String, Object>();
                    JSONObject applicationInfo = appInfo.getDataAsJSON(true);
                    if(vulnerableJarCountByAppId.containsKey(appId)) {
                        int vulnerableJars = vulnerableJarCountByAppId.get(appId);
                        if(vulnerableJars > 0) {
                            applicationInfo.put("vulnerable_jars_count", vulnerableJars);
                        }
                    }
                    Integer[] insCountByState = appVsInsCount.get(appId);
                    applicationInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.managed_instance_count, insCountByState[0]>0?insCountByState[0]:0);
                    applicationInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1]>0?insCountByState[1]:0);
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), applicationInfo);
                    // Receives this id's availability state and reason plus the position-matched
                    // last communication time, unlike the filtered path, which passes only the id,
                    // the type and a flag.
                    AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(appInfo.getApplicationId(), ResourceType.APPLICATION,availabilityAndReasonByAppId.get(appId), StringUtils.getAsLong(lastCommunicationTimeList.get(index)));
                    // Managed unless the status equals SUSPENDED's numerical form; maintenance
                    // only when it equals MAINTENANCE's.
                    availabilityHealthInfo.setManagedState((StringUtils.getAsInteger(appIdVsMonitorStatus.get(appId)) != AvailabilityState.SUSPENDED.getNumericalForm()));
                    availabilityHealthInfo.setMaintenance((StringUtils.getAsInteger(appIdVsMonitorStatus.get(appId)) == AvailabilityState.MAINTENANCE.getNumericalForm()));
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
                    JSONObject appConfigJSON = appConfigs.get(appId) != null ? appConfigs.get(appId).getAsJSON() : new JSONObject();
                    // is_cloud_app is read from the ApplicationInfo itself here, not from a
                    // separate lookup.
                    appConfigJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_cloud_app.name(), appInfo.isCloudApp());
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
                    if(includeApdexRT) {
                        applicationData.putAll(apdex_rt_values.get(appInfo.getApplicationId()));
                    }
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(),appIdVsTags != null && appIdVsTags.size() > 0 ? appIdVsTags.get(appInfo.getApplicationId()) : new Object[] {});
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), (tlsInstanceIdMap != null && tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId()))));
                    if (isDataArchivingEnabled) {
                        applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
                    }
                    // getOrDefault shows the port number for ids that the properties call left out
                    // of the map.
                    applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(),showInstancePortNumberByAppId.getOrDefault(appId,true));
                    finalAppList.add(applicationData);
                } catch (Exception ex) {
                    APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception in fetching the application info for - " + appId,ex);
                }
                // Advanced outside the try block so a failing application still uses up its slot
                // and later applications stay aligned with lastCommunicationTimeList.
                index++;
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching all the applications",e);
        }

        return finalAppList;
    }

    /**
     * Returns the JSON form for the application named by the URI; failures become an error
     * response.
     */
    public static Object getApplicationData(String requestURI) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            return getApplicationData(requestInfo, true);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Same as the URI-only overload, with the request body also passed into constructRequestInfo.
     */
    public static Object getApplicationData(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getApplicationData(requestInfo, true);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Returns the object form, with asJSON false, and unlike the other entry points logs a failure
     * with logApiError and returns null instead of an error response.
     */
    public static Object getApplicationDataAsObject(String requestURI) {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            return ApplicationAPI.getApplicationData(requestInfo, false);
        } catch (Exception e) {
            logApiError(e);
            return null;
        }
    }

    /**
     * Get the application data. This call will return app info, app config and
     * app metrics
     *
     * @param requestInfo
     * @param asJSON will fetch the application data as JSON.
     * @throws Exception 
     */
    public static Object getApplicationData(RequestInfo requestInfo, boolean asJSON) throws Exception {
        // A null ApplicationInfo makes the builder return null; exceptions from the lookup
        // propagate to the caller.
        ApplicationInfo appInfo = getApplicationInfo(requestInfo);
        return getApplicationData(requestInfo, appInfo, asJSON);
    }

    /**
     * Shortcut for the JSON form, with tags looked up for this application.
     */
    public static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo) {
    	return getApplicationData(requestInfo, appInfo, true);
    }
    /**
     * Assembles one application's record. The WT_APDEX_DATA partition context is set on the passed
     * RequestInfo first, so every helper called afterwards receives a request that carries it. A
     * splitup view type returns the instance-wise data in place of the record. Returns null when
     * either argument is null.
     */
    private static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo, boolean asJSON, Map<Long,List<String>> appIdVstags) {
        if (appInfo != null && requestInfo != null) {
            PartitionContext context = new PartitionContext(appInfo.getApplicationId());
            context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
            requestInfo.setPartitionContext(context);
            if (APMInsightAPIConstants.RequestViewType.splitup.name().equalsIgnoreCase(requestInfo.getViewType())) {
                return InstanceDataHelper.getAllInstancesData(appInfo, requestInfo);
            }
            Map<String, Object> applicationData = new HashMap<String, Object>();
            ApplicationConfig appConfig = InsightUtilApi.getAppConfig(appInfo.getApplicationId());
            // Injection counts as allowed when there is no configuration or its flag is null, so
            // RUM mapping is attached unless the flag is explicitly false.
            boolean rumInjectionAllowed = (appConfig != null && appConfig.isRumInjectionEnabled()!=null)?appConfig.isRumInjectionEnabled():true;
            if(rumInjectionAllowed) {
                appInfo.setRumInfo(InsightUtilApi.getMappedRUMApplication(appInfo.getApplicationId(), true, true));
            }
            // With asJSON false the ApplicationInfo object itself is stored, so this map holds
            // either JSON or domain objects depending on the flag.
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), asJSON ? appInfo.getDataAsJSON(true) : appInfo);
            // Uses the list-based count helper with a one-element list; index 0 becomes the
            // managed count and index 1 the unmanaged count, with values at or below zero written
            // as 0.
            Map<Long, Integer[]> appVsInsCount = InsightUtilApi.getInstanceCountByStateFromAppIds(Arrays.asList(appInfo.getApplicationId()));
            Integer[] insCountByState = appVsInsCount.get(appInfo.getApplicationId());
            if (asJSON) {   // the counts go with the JSON form of the application info
                ((JSONObject) applicationData.get(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name())).put(APMInsightAPIConstants.COMMON_DATA_KEYS.managed_instance_count, insCountByState[0] > 0 ? insCountByState[0] : 0);
                ((JSONObject) applicationData.get(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name())).put(APMInsightAPIConstants.COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1] > 0 ? insCountByState[1] : 0);
            }
            AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(appInfo.getApplicationId(),
																			       ResourceType.APPLICATION);
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), asJSON ? availabilityHealthInfo.getDataAsJSON(true) : availabilityHealthInfo);
            // app_config is always a JSONObject, even when asJSON is false, and it always carries
            // is_cloud_app from a per-application lookup.
            JSONObject appConfigJSON = appConfig != null ? appConfig.getAsJSON() : new JSONObject();
            appConfigJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_cloud_app.name(), InsightUtilApi.isCloudApp(appInfo.getApplicationId()));
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
            // The public overload passes null, so tags are read for this single application on
            // every call; a supplied map is used only when it already holds this id.
            if(appIdVstags == null || !appIdVstags.containsKey(appInfo.getApplicationId())) {
				appIdVstags = APMInsightClientUtilAPI.getTagsEntries(appInfo.getApplicationId());
            }
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(),appIdVstags != null && appIdVstags.size() > 0 ? appIdVstags.get(appInfo.getApplicationId()) : new Object[] {});
            // Apdex and response time values are skipped when the request URL contains the text
            // info, matching the list builders.
            if(!requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name())) {
                Map<String, Object> apdexandRTValues = BaseDataHelper.getApdexAndRTvalues(appInfo.getApplicationId(), requestInfo, asJSON);
                applicationData.putAll(apdexandRTValues);
            }
            Map<String,String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
            // True only when the cached per-user map holds this application id, as a string, among
            // its values.
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), (tlsInstanceIdMap != null && tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId()))));
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background.name(), TxnDataHelper.isBackGroundApplication(requestInfo,appInfo.getApplicationId(),false));
            boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
            // The key is absent rather than false when archiving is off.
            if (isDataArchivingEnabled) {
                applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
            }
            AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appInfo.getApplicationId());
            // The port number is shown when the application has no agent configuration.
            applicationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(),agentConfig != null ? agentConfig.isShowInstancePortNumber() : true);
            return applicationData;
        }
        return null;
    }

    /**
     * Passes a null tag map, so the builder looks up this application's tags itself.
     */
    public static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo, boolean asJSON) {
    	return ApplicationAPI.getApplicationData(requestInfo, appInfo, asJSON, null);
    }

    /**
     * Delegates with no request body.
     */
    public static Object getInstanceWiseSplitUp(String requestURI) throws Exception {
        return getInstanceWiseSplitUp(requestURI, null);
    }

    /**
     * this call will fetch the instance-wise split-up of the requested application.
     *
     * @param requestURI
     * @return All Instance List
     *
     */
    public static Object getInstanceWiseSplitUp(String requestURI, String jsonInput) throws Exception {
        try {
            return ApplicationAPI.getInstanceWiseSplitUp(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Unlike the URI overloads, a failure here goes to processErrorResponse and the method yields
     * null rather than that call's result.
     */
    public static Object getInstanceWiseSplitUp(RequestInfo requestInfo) {
        try {
            ApplicationInfo appInfo = getApplicationInfo(requestInfo);
            return InstanceDataHelper.getAllInstancesData(appInfo, requestInfo);
        } catch (Exception e) {
            processErrorResponse(e);
            return null;
        }
    }
}
