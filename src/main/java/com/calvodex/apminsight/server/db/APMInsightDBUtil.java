package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes the configuration of monitors: applications, instances and their agent configuration.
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
        Map<Long, ApplicationInfo> applications = new LinkedHashMap<>();
        if (StringUtils.isEmptyString(applicationIdsCSV)) {
            return applications;
        }
        for (Object[] row : query("get.application.details", applicationIdsCSV)) {
            ApplicationInfo appInfo = new ApplicationInfo(row);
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
}
