package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The base of the JSON API classes: reads a request URI into a {@link RequestInfo} and turns failures into
 * error answers.
 * <p>
 * A URI is read with a pattern, token by token (segments split at "/"): a segment in braces is a
 * {@link APMInsightAPIConstants.RequestURITokens} token, any other segment must be the same in the URI.
 * Tokens missing at the end of the URI, empty or "-" are not given. Segments after the pattern's end are free:
 * they stay in the request URL, where some data helpers look for words such as "info" or "rate".
 * <ul>
 * <li>SCOPE, RESOURCE_TYPE: a {@link ResourceType} name (any case); SCOPE defaults to APPLICATION and
 * RESOURCE_TYPE to the scope.</li>
 * <li>SCOPE_ID, RESOURCE_ID: monitor / resource ids; RESOURCE_ID defaults to the scope id.</li>
 * <li>TIME_WINDOW: a {@link TimeWindow} period id, with ":" and the day or range of SELECTED_DAY / CUSTOM_RANGE
 * ("4:2024-05-01", "50:1714521600000,1714608000000"); defaults to the last hour.</li>
 * <li>VIEW_TYPE, ATTRIBUTE: text; ATTRIBUTE_TH: a number; LIST_SIZE: the number of rows wanted.</li>
 * </ul>
 * Example: {@code /api/GraphsAPI/getApdexGraphData/instance/1005/1} is the apdex graph of instance 1005 over the
 * last day.
 */
public class APMInsightBaseAPI implements APMInsightAPIConstants {

    /** Views of a monitor's data over a time window. */
    public static final String API_VIEW_URL_PATTERN = "/api/{CLASS}/{METHOD}/{SCOPE}/{SCOPE_ID}/{TIME_WINDOW}/{RESOURCE_TYPE}/{RESOURCE_ID}/{VIEW_TYPE}/{ATTRIBUTE}/{ATTRIBUTE_TH}/{LIST_SIZE}";

    /** Lists of monitors of a kind. */
    public static final String API_SHORT_URL_PATTERN = "/api/{CLASS}/{METHOD}/{SCOPE}";

    /** Actions on a monitor or a part of it. */
    public static final String API_ACTION_URL_PATTERN = "/api/{CLASS}/{METHOD}/{SCOPE}/{SCOPE_ID}/{RESOURCE_TYPE}/{RESOURCE_ID}";

    private static final String NOT_GIVEN = "-";

    public static RequestInfo constructRequestInfo(String pattern, String requestURI) throws ApmApiException {
        return constructRequestInfo(pattern, requestURI, null);
    }

    /**
     * @param jsonInput a JSON object, or null: its entries become custom values of the request, except
     *                  "sub_resources" (an array of ids), which become its sub-resources
     */
    public static RequestInfo constructRequestInfo(String pattern, String requestURI, String jsonInput) throws ApmApiException {
        String[] patternSegments = pattern.split("/");
        String[] uriSegments = requestURI.split("/");
        Map<RequestURITokens, String> tokens = new EnumMap<>(RequestURITokens.class);
        for (int i = 0; i < patternSegments.length; i++) {
            String segment = patternSegments[i];
            String value = i < uriSegments.length ? uriSegments[i] : "";
            if (segment.startsWith("{")) {
                if (!value.isEmpty() && !value.equals(NOT_GIVEN)) {
                    tokens.put(RequestURITokens.valueOf(segment.substring(1, segment.length() - 1)), value);
                }
            } else if (!segment.equals(value)) {
                throw new ApmApiException(ApmApiException.INVALID_URI);
            }
        }
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setRequestUrl(requestURI);
        try {
            ResourceType scope = ResourceType.valueOf(tokens.getOrDefault(RequestURITokens.SCOPE, ResourceType.APPLICATION.name()).toUpperCase());
            long scopeId = tokens.containsKey(RequestURITokens.SCOPE_ID) ? Long.parseLong(tokens.get(RequestURITokens.SCOPE_ID)) : 0L;
            requestInfo.setScope(scope);
            requestInfo.setScopeId(scopeId);
            requestInfo.setResourceType(tokens.containsKey(RequestURITokens.RESOURCE_TYPE) ? ResourceType.valueOf(tokens.get(RequestURITokens.RESOURCE_TYPE).toUpperCase()) : scope);
            requestInfo.setResourceId(tokens.containsKey(RequestURITokens.RESOURCE_ID) ? Long.parseLong(tokens.get(RequestURITokens.RESOURCE_ID)) : scopeId);
            if (tokens.containsKey(RequestURITokens.TIME_WINDOW)) {
                String[] timeWindow = tokens.get(RequestURITokens.TIME_WINDOW).split(":", 2);
                requestInfo.setTimeWindow(TimeWindow.getTimeWindowForTimeWindowId(timeWindow[0]), timeWindow.length > 1 ? timeWindow[1] : null);
            }
            requestInfo.setViewType(tokens.get(RequestURITokens.VIEW_TYPE));
            requestInfo.setAttribute(tokens.get(RequestURITokens.ATTRIBUTE));
            if (tokens.containsKey(RequestURITokens.ATTRIBUTE_TH)) {
                requestInfo.addCustom(RequestURITokens.ATTRIBUTE_TH.name(), Long.parseLong(tokens.get(RequestURITokens.ATTRIBUTE_TH)));
            }
            if (tokens.containsKey(RequestURITokens.LIST_SIZE)) {
                requestInfo.setListSize(Integer.parseInt(tokens.get(RequestURITokens.LIST_SIZE)));
            }
        } catch (IllegalArgumentException | DateTimeException e) {
            throw new ApmApiException(ApmApiException.INVALID_URI, e);
        }
        long applicationId = requestInfo.getScopeId();
        if (applicationId > 0 && !requestInfo.getScope().equals(ResourceType.APPLICATION) && !requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
            applicationId = APMInsightDBUtil.getAppIdForInsId(applicationId);
            if (applicationId <= 0) {
                throw new ApmApiException(ApmApiException.NO_SUCH_MONITOR);
            }
        }
        requestInfo.setApplicationId(applicationId);
        requestInfo.setParentId(applicationId);
        requestInfo.setPartitionContext(new PartitionContext(applicationId));
        if (!StringUtils.isEmptyString(jsonInput)) {
            addJsonInput(requestInfo, jsonInput);
        }
        return requestInfo;
    }

    private static void addJsonInput(RequestInfo requestInfo, String jsonInput) throws ApmApiException {
        try {
            JSONObject input = (JSONObject) new JSONParser().parse(jsonInput);
            for (Object key : input.keySet()) {
                if ("sub_resources".equals(key)) {
                    List<Long> ids = new ArrayList<>();
                    for (Object id : (JSONArray) input.get(key)) {
                        ids.add(StringUtils.getAsLong(id));
                    }
                    requestInfo.setSubResources(ids);
                } else {
                    requestInfo.addCustom((String) key, input.get(key));
                }
            }
        } catch (ParseException | ClassCastException e) {
            throw new ApmApiException(ApmApiException.INVALID_INPUT, e);
        }
    }

    /**
     * @return the application the request is about
     * @throws ApmApiException (6001) when there is no such application
     */
    public static ApplicationInfo getApplicationInfo(RequestInfo requestInfo) throws ApmApiException {
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId());
        if (appInfo == null) {
            throw new ApmApiException(ApmApiException.NO_SUCH_MONITOR);
        }
        return appInfo;
    }

    /**
     * Answers a refused request ({@link ApmApiException}) with its error; rethrows any other failure, so that
     * the API servlet answers it as a server error.
     */
    public static JSONObject handleApiException(Exception e) throws Exception {
        if (e instanceof ApmApiException) {
            return processErrorResponse(e);
        }
        throw e;
    }

    /**
     * Logs the failure and describes it: {"error_code": 6005, "message": "..."}.
     */
    public static JSONObject processErrorResponse(Exception e) {
        logApiError(e);
        ApmApiException apiException = e instanceof ApmApiException ? (ApmApiException) e : new ApmApiException(ApmApiException.REQUEST_FAILED, e);
        JSONObject error = new JSONObject();
        error.put("error_code", apiException.getErrorCode());
        error.put("message", apiException.getMessage());
        return error;
    }

    public static void logApiError(Exception e) {
        if (e instanceof ApmApiException) {
            APMInsightLogger.getClientLogger().log(Level.INFO, "API request refused: " + e.getMessage(), e.getCause());
        } else {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "API request failed", e);
        }
    }
}
