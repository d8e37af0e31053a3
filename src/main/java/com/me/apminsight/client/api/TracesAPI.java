package com.me.apminsight.client.api;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.TracesDataHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * The API of a trace. The URI names the monitor the trace belongs to (scope by name or short name, and id) and,
 * after "/tr/", the trace as &lt;instance id&gt;_&lt;transaction id&gt;_&lt;collection time&gt;, for example
 * /api/TracesAPI/getTraceDetails/ins/12/tr/12_40_1700000000000 (or /apminsight/ins/12/tr/12_40_1700000000000).
 */
public class TracesAPI extends APMInsightBaseAPI {

    private static final Pattern TRACE_URI = Pattern.compile("/(\\w+)/(\\d+)/tr/(\\d+_\\d+_\\d+)(/|$)");

    /**
     * @param jsonInput null, or {"applogs_data": whether the trace's details are read from AppLogs}
     * @return the trace: its details, transaction, instance and what its file holds (TracesDataHelper.getTraceDetails)
     */
    public static JSONObject getTraceDetails(String requestURI, String jsonInput) throws Exception {
        try {
            return TracesDataHelper.getTraceDetails(getTraceRequestInfo(requestURI, jsonInput));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * @return the trace nodes nested under their parents, with the trace's meta data
     */
    public static JSONObject getNestedJSONTraceFormat(String requestURI) throws Exception {
        try {
            return TracesDataHelper.getNestedJSONTraceFormat(getTraceRequestInfo(requestURI, null));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * @return the request of the URI's monitor, with the trace it names ("traceInfoId") and whether trace details
     * are read from AppLogs ("applogs_data"), unless the request gives them
     * @throws ApmApiException when the URI names no trace of a monitor (6000) or no monitor there is (6001)
     */
    private static RequestInfo getTraceRequestInfo(String requestURI, String jsonInput) throws Exception {
        Matcher matcher = TRACE_URI.matcher(requestURI);
        ResourceType scope = matcher.find() ? getScope(matcher.group(1)) : null;
        if (scope == null) {
            throw new ApmApiException(ApmApiException.INVALID_URI);
        }
        RequestInfo requestInfo = constructRequestInfo(API_ACTION_URL_PATTERN, "/api/TracesAPI/trace/" + scope.name() + "/" + matcher.group(2), jsonInput);
        requestInfo.setRequestUrl(requestURI);
        if (requestInfo.getCustom("traceInfoId") == null) {
            requestInfo.addCustom("traceInfoId", matcher.group(3));
        }
        if (requestInfo.getCustom("applogs_data") == null) {
            requestInfo.addCustom("applogs_data", Boolean.valueOf(InsightUtilApi.isApplogsEnabled()));
        }
        return requestInfo;
    }

    private static ResourceType getScope(String name) {
        for (ResourceType type : ResourceType.values()) {
            if (type.name().equalsIgnoreCase(name) || type.getShortName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
