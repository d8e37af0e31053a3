package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Runs the AppLogs queries of the APM Insight views (see {@link ApplogsQuery} for the query language) and gives their
 * results in the forms the views read.
 * <p>
 * Trace rows (s247apmtraces records), by position:
 * <pre>
 * 0 transactionid, 1 instanceid, 2 datacollectiontime, 3 responsetime, 4 iserrortrace, 5 httpstatuscode,
 * 6 exceptioncount, 7 externalcomponentcount, 8 distributedtracecount, 9 bytesin, 10 bytesout, 11 operations,
 * 12 cputime, 13 sqltime, 14 memoryallocated, 15 exceptions, 16 externalcomponents, 17 failedcomponents,
 * 18 parameters (JSON text, {} when there are none), 19 transactionname, 20 traceid, 21 message, 22 childtype
 * </pre>
 * The short trace rows are the first 17 of these with the stack traces ({exception name: [frames]}) at 17. The rows of
 * transaction traces are those TxnTraceInfo is built from: 0 instanceid, 1 datacollectiontime, 2 transactionid,
 * 3 responsetime, 4 cputime, 5 sqltime, 6 exceptioncount, 7 externalcomponentcount, 8 iserrortrace,
 * 9 httpstatuscode, 10 parameters.
 */
public class ApplogsQueryAPI {

    private static final String[] TRACE_ROW = {"transactionid", "instanceid", "datacollectiontime", "responsetime", "iserrortrace",
        "httpstatuscode", "exceptioncount", "externalcomponentcount", "distributedtracecount", "bytesin", "bytesout", "operations",
        "cputime", "sqltime", "memoryallocated", "exceptions", "externalcomponents", "failedcomponents", "parameters",
        "transactionname", "traceid", "message", "childtype"};
    private static final String[] TXN_TRACE_ROW = {"instanceid", "datacollectiontime", "transactionid", "responsetime", "cputime",
        "sqltime", "exceptioncount", "externalcomponentcount", "iserrortrace", "httpstatuscode", "parameters"};

    /**
     * Response time (ms) over which a traced request counts as slow, and over four times which as very slow: the
     * Apdex threshold the views take when none is set (as S247ServerlessApplogsAPI does).
     */
    private static final long SLOW_THRESHOLD = 2000L;

    /**
     * @return the condition on the request's monitor: its application, and its instance (or the serverless
     * application's chosen functions)
     */
    public static String constructResourceIdCheck(RequestInfo requestInfo) {
        String check = APM_APPLOG_KEYS.applicationid + "=" + requestInfo.getApplicationId();
        if (ResourceType.SERVERLESS.equals(requestInfo.getScope())) {
            List<Long> functions = requestInfo.getSubResources();
            return functions == null || functions.isEmpty() ? check : check + " and " + APM_APPLOG_KEYS.instanceid + " in(" + StringUtils.getAsCSV(functions, false) + ")";
        }
        return ResourceType.APPLICATION.equals(requestInfo.getScope()) ? check : check + " and " + APM_APPLOG_KEYS.instanceid + "=" + requestInfo.getScopeId();
    }

    public static JSONArray executeTraceQuery(String query, Long[] timePair) throws APMException {
        return ApplogsQuery.parse(query).execute(timePair, "DESC", null);
    }

    /**
     * @return the records (or groups) of the query in the range "a-b"
     */
    public static JSONArray executeTraceQuery(String query, Long[] timePair, String range) throws APMException {
        return ApplogsQuery.parse(query).execute(timePair, "DESC", range);
    }

    /**
     * @return the short trace rows of the first traces, the highest of the field first (null: the latest first)
     */
    public static List<Object[]> executeTraceQuery(String query, Long[] timePair, int limit, String sortField) throws APMException {
        List<Object[]> rows = new ArrayList<>();
        for (JSONObject record : ApplogsQuery.parse(query).getRecords(timePair, sortField, "DESC", "1-" + limit)) {
            Object[] row = Arrays.copyOf(getRow(record, TRACE_ROW), 18);
            row[17] = getStackTraces(record.get(APM_APPLOG_KEYS.stacktrace.name()));
            rows.add(row);
        }
        return rows;
    }

    public static List<Object[]> executeTraceQueryWithSort(String query, Long[] timePair, String range, String sortField, String order) throws APMException {
        return getRows(query, timePair, range, sortField, order, TRACE_ROW);
    }

    /**
     * @param txnTraceRows whether to give the rows of transaction traces rather than trace rows
     */
    public static List<Object[]> executeTxnTraceQuery(String query, Long[] timePair, int limit, String sortField, boolean txnTraceRows) throws APMException {
        return getRows(query, timePair, "1-" + limit, sortField, "DESC", txnTraceRows ? TXN_TRACE_ROW : TRACE_ROW);
    }

    public static List<Object[]> executeTxnTraceQueryWithSort(String query, Long[] timePair, String range, String sortField, String order, boolean txnTraceRows) throws APMException {
        return getRows(query, timePair, range, sortField, order, txnTraceRows ? TXN_TRACE_ROW : TRACE_ROW);
    }

    /**
     * @return {"total_count": traces the query matches, "traces": the trace rows from start (0-based) to before end}
     */
    public static JSONObject executeTraceFilterQuery(String query, Long[] timePair, int start, int end, String sortField, String order) throws APMException {
        JSONObject result = new JSONObject();
        result.put("total_count", ApplogsQuery.parse(query).count(timePair));
        result.put("traces", getRows(query, timePair, (start + 1) + "-" + end, sortField, order, TRACE_ROW));
        return result;
    }

    /**
     * @return per transaction of the traces: [0] transactionid, [1] traces, [2] error traces, [3] exceptions, [4] total
     * response time, [5] slow, [6] very slow, [7] total cpu time and, but for background transactions, [8] total,
     * [9] min, [10] max, [11] count of bytes in and [12-15] the same of bytes out; the highest average of the field
     * first (null: the most errors first)
     */
    public static List<Object[]> executeTxnQuery(String query, Long[] timePair, boolean isBackground, int limit, String sortField) throws APMException {
        ApplogsQuery applogsQuery = ApplogsQuery.parse(query);
        String responseTime = applogsQuery.column(APM_APPLOG_KEYS.responsetime.name());
        String sql = "SELECT \"transactionid\", COUNT(*), SUM(CASE WHEN \"iserrortrace\" = 1 THEN 1 ELSE 0 END), COALESCE(SUM(\"exceptioncount\"), 0), SUM(" + responseTime + "), "
                + "SUM(CASE WHEN " + responseTime + " > " + SLOW_THRESHOLD + " AND " + responseTime + " <= " + 4 * SLOW_THRESHOLD + " THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN " + responseTime + " > " + 4 * SLOW_THRESHOLD + " THEN 1 ELSE 0 END), SUM(\"cputime\")"
                + (isBackground ? "" : ", SUM(\"bytesin\"), MIN(\"bytesin\"), MAX(\"bytesin\"), COUNT(\"bytesin\"), SUM(\"bytesout\"), MIN(\"bytesout\"), MAX(\"bytesout\"), COUNT(\"bytesout\")")
                + " FROM " + applogsQuery.getLogType() + " WHERE " + applogsQuery.getWhere(timePair) + " GROUP BY \"transactionid\" ORDER BY "
                + (sortField == null ? "3" : "AVG(" + applogsQuery.column(sortField) + ")") + " DESC LIMIT " + limit;
        return ApplogsQuery.select(sql, null);
    }

    public static JSONArray executeExceptionQuery(String query, Long[] timePair) throws APMException {
        return ApplogsQuery.parse(query).execute(timePair, "DESC", null);
    }

    public static JSONArray executeEventQuery(String query, Long[] timePair, String range) throws APMException {
        return ApplogsQuery.parse(query).execute(timePair, "DESC", range);
    }

    /**
     * @return the first records of the log type's query, in the order of their time
     */
    public static JSONArray executeMemoryLeakQuery(String logType, String query, Long[] timePair, String order, int limit) throws APMException {
        return ApplogsQuery.parse(logType, query).execute(timePair, order, "1-" + limit);
    }

    /**
     * @return [value of the field, exceptions] per value of the field with at least threshold exceptions, the most first
     */
    public static List<Object[]> getExceptionCountList(String query, Long[] timePair, String groupField, long threshold, int limit) throws APMException {
        String count = "sum(" + APM_APPLOG_KEYS.exceptioncount + ")";
        List<Object[]> rows = new ArrayList<>();
        for (Object group : ApplogsQuery.parse(query + " groupby " + groupField + " " + count + " sort " + count + " DESC").execute(timePair, "DESC", null)) {
            long exceptions = StringUtils.getAsLong(((JSONObject) group).get(count));
            if (exceptions >= threshold && rows.size() < limit) {
                rows.add(new Object[]{((JSONObject) group).get(groupField), exceptions});
            }
        }
        return rows;
    }

    /**
     * @return [start of the interval (ms), exceptions] per interval of renderInterval minutes, in time order
     */
    public static List<Object[]> getTimeVsExceptionCount(String query, Long[] timePair, long renderInterval) throws APMException {
        ApplogsQuery applogsQuery = ApplogsQuery.parse(query);
        long interval = Math.max(1L, renderInterval) * 60000L;
        String time = "(\"_zl_timestamp\" / " + interval + ") * " + interval;
        return ApplogsQuery.select("SELECT " + time + ", SUM(" + applogsQuery.column(APM_APPLOG_KEYS.exceptioncount.name()) + ") FROM "
                + applogsQuery.getLogType() + " WHERE " + applogsQuery.getWhere(timePair) + " GROUP BY " + time + " ORDER BY 1", null);
    }

    /**
     * Sorts the rows by the number at the index, the highest first (rows without one last).
     */
    public static void sortResultJson(List<Object[]> rows, int index) {
        rows.sort(Comparator.comparing((Object[] row) -> row[index] == null ? null : StringUtils.getAsDouble(row[index]),
                Comparator.nullsLast(Comparator.reverseOrder())));
    }

    private static List<Object[]> getRows(String query, Long[] timePair, String range, String sortField, String order, String[] layout) throws APMException {
        List<Object[]> rows = new ArrayList<>();
        for (JSONObject record : ApplogsQuery.parse(query).getRecords(timePair, sortField, order, range)) {
            rows.add(getRow(record, layout));
        }
        return rows;
    }

    private static Object[] getRow(JSONObject record, String[] layout) {
        Object[] row = new Object[layout.length];
        for (int i = 0; i < layout.length; i++) {
            row[i] = record.get(layout[i]);
        }
        int parameters = Arrays.asList(layout).indexOf(APM_APPLOG_KEYS.parameters.name());
        row[parameters] = row[parameters] == null ? "{}" : row[parameters];
        return row;
    }

    private static JSONObject getStackTraces(Object stackTraces) throws APMException {
        try {
            return stackTraces == null ? new JSONObject() : (JSONObject) new JSONParser().parse(stackTraces.toString());
        } catch (ParseException e) {
            throw new APMException("The stack traces of a trace are not JSON: " + stackTraces, e);
        }
    }
}
