/*
 * Builds the maps and JSON objects that client API calls return about monitored application
 * instances. It covers lists of all instances or tag-filtered instances, one instance's full
 * details with agent-upgrade alerts, per-instance agent status, and the server or virtual-machine
 * monitors mapped to an application. The String overloads for the list, detail, agent and filter
 * calls turn the request URI into a RequestInfo and pass it to the RequestInfo overload. Any
 * exception there becomes an error response through handleApiException. The list builders
 * bulk-load per-instance lookups keyed by instance id, optionally fetch apdex and response-time
 * values in batches of applications, and then assemble one map per instance. No state is kept
 * between calls.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.VulnerabilityScanner;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;
import com.me.apminsight.client.api.data.helpers.ServiceMapHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * constructRequestInfo, handleApiException, processErrorResponse, the URL patterns and
 * COMMON_DATA_KEYS are used unqualified and without imports, so they are reached through
 * APMInsightBaseAPI.
 */
public class InstanceAPI extends APMInsightBaseAPI {
    /**
     * Parses the URI against the view URL pattern; a parse failure and anything thrown by the
     * delegate are converted by handleApiException instead of reaching the caller.
     */
    public static Object getAllInstancesData(String requestURI) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            return getAllInstancesData(requestInfo);
        } catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Returns a list with one map per visible instance, holding its info JSON, tags, optional
     * apdex/RT metrics, availability, TLS warning and port-display flag. It returns an empty list
     * when the user sees no applications, and an error response if a bulk lookup fails.
     */
    public static Object getAllInstancesData(RequestInfo requestInfo) {
        List<Map<String, Object>> finalInsList = new ArrayList<>();
        try {
            // Visibility is decided per application: only applications this user may see are
            // loaded, and their instances are derived from them below.
            List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
            Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(userSpecificAppIds);
            APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: "+applicationInfoMap);
            if(applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
                // Maps each instance id to its application id; its key set becomes the instance
                // list every later bulk lookup is keyed by.
                Map<Long,Long> insIdVsAppId = APMInsightDBUtil.getAppIdByInsId(applicationInfoMap);
                List<Long> userSpecificIds = new ArrayList(insIdVsAppId.keySet());
                List<Long> allAppIds = new ArrayList(applicationInfoMap.keySet());
                Long[] time=requestInfo.getTimePair();
                boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
                // A request URL containing the info key name asks for descriptive data only, so
                // the partition lookup and apdex/response-time queries are skipped entirely.
                boolean includeApdexRT = !requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name());
                // Position counter into lastCommunicationTimeList, which is read by position
                // rather than by id, so that list's order must follow userSpecificIds.
                int index = 0;
                HashMap<Long, Long> monitorStatusList = InsightUtilApi.getMonitorStatus(userSpecificIds);
                List<ApplicationInfo> allAppInfos = new ArrayList<>(applicationInfoMap.values());

                Map<Long,List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
                Map<String, String> insVsVulnerableJars = APMInsightDBUtil.getAllVulnerableJars(userSpecificIds);
                // The TLS warning set is cached per user; only key membership by instance id
                // string is checked later, and a null map means no warnings.
                Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));

                Map<Long, Object> apdex_rt_values = new HashMap<>();
                Map<Long,Boolean> showInstancePortNumberByInsId = APMInsightDBUtil.getShowInstancePortNumberForResIds(userSpecificIds);
                // Each of these three lookups returns values per instance; availability and port
                // visibility are keyed by id, while last communication times come back as a list.
                Map<Long,List> availabilityAndReasonByInsId = AttributeAndThresholdAPI.getAvailabilityAndReason(userSpecificIds);
                List<String> lastCommunicationTimeList = APMInsightDBUtil.getAgentLastCommunicatedTime(userSpecificIds);

                if(includeApdexRT) {
                    // Partition tables are resolved once for all applications over the request's
                    // time pair (time[0] start, time[1] end) and shared by every batch below.
                    List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo,allAppIds,time);
                    Map<Long, List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(allAppIds,partContexts, time[0], time[1]);
                    // apdex and response time values are fetched in batches of 20 applications
                    for(int i=0; i < allAppInfos.size(); i += 20) {
                        // subList bounds are clamped so the last batch is short: with 45
                        // applications the batches are [0,20), [20,40) and [40,45).
                        List<ApplicationInfo> eachAppInfos = allAppInfos.subList(i, Math.min(allAppInfos.size(), i +20));
                        // Each batch returns values keyed by instance id; putAll merges them, so a
                        // later batch would overwrite an id that appears in an earlier one.
                        apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesForInstances(eachAppInfos,requestInfo,true,allPartitionInfo));
                    }
                }

                Map<Long,String> insIdVsHostName = InsightUtilApi.getHostNameForDockerInstances(userSpecificIds);
                // Each instance is handled inside its own try block so one failing instance is
                // logged and skipped without losing the rest of the list.
                for(Long insId : userSpecificIds) {
                    try {
                        Long applicationId = insIdVsAppId.get(insId);
                        ApplicationInfo appInfo = applicationInfoMap.get(applicationId);
                        // Instances whose application or InstanceInfo cannot be resolved add no
                        // entry, but index still advances below.
                        if(appInfo != null) {
                            Map<String, Object> instanceData = new HashMap<>();
                            InstanceInfo instanceInfo = appInfo.getInstanceInfoById(insId);
                            if(instanceInfo != null) {
                                // Copies the owning application's name onto the instance before
                                // serializing so the JSON carries it.
                                instanceInfo.setApplicationName(appInfo.getApplicationName());
                                JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
                                // Only instances whose cloud type is "DOCKER" get an actual_host
                                // field, holding the trimmed host name from the batch lookup or an
                                // empty string when none is known.
                                if(instanceInfo.getCloudType().equals("DOCKER")){
                                    String serverName = "";
                                    if(insIdVsHostName != null && insIdVsHostName.size() > 0 ) {
                                        serverName =  (insIdVsHostName.get(insId) != null && insIdVsHostName.get(insId).trim().length() > 0 ) ? insIdVsHostName.get(insId).trim() : "";
                                    }
                                    instanceInfoJson.put(COMMON_DATA_KEYS.actual_host.name(),serverName);
                                }
                                // Vulnerable-jar results are keyed by the id's string form; the
                                // count is added only when present, non-empty and not the
                                // scanner's INVULNERABLE marker.
                                String vulnerableJar = insVsVulnerableJars.get(insId.toString());
                                if(!StringUtils.isEmptyString(vulnerableJar) && !vulnerableJar.equals(VulnerabilityScanner.INVULNERABLE)) {
                                    instanceInfoJson.put("vulnerable_jars_count",vulnerableJar);
                                }
                                instanceData.put(COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
                                // With no tag map at all, an empty array is sent; when the map has
                                // entries but none for this instance, get returns null and the
                                // tags value is null.
                                instanceData.put(COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.size()>0 ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);
                                if(includeApdexRT) {
                                    // Instances absent from the batched results pass null, with
                                    // 0.0 as the second argument, to constructApdexAndRTData.
                                    Object[] apdexRTValues = apdex_rt_values.containsKey(insId) ? (Object[]) apdex_rt_values.get(insId): null;
                                    instanceData.putAll(BaseDataHelper.constructApdexAndRTData(apdexRTValues,0.0));
                                }
                                // Combines the pre-fetched availability/reason entry for this id
                                // with the last communication time found at this loop position.
                                AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(instanceInfo.getInstanceId(),ResourceType.INSTANCE, availabilityAndReasonByInsId.get(insId), StringUtils.getAsLong(lastCommunicationTimeList.get(index)));
                                // The stored monitor status number is compared with the numeric
                                // forms of SUSPENDED and MAINTENANCE; a suspended instance is
                                // reported as not managed.
                                boolean isUnManaged = StringUtils.getAsInteger(monitorStatusList.get(insId)) == AvailabilityState.SUSPENDED.getNumericalForm();
                                availabilityHealthInfo.setManagedState(!isUnManaged);
                                boolean isUnderMaintanence = StringUtils.getAsInteger(monitorStatusList.get(insId)) == AvailabilityState.MAINTENANCE.getNumericalForm();
                                availabilityHealthInfo.setMaintenance(isUnderMaintanence);
                                instanceData.put(COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
                                instanceData.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(insId.toString()));
                                // The archiving flag is only added when true, so clients must
                                // treat a missing key as disabled.
                                if(isDataArchivingEnabled) {
                                    instanceData.put(COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
                                }
                                // Instances with no stored port-number setting default to showing
                                // the port.
                                instanceData.put(COMMON_DATA_KEYS.show_instance_port_number.name(),showInstancePortNumberByInsId.getOrDefault(insId,true));
                                finalInsList.add(instanceData);
                            }
                        }
                    } catch (Exception ex) {
                        APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the instance info for - " + insId, ex);
                    }
                    // Incremented after the try block, even for skipped or failed instances, so
                    // the position stays aligned with userSpecificIds.
                    index++;
                }
            }
            return finalInsList;
        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching metrics for all the instances", e);
            return processErrorResponse(e);
        }

    }

    /**
     * Same URI-to-RequestInfo wrapper as the list call; exceptions from the detail builder's
     * unguarded later steps are caught here too.
     */
    public static Object getInstanceData(String requestURI) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            return getInstanceData(requestInfo);
        } catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Builds one instance's detail map: application info and config, availability, optional
     * thread-dump automation, instance info with vulnerable jars and tags, upgrade alerts, state
     * messages, optional metrics and display flags. Only the application and config lookup is
     * wrapped; failures after it propagate to the caller.
     */
    public static Object getInstanceData(RequestInfo requestInfo) {
        Map<String, Object> instanceData = new HashMap<>();
        long resourceId = requestInfo.getResourceId();
        ApplicationInfo appInfo = null;
        try {
            appInfo = getApplicationInfo(requestInfo);
            ApplicationConfig appConfig = InsightUtilApi.getAppConfig(appInfo.getApplicationId());
            // RUM injection counts as allowed when there is no config or the config leaves the
            // setting unset (null); only an explicit false disables the RUM lookup.
            boolean rumInjectionAllowed = appConfig != null  && appConfig.isRumInjectionEnabled() != null ? appConfig.isRumInjectionEnabled(): true;
            if (rumInjectionAllowed) {
                appInfo.setRumInfo(InsightUtilApi.getMappedRUMApplication(appInfo.getApplicationId(), true, true));
            }
            instanceData.put(COMMON_DATA_KEYS.application_info.name(), appInfo.getDataAsJSON(true));
            // A missing application config still yields a JSON object, so is_cloud_app is always
            // present in app_config.
            JSONObject appConfigJSON = appConfig != null ? appConfig.getAsJSON() : new JSONObject();
            appConfigJSON.put(COMMON_DATA_KEYS.is_cloud_app.name(),InsightUtilApi.isCloudApp(appInfo.getApplicationId()));
            instanceData.put(COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
        } catch (Exception e){
            return processErrorResponse(e);
        }
        // Availability is computed for the requested resource id and scope, and its numeric
        // availability is reused by the upgrade-message helpers below.
        AvailabilityHealthInfo availabilityHealthInfo  = new AvailabilityHealthInfo(resourceId, requestInfo.getScope());
        instanceData.put(COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));

        // The it_automation key is added only when the cache holds both the automation time and
        // reason for an instance-scoped request.
        JSONObject itAutomation = getInstanceThreadDumpItAutomation(resourceId, requestInfo.getScope());
        if (itAutomation != null) {
            instanceData.put(COMMON_DATA_KEYS.it_automation.name(), itAutomation);
        }

        InstanceInfo instanceInfo = appInfo.getInstanceInfoById(requestInfo.getResourceId());
        JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
        String vulnerableJars = APMInsightDBUtil.getVulnerableJarsForInstance(appInfo.getApplicationId(),requestInfo.getResourceId());
        // Unlike the list builders, only null is checked before comparing with INVULNERABLE, so an
        // empty string would still be added as the count.
        if(vulnerableJars != null && !vulnerableJars.equals(VulnerabilityScanner.INVULNERABLE)){
            instanceInfoJson.put("vulnerable_jars_count",vulnerableJars);
        }
        instanceData.put(COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
        Map<Long,List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(instanceInfo.getInstanceId());
        instanceData.put(COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.size()>0 ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);
        // Only Java agents are checked for whether updates are allowed; other agent types are
        // always treated as updatable.
        boolean allowUpdate = instanceInfo.getiType().isJava()? APMInsightUtil.isJavaAgentUpdateAllowed(resourceId) : true;
        float agentVersion = instanceInfo.getAgentVersion();
        InstanceType insType = instanceInfo.getiType();
        Boolean agentVersionChange = false;
        // Upgrade alerts are considered only when the agent is older than its type's current
        // version and updates are allowed; each branch below picks a message by type and version.
        if(instanceInfo.getAgentVersion() < instanceInfo.getiType().getCurrentAgentVersion() && allowUpdate) {
            // Java below 1.9, .NET below 2.0 and every out-of-date NODEJS agent get the plain
            // version alert, e.g. a Java agent at 1.8 shows 1.8 against the current version.
            if((insType == InstanceType.JAVA && agentVersion < 1.9f) || (insType.isDotnet() && agentVersion < 2.0f) || insType == InstanceType.NODEJS) {
                instanceData.put(COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.version.update.alert.msg", I18NHandlerApi.formatDecimal((instanceInfo.getAgentVersion())), I18NHandlerApi.formatDecimal((instanceInfo.getiType().getCurrentAgentVersion()))));
            } else if ((insType.isPhp() && agentVersion < 1.2f) || insType == InstanceType.RUBY ) {
                String downloadLink;
                String supportLink;
                if(instanceInfo.getiType().isPhp()) {
                    downloadLink = "https://downloads.example/agents/php-agent.zip";
                    supportLink = "https://support.example/articles/php-agent-upgrade";
                }else{
                    downloadLink = "https://downloads.example/agents/ruby-agent.gem";
                    supportLink = "https://support.example/articles/ruby-agent-upgrade";
                }
                instanceData.put(COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.agent.php.update.alert.msg", I18NHandlerApi.formatDecimal((instanceInfo.getAgentVersion())), downloadLink, I18NHandlerApi.formatDecimal((instanceInfo.getiType().getCurrentAgentVersion())), supportLink));
            }else if(insType.isPhp() || insType.isPython() ){
                if(insType.isPhp() && instanceInfo.getiType().getCurrentAgentVersion() < 4) {
                    InstanceDataHelper.setAgentUpgradeStatusMessage(instanceData, instanceInfo, availabilityHealthInfo.getAvailability().getNumericalForm());
                }else {
                    // Marks that the agent message has been chosen here, so the separate
                    // service-upgrade message at the end is not added on top of it.
                    agentVersionChange = true;
                    String supportLink;
                    if(insType.toString().equals("PHP"))
                    {
                        supportLink = I18NHandlerApi.getString("apminsight.agent.php.linux.link");
                    }
                    else if(insType.toString().equals("PYTHON"))
                    {
                        supportLink = I18NHandlerApi.getString("apminsight.agent.python.link");
                    }
                    else
                    {
                        supportLink = I18NHandlerApi.getString("apminsight.agent.php.windows.link");
                    }
                    // When the agent's service version is known, not "0.0", and a service update
                    // exists, one combined agent-and-service message replaces the agent-only
                    // message.
                    if(!StringUtils.isEmptyString(instanceInfo.getServiceVersion()) && !instanceInfo.getServiceVersion().equals("0.0") &&  APMInsightUtil.isServiceUpdateAvilable(instanceInfo)) {
                        instanceData.put(COMMON_DATA_KEYS.alert_message.name(),  I18NHandlerApi.getString("apminsight.agent.and.service.update.msg", I18NHandlerApi.formatDecimal((instanceInfo.getAgentVersion())), instanceInfo.getServiceVersion(), supportLink,
                                I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()), InsightUtilApi.getServiceCurrentVersion()));
                    }else{
                        instanceData.put(COMMON_DATA_KEYS.alert_message.name(),  I18NHandlerApi.getString("apminsight.agent.update.alert.msg", I18NHandlerApi.formatDecimal((instanceInfo.getAgentVersion())), I18NHandlerApi.formatDecimal((instanceInfo.getiType().getCurrentAgentVersion())), supportLink));
                    }
                }
            } else {
                // Out-of-date agents matching none of the branches above, for example a Java agent
                // at 1.9 or newer, get their message from InstanceDataHelper.
                InstanceDataHelper.setAgentUpgradeStatusMessage(instanceData, instanceInfo, availabilityHealthInfo.getAvailability().getNumericalForm());
            }
        }
        // A service-upgrade message is added only when no combined agent message was built above;
        // it may replace an alert_message already put by an earlier branch if the helper writes
        // that key.
        if(!agentVersionChange && !instanceInfo.getServiceVersion().equals("0.0") && !StringUtils.isEmptyString(instanceInfo.getServiceVersion()) && APMInsightUtil.isServiceUpdateAvilable(instanceInfo)) {
            InstanceDataHelper.setServiceUpgradeStatusMessage(instanceData, instanceInfo, availabilityHealthInfo.getAvailability().getNumericalForm());
        }
        // Unmanaged takes precedence over maintenance, so at most one of the two state messages is
        // set.
        if(!availabilityHealthInfo.getManagedState()) {
            instanceData.put(COMMON_DATA_KEYS.message.name(), I18NHandlerApi.getString("apminsight.message.alert.unmanaged"));
        } else if(availabilityHealthInfo.isUnderMaintenance()) {
            instanceData.put(COMMON_DATA_KEYS.message.name(), I18NHandlerApi.getString("apminsight.message.alert.undermaintenance"));
        }
        // As in the list calls, a URL containing the info key name skips the apdex and
        // response-time lookup.
        if(!requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name())){
            Map<String, Object> apdexandRTValues = BaseDataHelper.getApdexAndRTvalues(resourceId,requestInfo);
            instanceData.putAll(apdexandRTValues);
        }
        Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
        instanceData.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(String.valueOf(instanceInfo.getInstanceId())));
        // Flags whether the application is treated as background, using the shared transaction
        // helper with the request's context.
        instanceData.put(COMMON_DATA_KEYS.is_background.name(),TxnDataHelper.isBackGroundApplication(requestInfo,appInfo.getApplicationId(),false));
        boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
        if(isDataArchivingEnabled) {
            instanceData.put(COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
        }
        AgentConfigInfo insAgentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(instanceInfo.getInstanceId());
        // Port display defaults to true when the instance has no agent config row.
        instanceData.put(COMMON_DATA_KEYS.show_instance_port_number.name(),insAgentConfig != null ? insAgentConfig.isShowInstancePortNumber():true);
        return instanceData;
    }

    /**
     * Returns the time and reason of the last automated thread-dump action cached for an instance,
     * or null when the scope is not INSTANCE, either cached field is missing, or reading the cache
     * throws (logged as a warning).
     */
    public static JSONObject getInstanceThreadDumpItAutomation (long resourceId, ResourceType resourceType) {
        if(resourceType == ResourceType.INSTANCE) {
            try {
                JSONObject itAutomation = new JSONObject();
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", resourceId);
                Map<String, String> profilerMap = APMInsightCacheAPI.getMap(cacheKey);
                // Both keys must be present; a half-written entry yields null rather than a
                // partial object.
                if(!profilerMap.containsKey("it_automation_reason") || !profilerMap.containsKey("it_automation_time")){
                    return null;
                }
                itAutomation.put("time", profilerMap.get("it_automation_time"));
                itAutomation.put("reason", profilerMap.get("it_automation_reason"));
                return itAutomation;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while getting Instance Thread Dump Map from Cache", e);
            }
        }
        return null;
    }

    /**
     * Wraps the agent-status call; only request-parsing failures can reach handleApiException,
     * because the delegate catches its own errors.
     */
    public static Object getAgentInfo(String requestURI) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            return getAgentInfo(requestInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Returns one map per visible instance with its info, availability fields and agent upgrade
     * status text. On any failure it logs and returns the maps gathered so far, so a failure
     * part-way yields a shorter list, not an error response.
     */
    public static Object getAgentInfo(RequestInfo requestInfo) {
        List<Map> agentDetails = new ArrayList<>();
        try {
            // The application map only gates whether any work is done; instance visibility comes
            // from the user's instance list below, and each instance is loaded by id.
            Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            if(applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
                List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.INSTANCE.getName());
                for(Long eachInsId : userSpecificIds) {
                    Map<String, Object> eachInsData = new HashMap<>();
                    InstanceInfo insInfo = APMInsightDBUtil.getInstanceInfoForInsId(eachInsId);

                    JSONObject insJson = insInfo.getDataAsJSON(true);

                    AvailabilityHealthInfo availabilityInfo = new AvailabilityHealthInfo(eachInsId.longValue(),ResourceType.INSTANCE);
                    eachInsData.put(COMMON_DATA_KEYS.instance_info.name(), insJson);
                    eachInsData.put("availability", availabilityInfo.getAvailability());
                    eachInsData.put("status", availabilityInfo.getStatus());
                    eachInsData.put("status_reason", availabilityInfo.getStatusReason());
                    eachInsData.put("last_communication_time", availabilityInfo.getLastCommunicationTime());

                    // Starts from the up-to-date message and replaces it only when the agent is
                    // older than current and updates are allowed.
                    String agentUpdateStatus = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.uptodate", insInfo.getiType().getCurrentAgentVersion());
                    boolean allowUpdate = insInfo.getiType().isJava()? APMInsightUtil.isJavaAgentUpdateAllowed(eachInsId) : true;
                    if(insInfo.getAgentVersion() < insInfo.getiType().getCurrentAgentVersion() && allowUpdate) {
                        float agentVersion = insInfo.getAgentVersion();
                        InstanceType insType = insInfo.getiType();
                        float currentVersion = insType.getCurrentAgentVersion();
                        // Unlike the detail view, the old-agent PHP and RUBY cases here use the
                        // plain version alert without links; all other out-of-date agents use the
                        // helper's status text.
                        if((insType == InstanceType.JAVA && agentVersion < 1.9f) || (insType.isDotnet() && agentVersion < 2.0f) || insType == InstanceType.NODEJS || (insType.isPhp() && agentVersion < 1.2f) || insType == InstanceType.RUBY ) {
                            agentUpdateStatus = I18NHandlerApi.getString("apminsight.version.update.alert.msg",I18NHandlerApi.formatDecimal((agentVersion)), I18NHandlerApi.formatDecimal(currentVersion));
                        } else {
                            agentUpdateStatus = InstanceDataHelper.getAgentUpgradeStatusMessage(insInfo);
                        }
                    }
                    eachInsData.put(COMMON_DATA_KEYS.agent_upgrade_status.name(), agentUpdateStatus);
                    agentDetails.add(eachInsData);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting agent info.",e);
        }
        return agentDetails;
    }

    /**
     * Maps the requested instance to a server monitor and reports the result as status plus an
     * optional message. Scopes other than INSTANCE do nothing and still return status true.
     */
    public static JSONObject serverMapping(String requestURI) throws Exception {
        JSONObject json = new JSONObject();
        json.put("status", true);
        try {
            RequestInfo requestInfo = constructRequestInfo(API_ACTION_URL_PATTERN,requestURI);
            if(requestInfo.getScope().equals(ResourceType.INSTANCE)) {
                String serverId = InsightUtilApi.mapServerMonitor(requestInfo.getApplicationId(), requestInfo.getResourceId(), null, false, null, null);
                // A null server id from the mapping call means no matching server resource, so
                // status is flipped to false with an explanatory message.
                if(serverId == null) {
                    json.put("status", false);
                    json.put("message", "server resource not found");
                }
            }
        } catch (Exception e) {
            return handleApiException(e);
        }
        return json;
    }

    /**
     * Collects the server monitor ids mapped to the request's application and their details for
     * the requested time window. On failure it logs and returns whatever keys were already set,
     * possibly an empty object.
     */
    public static Object getInstanceMappedServerMonitorDetails(String requestURI) throws Exception {
        JSONObject json = new JSONObject();
        // The set removes duplicate server ids before the details lookup; the raw list, duplicates
        // included, is still returned under serverIdforIns.
        Set<Long> totalServerIds = new HashSet<>();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            List<Long> serverIdsForIns = InsightUtilApi.getServerIdsForIns(requestInfo.getApplicationId());
            totalServerIds.addAll(serverIdsForIns);
            String startDate = null;
            String endDate = null;
            // a custom time range needs explicit start and end dates
            if(requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE)) {
                // The time pair is turned into two dates whose string forms are passed as the
                // range; other windows pass null start and end dates.
                Date []dates = ServiceMapHelper.getDateFromTimestamp(requestInfo.getTimePair());
                startDate = dates[0].toString();
                endDate = dates[1].toString();
            }
            Map<Long, Properties> serverDetailsForIns = InsightUtilApi.getServerDetailsForServerIds(new ArrayList<>(totalServerIds), requestInfo.getTimeWindow(), startDate, endDate);
            json.put("serverIdforIns", serverIdsForIns);
            json.put("serverDetailsForIns", serverDetailsForIns);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting instance and component associated server monitors details.",e);
        }
        return json;
    }

    /**
     * Thin pass-through to the server-details lookup for one server id.
     */
    public static Object getMappedServerDetails(Long serverId) throws Exception {
        return InsightUtilApi.getServerDetailsForServerId(serverId);
    }

    /**
     * Gathers two kinds of mapped virtual-machine monitors for the application, each fetched with
     * its own type string, then merges ids and details into one response.
     */
    public static Object getInstanceMappedAzureMonitorDetails(String requestURI) throws Exception {
        JSONObject json = new JSONObject();
        Set<Long> totalAzureIds = new HashSet<>();
        Set<Long> totalVMIds = new HashSet<>();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            List<Long> azureIdsForIns = InsightUtilApi.getAzureIdsForIns(requestInfo.getApplicationId(), "Azure");
            List<Long> vmIdsForIns = InsightUtilApi.getAzureIdsForIns(requestInfo.getApplicationId(), "VMWAREVM");
            totalAzureIds.addAll(azureIdsForIns);
            totalVMIds.addAll(vmIdsForIns);
            Map<Long, Properties> azureDetailsForIns = InsightUtilApi.getAzureDetailsForAzureIds(new ArrayList<>(totalAzureIds), "AZURE-VM");
            Map<Long, Properties> vmDetailsForIns = InsightUtilApi.getAzureDetailsForAzureIds(new ArrayList<>(totalVMIds), "VMWAREVM");
            // The ids are merged into one set after the per-type detail lookups, so serverIdforIns
            // lists both kinds together.
            totalAzureIds.addAll(totalVMIds);
            // Details from the second type are added to the first type's map, overwriting any
            // entry with the same id.
            azureDetailsForIns.putAll(vmDetailsForIns);
            json.put("serverIdforIns", totalAzureIds);
            json.put("serverDetailsForIns", azureDetailsForIns);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting instance and component associated server monitors details.",e);
        }
        return json;
    }

    /**
     * The body is parsed as JSON first; a malformed body or a non-object top level is handled by
     * handleApiException like a bad URI.
     */
    public static Object getFilteredInstances(String requestURI,String json)throws  Exception {
        try {
            JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
            return getFilteredInstances(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), inputJson);
        } catch(Exception e){
            return handleApiException(e);
        }
    }

    /**
     * Like getAllInstancesData, but it starts from the user's instance list and can narrow it by
     * tags. It resolves each instance's application, host name and agent config one id at a time.
     * It returns an empty list when nothing remains after filtering.
     */
    public static Object getFilteredInstances(RequestInfo requestInfo, JSONObject jsonInput) {
        List<Map<String, Object>> instancesList = new ArrayList<>();
        try {
            Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
            if(applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
                List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.INSTANCE.getName());
                // With no selection_type, or a type other than 1, the user's full instance list is
                // kept unfiltered.
                if(jsonInput.containsKey("selection_type")) {
                    int filterType = StringUtils.getAsInteger(jsonInput.get("selection_type"));
                    // The ids array is read only for selection type 1, where it holds the tag
                    // selection passed to the filter.
                    JSONArray ids = (JSONArray) jsonInput.get("ids");
                    // selection type 1 filters the instances by their associated tags
                    if(filterType == 1) {
                        // Filtering may return null or empty, which the check below turns into an
                        // empty result list.
                        userSpecificIds =  APMInsightClientUtilAPI.filterResourcesByAssociatedTags(userSpecificIds,ids);
                    }
                }
                if(userSpecificIds != null && !userSpecificIds.isEmpty()) {
                    List<Long> allAppIds = new ArrayList<>(applicationInfoMap.keySet());
                    List<ApplicationInfo> allAppInfos = new ArrayList<>(applicationInfoMap.values());
                    HashMap<Long, Long> monitorStatusList = InsightUtilApi.getMonitorStatus(userSpecificIds);
                    List<Long> dockerInstances = InsightUtilApi.getAllDockerInstances();
                    Map<Long,List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
                    Map<String, String> vulnerableJarsMap = APMInsightDBUtil.getAllVulnerableJars(userSpecificIds);
                    Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));

                    Map<Long, Object> apdex_rt_values = new HashMap<>();
                    Long[] time = requestInfo.getTimePair();
                    boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
                    boolean includeMetrics = !requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name());
                    // Metrics are loaded for every application in the map in batches of 20, as in
                    // the unfiltered list, even though only the filtered instances use them.
                    if(includeMetrics) {
                        List<PartitionContext> contexts = BaseDataHelper.getAllPartitionContexts(requestInfo, allAppIds, time);
                        Map<Long, List<String>> allPartitionInfo = DefaultPartitionHandler.getPartitionTablesForAllApps(allAppIds, contexts, time[0], time[1]);
                        // apdex and response time values are fetched in batches of 20 applications
                        for(int i=0; i < allAppInfos.size(); i += 20) {
                            List<ApplicationInfo> eachAppInfos = allAppInfos.subList(i, Math.min(allAppInfos.size(), i +20));
                            apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesForInstances(eachAppInfos, requestInfo, true, allPartitionInfo));
                        }
                    }
                    for(Long insId : userSpecificIds) {
                        try {
                            Map<String, Object> instanceData = new HashMap<>();
                            // The application id is looked up per instance here instead of through
                            // one bulk map.
                            Long appId = APMInsightDBUtil.getAppIdForInsId(insId);
                            ApplicationInfo appInfo = applicationInfoMap.get(appId);
                            if(appInfo != null) {
                                InstanceInfo instanceInfo = appInfo.getInstanceInfoById(insId);
                                if(instanceInfo != null) {
                                    instanceInfo.setApplicationName(appInfo.getApplicationName());
                                    if(userSpecificIds.contains(insId)) {
                                        JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
                                        // Instances in the container list get actual_host resolved
                                        // from their own host value, one lookup per instance.
                                        if(dockerInstances.contains(insId)) {
                                            instanceInfoJson.put(COMMON_DATA_KEYS.actual_host.name(),InsightUtilApi.getServerNameForDocker(instanceInfo.getHost()));
                                        }
                                        String vulnerableJar = vulnerableJarsMap.get(insId.toString());
                                        if(!StringUtils.isEmptyString(vulnerableJar) && !vulnerableJar.equals(VulnerabilityScanner.INVULNERABLE)) {
                                            instanceInfoJson.put("vulnerable_jars_count",vulnerableJar);
                                        }
                                        instanceData.put(COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
                                        instanceData.put(COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.size()>0 ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);

                                        if(includeMetrics) {
                                            Object[] apdexRTValues = apdex_rt_values.containsKey(insId) ? (Object[]) apdex_rt_values.get(insId): null;
                                            instanceData.putAll(BaseDataHelper.constructApdexAndRTData(apdexRTValues,0.0));
                                        }

                                        // This constructor takes a boolean flag instead of the
                                        // pre-fetched availability and last-communication values
                                        // used by the unfiltered list.
                                        AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(instanceInfo.getInstanceId(),ResourceType.INSTANCE, true);
                                        boolean isUnManaged = StringUtils.getAsInteger(monitorStatusList.get(insId)) == AvailabilityState.SUSPENDED.getNumericalForm();
                                        availabilityHealthInfo.setManagedState(!isUnManaged);
                                        boolean isUnderMaintanence = StringUtils.getAsInteger(monitorStatusList.get(insId)) == AvailabilityState.MAINTENANCE.getNumericalForm();
                                        availabilityHealthInfo.setMaintenance(isUnderMaintanence);
                                        instanceData.put(COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
                                        instanceData.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(insId.toString()));
                                        if(isDataArchivingEnabled) {
                                            instanceData.put(COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
                                        }
                                        // The agent config is read per instance; a missing row
                                        // defaults to showing the port number.
                                        AgentConfigInfo insAgentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(insId);
                                        instanceData.put(COMMON_DATA_KEYS.show_instance_port_number.name(),insAgentConfig != null ? insAgentConfig.isShowInstancePortNumber():true);
                                        instancesList.add(instanceData);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the instance details of - " + insId, ex);
                        }
                    }
                }
            }
            return instancesList;
        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM instances", e);
            return processErrorResponse(e);
        }
    }
}
