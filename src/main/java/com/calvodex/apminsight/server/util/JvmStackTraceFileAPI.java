package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the stack traces of JVM threads (those the thread views of an instance link to). A stack trace is kept as a
 * trace file: that of its instance, with the stack trace id in place of the transaction id and its time as the
 * collection time. An agent stores one with a record whose "trace" is {"stacktrace": ...}, for example
 * {"table": "TRACE_INFO", "tracetype": 4, "transactionid": &lt;stack trace id&gt;, "collectiontime": &lt;time&gt;,
 * "trace": {"stacktrace": [...]}}; trace type 4 keeps its trace information out of the trace and thread dump
 * lists.
 */
public class JvmStackTraceFileAPI {

    /**
     * @return the stored stack trace, {"stacktrace": ...}; an empty object when there is none or it cannot be read.
     * A file whose content is not such an object gives its content as the stack trace.
     */
    public static JSONObject getStoredTraceInfo(long time, long stackTraceId, long instanceId) {
        Map<String, Object> traceInfo = new HashMap<>();
        traceInfo.put("transactionid", stackTraceId);
        traceInfo.put("collectiontime", time);
        JSONObject stackTrace = new JSONObject();
        JSONArray content;
        try {
            content = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceInfo);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read stack trace " + stackTraceId + " of instance " + instanceId, e);
            return stackTrace;
        }
        if (content.size() == 1 && content.get(0) instanceof JSONObject && ((JSONObject) content.get(0)).containsKey("stacktrace")) {
            stackTrace.putAll((JSONObject) content.get(0));
        } else if (!content.isEmpty()) {
            stackTrace.put("stacktrace", content.size() == 1 ? content.get(0) : content);
        }
        return stackTrace;
    }
}
