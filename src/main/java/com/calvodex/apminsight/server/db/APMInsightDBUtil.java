package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes the configuration of monitors: applications, instances and their agent configuration; and reads
 * the meta data of applications (transactions, components, exceptions ...), as maps of the JSON form
 * ({@link JSONConverter}) of each by its id.
 */
public class APMInsightDBUtil {

    public static List<Object[]> query(String queryName, Object... params) {
        try {
            return SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(queryName, params), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to run the query " + queryName, e);
        }
    }

    public static Object queryValue(String queryName, Object... params) {
        List<Object[]> rows = query(queryName, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String queryName, Object... params) {
        try {
            return SQLQueryAPI.executeUpdate(queryName, params, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to run the update " + queryName, e);
        }
    }

    public static JSONObject parseJSON(Object value) {
        try {
            return value == null ? null : (JSONObject) new JSONParser().parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalStateException("Stored JSON is not valid: " + value, e);
        }
    }

    /**
     * @return the applications of the ids (a CSV list), with their instances, by id
     */
    static Map<Long, ApplicationInfo> getApplicationInfos(String applicationIdsCSV) {
        return getApplicationInfos(applicationIdsCSV, ApplicationInfo::new);
    }

    private static <T extends ApplicationInfo> Map<Long, T> getApplicationInfos(String applicationIdsCSV, Function<Object[], T> creator) {
        Map<Long, T> applications = new LinkedHashMap<>();
        if (StringUtils.isEmptyString(applicationIdsCSV)) {
            return applications;
        }
        for (Object[] row : query("get.application.details", applicationIdsCSV)) {
            T appInfo = creator.apply(row);
            applications.put(appInfo.getApplicationId(), appInfo);
        }
        for (Object[] row : query("get.instance.details", applicationIdsCSV)) {
            ApplicationInfo appInfo = applications.get(StringUtils.getAsLong(row[1]));
            appInfo.addInstance(new InstanceInfo(row, appInfo.getApplicationName()));
        }
        return applications;
    }

    /**
     * @return the application with its instances, or null when there is no such application
     */
    public static ApplicationInfo getApplicationInfo(long applicationId) {
        return getApplicationInfos(String.valueOf(applicationId)).get(applicationId);
    }

    /**
     * @return the instance, or null when there is no such instance
     */
    public static InstanceInfo getInstanceInfoForInsId(long instanceId) {
        long applicationId = getAppIdForInsId(instanceId);
        ApplicationInfo appInfo = applicationId == -1L ? null : getApplicationInfo(applicationId);
        return appInfo == null ? null : appInfo.getInstanceInfoById(instanceId);
    }

    /**
     * @return the application of the instance, or -1 when there is no such instance
     */
    public static long getAppIdForInsId(long instanceId) {
        return StringUtils.getAsLong(queryValue("get.appid.forinsid", instanceId));
    }

    /**
     * @return the serverless application of a function (its child monitor), or -1 when there is none
     */
    public static Long getAppIdForChildId(long childId, String monitorType) {
        return getAppIdForInsId(childId);
    }

    public static Long[] getInstanceIdsForAppId(long applicationId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : query("get.instanceids.forapp", applicationId)) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids.toArray(new Long[0]);
    }

    public static long getAgentLastCommunicatedTime(long resourceId) {
        Object[] resource = getResourceInfo(resourceId);
        return resource == null ? -1L : StringUtils.getAsLong(resource[6]);
    }

    /**
     * @return resourceid, resourcetype, mappedkey, managed, autosuspended, status and lastcommunicatedtime of the
     * monitor, or null when there is none
     */
    public static Object[] getResourceInfo(long resourceId) {
        List<Object[]> rows = query("get.resource.info", resourceId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return the agent configuration of the application or instance, or null when it has none
     */
    public static AgentConfigInfo getAgentConfig(long resourceId) {
        List<Object[]> rows = query("get.agent.config", resourceId);
        return rows.isEmpty() ? null : new AgentConfigInfo(parseJSON(rows.get(0)[0]), parseJSON(rows.get(0)[1]));
    }

    public static AgentConfigInfo getAgentConfigForInstanceId(long instanceId) {
        return getAgentConfig(instanceId);
    }

    public static AgentConfigInfo getAgentConfigForApplicationId(long applicationId) {
        return getAgentConfig(applicationId);
    }

    /**
     * Stores the environment an instance reported (add.application.details or update.application.details), and
     * keeps it, as JSON, in the cache.
     */
    public static void setEnvironment(String queryName, Object[] params, String environment, long instanceId) {
        update(queryName, params);
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING", instanceId), environment);
    }

    /**
     * @return the JSON configuration the query reads for the monitor, or null when it has none
     */
    public static JSONObject getConfig(String queryName, long resourceId) {
        return parseJSON(queryValue(queryName, resourceId));
    }

    /**
     * Adds the settings to the JSON configuration of the monitor.
     */
    public static void updateConfig(String getQueryName, String updateQueryName, long resourceId, JSONObject settings) {
        JSONObject config = getConfig(getQueryName, resourceId);
        config = config == null ? new JSONObject() : config;
        config.putAll(settings);
        update(updateQueryName, EscapeUtil.escSplCharsAsSQL(config.toJSONString()), resourceId);
    }

    /**
     * Stops the memory-leak profiling that was asked of the instance.
     */
    public static void disableMemleakProfiling(long applicationId, long instanceId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(APMInsightUtil.MEMLEAK_PROFILER, instanceId));
    }

    /**
     * @return the names of the key transactions of the application
     */
    public static List<String> getKeyTxnList(long applicationId) {
        List<String> names = new ArrayList<>();
        for (Object[] row : query("get.key.transactions", applicationId)) {
            names.add((String) row[0]);
        }
        return names;
    }

    /**
     * @return the configuration of the transactions of the application that have one of their own
     */
    public static List<JSONObject> getAllTxnConfigForApp(long applicationId) {
        List<JSONObject> configs = new ArrayList<>();
        for (Object[] row : query("get.transactions.config", applicationId)) {
            JSONObject config = parseJSON(row[1]);
            config.put("transaction.name", row[0]);
            configs.add(config);
        }
        return configs;
    }

    /**
     * @return the meta data of the rows (column 2 is the id): the JSON form of the object made of each row, by id
     */
    public static Map<String, String> toMetaInfoMap(List<Object[]> rows, Function<Object[], ? extends JSONConverter> creator) {
        Map<String, String> metaInfo = new LinkedHashMap<>();
        for (Object[] row : rows) {
            metaInfo.put(String.valueOf(StringUtils.getAsLong(row[1])), creator.apply(row).getDataAsJSON(true).toJSONString());
        }
        return metaInfo;
    }

    /**
     * @return the monitors (resourceid, resourcetype, mappedkey, managed, autosuspended, status, lastcommunicatedtime)
     * of the ids, by id
     */
    public static Map<Long, Object[]> getResourcesInfo(Collection<Long> resourceIds) {
        Map<Long, Object[]> resources = new HashMap<>();
        if (!resourceIds.isEmpty()) {
            for (Object[] row : query("get.resources.info", StringUtils.getAsCSV(resourceIds, false))) {
                resources.put(StringUtils.getAsLong(row[0]), row);
            }
        }
        return resources;
    }

    /**
     * @return the names of the tags (tagtype "tag", as name:value, or name when it has no value) or of the monitor
     * groups (tagtype "group") of each of the monitors (an empty list when it has none)
     */
    public static Map<Long, List<String>> getResourceTags(Long[] resourceIds, String tagType) {
        Map<Long, List<String>> tags = new HashMap<>();
        for (Long resourceId : resourceIds) {
            tags.put(resourceId, new ArrayList<>());
        }
        if (resourceIds.length > 0) {
            for (Object[] row : query("get.resource.tags.forids", StringUtils.getAsCSV(resourceIds, false), tagType)) {
                String tag = StringUtils.isEmptyString((String) row[2]) ? (String) row[1] : row[1] + ":" + row[2];
                tags.computeIfAbsent(StringUtils.getAsLong(row[0]), id -> new ArrayList<>()).add(tag);
            }
        }
        return tags;
    }

    /**
     * @return the ids of the monitors that have any of the tags (tagtype "tag") or monitor groups (tagtype "group")
     * of the ids (apm_tag)
     */
    public static List<Long> getResourceIdsForTags(String tagType, Collection<?> tagIds) {
        List<Long> ids = new ArrayList<>();
        if (!tagIds.isEmpty()) {
            for (Object[] row : query("get.resources.bytagids", tagType, StringUtils.getAsCSV(tagIds, false))) {
                ids.add(StringUtils.getAsLong(row[0]));
            }
        }
        return ids;
    }

    /**
     * @return the applications (monitors of type APPLICATION), with their instances, by id
     */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo() {
        return getAllApplicationInfo(InsightUtilApi.getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()}));
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        return getApplicationInfos(StringUtils.getAsCSV(applicationIds, false));
    }

    /**
     * @return the serverless applications, with their functions, by id
     */
    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo() {
        List<Long> ids = InsightUtilApi.getResourceIdsAsListForTypes(new String[]{ResourceType.SERVERLESS.getName()});
        return getApplicationInfos(StringUtils.getAsCSV(ids, false), ServerlessApplicationInfo::new);
    }

    /**
     * @return the application of the instance, or null when there is no such instance
     */
    public static ApplicationInfo getApplicationInfoForInsId(long instanceId) {
        long applicationId = getAppIdForInsId(instanceId);
        return applicationId == -1L ? null : getApplicationInfo(applicationId);
    }

    /**
     * @return the application of each instance of the applications, by instance id
     */
    public static Map<Long, Long> getAppIdByInsId(Map<Long, ApplicationInfo> applications) {
        Map<Long, Long> appIdByInsId = new LinkedHashMap<>();
        for (ApplicationInfo appInfo : applications.values()) {
            for (Long instanceId : appInfo.getInstanceIds()) {
                appIdByInsId.put(instanceId, appInfo.getApplicationId());
            }
        }
        return appIdByInsId;
    }

    /**
     * @return when the agent of each monitor last reported (ms, as a string; 0 when never, -1 when there is no such
     * monitor), in the order of the ids
     */
    public static List<String> getAgentLastCommunicatedTime(List<Long> resourceIds) {
        Map<Long, Object[]> resources = getResourcesInfo(resourceIds);
        List<String> times = new ArrayList<>();
        for (Long resourceId : resourceIds) {
            Object[] resource = resources.get(resourceId);
            times.add(resource == null ? "-1" : String.valueOf(resource[6]));
        }
        return times;
    }

    /**
     * @return whether the instance names of each monitor show their port (its agent configuration says), for those
     * that have an agent configuration
     */
    public static Map<Long, Boolean> getShowInstancePortNumberForResIds(List<Long> resourceIds) {
        Map<Long, Boolean> showPort = new HashMap<>();
        if (!resourceIds.isEmpty()) {
            for (Object[] row : query("get.agent.configs", StringUtils.getAsCSV(resourceIds, false))) {
                showPort.put(StringUtils.getAsLong(row[0]), new AgentConfigInfo(parseJSON(row[1]), parseJSON(row[2])).isShowInstancePortNumber());
            }
        }
        return showPort;
    }

    /**
     * @return what the scan of the jars of each instance found (VulnerabilityScanner: the number of vulnerable jars,
     * or Invulnerable), by instance id as a string, for the instances that reported their environment
     */
    public static Map<String, String> getAllVulnerableJars(List<Long> instanceIds) {
        Map<String, String> vulnerableJars = new HashMap<>();
        if (!instanceIds.isEmpty()) {
            for (Object[] row : query("get.vulnerablejars.forinstances", StringUtils.getAsCSV(instanceIds, false))) {
                vulnerableJars.put(String.valueOf(row[0]), (String) row[2]);
            }
        }
        return vulnerableJars;
    }

    /**
     * @return what the scan of the jars of the instance of the application found, or null when it reported no
     * environment
     */
    public static String getVulnerableJarsForInstance(long applicationId, long instanceId) {
        Object vulnerableJars = queryValue("get.vulnerablejars.forinstance", instanceId, applicationId);
        return vulnerableJars == null ? null : vulnerableJars.toString();
    }

    /**
     * @return the number of vulnerable jars of the instances of the application
     */
    public static Long getVulnerableJarsCount(long applicationId, Long[] instanceIds) {
        long count = 0L;
        if (instanceIds.length > 0) {
            for (Object[] row : query("get.vulnerablejars.forinstances", StringUtils.getAsCSV(instanceIds, false))) {
                count += StringUtils.getAsLong(row[1]) == applicationId ? Math.max(0L, StringUtils.getAsLong(row[2])) : 0L;
            }
        }
        return count;
    }

    /**
     * @return the number of vulnerable jars of each application, for those with an instance that reported its
     * environment
     */
    public static Map<Long, Integer> getVulnerableJarsCount(List<Long> applicationIds) {
        Map<Long, Integer> counts = new HashMap<>();
        if (!applicationIds.isEmpty()) {
            for (Object[] row : query("get.vulnerablejars.forapps", StringUtils.getAsCSV(applicationIds, false))) {
                counts.merge(StringUtils.getAsLong(row[1]), (int) Math.max(0L, StringUtils.getAsLong(row[2])), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * @param mapName the name the map is known by (the cache key it was kept under where the maps were cached)
     * @return the components of the application: the JSON form of each ComponentInfo, by component id
     */
    public static Map<String, String> getAllComponentsInfoByApp(Long applicationId, String mapName) {
        return toMetaInfoMap(query("get.components.info", applicationId), ComponentInfo::new);
    }

    /**
     * @return the components of each application (as {@link #getAllComponentsInfoByApp(Long, String)}), by application id
     */
    public static Map<Long, Map<String, String>> getAllComponentsInfoforAllApp(List<Long> applicationIds, String mapName) {
        return getMetaInfoMapsByApp("get.components.info", applicationIds, ComponentInfo::new);
    }

    /**
     * @return the exceptions of each application (the JSON form of each ExceptionInfo, by exception id), by
     * application id
     */
    public static Map<Long, Map<String, String>> getAllExceptionsForAllApp(List<Long> applicationIds, String mapName) {
        return getMetaInfoMapsByApp("get.exceptions.info", applicationIds, ExceptionInfo::new);
    }

    private static Map<Long, Map<String, String>> getMetaInfoMapsByApp(String queryName, List<Long> applicationIds, Function<Object[], ? extends JSONConverter> creator) {
        Map<Long, Map<String, String>> metaInfoByApp = new LinkedHashMap<>();
        for (Long applicationId : applicationIds) {
            metaInfoByApp.put(applicationId, new LinkedHashMap<>());
        }
        if (!applicationIds.isEmpty()) {
            for (Object[] row : query(queryName, StringUtils.getAsCSV(applicationIds, false))) {
                metaInfoByApp.get(StringUtils.getAsLong(row[0])).putAll(toMetaInfoMap(Collections.singletonList(row), creator));
            }
        }
        return metaInfoByApp;
    }

    /**
     * @return the meta data of all the applications in one map (id to JSON form), as getAllComponentsInfoforAllApp
     * and getAllExceptionsForAllApp give them by application
     */
    public static Map getComponentInfoMapper(Map<Long, Map<String, String>> metaInfoByApp) {
        Map<String, String> metaInfo = new HashMap<>();
        for (Map<String, String> eachApp : metaInfoByApp.values()) {
            metaInfo.putAll(eachApp);
        }
        return metaInfo;
    }

    /**
     * @return the components of the applications by component id (Long), each as componentid, componentname, host
     * (empty when none), port (-1 when none), isextcomponent, mappedinstanceid, applicationid
     */
    public static Map<Long, Object[]> getAllComponentsForApplicationIds(List<Long> applicationIds) {
        Map<Long, Object[]> components = new HashMap<>();
        if (!applicationIds.isEmpty()) {
            for (Object[] row : query("get.components.info", StringUtils.getAsCSV(applicationIds, false))) {
                ComponentInfo component = new ComponentInfo(row);
                components.put(component.getComponentId(), new Object[]{component.getComponentId(), component.getComponentName(), component.getHost(),
                        component.getPort(), component.isExtComponent(), component.getMappedInstanceId(), component.getApplicationId()});
            }
        }
        return components;
    }

    /**
     * @return the ids of the components of the application whose name (their kind, MYSQL ...) it is, as a CSV list;
     * -1 when there is none, so that the list still makes an IN list that matches nothing
     */
    public static String getComponentIdsForType(long applicationId, String componentName) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : query("get.componentids.byname", applicationId, EscapeUtil.escSplCharsAsSQL(componentName))) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids.isEmpty() ? "-1" : StringUtils.getAsCSV(ids, false);
    }

    /**
     * @return the name of the component, or null when there is no such component
     */
    public static String getComponentNameById(long applicationId, long componentId) {
        ComponentInfo component = getComponentInfo(applicationId, componentId);
        return component == null ? null : component.getComponentName();
    }

    public static ComponentInfo getComponentInfo(long applicationId, long componentId) {
        List<Object[]> rows = query("get.component.info", applicationId, componentId);
        return rows.isEmpty() ? null : new ComponentInfo(rows.get(0));
    }

    /**
     * @param timeWindow       start and end time
     * @param allPartitionInfo the tables of the data of each application
     * @param dtType           the kind of data (COMPONENTDETAILS_DATA), whose table is read when the application has none
     * @return the components each instance of the application called in the time window, by instance id
     */
    public static Map<Long, List<Long>> getInstanceVsComponentsList(Long[] timeWindow, Map<Long, List<String>> allPartitionInfo, DataTableType dtType, Long applicationId) {
        List<String> tables = allPartitionInfo == null ? null : allPartitionInfo.get(applicationId);
        if (tables == null || tables.isEmpty()) {
            tables = Collections.singletonList(dtType.getLookupInfo(DataType.RAW, applicationId));
        }
        Map<Long, List<Long>> componentsByInstance = new LinkedHashMap<>();
        try {
            String sql = new APMInsightQueryConstructor(tables.get(0), timeWindow).constructQuery("get.instance.components", tables.toArray(new String[0]),
                    new Object[]{null, applicationId, timeWindow[0], timeWindow[1]}, 0, null);
            for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())) {
                List<Long> components = componentsByInstance.computeIfAbsent(StringUtils.getAsLong(row[0]), id -> new ArrayList<>());
                if (!components.contains(StringUtils.getAsLong(row[1]))) {
                    components.add(StringUtils.getAsLong(row[1]));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the components of the instances of " + applicationId, e);
        }
        return componentsByInstance;
    }

    /**
     * @return all the transactions of the application: the JSON form of each TransactionInfo, by transaction id
     */
    public static Map getAllTransactionsByApp(long applicationId) {
        return toMetaInfoMap(query("get.transactions.info", applicationId), TransactionInfo::new);
    }

    /**
     * @param byName whether the map gives the id (as a string) of each transaction by its name, rather than the JSON
     *               form of each TransactionInfo by its id
     * @return the transactions of the kind of the application
     */
    public static Map<String, String> getAllTransactionsByApp(long applicationId, TransactionType type, Boolean byName) {
        List<Object[]> rows = query("get.transactions.info.bytype", applicationId, type.name());
        if (!Boolean.TRUE.equals(byName)) {
            return toMetaInfoMap(rows, TransactionInfo::new);
        }
        Map<String, String> idsByName = new LinkedHashMap<>();
        for (Object[] row : rows) {
            idsByName.put((String) row[2], String.valueOf(row[1]));
        }
        return idsByName;
    }

    /**
     * @param type the kind the transaction must be of; null for any
     * @return the transaction, or null when the application has no such transaction
     */
    public static TransactionInfo getTransactionInfo(long transactionId, long applicationId, TransactionType type) {
        List<Object[]> rows = query("get.transaction.info", applicationId, transactionId);
        TransactionInfo txnInfo = rows.isEmpty() ? null : new TransactionInfo(rows.get(0));
        return txnInfo == null || (type != null && txnInfo.getTransactionType() != type) ? null : txnInfo;
    }

    /**
     * @return the JSON form of the transaction, or null when the application has no such transaction
     */
    public static JSONObject getTxnInfoById(long transactionId, long applicationId) {
        TransactionInfo txnInfo = getTransactionInfo(transactionId, applicationId, null);
        return txnInfo == null ? null : txnInfo.getDataAsJSON(true);
    }

    /**
     * @param type the kind of transaction (TransactionType name)
     * @return the id of the transaction of that name, or -1 when the application has none
     */
    public static long getTransactionIdByName(String transactionName, long applicationId, String type) {
        Object id = queryValue("get.transaction.byname", applicationId, EscapeUtil.escSplCharsAsSQL(transactionName), type);
        return id == null ? -1L : StringUtils.getAsLong(id);
    }

    /**
     * @return the exception, or null when the application has no such exception
     */
    public static ExceptionInfo getExceptionInfoById(long exceptionId, long applicationId) {
        List<Object[]> rows = query("get.exception.info", applicationId, exceptionId);
        return rows.isEmpty() ? null : new ExceptionInfo(rows.get(0));
    }

    /**
     * @return the database operation, or null when the application has no such operation
     */
    public static DBOperationInfo getDBOpnInfoById(long dbOperationId, long applicationId) {
        List<Object[]> rows = query("get.dboperation.info", applicationId, dbOperationId);
        return rows.isEmpty() ? null : new DBOperationInfo(rows.get(0));
    }

    /**
     * @return the application parameters of the application: the JSON form of each AppParameterInfo, by id
     */
    public static Map<String, String> getAllAppParametersByApp(long applicationId, String mapName) {
        return toMetaInfoMap(query("get.appparams.info", applicationId), AppParameterInfo::new);
    }

    /**
     * @return the views of application parameters of the application: the JSON form of each AppParameterViewInfo, by id
     */
    public static Map<String, String> getAllAppParameterViewsByApp(long applicationId, String mapName) {
        return toMetaInfoMap(query("get.appparamviews.info", applicationId), AppParameterViewInfo::new);
    }

    /**
     * @return the application parameter, or null when the application has no such parameter
     */
    public static AppParameterInfo getAppParameterInfoById(String appParameterId, long applicationId) {
        List<Object[]> rows = query("get.appparam.info", applicationId, StringUtils.getAsLong(appParameterId));
        return rows.isEmpty() ? null : new AppParameterInfo(rows.get(0));
    }
}
