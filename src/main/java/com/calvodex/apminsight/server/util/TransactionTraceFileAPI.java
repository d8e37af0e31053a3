package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightOperationHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads, rewrites and deletes the trace files the collector writes: one file per trace, under the data folder at
 * {@link APMInsightOperationHandler#getTraceFilePath(long, long, long)} of its instance, transaction and collection
 * time, holding a JSON array. For a transaction trace the array is [trace nodes, sqls, slowest components,
 * components breakup, stack trace, http args, additional metrics, remote calls, exceptions, distributed traces,
 * ext info]; for a thread profile or thread dump it is [{"threadDump": ..., "profiledTrace": ...}].
 * The trace information maps the callers pass are rows of trace information: they give "transactionid" and
 * "collectiontime".
 */
public class TransactionTraceFileAPI {

    /**
     * @return the content of the trace file of the trace; an empty array when the trace has no file
     */
    public static JSONArray getStoredTraceInfo(long instanceId, Map traceInfo) throws IOException, ParseException {
        File file = getTraceFile(instanceId, traceInfo);
        if (!file.isFile()) {
            APMInsightLogger.getLogger().log(Level.FINE, "No trace file {0}", file);
            return new JSONArray();
        }
        Object content = new JSONParser().parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        if (content instanceof JSONArray) {
            return (JSONArray) content;
        }
        JSONArray array = new JSONArray();
        array.add(content);
        return array;
    }

    /**
     * Deletes the trace file of the trace.
     *
     * @return whether the trace has no file any more; false when the trace information names no trace
     */
    public static boolean deleteStoredTraceInfo(long instanceId, Map traceInfo) {
        if (traceInfo.get("transactionid") == null || traceInfo.get("collectiontime") == null) {
            return false;
        }
        File file = getTraceFile(instanceId, traceInfo);
        try {
            Files.deleteIfExists(file.toPath());
            return true;
        } catch (IOException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to delete the trace file " + file, e);
            return false;
        }
    }

    /**
     * Rewrites trace files of the instance with the given contents.
     *
     * @param tracesData trace file path (under the data folder, as {@link APMInsightOperationHandler#getTraceFilePath}
     *                   gives it) to the file's new JSON content
     * @throws IllegalArgumentException if a path is not that of a trace file of the instance
     */
    public static void updateTracesDataIntoFiles(long instanceId, Map<String, String> tracesData) throws IOException {
        for (Map.Entry<String, String> trace : tracesData.entrySet()) {
            String fileName = new File(trace.getKey()).getName();
            if (!fileName.startsWith(instanceId + "_") || !fileName.endsWith(".json") || trace.getKey().contains("..")) {
                throw new IllegalArgumentException(trace.getKey() + " is not a trace file of instance " + instanceId);
            }
            InsightUtilApi.writeDataIntoFile(trace.getKey(), trace.getValue(), true);
        }
    }

    private static File getTraceFile(long instanceId, Map traceInfo) {
        long transactionId = StringUtils.getAsLong(traceInfo.get("transactionid"));
        long collectionTime = StringUtils.getAsLong(traceInfo.get("collectiontime"));
        return new File(InsightUtil.getHome(), APMInsightOperationHandler.getTraceFilePath(instanceId, transactionId, collectionTime));
    }
}
