/*
 * Fetches transaction traces for the client API from two stores: partitioned trace-metadata
 * tables, queried through APMInsightQueryConstructor and SQLQueryAPI, and application log records,
 * queried through ApplogsQueryAPI. The SQL list methods clone the request's partition context and
 * aim it at trace metadata. They fill a named query with time window, type codes, threshold and
 * sort, then page with limit and offset. Log methods assemble a condition string, run it, and join
 * transaction configuration onto the rows by transaction id. getTraceDetails and
 * getNestedJSONTraceFormat read a stored trace file; the nested form builds a span tree in the
 * static traceList, rootSpan and dtIndex, so that method is synchronized.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dao.TxnTraceInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.TracesAPI;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Every member here is static; processParamsForApp, castAndFormatParameterString and
 * replaceINOperator are not defined in this class and come from the superclass chain.
 */
public class TracesDataHelper extends BaseDataHelper {

    /**
     * Maps a trace type to the comma-separated type codes put into the type slot of the trace
     * queries: SLOW_TRANSACTION is 0 and ERRORS is 1, so ALL passes "0,1" to match both in one
     * query.
     */
    private static final Map<TraceType, String> TRACE_TYPE_MAP;

    /**
     * Spans of the trace currently being nested, set by getNestedJSONTraceFormat from the stored
     * file. Index 0 is treated as the root, and getChildren and getTraceMetaData read this list,
     * so it must be set before either runs.
     */
    public static List<SpanData> traceList;
    /**
     * Copy of the root span whose children list holds its direct children;
     * getNestedJSONTraceFormat serializes it as nested_trace after constructTraceJSON fills the
     * lower levels.
     */
    public static SpanData rootSpan;

    static {
        // Filled in an EnumMap and then wrapped read-only, so callers cannot alter the shared map
        // through TRACE_TYPE_MAP.
        EnumMap<TraceType, String> tempTraceTypeMap = new EnumMap<>(TraceType.class);
        tempTraceTypeMap.put(TraceType.ALL, "0,1");
        tempTraceTypeMap.put(TraceType.SLOW_TRANSACTION, "0");
        tempTraceTypeMap.put(TraceType.ERRORS, "1");
        TRACE_TYPE_MAP = Collections.unmodifiableMap(tempTraceTypeMap);
    }

    /**
     * Trace kinds a query can select; TRACE_TYPE_MAP gives each its type codes.
     */
    public static enum TraceType {
        ALL, SLOW_TRANSACTION, ERRORS;
    }

    /**
     * Each constant carries three names for one measure: the threshold column qualified with the
     * st alias, the SQL order-by column, and the application-log key. Request attribute and
     * sortKey strings are resolved with Enum.valueOf, so they must equal a constant name such as
     * avgrt or cpu exactly.
     */
    public static enum Attribute {
        avgrt("responsetime", "rt", APMInsightConstants.APM_APPLOG_KEYS.responsetime.name()),
        cpu("cputime", "cpu", APMInsightConstants.APM_APPLOG_KEYS.cputime.name()),
        ext("extcompcount", "extcount", APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount.name()),
        exc("exccount", "exccount", APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()),
        sql("sqltime", "sqltime", APMInsightConstants.APM_APPLOG_KEYS.sqltime.name()),
        bytesout("bytesout", "bytesout", APMInsightConstants.APM_APPLOG_KEYS.bytesout.name()),
        mem("memalloc", "memalloc", APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name()),
        bytesin("bytesin", "bytesin", APMInsightConstants.APM_APPLOG_KEYS.bytesin.name()),
        dtcount("distributedtracecount", "distributedtracecount",
                APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount.name()),
        ct("collectiontime", "ct", APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name());

        public static final String TABLEALIAS = "st";
        public static final String DELIMITER = ".";
        private String queryThresholdName;
        private String queryOrderBy;
        private String applogKey;

        /**
         * Only the threshold name is qualified with the alias; the order-by and log-key names are
         * stored bare.
         */
        private Attribute(String queryThresholdName, String orderBy, String applogKey) {
            // Worked for avgrt: the threshold name becomes st.responsetime, the order column stays
            // rt, and the log key is the responsetime key name.
            this.queryThresholdName = TABLEALIAS + DELIMITER + queryThresholdName;
            this.queryOrderBy = orderBy;
            this.applogKey = applogKey;
        }

        public String getQueryThresholdName() {
            return this.queryThresholdName;
        }

        public String getQueryOrderBy() {
            return this.queryOrderBy;
        }

        public String getApplogKey() {
            return this.applogKey;
        }
    }

    /**
     * Lists a page of both slow and error traces, since it passes TraceType.ALL as the type
     * filter.
     */
    public static List<Object[]> getSlowTransactionTraces(long txnId, RequestInfo requestInfo, String matchTxnIds, int page) throws Exception {
        return getTraces(txnId, requestInfo, TraceType.ALL, matchTxnIds, page);
    }

    /**
     * Sets the list size on the caller's request object, then uses the request's scope id as the
     * transaction id; a null traceId throws on unboxing.
     */
    public static List<Object[]> getOtherTraces(RequestInfo requestInfo, Long traceId, int traceCount) throws Exception {
        requestInfo.setListSize(traceCount);
        return getOtherTraces(traceId.longValue(), requestInfo.getScopeId(), requestInfo, TraceType.ALL);
    }

    /**
     * traceId is passed in the txnId position and the scope id as parentId, which is the value
     * that feeds processParamsForApp in the callee.
     */
    public static List<Object[]> getOtherExcTraces(RequestInfo requestInfo, Long excId, Long traceId, int traceCount) throws Exception {
        requestInfo.setListSize(traceCount);
        return getOtherExcTraces(excId.longValue(), traceId.longValue(), requestInfo.getScopeId(), requestInfo, TraceType.ALL);
    }

    /**
     * Error traces only, with type code 1.
     */
    public static List<Object[]> getErrorTraces(long txnId, RequestInfo requestInfo, String matchTxnIds, int page) throws Exception {
        return getTraces(txnId, requestInfo, TraceType.ERRORS, matchTxnIds, page);
    }

    /**
     * Distributed traces across both type codes.
     */
    public static List<Object[]> getDistributedTraces(long txnId, RequestInfo requestInfo, String matchTxnIds, int page) throws Exception {
        return getDistributedTraces(txnId, requestInfo, TraceType.ALL, matchTxnIds, page);
    }

    /**
     * Counter for the ids of placeholder spans under distributed-trace spans; it is decremented
     * before each use and reset to -1 after a successful nested build.
     */
    public static Long dtIndex = -1L;

    /**
     * Lists one page of trace-metadata rows for the transaction or app scope, filtered by the type
     * codes and an attribute threshold and sorted by the chosen column.
     */
    private static List<Object[]> getTraces(long txnId, RequestInfo requestInfo, TraceType traceType, String matchTxnIds, int page) throws Exception {
        // An unknown attribute name makes Enum.valueOf throw IllegalArgumentException; no
        // attribute means response time.
        Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        // Without a sortKey the list is ordered by the same attribute the threshold applies to,
        // descending unless sortOrder is given.
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";

        // The table and data type below are set on the clone, so the request's own partition
        // context keeps what it held before.
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        int limit = requestInfo.getListSize();
        // A list size of zero or less falls back to 50 rows per page.
        limit = limit > 0 ? limit : 50;
        Long timeWindow[] = requestInfo.getTimePair();
        // processParamsForApp turns the scope id into the parent-id value of the query, as in the
        // other SQL list methods.
        String parentIdParam = processParamsForApp(txnId, requestInfo);
        String attribute = traceAttribute.getQueryThresholdName();
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        String orderBy = sortAttribute.getQueryOrderBy();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        // Slot order must match the placeholders of the named query: a null first slot, parent id,
        // matched ids, window start and end, type codes, threshold column, threshold, order column
        // and direction; order column and direction also go to constructQuery in a second array.
        Object[] queryParams = new Object[]{null, parentIdParam, matchTxnIds, timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(traceType), attribute, threshold, orderBy, sortOrder};
        String query = "";
        // Serverless scopes use the withparams variant of the query with identical parameters.
        if (requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
            query = qC.constructQuery("get.alltraces.withparams", context, queryParams,
                new Object[]{null, orderBy, sortOrder});
        } else {
            query = qC.constructQuery("get.alltraces", context, queryParams,
                new Object[]{null, orderBy, sortOrder});
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        // The offset is page times limit with zero-based pages: page 2 with limit 50 skips 100
        // rows and returns rows 101 to 150.
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit,
            (page * limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null,
            SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Same paging and sorting rules as getTraces, run against the distributed-trace query.
     */
    private static List<Object[]> getDistributedTraces(long txnId, RequestInfo requestInfo, TraceType traceType, String matchTxnIds, int page) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Long timeWindow[] = requestInfo.getTimePair();
        String parentIdParam = processParamsForApp(txnId, requestInfo);
        Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        String attribute = traceAttribute.getQueryThresholdName();
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        String orderBy = sortAttribute.getQueryOrderBy();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        // An extra 0 sits after the type codes, so threshold column, threshold, order and
        // direction each sit one slot later than in getTraces; the named query's placeholders rely
        // on this layout.
        Object[] queryParams = new Object[]{null, parentIdParam, matchTxnIds, timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(traceType), 0, attribute, threshold, orderBy, sortOrder};

        String query = qC.constructQuery("get.all.distributedtraces", context, queryParams, new Object[]{null, orderBy, sortOrder});

        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit,
            (page * limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null,
            SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Unpaged variant: the row cap travels inside the query as its last parameter instead of
     * through executeQueryWithLimit.
     */
    private static List<Object[]> getTraces(RequestInfo requestInfo, TraceType traceType, String matchTxnIds) throws Exception {

        Long txnId = requestInfo.getScopeId();
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        // Unlike the paged methods, a zero or negative list size is not replaced by 50 here and
        // reaches the query as is.
        int limit = requestInfo.getListSize();
        Long timeWindow[] = requestInfo.getTimePair();
        String parentIdParam = processParamsForApp(txnId, requestInfo);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        Object[] queryParams = new Object[]{null, parentIdParam, matchTxnIds, timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(traceType), limit};
        String query = qC.constructQuery("get.alltraces.bytxnlimit", context, queryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Shorthand for the first page, page 0.
     */
    public static List<Object[]> getOtherTraces(long traceId, long txnId, RequestInfo requestInfo, TraceType traceType) throws Exception {
        return getOtherTraces(traceId, txnId, requestInfo, traceType, 0);
    }

    /**
     * Lists other traces of the same transaction relative to traceId, one page at a time, in
     * descending collection time unless a sortKey or sortOrder says otherwise.
     */
    public static List<Object[]> getOtherTraces(long traceId, long txnId, RequestInfo requestInfo, TraceType traceType, int page) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : Attribute.ct;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Long timeWindow[] = requestInfo.getTimePair();
        // No threshold column is passed, so the named query itself decides which column
        // rtThreshold is compared with.
        long rtThreshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        // traceId takes the third slot, which in getTraces carries the matched transaction ids.
        Object[] queryParams = new Object[]{null, processParamsForApp(txnId, requestInfo), traceId, timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
        String query = qC.constructQuery("get.othertraces.bytraceid", context, queryParams,
            new Object[]{null, sortAttribute.getQueryOrderBy(), sortOrder});
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

        List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query,
            limit, (page * limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE, "Other traces of the transaction are " + tracesList.toArray().toString());
        return tracesList;
    }

    /**
     * First page of getOtherExcTraces.
     */
    public static List<Object[]> getOtherExcTraces(long excId, long txnId, long parentId, RequestInfo requestInfo, TraceType traceType) throws Exception {
        return getOtherExcTraces(excId, txnId, parentId, requestInfo, traceType, 0);
    }

    /**
     * Lists traces of a transaction that hit exception excId, sorted by collection time unless a
     * sortKey is given, with the same paging as getTraces.
     */
    public static List<Object[]> getOtherExcTraces(long excId, long txnId, long parentId, RequestInfo requestInfo, TraceType traceType, int page) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : Attribute.ct;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Long timeWindow[] = requestInfo.getTimePair();
        long rtThreshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        // parentId, not txnId, feeds processParamsForApp; txnId goes into the third slot and excId
        // after the threshold, the order get.exctraces.bytxnid is filled in.
        Object[] queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), txnId, timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(traceType), rtThreshold, excId, sortAttribute.getQueryOrderBy(), sortOrder};
        String query = qC.constructQuery("get.exctraces.bytxnid", context, queryParams,
            new Object[]{null, sortAttribute.getQueryOrderBy(), sortOrder});
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other exc traces of the transaction is " + query);

        List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query,
            limit, (page * limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE, "Other Exc traces of the transaction are " + tracesList.toArray().toString());
        return tracesList;
    }

    /**
     * First page of getSlowTraces.
     */
    public static List<Object[]> getSlowTraces(long traceId, long txnId, RequestInfo requestInfo, TraceType traceType) throws Exception {
        return getSlowTraces(traceId, txnId, requestInfo, traceType, 0);
    }

    /**
     * Like getOtherTraces, but with get.slowtraces.bytraceid and response time as the default sort
     * column.
     */
    public static List<Object[]> getSlowTraces(long traceId, long txnId, RequestInfo requestInfo, TraceType traceType, int page) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : Attribute.avgrt;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Long timeWindow[] = requestInfo.getTimePair();
        long rtThreshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        // The constructor gets the app's trace-metadata lookup info instead of the cloned context;
        // the clone still goes to constructQuery below.
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(
            APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()),
            timeWindow);
        Object[] queryParams = new Object[]{null, processParamsForApp(txnId, requestInfo), traceId, timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(traceType), rtThreshold, sortAttribute.getQueryOrderBy(), sortOrder};
        String query = qC.constructQuery("get.slowtraces.bytraceid", context, queryParams,
            new Object[]{null, sortAttribute.getQueryOrderBy(), sortOrder});
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch other traces of the transaction is " + query);

        List<Object[]> tracesList = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query,
            limit, (page * limit), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE, "slow traces of the transaction are " + tracesList.toArray().toString());
        return tracesList;
    }

    /**
     * Returns up to 50 rows of distinct transactions seen in the window;
     * appendConfigInfoandAvgrtForLogsData reads each row as transaction id at index 0 and average
     * response time at index 1.
     */
    public static List getDistinctSlowTransactions(long txnId, RequestInfo requestInfo, String matchIds) throws Exception {
        // The clone is not switched to trace metadata; the query runs on the raw web and
        // background tables named below.
        PartitionContext context = requestInfo.getPartitionContext().clone();
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        Object parentIdParam = processParamsForApp(txnId, requestInfo);
        Object[] queryParams = new Object[]{null, parentIdParam, matchIds, timeWindow[0], timeWindow[1]};

        // Web and background partitions overlapping the window are both collected, so the distinct
        // list covers both transaction kinds.
        String[] wtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW,
            context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_TIME_DATA, DataType.RAW,
            context.getApplicationId(), timeWindow[0], timeWindow[1]);
        // The merged names pass through a CSV string and back into one array before going to
        // constructQuery.
        String[] tablesNames = StringUtils.getAsArrayFromCSV(StringUtils.getAsCSV(Utils.mergeArrays(wtTableNames, bgtTableNames), false));
        String query = qC.constructQuery("get.distinct.slowtransactionids", tablesNames,
            queryParams, 0, null);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch distinct slow transactions is " + query);
        // The cap of 50 is fixed and no offset is used, so the request's list size and page have
        // no effect here.
        return (List) SQLQueryAPI.executeQueryWithLimit(query, 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE),
            null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Joins transaction configuration and average response time onto SQL trace rows whose column 0
     * is a transaction id and whose last column is a parameter string.
     */
    public static List<Object[]> appendConfigInfoandAvgrt(List<Object[]> traces, List<Object[]> transactionAvgRts, long applicationId) throws Exception {
        List<Object[]> rowsWithConfigData = new ArrayList<>();
        JSONParser parser = new JSONParser();
        // No traces returns an empty list before the configuration map is loaded.
        if (traces.size() < 1) {
            return rowsWithConfigData;
        }
        Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        Map<Object, Object> transAvgRtsMap = new HashMap<>();
        // With a null average list the loop is skipped and the result is empty even when traces
        // exist.
        if (transactionAvgRts != null) {
            for (Object[] transRow : transactionAvgRts) {
                // The average lookup is keyed by the id object as the query returned it; trace[0]
                // is used as the key later, so both must have the same type.
                transAvgRtsMap.put(transRow[0], transRow[1]);
            }

            for (Object[] trace : traces) {
                Long id = StringUtils.getAsLong(trace[0]);
                // Rows with a transaction id of zero or less are dropped without a log line.
                if (id > 0) {
                    // The configuration map holds a JSON string per transaction, keyed by the id's
                    // decimal text.
                    String jsonString = (String) configData.get(id.toString());
                    TransactionInfo txnInfo = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    if (txnInfo != null) {
                        // The output row is one longer than the input. Worked for a 20-column row:
                        // slot 0 gets the transaction JSON, trace[1..18] go to slots 1..18, slot
                        // 19 gets the average response time and slot 20 the parsed trace[19].
                        Object[] filledData = new Object[trace.length + 1];
                        filledData[0] = txnInfo.getDataAsJSON(true);
                        System.arraycopy(trace, 1, filledData, 1, trace.length - 2);
                        filledData[filledData.length - 2] = transAvgRtsMap.get(trace[0]);
                        // Slots 12 to 14 are coerced to doubles; they hold copied trace values
                        // only when the row has at least 16 columns, because slot n-1 takes the
                        // average.
                        filledData[12] = StringUtils.getAsDouble(filledData[12]);
                        filledData[13] = StringUtils.getAsDouble(filledData[13]);
                        filledData[14] = StringUtils.getAsDouble(filledData[14]);
                        // The parameter column is normalized by castAndFormatParameterString and
                        // parsed as JSON; text that fails to parse becomes an empty object, so the
                        // row is still returned.
                        try {
                            filledData[filledData.length - 1] = parser.parse(castAndFormatParameterString(trace[trace.length - 1]));
                        } catch (ParseException e) {
                            filledData[filledData.length - 1] = new JSONObject();
                        }
                        rowsWithConfigData.add(filledData);
                    } else {
                        // Transactions missing from the configuration map are logged and left out
                        // of the result.
                        APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to find txnInfo for :: " + id);
                    }
                }
            }
        }

        return rowsWithConfigData;
    }

    /**
     * Fills the span tree below the given list depth-first, reading the shared traceList.
     * Distributed-trace spans are not expanded; each gets a single LOAD-SPAN child with the text
     * Fetching Trace Data.
     */
    private static void constructTraceJSON(List<SpanData> children) {
        // An empty child list ends the recursion; placeholder spans are created with empty
        // children, so they stop here too.
        if (children.size() == 0) {
            return;
        }
        for (SpanData span : children) {
            // A null distributed-trace flag counts as false.
            if (span.isDtTrace() != null && span.isDtTrace()) {
                // dtIndex is decremented inside the argument, giving placeholders distinct
                // negative ids with parent id -1: the first in a request gets -2, the next -3.
                final SpanData sd = new SpanData(-1L, null, dtIndex=dtIndex-1, "LOAD-SPAN", "Fetching Trace Data ....", null, null, new ArrayList<>(), null, null, null, null, null, null, null, null, null);
                span.setChildren(new ArrayList<SpanData>() {{
                        add(sd);
                    }});
            }
            else
                span.setChildren(getChildren(span.getId()));
            // Recursion walks into the children just set, whether real spans or the single
            // placeholder.
            constructTraceJSON(span.getChildren());
        }
    }

    /**
     * Scans the whole traceList for spans whose parent id equals metricId and keeps file order;
     * each call is a full pass over the list.
     */
    private static List<SpanData> getChildren(long metricId) {
        return traceList.stream().filter(spanData -> spanData.getParentId() == metricId)
                .collect(Collectors.toList());
    }

    /**
     * Summarizes the shared traceList for the chart: overall start and end, span count, eight
     * x-axis ticks, distinct component names, and whether any non-root span lacks a component.
     */
    private static JSONObject getTraceMetaData() {
        JSONObject metaData = new JSONObject();
        JSONArray tickValuesForXaxis = new JSONArray();
        JSONArray filterOptions = new JSONArray();
        // traceList must be non-empty; get(0) throws otherwise, and getNestedJSONTraceFormat
        // catches that.
        SpanData firstNode = traceList.get(0);
        long minStartTime = firstNode.getTime();
        // The end starts at 0 and grows to the largest time plus total over all spans.
        long maxEndTime = 0;
        int index = 0;
        boolean isUninstrumentCodePresent = false;
        for (SpanData span : traceList) {
            if (span.getTime() < minStartTime) {
                minStartTime = span.getTime();
            }
            if ((span.getTime() + span.getTotal()) > maxEndTime) {
                maxEndTime = span.getTime() + span.getTotal();
            }
            // Component names are added once each, in first-seen order, and empty names are left
            // out of the filter options.
            if (!span.getComponent().isEmpty() && !filterOptions.contains(span.getComponent())) {
                filterOptions.add(span.getComponent());
            }
            // Index 0 is skipped, so an empty component on the root does not flag uninstrumented
            // code.
            if (span.getComponent().isEmpty() && index != 0) {
                isUninstrumentCodePresent = true;
            }
            index++;
        }

        // The step is one eighth of the range in integer division: start 1000 and end 1800 give a
        // step of 100 and ticks 1000 to 1700, so the end itself is not a tick; a range under 8
        // gives a step of 0 and eight equal ticks.
        long difference = (maxEndTime - minStartTime) / 8;
        for (int i = 0; i < 8; i++) {
            tickValuesForXaxis.add(minStartTime + (i * difference));
        }
        metaData.put("min_starttime", minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", traceList.size());
        metaData.put("tick_values_for_xaxis", tickValuesForXaxis);
        metaData.put("component_filter_options", filterOptions);
        metaData.put("uninstrumented_code", isUninstrumentCodePresent);

        return metaData;
    }

    // synchronized: the trace is built in the shared traceList, rootSpan and dtIndex
    public static synchronized JSONObject getNestedJSONTraceFormat(RequestInfo rInfo) {
        // Read before the try block, so a request without traceInfoId throws out of this method
        // instead of returning empty JSON.
        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        JSONObject json = new JSONObject();
        try {
            long applicationId = rInfo.getApplicationId();
            Map traceDetails = null;
            // The applogs_data flag picks whether the trace's location details come from log
            // records or from the trace-metadata tables in the time window.
            if ((Boolean) rInfo.getCustom("applogs_data")) {
                traceDetails = getTraceDetailsFromAppLogs(traceInfoId, applicationId);
            } else {
                traceDetails = getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            }
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));
            // Element 0 of the stored trace info is the span array; its first span is taken as the
            // root.
            JSONArray traceData = (JSONArray) TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails).get(0);
            traceList = SpanData.fromJSON(traceData);
            SpanData root = traceList.get(0);
            // The root is rebuilt with its fields copied and its direct children resolved from
            // traceList.
            rootSpan = new SpanData(root.getParentId(), root.getExclusive(), root.getId(), root.getComponent(), root.getName(), root.getTotal(), root.getTime(), getChildren(root.getId()), root.isHasSQL(), root.isHasSqlTrace(), root.getSqlIdx(), root.isHasExcTrace(), root.getExcIdx(), root.isHasExtInfo(), root.getExtInfoIdx(), root.isDtTrace(), root.getDtIdx());

            // traceList has to be assigned before this call and before getTraceMetaData, since
            // both read it; the synchronized method keeps another request from replacing it in
            // between.
            constructTraceJSON(rootSpan.getChildren());
            json.put("meta_data", getTraceMetaData());
            json.put("nested_trace", JSONConverter.getDataAsJSONExcludingNull(rootSpan));
            // The placeholder counter restarts at -1 for the next request; when an exception
            // occurs this reset is skipped, and the next request's placeholders continue from the
            // lower value.
            dtIndex=-1L;
        } catch (Exception e) {
            // Failures are logged and whatever was put into json so far is returned, possibly an
            // empty object.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch nested trace details.", e);
        }
        return json;
    }

    /**
     * Builds the detail view of one trace: location details, the stored trace file split into
     * named sections, instance and transaction info, and for distributed calls the resolved remote
     * transactions, which are written back to the trace file.
     */
    public static JSONObject getTraceDetails(RequestInfo rInfo) {
        JSONObject json = new JSONObject();
        // traceInfoId has the form instance_transaction_time, the same form built for remote
        // traces below, for example 7_42_5000.
        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        try {
            long applicationId = rInfo.getApplicationId();
            Map traceDetails = null;
            if ((Boolean) rInfo.getCustom("applogs_data")) {
                traceDetails = getTraceDetailsFromAppLogs(traceInfoId, applicationId);
            } else {
                traceDetails = getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            }
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));
            // A list result carries the sections by position; any other result is returned to the
            // client as is.
            Object traceDataObj = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails);
            TransactionInfo transactionInfoData = APMInsightDBUtil.getTransactionInfo(StringUtils.getAsLong(traceDetails.get("transactionid")), applicationId, null);

            // Instance info is added only for application and instance scopes.
            if (rInfo.getScope().equals(ResourceType.APPLICATION) || (rInfo.getScope().equals(ResourceType.INSTANCE))) {
                ApplicationInfo applicationInfoData = APMInsightDBUtil.getApplicationInfo(applicationId);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), applicationInfoData.getInstanceInfoById(instanceId).getDataAsJSON(true));
            }
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transactionInfoData.getDataAsJSON(true));

            JSONObject traceData = new JSONObject();
            List traceDataList = null;
            if (traceDataObj instanceof List) {
                traceDataList = (List) traceDataObj;
                // Sections by index: 0 trace, 1 SQLs, 2 slowest components, 3 component breakup, 4
                // stack trace, 5 HTTP arguments, 6 additional metrics, 7 remote calls, 8
                // exceptions, 9 distributed traces, 10 extra info. With fewer than 6 entries
                // trace_data stays an empty object.
                if (traceDataList.size() >= 6) {
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace.name(), traceDataList.get(0));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.sqls.name(), traceDataList.get(1));
                    // The SQL count goes into traceDetails, not traceData, so it must be added
                    // before TxnTraceInfo is built from traceDetails at the end.
                    traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), ((List) traceDataList.get(1)).size());
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components.name(), traceDataList.get(2));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.components_breakup.name(), traceDataList.get(3));
                    // The chart is drawn from a component-to-exclusive-time map built from section
                    // 2.
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components_graph.name(),
                        GraphsAPI.getGraphInstance(rInfo).
                        getSplitupChart(GraphDataHelper.constrMap((JSONArray) traceDataList.get(2), "metric", "exclusive"), GraphInterface.GraphType.RESPONSETIMESPLITUP));
                    if (traceDataList.get(4) != null) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.stack_trace.name(), traceDataList.get(4));
                    }
                    if (traceDataList.get(5) != null) {
                        HashMap httpInputParam = (HashMap) traceDataList.get(5);
                        // Matched entries are removed only when custom parameters or headers are
                        // present; other argument maps pass through unchanged.
                        if (httpInputParam.containsKey("Custom Parameters") || httpInputParam.containsKey("http_headers")) {
                            httpInputParam = APMInsightClientUtilAPI.removeMatchedElements(httpInputParam);
                        }
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.http_args.name(), httpInputParam);
                    }
                    Map miData = null;
                    if (traceDataList.size() >= 7) {
                        miData = (Map) traceDataList.get(6);
                        // External components are summed only when the additional metrics name
                        // them and the breakup section has entries.
                        if (miData != null && miData.containsKey("ext_components")) {
                            JSONArray extComponentsArr = (JSONArray) traceDataList.get(3);
                            if (extComponentsArr != null && !extComponentsArr.isEmpty()) {
                                Set<String> extCompNames = new HashSet<>();
                                Map<String, Double> extComponents = new HashMap<>();
                                Map extComp = (Map) miData.get("ext_components");
                                // Names to keep: a value that is itself a map contributes its
                                // keys, any other value contributes the outer key; for {http: {A:
                                // .., B: ..}, C: 3} the set is A, B and C.
                                for (Object key : extComp.keySet()) {
                                    Object value = extComp.get(key);
                                    if (value instanceof Map) {
                                        extCompNames.addAll(((Map) value).keySet());
                                    } else {
                                        extCompNames.add(String.valueOf(key));
                                    }
                                }
                                for (Object comp : extComponentsArr) {
                                    Map<String, Object> compMap = (Map<String, Object>) comp;
                                    String compName = (String) compMap.get("component");
                                    Double compRt = StringUtils.getAsDouble(compMap.get("exclusive"));
                                    // Breakup entries for a kept name with non-negative exclusive
                                    // time are summed per name: entries A 12 and A 8 give A 20,
                                    // and an entry with -1 is skipped.
                                    if (extCompNames.contains(compName) && compRt >= 0) {
                                        extComponents.put(compName, compRt + (extComponents.containsKey(compName) ? extComponents.get(compName) : 0D));
                                    }
                                }
                                traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_components.name(),
                                    GraphsAPI.getGraphInstance(rInfo).getSplitupChart(extComponents, GraphInterface.GraphType.RESPONSETIMESPLITUP));
                            }
                        }
                    }
                    // Put even when miData is null, as it is with exactly six sections.
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.additional_metrics.name(), miData);
                    Map remoteCalls = null;
                    if (traceDataList.size() >= 8) {
                        remoteCalls = (Map) traceDataList.get(7);
                        if (remoteCalls != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.remote_calls.name(), remoteCalls);
                        }
                    }
                    if (traceDataList.size() >= 9) {
                        JSONArray excArray = (JSONArray) traceDataList.get(8);
                        if (excArray != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exceptions.name(), excArray);
                        }
                    }
                    if (traceDataList.size() >= 10) {
                        // Distributed entries are resolved to transactions of the called apps, and
                        // the resolved list is stored back in the trace file.
                        JSONArray dtArray = (JSONArray) traceDataList.get(9);
                        if (dtArray != null) {
                            AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
                            String skipGroupingTxnPattern = "";
                            if (agentConfig != null) {
                                // The agent's skip-grouping setting is a comma-separated list of
                                // path segments that keep their literal text.
                                skipGroupingTxnPattern = (String) agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
                            }
                            if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
                                skipGroupingTxnPattern = "";
                            } else {
                                // Builds a negative lookahead from the list: api,v2 becomes
                                // (?!api(\/|\z)|v2(\/|\z)), so a segment equal to api or v2 and
                                // followed by a slash or the end is not grouped.
                                skipGroupingTxnPattern += "(\\/|\\z)";
                                skipGroupingTxnPattern = "(?!" + skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|") + ")";
                            }

                            // id counts entries resolved in this pass; the loop stops at the first
                            // entry that already has a txn_id or whose instance is -1, which
                            // leaves all later entries untouched.
                            int id = 0;
                            for (Object eachTrace : dtArray) {
                                JSONObject eachObj = (JSONObject) eachTrace;
                                if (eachObj.get("txn_id") != null || StringUtils.getAsLong(eachObj.get("instance_id")) == -1) {
                                    break;
                                }
                                id++;
                                String dtTransactionName = (String) eachObj.get("txn_name");
                                // start_time and instance_id must be Long values, since they are
                                // cast directly.
                                long dtStartTime = (Long) eachObj.get("start_time");
                                long dtInsId = (Long) eachObj.get("instance_id");
                                long dtAppId = APMInsightDBUtil.getAppIdForInsId(dtInsId);
                                InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(dtInsId);
                                eachObj.put("application_id", dtAppId);
                                eachObj.put("ins_info", instanceInfo);
                                // The query string is cut off before grouping.
                                if (dtTransactionName.indexOf("?") > -1) {
                                    dtTransactionName = dtTransactionName.substring(0, dtTransactionName.indexOf("?"));
                                }

                                // Names with the background prefix are background transactions;
                                // all others are treated as HTTP.
                                TransactionType tType = dtTransactionName.startsWith("transaction/bckgrnd/") ? TransactionType.BGT : TransactionType.HTTP;
                                // path segments containing digits are grouped as '*', unless excluded by the skip-grouping pattern
                                dtTransactionName = dtTransactionName.replaceAll("(?<!^)(\\/)" + skipGroupingTxnPattern + "[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))", "$1*");
                                // Worked example of the grouping above: in /x/users/42/orders the
                                // 42 segment holds a digit and becomes *, while users has none and
                                // stays. This line then cuts as many leading characters as the
                                // type's prefix is long.
                                dtTransactionName = dtTransactionName.substring(tType.getTxnNamePrefix().length());
                                // Names longer than 150 characters are cut to 150 before lookup.
                                dtTransactionName = (dtTransactionName.length() > 150) ? dtTransactionName.substring(0, 150) : dtTransactionName;
                                eachObj.put("txn_name", dtTransactionName);

                                long transactionId = -1;
                                // Both the web and background name maps of the called app are
                                // loaded, then the one matching the type gives the id.
                                Map allWebTxnsInfo = APMInsightDBUtil.
                                    getAllTransactionsByApp(dtAppId, TransactionType.HTTP, true);
                                Map allBGTxnsInfo = APMInsightDBUtil.
                                    getAllTransactionsByApp(dtAppId, TransactionType.BGT, true);
                                transactionId = tType.equals(TransactionType.HTTP) ? StringUtils.getAsLong(allWebTxnsInfo.get(dtTransactionName))
                                    : StringUtils.getAsLong(allBGTxnsInfo.get(dtTransactionName));
                                // When the map gives -1, the id is looked up by name in the
                                // database.
                                if (transactionId == -1) {
                                    transactionId = APMInsightDBUtil.getTransactionIdByName(dtTransactionName, dtAppId, tType.name());
                                }
                                eachObj.put("txn_id", transactionId);
                                // A resolved id lets the remote trace's details be read to fill
                                // its response time; unresolved entries get an empty string.
                                if (transactionId != -1) {
                                    // Remote trace id in the instance_transaction_time form:
                                    // instance 7, transaction 42 and start 5000 give 7_42_5000.
                                    String dtTraceInfoId = new StringBuilder().append(dtInsId).append("_").append(transactionId).append("_").append(dtStartTime).toString();
                                    Map dtTraceDetails = getTraceDetails(dtTraceInfoId, dtAppId, null);
                                    eachObj.put("resp_time", dtTraceDetails.get("rt"));
                                } else {
                                    eachObj.put("resp_time", "");
                                }
                            }
                            // dtArray is element 9 of traceDataObj itself, so the puts above
                            // changed the stored object; writing it back means a later read stops
                            // at the first entry because it now has a txn_id.
                            if (id > 0) {
                                Map<String, String> dateWiseTracesMap = new HashMap<>();
                                long startTimeInMillis = (Long) traceDetails.get("collectiontime");
                                String dateDir = APMInsightConstants.TRACE_DIR_FMT.format(new Date(startTimeInMillis));
                                // The file path is
                                // dateDir/instance_transaction_collectiontime.json; collectiontime
                                // and transactionid must be Long values in traceDetails.
                                String filePath = dateDir + File.separator + instanceId + "_" + ((Long) traceDetails.get("transactionid")).longValue() + "_" + startTimeInMillis + ".json";
                                // Each backslash in the path is doubled before the path is used as
                                // the map key.
                                filePath = filePath.replaceAll("\\\\", "\\\\\\\\");
                                try {
                                    dateWiseTracesMap.put(filePath, traceDataObj.toString());
                                    TransactionTraceFileAPI.updateTracesDataIntoFiles(instanceId, dateWiseTracesMap);
                                } catch (Exception ex) {
                                    APMInsightLogger.getLogger().log(Level.WARNING, "Exception while generating trace json and writing it to a file.", ex);
                                }
                            }
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.distributed_traces.name(), dtArray);
                        }
                    }
                    // Section 10, when present, is returned as ext_info.
                    if(traceDataList.size() > 10) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_info.name(), traceDataList.get(10));
                    }
                }
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceData);
            } else {
                // For a non-list trace the SQL count is 0 and the raw object is returned as
                // trace_data.
                traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), 0);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceDataObj);
            }

            // Built last, so the SQL count added above appears in trace_details.
            TxnTraceInfo txnTraceInfo = new TxnTraceInfo(traceDetails);
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_details.name(), txnTraceInfo.getDataAsJSON(true));

        } catch (Exception e) {
            // Any failure is logged and the partly filled json is returned.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch trace details.", e);
        }
        return json;
    }

    /**
     * Deletes one trace: the stored trace file first, then its row in the trace-metadata
     * partitions holding its collection time, then an audit entry. Lookup errors propagate to the
     * caller.
     */
    public static JSONObject deleteTrace(RequestInfo requestInfo) throws Exception {
        JSONObject json = new JSONObject();
        String traceInfoId = requestInfo.getCustom("traceInfoId").toString();
        long applicationId = requestInfo.getApplicationId();
        Map traceDetails = getTraceDetails(traceInfoId, applicationId, requestInfo.getTimePair());
        long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));
        long time = StringUtils.getAsLong(traceDetails.get("collectiontime"));
        // The row is removed only after the file delete succeeds; when that fails, the row stays
        // and a failure message with status text 500 is returned.
        if (TransactionTraceFileAPI.deleteStoredTraceInfo(instanceId, traceDetails)) {
            // Passing the collection time as both window ends selects the partition tables holding
            // that instant.
            String[] tableNames = DefaultPartitionHandler.getTables(APMDataTableType.TRACE_INFO, DataType.META, applicationId, time, time);
            SQLQueryAPI.executeUpdate("delete.traceinfo", new Object[]{StringUtils.getAsCSV(tableNames, false), instanceId, traceDetails.get("transactionid"), time},
                SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");
            InsightUtilApi.auditData(requestInfo, "Trace deleted", "audit.ediscovery.delete");
            return json;
        } else {
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
            return json;
        }
    }

    /**
     * Removes all trace metadata of an application by dropping its partition tables and deleting
     * their partition records.
     */
    public static JSONObject deleteAllTrace(RequestInfo requestInfo) throws Exception {
        JSONObject json = new JSONObject();
        long applicationId = requestInfo.getApplicationId();
        try {
            APMDataTableType dtType = APMDataTableType.TRACE_INFO;
            // Table names are read before swapPartition, so the drop targets the tables listed at
            // that moment.
            String[] tableNames = DefaultPartitionHandler.getTables(dtType, DataType.META, applicationId);
            DefaultPartitionHandler.swapPartition(APMDataTableType.TRACE_INFO, applicationId);
            if ((tableNames != null) && (tableNames.length > 0)) {
                // One DROP TABLE statement lists the tables, comma separated.
                String dropQuery = "DROP TABLE " + StringUtils.getAsCSV(tableNames, false); //NO I18N
                SQLQueryAPI.executeUpdate(dropQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                // Partition records are deleted through the default adapter, while the tables are
                // dropped through the raw-data adapter.
                SQLQueryAPI.executeUpdate("delete.partition.bytable", new Object[]{StringUtils.getAsCSV(tableNames, true)},
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            }
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");
            InsightUtilApi.auditData(requestInfo, "All trace deleted", "audit.ediscovery.delete");
            return json;
        } catch (Exception e) {
            // Any failure returns the failure message with status text 500 instead of throwing.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to delete trace for applicationId ::" + applicationId, e);
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
            return json;
        }
    }

    /**
     * HTTP resources match traces by the resource id directly; other types match by a LIKE pattern
     * built by getLookUp.
     */
    public static Object getExceptionTraces(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        ResourceType rType = requestInfo.getResourceType();
        Long excId = requestInfo.getResourceId();
        String sql = null;
        Object lookUp = null;
        if (rType.equals(ResourceType.HTTP)) {
            sql = "get.traces.byhttpcode";
            lookUp = excId;
        } else {
            sql = "get.traces.byexc";
            lookUp = getLookUp(new Long[]{excId});
        }
        return getTracesByLookup(requestInfo, sql, lookUp, txnInfo);
    }

    /**
     * Traces touching a DB operation, matched by a LIKE pattern on its id.
     */
    public static Object getTracesByOpn(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        return getTracesByLookup(requestInfo, "get.traces.byopn", getLookUp(new Long[]{requestInfo.getResourceId()}), txnInfo);
    }

    /**
     * Runs a named lookup query over trace metadata in the window with both type codes, capped at
     * the list size, or 50 when that is not positive, with no offset.
     */
    public static Object getTracesByLookup(RequestInfo requestInfo, String sql, Object lookUp, Boolean txnInfo) throws Exception {
        long applicationId = requestInfo.getPartitionContext().getApplicationId();
        Long parentId = requestInfo.getScopeId();
        // A null txnInfo means no configuration join.
        boolean info = (txnInfo != null) ? txnInfo : false;
        PartitionContext context = requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        int limit = requestInfo.getListSize();
        Long timeWindow[] = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(
            APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()),
            timeWindow);
        Object[] queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), timeWindow[0], timeWindow[1],
            TRACE_TYPE_MAP.get(TraceType.ALL), lookUp};
        String query = qC.constructQuery(sql, context, queryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch exception occured traces is " + query);

        List<Object[]> traces = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (limit > 0) ? limit : 50,
            new DefaultRSHandlers.ListOfFillableArrayHandler(-1, !info), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        if (info) {
            // With info set, rows become JSON objects carrying transaction configuration;
            // addConfigData expects the transaction id at index 2.
            return addConfigData(traces, applicationId);
        } else {
            return traces;
        }
    }

    /**
     * Merges transaction configuration with each trace row into one JSON object per row; the row's
     * transaction id is read from index 2.
     */
    private static Object addConfigData(List<Object[]> traces, Long applicationId) {
        Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        List<JSONObject> rowsWithConfigData = new ArrayList<>();
        for (Object[] trace : traces) {
            Long txnId = StringUtils.getAsLong(trace[2]);
            // Non-positive ids and ids missing from the configuration map are dropped without
            // logging.
            if (txnId > 0) {
                String jsonString = (String) configData.get(txnId.toString());
                TransactionInfo transactionInfo = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                if (transactionInfo != null) {
                    TxnTraceInfo txnTraceInfo = new TxnTraceInfo(trace);//Constructing TxnTraceInfo from fetched trace to make use of getDataAsJSON()
                    JSONObject temp = transactionInfo.getDataAsJSON(true);
                    // putAll lets trace fields replace configuration fields that share a key.
                    temp.putAll(txnTraceInfo.getDataAsJSON(true));
                    rowsWithConfigData.add(temp);
                }
            }
        }
        return rowsWithConfigData;
    }

    /**
     * Replaces column 0 of each trace row, a transaction id, with the transaction's JSON, changing
     * the caller's arrays in place, and returns only rows whose transaction was found.
     */
    private static Object addTxnInfo(List<Object[]> traceList, Long applicationId) {
        Map txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        List<Object[]> traceResult = new ArrayList<>();
        for (Object[] trace : traceList) {
            Long txnId = StringUtils.getAsLong(trace[0]);
            if (txnId > 0) {
                String jsonString = (String) txnInfoMap.get(txnId.toString());
                TransactionInfo transactionInfo = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                if (transactionInfo != null) {
                    trace[0] = transactionInfo.getDataAsJSON();
                    traceResult.add(trace);
                }
            }
        }
        return traceResult;
    }

    // LIKE pattern matching each id as an underscore-delimited token, with the underscore escaped per database type
    private static String getLookUp(Long excIds[]) {
        StringBuilder sb = new StringBuilder();
        sb.append("%");
        // Worked for id 5: MSSQL yields %[_]5[_]%, where [_] is a literal underscore, and other
        // databases yield %\_5\_%. Two ids 5 and 9 chain as %\_5\_%\_9\_%, so both must occur in
        // that order.
        if (SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)) {
            for (Long id : excIds) {
                sb.append("[").append("_").append("]").append(id).append("[").append("_").append("]").append("%");
            }
        } else {
            for (Long id : excIds) {
                sb.append("\\").append("_").append(id).append("\\").append("_%");
            }
        }
        // An empty array gives _%, which matches any text of at least one character.
        return excIds.length > 0 ? sb.toString() : "_%";
    }

    /**
     * Groups rows into lists keyed by the transaction id at index 2; rows keep their order within
     * a group, but the HashMap keeps no order between groups.
     */
    private static Map groupTracesByTxnId(List<Object[]> traceList) {
        Map txnTraces = new HashMap();
        for (Object[] eachRow : traceList) {
            Long txnId = StringUtils.getAsLong(eachRow[2]);
            List value = (List) txnTraces.get(txnId);
            if (value == null) {
                value = new ArrayList();
                txnTraces.put(txnId, value);
            }
            value.add(eachRow);
        }
        return txnTraces;
    }

    /**
     * Log-record variant of appendConfigInfoandAvgrt with a fixed 23-column row layout; the
     * average list is queried before the empty-trace check, so that query runs even for no traces.
     */
    public static List<Object[]> appendConfigInfoandAvgrtForLogsData(RequestInfo requestInfo, List<Object[]> traces, String matchTxnIds) throws Exception {
        List<Object[]> transactionsWithAvgRts = getDistinctSlowTransactions(requestInfo.getScopeId(), requestInfo, matchTxnIds);
        List<Object[]> rowsWithConfigData = new ArrayList<>();
        if (traces.size() < 1) {
            return rowsWithConfigData;
        }
        Map configData = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
        Map<Object, Object> transAvgRtsMap = new HashMap<>();
        JSONParser parser = new JSONParser();
        if (transactionsWithAvgRts != null) {
            for (Object[] transRow : transactionsWithAvgRts) {
                transAvgRtsMap.put(transRow[0], transRow[1]);
            }

            for (Object[] trace : traces) {
                Long id = StringUtils.getAsLong(trace[0]);
                if (id > 0) {
                    String jsonString = (String) configData.get(id.toString());
                    TransactionInfo txnInfo = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    if (txnInfo != null) {
                        Object[] filledData = new Object[trace.length + 1];
                        filledData[0] = txnInfo.getDataAsJSON(true);
                        // For a 23-column row: trace[1..17] keep their slots, slot 18 gets the
                        // average response time, trace[18..22] shift to slots 19..23, and slot 19
                        // is then parsed as JSON.
                        System.arraycopy(trace, 1, filledData, 1, trace.length - 5);
                        filledData[18] = transAvgRtsMap.get(trace[0]);
                        System.arraycopy(trace, 18, filledData, 19, 5);
                        // A parse failure here is not caught and ends the whole call with
                        // ParseException.
                        filledData[19] = parser.parse(filledData[19].toString());
                        rowsWithConfigData.add(filledData);
                    } else {
                        APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to find txnInfo for :: " + id);
                    }
                }
            }
        }

        return rowsWithConfigData;
    }

    /**
     * Queries slow-trace log records above the attribute threshold, optionally narrowed by
     * pattern, and returns one sorted page.
     */
    public static List<Object[]> getSlowTxnTracesFromLogs(RequestInfo requestInfo, String pattern, int page) throws Exception {
        Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        String queryName = null;
        Object[] queryParams = null;
        // Pages become a start-end range: page 2 with limit 50 gives 100-150.
        int endLimit = (page+1) * limit;
        int startLimit = endLimit - limit;
        // An empty pattern uses the query without a pattern slot.
        if(StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.slow.txn.traces";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.slow.txn.traces.by.pattern";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return ApplogsQueryAPI.executeTraceQueryWithSort(query, requestInfo.getTimePair(), startLimit+"-"+endLimit,
            sortAttribute.getApplogKey(), sortOrder);
    }

    /**
     * Same as getSlowTxnTracesFromLogs, using the error-trace queries.
     */
    public static List<Object[]> getErrorTracesFromLogs(RequestInfo requestInfo, String pattern, int page) throws Exception {
        Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page+1) * limit;
        int startLimit = endLimit - limit;
        if(StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.error.traces";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.error.traces.by.pattern";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return ApplogsQueryAPI.executeTraceQueryWithSort(query, requestInfo.getTimePair(), startLimit+"-"+endLimit, 
            sortAttribute.getApplogKey(), sortOrder);
    }

    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, Long txnId, int limit) throws Exception {
        // The request is cloned, so setting the resource id and list size does not change the
        // caller's request.
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        clonedReqInfo.setResourceId(txnId);
        clonedReqInfo.setListSize(limit);
        // Defaults: both trace types, response-time order, first page.
        return getTxnTracesFromLogs(clonedReqInfo,  TraceType.ALL, APMInsightConstants.APM_APPLOG_KEYS.responsetime.name(), 0);
    }

    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, TraceType traceType, String orderBy, int page) throws Exception {
        // The threshold applies to response time here, whatever attribute the request names.
        String traceAttribute = APMInsightConstants.APM_APPLOG_KEYS.responsetime.name();
        String sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
            (String) requestInfo.getCustom("sortKey")).getApplogKey() : orderBy;
        String sortOrder = (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page+1) * limit;
        int startLimit = endLimit - limit;
        // ALL queries by transaction id without a type condition; other types add their type code.
        if(traceType.equals(TraceType.ALL)) {
            queryName = "logs.get.txn.traces.by.id";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                requestInfo.getResourceId(), traceAttribute, threshold};
        } else {
            queryName = "logs.get.txn.traces.by.type";
            queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                TRACE_TYPE_MAP.get(traceType), requestInfo.getResourceId(), traceAttribute, threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return ApplogsQueryAPI.executeTxnTraceQueryWithSort(query, requestInfo.getTimePair(), startLimit+"-"+endLimit, sortAttribute, sortOrder, false);
    }

    /**
     * HTTP resources search by status code and order by collection time; other resources search by
     * the exception's name and order by exception count.
     */
    public static Object getExceptionTracesFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long resourceId = requestInfo.getResourceId();
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        List<Object[]> traceList = null;
        if(requestInfo.getResourceType().equals(ResourceType.HTTP)) {
            Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                resourceId};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit,
                APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), true);            
        } else {
            String exceptionName = APMInsightDBUtil.getExceptionInfoById(resourceId, requestInfo.getApplicationId()).getExceptionName();
            Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                exceptionName};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, 
                APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name(), true);
        }
        // A true txnInfo joins configuration via addConfigData, which reads the transaction id
        // from index 2 of each row.
        if (txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        } else {
            return traceList;
        }
    }

    public static Object getTracesByOpnFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long dbOpnId = requestInfo.getResourceId();
        // The operation info is looked up to build the operation-table text the records are
        // matched on.
        DBOperationInfo dbOpnInfo = APMInsightDBUtil.getDBOpnInfoById(dbOpnId, requestInfo.getApplicationId());
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
            dbOpnInfo.getOperationName() + "-" + dbOpnInfo.getTableName()};
        String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
        List<Object[]> traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, 
            APMInsightConstants.APM_APPLOG_KEYS.sqltime.name(), true);
        if(txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        } else {
            return traceList;
        }
    }

    /**
     * Builds a component condition on log records and returns matching traces with transaction
     * JSON in column 0; any exception yields an empty list.
     */
    public static Object getTracesByComponentFromLogs(RequestInfo requestInfo, String matchCompIds, Boolean isFailed, String txnName) throws Exception {
        try {
            Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String componentsCheck = null;
            // With no ids, isFailed true requires failed components and false requires none. With
            // ids, true requires a failed component among them, while false requires an external
            // one among them plus a != test of failedcomponents against each id.
            if(isFailed != null) {
                if(StringUtils.isEmptyString(matchCompIds)) {
                    componentsCheck = isFailed ? "IsNotEmpty("+ APMInsightConstants.APM_APPLOG_KEYS.failedcomponents +")" :
                                                 "IsEmpty("+ APMInsightConstants.APM_APPLOG_KEYS.failedcomponents +")";
                } else {
                    componentsCheck = replaceINOperator(isFailed ? APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name() :
                                                                   APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(),
                                                        matchCompIds, " contains ", " or ");
                    if(!isFailed) {
                        componentsCheck += " and " + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name(),
                                                                       matchCompIds, "!=", " and ");
                    }
                }
            } else {
                // With no failure filter, traces need external components, and one of the given
                // ids when ids are passed.
                componentsCheck = StringUtils.isEmptyString(matchCompIds) ? "IsNotEmpty("+
                                                                   APMInsightConstants.APM_APPLOG_KEYS.externalcomponents +")" :
                                                                   replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(),
                                                                       matchCompIds, " contains ", " or ");
            }

            Object[] queryParams = new Object[] {"s247apmtraces",
                ApplogsQueryAPI.constructResourceIdCheck(requestInfo), componentsCheck
            };
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            // A transaction name wraps the query in a name-filtering query.
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, traceAttribute.getApplogKey());
            // Rows are ordered by the request attribute's log key and limited to the list size.
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on components", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByDbOpnFromLogs(RequestInfo requestInfo, String tableName, String operationName, String txnName) {
        try {
            // The operation is upper-cased; the four branches match operation-table, the table
            // alone, the operation alone, or any record with a non-empty operations field.
            operationName = StringUtils.isEmptyString(operationName) ? operationName : operationName.toUpperCase();
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            if(!StringUtils.isEmptyString(operationName) && !StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    operationName + "-" + tableName
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if(!StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    tableName
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if(!StringUtils.isEmptyString(operationName)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    operationName
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                APMInsightConstants.APM_APPLOG_KEYS.operations};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on db operation.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByExceptionFromLogs(RequestInfo requestInfo, String pattern, Integer count, String txnName) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null; 
            boolean filterByCount = false;
            // A pattern with a positive count queries by pattern and then keeps rows whose
            // matching stack traces reach the count. A count alone must exceed 1 to be used, so a
            // count of 1 without pattern falls to the last branch of any record with exceptions.
            if(!StringUtils.isEmptyString(pattern) && count != null && count > 0) {
                Object[] queryParams = new Object[] {"s247apmtraces", 
                    ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
                filterByCount = true;
            } else if(!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[] {"s247apmtraces", 
                    ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            } else if(count != null && count > 1){
                Object[] queryParams = new Object[] {"s247apmtraces", 
                    ApplogsQueryAPI.constructResourceIdCheck(requestInfo), count
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep.count", queryParams);
            } else {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                APMInsightConstants.APM_APPLOG_KEYS.exceptions};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            // Rows are ordered by exception count.
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.exc.getApplogKey());
            if(filterByCount) {
                traceList = filterTracesBasedOnExcepCount(traceList, pattern, count);
            }
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on exception name.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByMethodCallFromLogs(RequestInfo requestInfo, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            // An empty pattern matches records with any message; otherwise the method query takes
            // the pattern.
            if(StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    APMInsightConstants.APM_APPLOG_KEYS.message
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            } else {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    pattern
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.method", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on given method name.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByParametersFromLogs(RequestInfo requestInfo, String method, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query;
            // Method and pattern together become one list, HTTP Method=GET followed by the pattern
            // after a comma, handed to replaceINOperator with contains and and.
            if(!StringUtils.isEmptyString(method) && !StringUtils.isEmptyString(pattern)) {
                String condition = "HTTP Method=" + method + "," + pattern;
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), condition, " contains ", " and ")
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            } else if(!StringUtils.isEmptyString(method)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    "HTTP Method=" + method
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else if(!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    pattern
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    APMInsightConstants.APM_APPLOG_KEYS.parameters};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on parameters.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByTxnNameFromLogs(RequestInfo requestInfo, String pattern) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            // No pattern returns all trace records in the window, up to the limit.
            if(StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
                query = SQLQueryAPI.getSQLString("logs.get.all.data", queryParams);
            } else {
                Object[] queryParams = new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    pattern
                };
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.txn", queryParams);
            }
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on txn name.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Keeps traces whose exceptions matching pattern have at least count stack traces, and appends
     * that total as a new last column.
     */
    public static List<Object[]> filterTracesBasedOnExcepCount(List<Object[]> traces, String pattern, Integer count) {
        List<Object[]> tracesList = new ArrayList<>();
        for(Object[] eachTrace : traces) {
            // Column 17 maps exception names to lists of stack traces, so rows need at least 18
            // columns.
            Map<String, List<Map<String, String>>> stackTraceMap = (Map) eachTrace[17];
            int stackTraceCount = 0;
            for(String eachExcep : stackTraceMap.keySet()) {
                // A name matches when it contains pattern: for IOException with 2 traces and
                // SQLException with 1, pattern IO gives 2, which passes a count of 2.
                if(eachExcep.contains(pattern)) {
                    stackTraceCount += stackTraceMap.get(eachExcep).size();
                }
            }
            if(stackTraceCount >= count) {
                Object[] resultTrace = new Object[eachTrace.length + 1];
                System.arraycopy(eachTrace, 0, resultTrace, 0, eachTrace.length);
                resultTrace[resultTrace.length - 1] = stackTraceCount;
                tracesList.add(resultTrace);
            }
        }
        // rows share the trace data row format, so the result sort is reused on the appended count column
        ApplogsQueryAPI.sortResultJson(tracesList, 18);
        return tracesList;
    }

    /**
     * Turns advanced-filter input into a log condition and returns total_count and a page of
     * traces joined with transaction configuration; any exception returns an empty object instead
     * of the zero-count shape.
     */
    public static JSONObject getTraceFilterResultFromLogs(RequestInfo requestInfo, JSONObject filterInput) {
        try {
            String andOpr = " and ";
            String dynamicCondition = "";
            JSONObject resultJson = new JSONObject();
            // Serverless sub-type scopes with no sub-resources return zero traces without
            // querying.
            if(requestInfo.getScope() == ResourceType.SERVERLESS &&
                (Boolean) requestInfo.getCustom("serverless_sub_type")) {
                if (requestInfo.getSubResources() == null) {
                    resultJson.put("total_count", 0);
                    resultJson.put("traces", new ArrayList<>());
                    return resultJson;
                } else {
                    String condition = "";
                    // The function child type matches every child type except the app-logic one;
                    // other child types match their own quoted value.
                    if ((requestInfo.getCustom("child_type")).equals(ResourceType.FUNCTION.getShortName())) {
                        condition = " != \"" + ResourceType.APPLOGIC.getShortName() + "\"";
                    } else {
                        condition = " = " + getQuotedValue(requestInfo.getCustom("child_type"));
                    }
                    dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.childtype.toString() + condition;
                }
            }
            // Error and distributed-trace views add their fixed conditions before the user
            // filters.
            if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
            } else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
            }
            // Each present filter appends " and " plus its clause; the leading " and " is cut off
            // before the condition goes into the query.
            if(filterInput.containsKey("txn")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.transactionname + " contains " + getQuotedValue(filterInput.get("txn")));
            }
            if(filterInput.containsKey("excep")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.exceptions + " contains " + getQuotedValue(filterInput.get("excep")));
            }
            if(filterInput.containsKey("comp")) {
                // The component filter is a type name turned into that type's component ids,
                // matched with contains and joined by or.
                String compIds = APMInsightDBUtil.getComponentIdsForType(requestInfo.getApplicationId(), (String) filterInput.get("comp"));
                dynamicCondition += (andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), compIds, " contains ", " or "));
            }
            if(filterInput.containsKey("db")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.operations + " contains " + getQuotedValue(filterInput.get("db")));
            }
            if(filterInput.containsKey("param")) {
                String paramValue = (String) filterInput.get("param");
                // The parameter text is split with splitContainsValue at 255, and each piece must
                // be contained, joined by and.
                List<String> params = StringUtils.splitContainsValue(paramValue, 255);
                dynamicCondition += (andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), params, " contains ", " and "));
            }
            if(filterInput.containsKey("code")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.message + " contains " + getQuotedValue(filterInput.get("code")));
            }
            if(filterInput.containsKey("method")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.parameters + " contains " + getQuotedValue("HTTP Method=" + filterInput.get("method")));
            }
            if(filterInput.containsKey("rt")) {
                // rt and ext take operator-and-number text checked by getComparison, which throws
                // for anything else and so ends in the empty-object result.
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.responsetime + getComparison(filterInput.get("rt")));
            }
            if(filterInput.containsKey("ext")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount + getComparison(filterInput.get("ext")));
            }
            if(filterInput.containsKey("status_code")) {
                dynamicCondition += (andOpr + APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode + " contains " + getQuotedValue(filterInput.get("status_code")));
            }

            Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            Attribute sortAttribute = (requestInfo.getCustom("sortKey") != null) ? Enum.valueOf(Attribute.class,
                (String) requestInfo.getCustom("sortKey")) : traceAttribute;
            long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = "";
            // Without any condition the plain slow-trace query is used.
            if(StringUtils.isEmptyString(dynamicCondition)) {
                query = SQLQueryAPI.getSQLString("logs.get.slow.txn.traces", new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    traceAttribute.getApplogKey(), threshold});
            } else {
                query = SQLQueryAPI.getSQLString("logs.get.slow.traces.by.dynamic.condition",
                    new Object[] {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    traceAttribute.getApplogKey(), threshold, dynamicCondition.startsWith(andOpr) ? dynamicCondition.substring(andOpr.length()) : dynamicCondition});
            }
            // For collection time the threshold test is flipped from >= to <= by rewriting the
            // query text, so the threshold works as an upper bound; this depends on the key and >=
            // appearing together in that text.
            if(Attribute.ct.equals(traceAttribute)) {
                query = query.replace(traceAttribute.getApplogKey() + ">=", traceAttribute.getApplogKey() + "<=");
            }

            // Explicit start_count and end_count take precedence over page; page gives page*limit
            // up to that plus limit, with negative pages read as 0; with neither, the first limit
            // rows are returned.
            if(filterInput.containsKey("start_count") && filterInput.containsKey("end_count")) {
                resultJson = ApplogsQueryAPI.executeTraceFilterQuery(query, requestInfo.getTimePair(),
                    StringUtils.getAsInteger(filterInput.get("start_count")),
                    StringUtils.getAsInteger(filterInput.get("end_count")),
                    sortAttribute.getApplogKey(),
                    (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC");
            } else if (filterInput.containsKey("page")){
                int page = StringUtils.getAsInteger(filterInput.get("page"));
                page = page < 0 ? 0 : page;
                resultJson = ApplogsQueryAPI.executeTraceFilterQuery(query, requestInfo.getTimePair(),
                    page*limit, (page*limit)+limit, sortAttribute.getApplogKey(), 
                    (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC");
            } else {
                resultJson = ApplogsQueryAPI.executeTraceFilterQuery(query, requestInfo.getTimePair(),
                    0, limit, sortAttribute.getApplogKey(), 
                    (requestInfo.getCustom("sortOrder") != null) ? (String) requestInfo.getCustom("sortOrder") : "DESC");
            }

            // traces is removed and replaced by the enriched rows; an empty or zero-count result
            // is normalized to total_count 0 and an empty list.
            if(!resultJson.isEmpty() && StringUtils.getAsLong(resultJson.get("total_count")) > 0) {
                resultJson.put("traces", appendConfigInfoandAvgrtForLogsData(requestInfo,
                        (List<Object[]>)resultJson.remove("traces"), RawTableSchema.Column.transactionid.name()));
            } else {
                resultJson.put("total_count", 0);
                resultJson.put("traces", new ArrayList<>());
            }
            return resultJson;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in filtering trace based on user input.", e);
            return new JSONObject();
        }
    }

    // a value as a quoted text of the query
    private static String getQuotedValue(Object value) {
        // Quotes in the value are escaped by escapeQuotes before the value is wrapped in double
        // quotes.
        return "\"" + StringUtils.escapeQuotes(value) + "\"";
    }

    // the rt and ext filters: an operator and a number, which is all the query may take of them
    private static String getComparison(Object filter) {
        String comparison = String.valueOf(filter).trim();
        // Text is trimmed first: " >= 100 " passes as ">= 100" and "< -2.5" passes too, while
        // ">=abc" or "100" without an operator throws IllegalArgumentException.
        if (!comparison.matches("(!=|>=|<=|=|>|<)\\s*-?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("Not an operator and a number: " + comparison);
        }
        return comparison;
    }

    /**
     * Maps a filter name to its log key, groups matching trace records by that key and returns the
     * distinct values as numbered options; unknown names or failures yield an empty list.
     */
    public static List<JSONObject> getFilterOptionsFromLogs(RequestInfo requestInfo, String pattern) {
        try {
            String logKey = "";
            // param and method share the parameters key; the method values are picked out of it
            // later.
            switch(pattern) {
                case "txn":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.transactionname.name();
                    break;
                case "excep":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.exceptions.name();
                    break;
                case "comp":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name();
                    break;
                case "db":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.operations.name();
                    break;
                case "param":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.message.name();
                    break;
                case "method":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "status_code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode.name();
                    break;
                default:
                    break;
            }
            if(!StringUtils.isEmptyString(logKey)) {
                Attribute traceAttribute = (requestInfo.getAttribute() != null) ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
                long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
                String dynamicCondition = "";
                // Plain trace views add no condition, error views require error traces, and any
                // other resource type requires distributed traces.
                if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
                } else if (!requestInfo.getResourceType().equals(ResourceType.TRACE)){
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
                }
                String query = SQLQueryAPI.getSQLString("logs.get.groupby", new Object[] {
                    "s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(),
                    threshold, dynamicCondition, logKey});
                JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair());
                if(queryResult != null && !queryResult.isEmpty()) {
                    return getFilterOptionsFromLogResult(queryResult, logKey, requestInfo.getApplicationId(), pattern);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting options for trace advanced filter.", e);
        }
        return new ArrayList<>();
    }

    /**
     * Collects distinct values by filter kind, then numbers them from 1 in HashSet iteration
     * order, so ids follow that order and not the records.
     */
    private static List<JSONObject> getFilterOptionsFromLogResult(JSONArray queryResult, String logKey, Long applicationId, String pattern) {
        List<JSONObject> optionsList = new ArrayList<>();
        Set<String> distinctValues = new HashSet<>();
        if(pattern.equals("method")) {
            for(Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                // The parameters text is parsed as JSON only when it mentions HTTP Method; records
                // that fail to parse are logged and skipped.
                if(!StringUtils.isEmptyString(paramValue) && paramValue.contains("HTTP Method")) {
                    try {
                        JSONObject paramJson = (JSONObject) new JSONParser().parse(paramValue);
                        if(paramJson.containsKey("HTTP Method")) {
                            distinctValues.add((String) paramJson.get("HTTP Method"));
                        }
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in parsing the custom parameters.", e);
                    }
                }
            }
        } else if (pattern.equals("param")) {
            for(Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if(!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if (pattern.equals("status_code")) {
            for(Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                // String.valueOf lets numeric status codes through, unlike the String casts in the
                // other branches.
                String paramValue = String.valueOf(recordJson.get(logKey));
                if(!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else {
            for(Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if(!StringUtils.isEmptyString(paramValue)) {
                    // Other keys hold comma-separated lists, split into single values.
                    distinctValues.addAll(Arrays.asList(paramValue.split(",")));
                }
            }
        }
        // Component values are ids, resolved to names; ids sharing a name give one option.
        if(logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name())) {
            Map compsMap = ResourceType.COMPONENT.getMetaInfoMap(applicationId);
            Set compNameSet = new HashSet<>();
            for(String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                String compName = ((ComponentInfo) ResourceType.COMPONENT.getMetaInfo(compsMap, StringUtils.getAsLong(eachValue), applicationId)).getComponentName();
                if(!compNameSet.contains(compName)) {
                    compNameSet.add(compName);
                    filterOption.put("id", optionsList.size()+1);
                    filterOption.put("name", compName);
                    optionsList.add(filterOption);
                }
            }
        } else if (logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.message.name())) {
            for(String eachValue : distinctValues) {
                if(eachValue.contains("()")) {
                    JSONObject filterOption = new JSONObject();
                    filterOption.put("id", optionsList.size()+1);
                    filterOption.put("name", eachValue.substring(0, eachValue.indexOf("()")+2));
                    optionsList.add(filterOption);        
                }
            }
        } else {
            for(String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                filterOption.put("id", optionsList.size()+1);
                filterOption.put("name", eachValue);
                optionsList.add(filterOption);
            }
        }
        return optionsList;
    }

    /**
     * Attaches up to traceCount log traces to each exception or error entry; the input shape
     * depends on the resource type.
     */
    public static Object getTracesForExceptionList(RequestInfo requestInfo, Object exceptionList, Integer traceCount) {
        // Exception lists hold JSON objects with an exception_info JSON string; traces are added
        // to those objects in place and the same list is returned.
        if(requestInfo.getResourceType().equals(ResourceType.EXCEPTION)) {
            for(Object excObj : (List) exceptionList) {
                JSONObject excJson = (JSONObject) excObj;
                ExceptionInfo excInfo = JSONConverter.getDataAsObject(String.valueOf(excJson.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name())), ExceptionInfo.class);
                try {
                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", new Object[]{
                        "s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                        excInfo.getExceptionName()
                    });
                    excJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(),
                        ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (exception id) - " +
                        requestInfo.getApplicationId() + " (" + excInfo.getExceptionId() + ")", e);
                }
            }
            return exceptionList;
        } else if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
            List<JSONObject> errorList = new ArrayList<>();
            for(Object[] errorArr : (List<Object[]>) exceptionList) {
                try {
                    JSONObject errorJson = new JSONObject();
                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", new Object[]{
                        "s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                        errorArr[0]
                    });
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), errorArr[0]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), errorArr[1]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(),
                        ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));
                    errorList.add(errorJson);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (error) - " +
                        requestInfo.getApplicationId() + " (" + errorArr[0] + ")", e);
                }
            }
            return errorList;
        }
        // Other resource types get an empty list.
        return new ArrayList<>();
    }
    
    /**
     * Returns the first log record matching traceId for the app in the window as a map, or an
     * empty map when nothing matches.
     */
    public static Map getTxnIdForTraceIdFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {
    	PartitionContext context =  new PartitionContext(applicationId);
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        new APMInsightQueryConstructor(context, timeWindow);
        Object[] queryParams = new Object[]{applicationId, traceId};
    	Map traceInfoMap = new HashMap<>();
		String query = SQLQueryAPI.getSQLString("logs.get.trace.data.byid", queryParams);
	    APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
	    // The window is passed as a fresh two-element array of its first two values.
	    JSONArray result = ApplogsQueryAPI.executeTraceQuery(query, new Long[]{timeWindow[0], timeWindow[1]});
	    if(result != null && result.size() > 0) {
	    	traceInfoMap = (Map) result.get(0);
	    	APMInsightLogger.getLogger().log(Level.FINE, "Trace info from applogs = "+traceInfoMap);
	    }
	    return traceInfoMap;
    }	
    
	/**
	 * Resolves a trace id to instance, transaction and collection time from the logs, then returns
	 * the detail and nested views fetched through TracesAPI for the matching path.
	 */
	private static JSONObject getTraceDetailsForTraceInfoFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {
		Map traceInfoMap = getTxnIdForTraceIdFromLogs(timeWindow, traceId, applicationId);
		Long instanceId = (Long) traceInfoMap.get("instanceid");
		// traceInfoId uses the instance_transaction_time form that getTraceDetails reads.
		String traceInfoId = String.valueOf(instanceId)+"_"+(traceInfoMap.get("transactionid"))+"_"+traceInfoMap.get("collectiontime");
		String url = "/apminsight/ins/"+instanceId+"/tr/"+traceInfoId;
		JSONObject data = new JSONObject();
		data.put("trace",TracesAPI.getTraceDetails(url, null));
		data.put("nested_trace",TracesAPI.getNestedJSONTraceFormat(url+"/nested_trace"));
		return data;
	}

    /**
     * Runs a free-form log query restricted to trace records and returns one page; failures return
     * an empty list.
     */
    public static List<Object[]> getTraceQueryResult(RequestInfo requestInfo, String query, Integer page) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            // Page 1 with limit 50 gives the range 50-100.
            int endLimit = (page + 1) * limit;
            int startLimit = endLimit - limit;
            String traceQuery = "logtype=\"s247apmtraces\"";
            if(!StringUtils.isEmptyString(query)) {
                // A user query starting with logtype has its text up to the first space removed
                // before being appended after the trace-type clause.
                traceQuery += (" and " + (query.startsWith("logtype") ?
                    query.substring(query.indexOf(' ')+1) : query));
            }
            return ApplogsQueryAPI.executeTraceQuery(traceQuery.trim(), requestInfo.getTimePair(), startLimit+"-"+endLimit);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in executing applogs query to fetch traces.", e);
            return new ArrayList<>();
        }
    }
}
