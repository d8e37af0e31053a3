package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * The data of the JVM graphs of an instance, or of the Java instances of an application: time series maps
 * (time -> value, as {@link GraphDataHelper} builds them) read from the JVM tables (JVM_METRICS_DATA,
 * JVM_MEMORYPOOL_DATA, JVM_GC_DATA). Memory is in MB, times in milliseconds.
 */
public class JVMGraphsDataHelper {

    private static final String JIT_TIME = "JIT Compiler Time";

    public static Map<String, Double> getJvmCpuUtil(RequestInfo requestInfo) throws Exception {
        List<Object[]> rows = getGraphRows("get.jvm.cpuutil.graphdata", APMDataTableType.JVM_METRICS_DATA, requestInfo);
        return GraphDataHelper.loadDataSetToHashMapForTimeSeries(rows, GraphDataHelper.CPU_UTIL);
    }

    /**
     * @return the average runtime memory of the window, split up: {"Used": MB, "Free": MB}
     */
    public static Map<String, Double> getJvmRuntimeMemoryInfo(RequestInfo requestInfo) throws Exception {
        List<Object[]> rows = getListRows("get.jvm.runtimememory", APMDataTableType.JVM_METRICS_DATA, requestInfo);
        Map<String, Double> splitup = new LinkedHashMap<>();
        if (!rows.isEmpty() && rows.get(0)[0] != null) {
            splitup.put("Used", StringUtils.getAsDouble(rows.get(0)[0]));
            splitup.put("Free", StringUtils.getAsDouble(rows.get(0)[1]));
        }
        return splitup;
    }

    public static Map<String, Double> getJitCompilerTime(RequestInfo requestInfo) throws Exception {
        List<Object[]> rows = getGraphRows("get.jvm.jittime.graphdata", APMDataTableType.JVM_METRICS_DATA, requestInfo);
        return GraphDataHelper.loadDataSetToHashMapForTimeSeries(rows, JIT_TIME);
    }

    /**
     * @return the series of GraphInterface.CLASS_SERIES: loaded and unloaded classes
     */
    public static List<Map<String, Double>> getClassesInfo(RequestInfo requestInfo) throws Exception {
        return getSeriesList("get.jvm.classes.graphdata", requestInfo, 2);
    }

    /**
     * @return the series of GraphInterface.THREAD_APP_SERIES: live, daemon, peak and sleeping threads
     */
    public static List<Map<String, Double>> getLiveandDaemonThreads(RequestInfo requestInfo) throws Exception {
        return getSeriesList("get.jvm.threads.graphdata", requestInfo, 4);
    }

    /**
     * @return the series of GraphInterface.THREAD_DEV_SERIES: CPU time and user time of the threads
     */
    public static List<Map<String, Double>> getCpuandUserTime(RequestInfo requestInfo) throws Exception {
        return getSeriesList("get.jvm.cputime.graphdata", requestInfo, 2);
    }

    /**
     * @return {"series_names": [pool name...], "graph_data": [time series of the pool's used MB...]}
     */
    public static Map<String, List> getHeapMemoryDetails(RequestInfo requestInfo) throws Exception {
        return getMemoryPoolSeries(requestInfo, "heap");
    }

    public static Map<String, List> getNonHeapMemoryDetails(RequestInfo requestInfo) throws Exception {
        return getMemoryPoolSeries(requestInfo, "nonheap");
    }

    /**
     * @return the collections of the garbage collector, by instance name: name -> (time -> count)
     */
    public static Map<String, HashMap<String, Double>> getObjCollectionCount(String gcName, RequestInfo requestInfo) throws Exception {
        return getGCSeriesByInstance("gccount", gcName, requestInfo);
    }

    /**
     * @return the time the garbage collector took, by instance name: name -> (time -> ms)
     */
    public static Map<String, HashMap<String, Double>> getObjCollectionTime(String gcName, RequestInfo requestInfo) throws Exception {
        return getGCSeriesByInstance("gctime", gcName, requestInfo);
    }

    /**
     * @return the collections of all garbage collectors, by instance name
     */
    public static Map<String, HashMap<String, Double>> getOverallObjCollectionCount(RequestInfo requestInfo) throws Exception {
        return getGCSeriesByInstance("gccount", null, requestInfo);
    }

    public static Map<String, HashMap<String, Double>> getOverallObjCollectionTime(RequestInfo requestInfo) throws Exception {
        return getGCSeriesByInstance("gctime", null, requestInfo);
    }

    /**
     * Lists the series of the map and puts their names, in the same order, into names (an array of the map's size).
     */
    public static List<Map<String, Double>> getMapList(Map<String, HashMap<String, Double>> dataMap, String[] names) {
        List<Map<String, Double>> mapList = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Double>> series : dataMap.entrySet()) {
            names[mapList.size()] = series.getKey();
            mapList.add(series.getValue());
        }
        return mapList;
    }

    private static Map<String, List> getMemoryPoolSeries(RequestInfo requestInfo, String poolType) throws Exception {
        List<Object[]> rows = getGraphRows("get.jvm.memorypool.graphdata", APMDataTableType.JVM_MEMORYPOOL_DATA, requestInfo, poolType);
        Map<String, Map<String, Double>> pools = new LinkedHashMap<>();
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        for (Object[] row : rows) {
            pools.computeIfAbsent(String.valueOf(row[1]), name -> new HashMap<>())
                    .put(format.format(new BigDecimal(row[0].toString()).longValue()), StringUtils.getAsDouble(row[2]));
        }
        Map<String, List> details = new HashMap<>();
        details.put("series_names", new ArrayList<>(pools.keySet()));
        details.put("graph_data", new ArrayList<>(pools.values()));
        return details;
    }

    private static Map<String, HashMap<String, Double>> getGCSeriesByInstance(String column, String gcName, RequestInfo requestInfo) throws Exception {
        String gc = StringUtils.isEmptyString(gcName) ? "" : EscapeUtil.escSplCharsAsSQL(gcName);
        List<Object[]> rows = getGraphRows("get.jvm.gc.graphdata", APMDataTableType.JVM_GC_DATA, requestInfo, column, gc);
        Map<Long, String> instanceNames = getInstanceNames(requestInfo);
        Map<String, HashMap<String, Double>> seriesByInstance = new TreeMap<>();
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        for (Object[] row : rows) {
            long instanceId = StringUtils.getAsLong(row[1]);
            seriesByInstance.computeIfAbsent(instanceNames.getOrDefault(instanceId, String.valueOf(instanceId)), name -> new HashMap<>())
                    .put(format.format(new BigDecimal(row[0].toString()).longValue()), StringUtils.getAsDouble(row[2]));
        }
        return seriesByInstance;
    }

    /**
     * @return a time series per value column of the graph query's rows ([ct, value1 ... valueN])
     */
    private static List<Map<String, Double>> getSeriesList(String queryKey, RequestInfo requestInfo, int seriesCount) throws Exception {
        List<Object[]> rows = getGraphRows(queryKey, APMDataTableType.JVM_METRICS_DATA, requestInfo);
        List<Map<String, Double>> mapsList = new ArrayList<>();
        for (int i = 1; i <= seriesCount; i++) {
            mapsList.add(GraphDataHelper.constrMap(rows, true, 0, i));
        }
        return mapsList;
    }

    private static List<Object[]> getGraphRows(String queryKey, APMDataTableType tableType, RequestInfo requestInfo, Object... extraParams) throws Exception {
        Object[] params = new Object[] {null, requestInfo.getRenderInterval(), getInstanceIdsParam(requestInfo), requestInfo.getStartTime(), requestInfo.getEndTime()};
        return runQuery(queryKey, tableType, requestInfo, params, extraParams);
    }

    private static List<Object[]> getListRows(String queryKey, APMDataTableType tableType, RequestInfo requestInfo) throws Exception {
        Object[] params = new Object[] {null, getInstanceIdsParam(requestInfo), requestInfo.getStartTime(), requestInfo.getEndTime()};
        return runQuery(queryKey, tableType, requestInfo, params, new Object[0]);
    }

    private static List<Object[]> runQuery(String queryKey, APMDataTableType tableType, RequestInfo requestInfo, Object[] params, Object[] extraParams) throws Exception {
        Object[] allParams = new Object[params.length + extraParams.length];
        System.arraycopy(params, 0, allParams, 0, params.length);
        System.arraycopy(extraParams, 0, allParams, params.length, extraParams.length);
        requestInfo.getPartitionContext().setDataTableType(tableType);
        String query = GraphDataHelper.constructCommonQuery(queryKey, allParams, requestInfo, 0);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch JVM graph data is {0}", query);
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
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

    private static Map<Long, String> getInstanceNames(RequestInfo requestInfo) {
        Map<Long, String> names = new HashMap<>();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getPartitionContext().getApplicationId());
        for (InstanceInfo instance : appInfo == null ? new InstanceInfo[0] : appInfo.getInstances()) {
            names.put(instance.getInstanceId(), instance.getInstanceName());
        }
        return names;
    }
}
