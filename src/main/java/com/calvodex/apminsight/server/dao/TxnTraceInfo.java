package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * The summary of a trace of a transaction (a trace_info row), as the trace lists and the trace details show it.
 * Its trace info id, instanceid_transactionid_collectiontime, names the trace.
 * JSON keys: trace_info_id, instance_id, transaction_id, collection_time, response_time, cpu_time, sql_time,
 * exc_count, ext_comp_count, trace_type (0 slow, 1 error), http_status_code, mem_alloc, bytes_in, bytes_out,
 * distributed_trace_count, db_query_count, parameters (JSON text).
 */
public class TxnTraceInfo extends JSONConverter {

    private String traceInfoId;
    private long instanceId;
    private long transactionId;
    private long collectionTime;
    private Long responseTime;
    private Double cpuTime;
    private Long sqlTime;
    private Integer excCount;
    private Integer extCompCount;
    private Integer traceType;
    private Integer httpStatusCode;
    private Long memAlloc;
    private Long bytesIn;
    private Long bytesOut;
    private Integer distributedTraceCount;
    private Integer dbQueryCount;
    private String parameters;

    private TxnTraceInfo() {
    }

    /**
     * @param row instanceid, collectiontime, transactionid, responsetime, cputime, sqltime, exccount, extcompcount,
     *            tracetype, httpstatuscode, parameters (the rows of get.traces.byexc, get.traces.byhttpcode and
     *            get.traces.byopn)
     */
    public TxnTraceInfo(Object[] row) {
        this.instanceId = StringUtils.getAsLong(row[0]);
        this.collectionTime = StringUtils.getAsLong(row[1]);
        this.transactionId = StringUtils.getAsLong(row[2]);
        this.responseTime = asLong(row[3]);
        this.cpuTime = row[4] == null ? null : StringUtils.getAsDouble(row[4]);
        this.sqlTime = asLong(row[5]);
        this.excCount = asInteger(row[6]);
        this.extCompCount = asInteger(row[7]);
        this.traceType = asInteger(row[8]);
        this.httpStatusCode = asInteger(row[9]);
        this.parameters = asText(row[10]);
        this.traceInfoId = instanceId + "_" + transactionId + "_" + collectionTime;
    }

    /**
     * @param details the columns of a trace_info row by their labels (responsetime may be labelled rt), as
     *                get.trace.bytraceinfo gives them; traces read from AppLogs name some of them as AppLogs does
     *                (memoryallocated, externalcomponentcount, exceptioncount; an error trace has iserrortrace 1)
     */
    public TxnTraceInfo(Map details) {
        this.instanceId = StringUtils.getAsLong(details.get("instanceid"));
        this.transactionId = StringUtils.getAsLong(details.get("transactionid"));
        this.collectionTime = StringUtils.getAsLong(get(details, "collectiontime", "datacollectiontime"));
        this.responseTime = asLong(get(details, "rt", "responsetime"));
        this.cpuTime = details.get("cputime") == null ? null : StringUtils.getAsDouble(details.get("cputime"));
        this.sqlTime = asLong(details.get("sqltime"));
        this.excCount = asInteger(get(details, "exccount", "exceptioncount"));
        this.extCompCount = asInteger(get(details, "extcompcount", "externalcomponentcount"));
        this.traceType = StringUtils.getAsLong(details.get("iserrortrace")) == 1 ? Integer.valueOf(1) : asInteger(get(details, "tracetype", "iserrortrace"));
        this.httpStatusCode = asInteger(details.get("httpstatuscode"));
        this.memAlloc = asLong(get(details, "memalloc", "memoryallocated"));
        this.bytesIn = asLong(details.get("bytesin"));
        this.bytesOut = asLong(details.get("bytesout"));
        this.distributedTraceCount = asInteger(details.get("distributedtracecount"));
        this.dbQueryCount = asInteger(details.get("db_query_count"));
        this.parameters = asText(details.get("parameters"));
        this.traceInfoId = instanceId + "_" + transactionId + "_" + collectionTime;
    }

    private static Object get(Map details, String key, String otherKey) {
        return details.get(key) != null ? details.get(key) : details.get(otherKey);
    }

    private static Long asLong(Object value) {
        return value == null ? null : StringUtils.getAsLong(value);
    }

    private static Integer asInteger(Object value) {
        return value == null ? null : StringUtils.getAsInteger(value);
    }

    private static String asText(Object value) {
        return value == null ? null : value.toString();
    }

    public String getTraceInfoId() {
        return traceInfoId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getCollectionTime() {
        return collectionTime;
    }
}
