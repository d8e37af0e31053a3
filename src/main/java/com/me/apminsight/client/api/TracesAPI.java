package com.me.apminsight.client.api;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.TracesDataHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * The API of a trace, named in the URI after "/tr/" as &lt;instance id&gt;_&lt;transaction id&gt;_&lt;collection
 * time&gt;, for example /api/TracesAPI/getTraceDetails/ins/12/tr/12_40_1700000000000.
 */
public class TracesAPI extends APMInsightBaseAPI {

    private static final Pattern TRACE_INFO_ID = Pattern.compile("/tr/(\\d+_\\d+_\\d+)");

    /**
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
     * @return the request of the URI, with the trace it names ("traceInfoId") and whether trace details are read
     * from AppLogs ("applogs_data"), unless the request gives them
     */
    private static RequestInfo getTraceRequestInfo(String requestURI, String jsonInput) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
        if (requestInfo.getCustom("traceInfoId") == null) {
            Matcher matcher = TRACE_INFO_ID.matcher(requestURI);
            if (!matcher.find()) {
                throw new IllegalArgumentException("No trace in " + requestURI);
            }
            requestInfo.addCustom("traceInfoId", matcher.group(1));
        }
        if (requestInfo.getCustom("applogs_data") == null) {
            requestInfo.addCustom("applogs_data", Boolean.valueOf(InsightUtilApi.isApplogsEnabled()));
        }
        return requestInfo;
    }
}
