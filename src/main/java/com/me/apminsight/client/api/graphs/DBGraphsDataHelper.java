package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Graph data of database calls: of one DB operation (the request's resource), of the DB calls of an application
 * or instance (the request's scope) split by kind of operation, and of the transactions that call a DB operation.
 * Time series are keyed by the ISO time of each render interval, as GraphDataHelper keys them.
 */
public class DBGraphsDataHelper {

    public static Map<String, Double> getDBOpnResponseTime(RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getDBOpnResponseTime(requestInfo);
    }

    public static Map<String, Double> getDBOpnThroughput(RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getDBOpnThroughput(requestInfo);
    }

    /**
     * @return [response time, throughput] of the DB operation (resource id &gt; 0) or of all DB calls of the scope
     */
    public static List<Map<String, Double>> getDBRTandThroughput(RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getDBRTandThroughput(requestInfo);
    }

    /**
     * @return the average response time (ms) of the scope's DB calls, a series per operation of
     * {@link GraphInterface#DBOPN_SERIES} in its order
     */
    public static List<Map<String, Double>> getDBRespTimebyOperation(RequestInfo requestInfo) throws Exception {
        return getDataByOperation(requestInfo, 2);
    }

    /**
     * @return the DB calls per minute of the scope, a series per operation of {@link GraphInterface#DBOPN_SERIES}
     */
    public static List<Map<String, Double>> getDBThroughputbyOperation(RequestInfo requestInfo) throws Exception {
        return getDataByOperation(requestInfo, 3);
    }

    /**
     * @return the calls per minute of the DB operation (the request's resource) in the time window, by the name of
     * the transaction that made them, most first
     */
    public static Map<String, Double> getDBOpnThroughputByCaller(RequestInfo requestInfo) throws Exception {
        Long[] timePair = requestInfo.getTimePair();
        Object[] queryParams = {requestInfo.getTimeWindow().getTimeIntervalInMinutes(timePair), null, requestInfo.getResourceId(), requestInfo.getScopeId(), timePair[0], timePair[1]};
        Map<String, Double> callers = new LinkedHashMap<>();
        for (Object[] row : runQuery("get.dbo.throughput.bycaller", requestInfo, queryParams)) {
            callers.put(String.valueOf(row[0]), StringUtils.getAsDouble(row[1]));
        }
        return callers;
    }

    /**
     * @param valueIndex the column of get.dbo.graphdata.byoperation to plot: 2 average response time, 3 calls per minute
     */
    private static List<Map<String, Double>> getDataByOperation(RequestInfo requestInfo, int valueIndex) throws Exception {
        Long[] timePair = requestInfo.getTimePair();
        Object[] queryParams = {requestInfo.getRenderInterval(), null, requestInfo.getScopeId(), timePair[0], timePair[1]};
        List<String> operations = Arrays.asList(GraphInterface.DBOPN_SERIES);
        List<Map<String, Double>> mapsList = new ArrayList<>();
        for (int i = 0; i < operations.size(); i++) {
            mapsList.add(new HashMap<>());
        }
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] row : runQuery("get.dbo.graphdata.byoperation", requestInfo, queryParams)) {
            int index = operations.indexOf(String.valueOf(row[1]));
            if (index >= 0 && row[valueIndex] != null) {
                mapsList.get(index).put(local.format(new BigDecimal(row[0].toString()).longValue()), StringUtils.getAsDouble(row[valueIndex]));
            }
        }
        return mapsList;
    }

    /**
     * Runs the query over the DB operation data of the request's application; the table name goes in at index 1.
     */
    private static List<Object[]> runQuery(String queryName, RequestInfo requestInfo, Object[] queryParams) throws Exception {
        PartitionContext context = new PartitionContext(requestInfo.getApplicationId());
        context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
        String lookupInfo = APMDataTableType.DBO_TIME_DATA.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        String query = new APMInsightQueryConstructor(lookupInfo, requestInfo.getTimePair()).constructQuery(queryName, context, queryParams, 1);
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
}
