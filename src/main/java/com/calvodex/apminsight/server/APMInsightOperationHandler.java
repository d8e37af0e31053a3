package com.calvodex.apminsight.server;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.collector.operation.OperationHandler;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stores what agents report. Each record of a report names its table ("table": an {@link APMDataTableType} constant
 * or an AppLogs type) and gives the values of that table's columns; the handler stores it there, filling in the
 * instance, the application and the time from the report where the record leaves them out. A record's "trace"
 * (the trace itself: its nodes, queries, stack traces ...) goes to the trace file of the instance, transaction and
 * collection time, where the trace views read it.
 */
public class APMInsightOperationHandler implements OperationHandler {

    public static final String TABLE_KEY = "table";
    public static final String TRACE_KEY = "trace";
    public static final int SLOW_TRACE = 0;
    public static final int ERROR_TRACE = 1;
    public static final int THREAD_PROFILE = 2;
    public static final int THREAD_DUMP = 3;

    /**
     * The AppLogs types, each a table of its own; _zl_timestamp is the time of their records.
     */
    public static final Set<String> APPLOG_TYPES = Set.of("s247apmtraces", "s247apmexceptions", "s247metricstracedata", "s247apmleakobjgrowth", "s247oneindex");
    private static final List<String> TIME_COLUMNS = Arrays.asList("collectiontime", "datacollectiontime", "start_time", "_zl_timestamp");
    private static final Map<String, Set<String>> TABLE_COLUMNS = new ConcurrentHashMap<>();
    private static final Set<String> KEYED_TABLES = ConcurrentHashMap.newKeySet();

    @Override
    public void handleMetricData(Object data, Object context) {
        storeRecords((List) data, (OperationContext) context, null, -1);
    }

    @Override
    public void handleTraceData(Object data, Object context) {
        storeRecords((List) data, (OperationContext) context, APMDataTableType.TRACE_INFO.name(), -1);
    }

    @Override
    public void handleProfilerData(Object data, Object context, int profilerVersion) {
        storeRecords((List) data, (OperationContext) context, APMDataTableType.TRACE_INFO.name(), THREAD_PROFILE);
    }

    @Override
    public void handleMemoryLeakData(Object data, OperationContext context) {
        storeRecords((List) data, context, "s247apmleakobjgrowth", -1);
    }

    /**
     * Stores the records, each in its table (or the default table when it names none); traceType, when not -1,
     * is the trace type of records that give none.
     */
    private void storeRecords(List records, OperationContext context, String defaultTable, int traceType) {
        Map<String, List<Map>> recordsByTable = new LinkedHashMap<>();
        for (Object record : records) {
            Map row = new HashMap((Map) record);
            Object table = row.remove(TABLE_KEY);
            table = table == null ? defaultTable : table;
            if (traceType != -1 && !row.containsKey("tracetype")) {
                row.put("tracetype", traceType);
            }
            recordsByTable.computeIfAbsent(String.valueOf(table), key -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<String, List<Map>> tableRecords : recordsByTable.entrySet()) {
            try {
                insertRows(tableRecords.getKey(), tableRecords.getValue(), context, context.getEndTime());
            } catch (APMException e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Records of instance " + context.getInstanceId() + " not stored", e);
            }
        }
    }

    /**
     * @return the table of a record's "table": the table of an APMDataTableType constant, or an AppLogs type
     */
    static String getTableName(String table) throws APMException {
        if (APPLOG_TYPES.contains(table)) {
            return table;
        }
        try {
            return APMDataTableType.valueOf(table.toUpperCase(Locale.ENGLISH)).getTableName();
        } catch (IllegalArgumentException e) {
            throw new APMException("No such table: " + table, e);
        }
    }

    private static Set<String> getColumns(Connection connection, String tableName) throws SQLException {
        Set<String> columns = TABLE_COLUMNS.get(tableName);
        if (columns == null) {
            columns = ConcurrentHashMap.newKeySet();
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, tableName, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
                }
            }
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, tableName)) {
                if (rs.next()) {
                    KEYED_TABLES.add(tableName);
                }
            }
            TABLE_COLUMNS.put(tableName, columns);
        }
        return columns;
    }

    /**
     * Stores the rows in the table. Values of columns the table lacks are left out; the instance and application
     * of the context, and the time, fill the columns that rows leave empty.
     *
     * @return the number of rows stored
     */
    public static int insertRows(String table, List rows, OperationContext context, long time) throws APMException {
        String tableName = getTableName(table);
        Long applicationId = null;
        if (context != null) {
            applicationId = context.getApplicationId() != null ? context.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(context.getInstanceId());
        }
        int stored = 0;
        try (Connection connection = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter().getConnection()) {
            Set<String> columns = getColumns(connection, tableName);
            for (Object eachRow : rows) {
                Map<String, Object> row = new LinkedHashMap<>();
                ((Map<?, ?>) eachRow).forEach((column, value) -> row.put(String.valueOf(column).toLowerCase(Locale.ENGLISH), value));
                if (context != null) {
                    row.putIfAbsent("instanceid", context.getInstanceId());
                    row.putIfAbsent("applicationid", applicationId);
                }
                Object rowTime = null;
                for (String timeColumn : TIME_COLUMNS) {
                    rowTime = rowTime == null ? row.get(timeColumn) : rowTime;
                }
                for (String timeColumn : TIME_COLUMNS) {
                    row.putIfAbsent(timeColumn, rowTime == null ? time : rowTime);
                }
                Object trace = row.remove(TRACE_KEY);
                if (trace != null) {
                    writeTraceFile(StringUtils.getAsLong(row.get("instanceid")), StringUtils.getAsLong(row.get("transactionid")),
                            StringUtils.getAsLong(row.get("collectiontime")), trace);
                }
                row.keySet().retainAll(columns);
                if (!row.isEmpty()) {
                    insertRow(connection, tableName, row);
                    stored++;
                }
            }
        } catch (SQLException | IOException e) {
            throw new APMException("Unable to store the records of " + table, e);
        }
        return stored;
    }

    /**
     * Inserts the row; in a table with a primary key (what an application is made of), a row of the same key is
     * replaced, as agents send those again.
     */
    private static void insertRow(Connection connection, String tableName, Map<String, Object> row) throws SQLException {
        String sql = (KEYED_TABLES.contains(tableName) ? "MERGE INTO " : "INSERT INTO ") + tableName + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (Object value : row.values()) {
                statement.setObject(index++, value instanceof JSONAware || value instanceof Map || value instanceof List ? JSONValue.toJSONString(value) : value);
            }
            statement.executeUpdate();
        }
    }

    /**
     * @return the path, under the data folder, of the trace file of an instance, transaction and collection time
     */
    public static String getTraceFilePath(long instanceId, long transactionId, long collectionTime) {
        return APMInsightConstants.TRACE_DIR_FMT.format(new Date(collectionTime)) + File.separator + instanceId + '_' + transactionId + '_' + collectionTime + ".json";
    }

    /**
     * Writes the trace into its file, as a JSON array (a trace that is not one is the single element of one).
     */
    static void writeTraceFile(long instanceId, long transactionId, long collectionTime, Object trace) throws IOException {
        JSONArray content;
        if (trace instanceof JSONArray) {
            content = (JSONArray) trace;
        } else {
            content = new JSONArray();
            content.add(trace);
        }
        InsightUtilApi.writeDataIntoFile(getTraceFilePath(instanceId, transactionId, collectionTime), content.toJSONString(), true);
    }

    /**
     * Stores a thread dump or thread profile an agent sent: its trace information and its file. A dump that is a
     * JSON object with "threadDump" (and, for a thread profile, "profiledTrace") keeps those two in the file and
     * gives the columns of its trace information with its other keys; any other dump (a JSON array, or a text such as
     * ThreadInfo texts one after another) is the "threadDump" array of the file, of transaction 0.
     */
    public static void storeThreadDump(long applicationId, long instanceId, String actionId, String dump, long time) throws APMException {
        Object threadDump;
        try {
            threadDump = new JSONParser().parse(dump);
        } catch (ParseException e) {
            threadDump = dump;
        }
        JSONObject record = new JSONObject();
        JSONObject trace = new JSONObject();
        if (threadDump instanceof Map && ((Map) threadDump).containsKey("threadDump")) {
            record.putAll((Map) threadDump);
            trace.put("threadDump", record.remove("threadDump"));
            if (record.containsKey("profiledTrace")) {
                trace.put("profiledTrace", record.remove("profiledTrace"));
            }
        } else if (threadDump instanceof JSONArray) {
            trace.put("threadDump", threadDump);
        } else {
            JSONArray threads = new JSONArray();
            threads.add(threadDump);
            trace.put("threadDump", threads);
        }
        record.putIfAbsent("transactionid", 0L);
        record.putIfAbsent("collectiontime", time);
        record.putIfAbsent("tracetype", trace.containsKey("profiledTrace") ? THREAD_PROFILE : THREAD_DUMP);
        if (actionId != null) {
            JSONObject parameters = new JSONObject();
            parameters.put("action_id", actionId);
            record.putIfAbsent("parameters", parameters.toJSONString());
        }
        record.put(TRACE_KEY, trace);
        OperationContext context = new OperationContext(time, time, instanceId);
        context.setApplicationId(applicationId > 0 ? applicationId : null);
        insertRows(APMDataTableType.TRACE_INFO.name(), Arrays.asList(record), context, time);
    }

    /**
     * Stores the spans of one resourceSpans entry of an OpenTelemetry (OTLP JSON) export in s247metricstracedata,
     * a record per span. A span whose parent came in another export (another service's) gets the parent's
     * resource_hash as origin_hash once both are stored, whichever came first.
     */
    @Override
    public void handleOpentelemetryData(JSONObject resourceSpans) throws APMException {
        Map<String, Object> resource = getAttributes((JSONObject) resourceSpans.get("resource"));
        String serviceName = String.valueOf(resource.getOrDefault("service.name", "unknown_service"));
        JSONArray scopeSpans = (JSONArray) (resourceSpans.containsKey("scopeSpans") ? resourceSpans.get("scopeSpans") : resourceSpans.get("instrumentationLibrarySpans"));
        List<Map> spans = new ArrayList<>();
        Map<String, String> hashBySpanId = new HashMap<>();
        for (Object scope : scopeSpans == null ? new JSONArray() : scopeSpans) {
            for (Object span : (JSONArray) ((JSONObject) scope).get("spans")) {
                spans.add((Map) span);
                hashBySpanId.put((String) ((Map) span).get("spanId"), getResourceHash(serviceName, (String) ((Map) span).get("name")));
            }
        }
        Map<String, Map> spanById = new HashMap<>();
        spans.forEach(span -> spanById.put((String) span.get("spanId"), span));
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map span : spans) {
            Map<String, Object> record = getSpanRecord(span, serviceName, resource, hashBySpanId);
            record.put("origin_name", getEntrySpan(span, spanById).get("name"));
            records.add(record);
        }
        insertRows("s247metricstracedata", records, null, System.currentTimeMillis());
        Set<Object> traceIds = new HashSet<>();
        records.forEach(record -> traceIds.add(record.get("trace_id")));
        if (!traceIds.isEmpty()) {
            APMInsightDBUtil.update("update.span.originhash", StringUtils.getAsCSV(traceIds, true));
        }
    }

    /**
     * @return the span through which the request entered the service (the transaction the span belongs to): its
     * nearest server span, or the root of its spans in the export
     */
    private static Map getEntrySpan(Map span, Map<String, Map> spanById) {
        Map entry = span;
        while (!"SERVER".equals(getSpanKind(entry.get("kind"))) && spanById.containsKey(entry.get("parentSpanId"))) {
            entry = spanById.get(entry.get("parentSpanId"));
        }
        return entry;
    }

    private static String getResourceHash(String serviceName, String name) {
        return Integer.toHexString((serviceName + "/" + name).hashCode());
    }

    private static Map<String, Object> getSpanRecord(Map span, String serviceName, Map<String, Object> resource, Map<String, String> hashBySpanId) {
        Map<String, Object> attributes = getAttributes(span);
        long startTime = StringUtils.getAsLong(span.get("startTimeUnixNano")) / 1000000L;
        long endTime = StringUtils.getAsLong(span.get("endTimeUnixNano")) / 1000000L;
        String parentId = (String) span.get("parentSpanId");
        Map status = (Map) span.get("status");
        Map<String, Object> record = new HashMap<>();
        record.put("trace_id", span.get("traceId"));
        record.put("span_id", span.get("spanId"));
        record.put("parent_id", parentId == null ? "" : parentId);
        record.put("name", span.get("name"));
        record.put("resource_name", span.get("name"));
        record.put("kind", getSpanKind(span.get("kind")));
        record.put("service_name", serviceName);
        record.put("service_type", resource.containsKey("faas.name") ? "Serverless" : "Opentelemetry");
        record.put("resource_arn", resource.get("cloud.resource_id"));
        record.put("start_time", startTime);
        record.put("end_time", endTime);
        record.put("duration", (StringUtils.getAsLong(span.get("endTimeUnixNano")) - StringUtils.getAsLong(span.get("startTimeUnixNano"))) / 1000000d);
        record.put("error", status != null && StringUtils.getAsInteger(status.get("code")) == 2);
        record.put("url", firstOf(attributes, "url.full", "http.url", "http.target", "url.path"));
        record.put("host_name", "SERVER".equals(record.get("kind")) ? null : firstOf(attributes, "server.address", "net.peer.name"));
        Object dbSystem = attributes.get("db.system");
        record.put("db_system", dbSystem);
        record.put("type", dbSystem != null ? dbSystem.toString().toUpperCase(Locale.ENGLISH) : (attributes.containsKey("http.method") || attributes.containsKey("http.request.method") ? "HTTP" : null));
        record.put("resource_hash", getResourceHash(serviceName, (String) span.get("name")));
        record.put("origin_hash", StringUtils.isEmptyString(parentId) ? null : hashBySpanId.get(parentId));
        JSONArray events = (JSONArray) span.get("events");
        for (Object event : events == null ? new JSONArray() : events) {
            if ("exception".equals(((Map) event).get("name"))) {
                Map<String, Object> exception = getAttributes((Map) event);
                record.put("exception_type", exception.get("exception.type"));
                record.put("exception_message", exception.get("exception.message"));
                break;
            }
        }
        return record;
    }

    private static Object firstOf(Map<String, Object> attributes, String... keys) {
        for (String key : keys) {
            if (attributes.get(key) != null) {
                return attributes.get(key);
            }
        }
        return null;
    }

    private static String getSpanKind(Object kind) {
        String[] kinds = {"UNSPECIFIED", "INTERNAL", "SERVER", "CLIENT", "PRODUCER", "CONSUMER"};
        if (kind instanceof Number) {
            int index = ((Number) kind).intValue();
            return index >= 0 && index < kinds.length ? kinds[index] : kinds[0];
        }
        return kind == null ? kinds[0] : kind.toString().replace("SPAN_KIND_", "");
    }

    /**
     * @return the OTLP attributes ([{key, value: {stringValue | intValue | ...}}]) of the object, by key
     */
    private static Map<String, Object> getAttributes(Map object) {
        Map<String, Object> attributes = new HashMap<>();
        JSONArray list = object == null ? null : (JSONArray) object.get("attributes");
        for (Object attribute : list == null ? new JSONArray() : list) {
            Map value = (Map) ((Map) attribute).get("value");
            attributes.put((String) ((Map) attribute).get("key"), value == null || value.isEmpty() ? null : value.values().iterator().next());
        }
        return attributes;
    }

    /**
     * Counts the reports of an instance, per minute, under the key.
     */
    public static void incrementDataRequestCount(String key, long instanceId, long time) {
        String countKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithId(key, (time / 60000) * 60000), instanceId);
        APMInsightCacheAPI.incrementValue(countKey);
        APMInsightCacheAPI.setExpire(countKey, 3600);
    }
}
