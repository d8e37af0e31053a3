package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The lists of the JVM pages of an instance, or of the Java instances of an application, read from the JVM tables
 * (memory in MB, times in milliseconds), and the JVM's environment (java arguments, class paths) as its agent
 * reported it. Rows about an instance begin with [instance id, instance name].
 */
public class JvmActionHelper extends APMinsightBaseActionHelper {

    /** The key of the java arguments in an instance's environment. */
    private static final String JAVA_ARGS = "JavaArgs";

    /**
     * @return per instance: [instance id, name, avg CPU %, max CPU %, used memory, total memory, max memory,
     * classes loaded, classes unloaded, JIT compiler time]
     */
    public static List<Object[]> getJvmMetrics(RequestInfo requestInfo) {
        return withInstanceNames(getRows("get.jvm.metrics.byins", APMDataTableType.JVM_METRICS_DATA, requestInfo), requestInfo);
    }

    /**
     * @param poolType heap or nonheap
     * @return per instance and pool: [instance id, name, pool name, avg used, max used, committed, max size]
     */
    public static List<Object[]> getMemoryPoolDetails(RequestInfo requestInfo, String poolType) {
        return withInstanceNames(getRows("get.jvm.memorypools.byins", APMDataTableType.JVM_MEMORYPOOL_DATA, requestInfo, EscapeUtil.escSplCharsAsSQL(poolType)), requestInfo);
    }

    /**
     * @return per instance: [instance id, name, live, daemon, peak, sleeping threads, CPU time, user time]
     */
    public static List<Object[]> getThreadDetails(RequestInfo requestInfo) {
        return withInstanceNames(getRows("get.jvm.threads.byins", APMDataTableType.JVM_METRICS_DATA, requestInfo), requestInfo);
    }

    /**
     * @return the deadlocked threads, latest first: [instance id, name, collection time, thread id, thread name,
     * state, lock name, lock owner id, stack trace id] (the stack trace: JvmStackTraceFileAPI.getStoredTraceInfo
     * of the collection time, stack trace id and instance id)
     */
    public static List<Object[]> getDlThreadDetails(RequestInfo requestInfo) {
        return withInstanceNames(getRows("get.jvm.deadlockedthreads", APMDataTableType.JVM_DEADLOCK_DATA, requestInfo), requestInfo);
    }

    /**
     * @param sortBy the attribute the collectors are sorted by, largest first: a count, an average time or (by
     * default) the total time
     * @param view in the graph view [collector, value of sortBy]; else [collector, collections, total time, average
     * time]
     */
    public static List<Object[]> getSortedGCList(String sortBy, String view, RequestInfo requestInfo) {
        String attribute = StringUtils.isEmptyString(sortBy) ? "" : sortBy.toLowerCase(Locale.ENGLISH);
        String column = attribute.contains("count") ? "gccount" : attribute.contains("avg") ? "avggctime" : "gctime";
        List<Object[]> rows = getRows("get.jvm.gc.list", APMDataTableType.JVM_GC_DATA, requestInfo, column);
        if (!DEFAULT_VIEW.equalsIgnoreCase(view)) {
            return rows;
        }
        int valueIndex = Arrays.asList("gcname", "gccount", "gctime", "avggctime").indexOf(column);
        List<Object[]> graphRows = new ArrayList<>();
        for (Object[] row : rows) {
            graphRows.add(new Object[] {row[0], row[valueIndex]});
        }
        return graphRows;
    }

    /**
     * @param gcName the collector; all collectors when empty
     * @return latest first: [instance id, name, collection time, collector, collections, time]
     */
    public static List<Object[]> getGCRawDataList(String gcName, RequestInfo requestInfo) {
        String gc = StringUtils.isEmptyString(gcName) ? "" : EscapeUtil.escSplCharsAsSQL(gcName);
        return withInstanceNames(getRows("get.jvm.gc.rawdata", APMDataTableType.JVM_GC_DATA, requestInfo, gc), requestInfo);
    }

    /**
     * @return the latest JVM information of each instance up to the end of the time window: [instance id,
     * collection time, java version, java vendor, VM name, VM version, start time, uptime], as JvmInfo reads it
     */
    public static List<Object[]> getJvmInfo(RequestInfo requestInfo) {
        try {
            requestInfo.getPartitionContext().setDataTableType(APMDataTableType.JVM_INFO);
            Object[] params = {null, getInstanceIdsParam(requestInfo), requestInfo.getEndTime()};
            return SQLQueryAPI.getAsListOfArray(GraphDataHelper.constructCommonQuery("get.jvm.info", params, requestInfo, 0),
                    SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching JVM information", e);
            return new ArrayList<>();
        }
    }

    /**
     * @return the environment the instance's agent reported (empty when there is none)
     */
    public static HashMap<String, Object> getJvmEnvironment(Long instanceId) {
        HashMap<String, Object> environment = new HashMap<>();
        String stored = APMInsightUtil.getAgentEnvironment(instanceId);
        if (!StringUtils.isEmptyString(stored)) {
            environment.putAll(APMInsightDBUtil.parseJSON(stored));
        }
        return environment;
    }

    /**
     * @return the java arguments of the environment ("JavaArgs": a list, or one string of arguments each beginning
     * with -)
     */
    public static List<String> getJavaArgsAsList(HashMap<String, Object> environment) {
        Object javaArgs = environment.get(JAVA_ARGS);
        if (javaArgs instanceof List) {
            return toStrings((List) javaArgs);
        }
        return javaArgs == null ? new ArrayList<>() : Arrays.asList(javaArgs.toString().trim().split("\\s+(?=-)"));
    }

    /**
     * @param key Classpath or BootClasspath: a list, or one string of paths joined with ; (Windows) or :
     * @return the paths of the class path
     */
    public static List<String> getPathAsList(HashMap<String, Object> environment, String key) {
        Object path = environment.get(key);
        if (path instanceof List) {
            return toStrings((List) path);
        }
        if (path == null || StringUtils.isEmptyString(path.toString())) {
            return new ArrayList<>();
        }
        return Arrays.asList(path.toString().split(path.toString().contains(";") ? ";" : ":"));
    }

    /**
     * Puts the application ("appInfo") and whether the page splits up the JVM instances ("showInsSplitUp": an
     * application's page with more than one) in the request.
     *
     * @return the Java instances of the request's application
     */
    public static List<InstanceInfo> setAttributesForJvmInsSplitUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RequestInfo requestInfo = getRequestInfo(request, null);
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getPartitionContext().getApplicationId());
        List<InstanceInfo> jvmInstances = new ArrayList<>();
        for (InstanceInfo instance : appInfo == null ? new InstanceInfo[0] : appInfo.getInstances()) {
            if (instance.getiType().isJava()) {
                jvmInstances.add(instance);
            }
        }
        request.setAttribute("appInfo", appInfo);
        request.setAttribute("showInsSplitUp", requestInfo.getScope().equals(ResourceType.APPLICATION) && jvmInstances.size() > 1);
        return jvmInstances;
    }

    private static List<String> toStrings(List values) {
        List<String> strings = new ArrayList<>();
        for (Object value : values) {
            strings.add(String.valueOf(value));
        }
        return strings;
    }

    /**
     * @return the rows of the list query: {0} table, {1} instance ids, {2} {3} the time window, then the extra
     * parameters; none when the query fails
     */
    private static List<Object[]> getRows(String queryKey, APMDataTableType tableType, RequestInfo requestInfo, Object... extraParams) {
        try {
            requestInfo.getPartitionContext().setDataTableType(tableType);
            Object[] params = new Object[4 + extraParams.length];
            params[1] = getInstanceIdsParam(requestInfo);
            params[2] = requestInfo.getStartTime();
            params[3] = requestInfo.getEndTime();
            System.arraycopy(extraParams, 0, params, 4, extraParams.length);
            String query = GraphDataHelper.constructCommonQuery(queryKey, params, requestInfo, 0);
            APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch JVM data is {0}", query);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching JVM data of " + queryKey, e);
            return new ArrayList<>();
        }
    }

    /**
     * @return the instance ids of the request as CSV: the instance, or the instances of the application (-1 when
     * it has none)
     */
    private static String getInstanceIdsParam(RequestInfo requestInfo) {
        Long[] instanceIds = requestInfo.getScope().equals(ResourceType.INSTANCE) ? new Long[] {requestInfo.getScopeId()}
                : APMInsightDBUtil.getInstanceIdsForAppId(requestInfo.getPartitionContext().getApplicationId());
        return instanceIds.length == 0 ? "-1" : StringUtils.getAsCSV(instanceIds, false);
    }

    /**
     * @return the rows with the name of their instance (row[0]) put after it
     */
    private static List<Object[]> withInstanceNames(List<Object[]> rows, RequestInfo requestInfo) {
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getPartitionContext().getApplicationId());
        List<Object[]> namedRows = new ArrayList<>();
        for (Object[] row : rows) {
            InstanceInfo instance = appInfo == null ? null : appInfo.getInstanceInfoById(StringUtils.getAsLong(row[0]));
            Object[] namedRow = new Object[row.length + 1];
            namedRow[0] = row[0];
            namedRow[1] = instance == null ? String.valueOf(row[0]) : instance.getInstanceName();
            System.arraycopy(row, 1, namedRow, 2, row.length - 1);
            namedRows.add(namedRow);
        }
        return namedRows;
    }
}
