package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * Graphs of a metric in the request's time window drawn over the same metric in earlier periods: the period some
 * days back, or the periods that begin at given milestones. Each earlier period is read with the graph's own named
 * query, its times moved onto the request's window (the queries add -dayDiff to the collection time), so that
 * all series share one time axis.
 * <p>
 * The metric names the data: "time" / "r_time" the response time or throughput of the resource (table by its
 * resource type), "exc" exceptions (get.exc.graphdata.byexcid) or the error rate (get.exc.graphdata.byexcrate),
 * "appparam" the values of an app parameter.
 */
public class CompareGraphHelper {

    /**
     * A fixed 24 hours, 86,400,000 ms. "Days back" always means this many milliseconds, not the
     * same wall-clock time on an earlier date.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * @param compareWith how many days back the compared period lies (1 when not given)
     * @return the series of the request's window and of the window compareWith days earlier
     */
    public static List<Map<String, Double>> getCompareGraphData(RequestInfo requestInfo, String queryName, String metric, Integer compareWith) throws Exception {
        return getCompareGraphData(requestInfo, queryName, metric, compareWith, null);
    }

    /**
     * @param milestones the times (epoch milliseconds, or days "yyyy-MM-dd") at which the compared periods begin,
     *                   each as long as the request's window; without milestones, the request's window and the one
     *                   compareWith days (1 when not given) earlier are compared
     * @return a series per compared period, in the order of the milestones
     */
    public static List<Map<String, Double>> getCompareGraphData(RequestInfo requestInfo, String queryName, String metric, Integer compareWith, JSONArray milestones) throws Exception {
        List<Long> dayDiffs = new ArrayList<>();
        if (milestones == null || milestones.isEmpty()) {
            dayDiffs.add(0L);
            // The request's own window comes first, then the earlier one. For example, compareWith
            // 7 gives the offsets 0 and -7 * 86,400,000 = -604,800,000.
            dayDiffs.add(-getDaysBack(compareWith) * DAY_MILLIS);
        } else {
            for (Object milestone : milestones) {
                // Each offset is the milestone minus the window's start. A milestone at
                // 1714464000000 with a start of 1714550400000 gives -86,400,000, one day earlier;
                // a later milestone gives a positive offset.
                dayDiffs.add(getMilestoneTime(String.valueOf(milestone)) - requestInfo.getStartTime());
            }
        }
        List<Map<String, Double>> data = new ArrayList<>();
        for (long dayDiff : dayDiffs) {
            // Each period gets its own clone because getGraphData sets the table type on the
            // request it is given.
            data.add(getGraphData((RequestInfo) requestInfo.clone(), queryName, metric, dayDiff));
        }
        return data;
    }

    /**
     * @return the legends of the compared series: the request's window and the window compareWith days earlier,
     * each as "start - end" dates and times
     */
    public static List<String> getDisplayName(RequestInfo requestInfo, Integer compareWith) {
        long dayDiff = getDaysBack(compareWith) * DAY_MILLIS;
        // This always returns two legends, whatever milestones the data was read with.
        return Arrays.asList(getPeriodName(requestInfo.getStartTime(), requestInfo.getEndTime()),
                getPeriodName(requestInfo.getStartTime() - dayDiff, requestInfo.getEndTime() - dayDiff));
    }

    /**
     * @param dayDiffMillis how far the period read lies from the request's window (negative: earlier)
     */
    private static Map<String, Double> getGraphData(RequestInfo requestInfo, String queryName, String metric, long dayDiffMillis) throws Exception {
        long rInterval = requestInfo.getRenderInterval();
        // At application scope the sub-resource parameter picks the instances; otherwise the scope
        // id does.
        Object instanceIds = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.checkAndGetSubResourceParam() : requestInfo.getScopeId();
        Object[] queryParams;
        // This is the position of the table name among the query params. It becomes 4 for
        // throughput queries.
        int tableNameIndex = 3;
        String statName = GraphDataHelper.RESPONSE_TIME;
        if (metric.equals("exc")) {
            // Rate queries read the apdex table of the scope. Other exception queries read the
            // "exc" table of the resource type.
            boolean rate = queryName.contains("rate");
            requestInfo.getPartitionContext().setDataTableType(rate ? BaseDataHelper.getDataTableType(requestInfo.getScope(), "apdex")
                    : BaseDataHelper.getDataTableType(requestInfo.getResourceType(), metric));
            Object exceptionId = requestInfo.getResourceId() > 0 ? requestInfo.getResourceId() : "exceptionid";
            // Exception params carry no offset of their own; the period is moved by
            // addAdditionalParams and constructQuery.
            queryParams = rate ? new Object[] {0, rInterval, rInterval, null, instanceIds}
                    : new Object[] {0, rInterval, rInterval, null, instanceIds, exceptionId, requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
            statName = GraphDataHelper.EXCEPTION;
        } else if (metric.equals("appparam")) {
            requestInfo.getPartitionContext().setDataTableType(BaseDataHelper.getDataTableType(requestInfo.getResourceType(), metric));
            queryParams = new Object[] {0, rInterval, rInterval, null, requestInfo.getResourceId(), instanceIds};
        } else {
            requestInfo.getPartitionContext().setDataTableType(BaseDataHelper.getDataTableType(requestInfo.getResourceType(), metric));
            queryParams = GraphDataHelper.getQueryParamsForQueryConstructor(requestInfo, true, dayDiffMillis);
            if (!queryName.contains(GraphDataHelper.THROUGHPUT.toLowerCase()) && Boolean.TRUE.equals(requestInfo.getCustom("isBgn"))) {
                queryParams[5] = 0L;
            }
        }
        // This runs for every metric, before the throughput params are built from the result.
        queryParams = GraphDataHelper.addAdditionalParams(queryParams, requestInfo, dayDiffMillis);
        // Any query whose name holds THROUGHPUT in lower case is read as throughput, whatever the
        // metric. That includes "exc".
        if (queryName.contains(GraphDataHelper.THROUGHPUT.toLowerCase())) {
            queryParams = GraphDataHelper.getQueryParamsForThroughput(queryParams, requestInfo, 3);
            tableNameIndex = 4;
            statName = GraphDataHelper.THROUGHPUT;
        }
        String query = GraphDataHelper.constructQuery(queryName, queryParams, requestInfo, tableNameIndex, dayDiffMillis);
        // App parameter values are combined by the parameter's own type, summed or averaged.
        return metric.equals("appparam") ? GraphDataHelper.getAppParamsResultAsMap(query, GraphDataHelper.PARAMVALUE, getAppParamType(requestInfo))
                : GraphDataHelper.getResultAsMap(query, statName);
    }

    /**
     * @return 1 (values summed) or 2 (values averaged), the type of the request's app parameter
     */
    private static int getAppParamType(RequestInfo requestInfo) throws Exception {
        String paramJson = APMInsightDBUtil.getAllAppParametersByApp(requestInfo.getApplicationId(), "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT").get(String.valueOf(requestInfo.getResourceId()));
        return JSONConverter.getDataAsObject(paramJson, AppParameterInfo.class).getAppParameterType();
    }

    private static long getDaysBack(Integer compareWith) {
        // Null, 0 or a negative count all mean one day back; 7 stays 7.
        return compareWith == null || compareWith <= 0 ? 1 : compareWith;
    }

    private static long getMilestoneTime(String milestone) {
        // Digits are taken as epoch milliseconds. A day such as "2024-05-01" is midnight in the
        // server's default zone. Any other text, including a negative number or a decimal, throws
        // DateTimeParseException.
        return milestone.trim().matches("\\d+") ? Long.parseLong(milestone.trim())
                : LocalDate.parse(milestone.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String getPeriodName(long start, long end) {
        return I18NHandlerApi.getDateAndTimeString(start) + " - " + I18NHandlerApi.getDateAndTimeString(end);
    }
}
