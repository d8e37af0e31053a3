/*
 * Receives agent POSTs under /arh/ and runs the Operation named in the URI through
 * handleOperation. The license.key sets the account in thread locals, and the instance_id or
 * application_id is mapped to a numeric monitor id and validated. The request then goes to
 * registration (handleConnect, handleServerlessConnect), to config or port updates, or to the data
 * handlers of APMInsightOperationHandler. Replies are JSON maps written by sendResponse, and
 * constructResponseData adds commands waiting in AgentResponseQueue and the cache. Suspended
 * instances can be reactivated, and a connect may reuse a non-communicating instance before a new
 * one is created.
 */
package com.calvodex.apminsight.client.servlets;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.VulnerabilityScanner;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The servlet has no instance fields, only a static constant. All per-request state lives in
 * locals, in the thread locals managed by ThreadLocalsPropagator, and in the cache behind
 * APMInsightCacheAPI.
 */
public class APMInsightConnectionServlet extends HttpServlet implements AgentServiceConstants, APMInsightCacheKeys {

    /**
     * This path segment is passed to Utils.findOperation together with the request URI to pull out
     * the operation name that selects a branch in handleOperation.
     */
    public static final String ARH_PAT_STR = "/arh/";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The value of license.key is masked before logging: the regex replaces everything up to
        // the next '&'. For example, "license.key=abc&instance_id=5" is logged as
        // "license.key=***&instance_id=5". String.valueOf turns a missing query string into the
        // text "null" instead of failing.
        APMInsightLogger.getLogger().log(Level.INFO, new StringBuilder("incoming url - ").append(request.getRequestURI()).append('?').append(String.valueOf(request.getQueryString()).replaceAll("license\\.key=[^&]*", "license.key=***")).toString());
        String operationString = Utils.findOperation(request.getRequestURI(), ARH_PAT_STR);
        Operation operation = Operation.getOperationByName(operationString);
        // A missing or unknown operation gets a bare 403 with no body. This happens before any
        // thread-local state is touched.
        if(StringUtils.isEmptyString(operationString) || operation == null) {
          response.setStatus(403);
          return;
        }
        // Thread locals are cleared first so that account data from an earlier request served on
        // the same pooled thread cannot reach this one.
        ThreadLocalsPropagator.cleanUp();

        // handleOperation renames the thread with the user id. The finally block puts the original
        // name back even when handling throws.
        String threadName = Thread.currentThread().getName();
        try {
            handleOperation(operation, request, response);
        } finally {
            Thread.currentThread().setName(threadName);
        }

        // This second cleanup runs only when handleOperation returns normally. sendResponse also
        // clears the thread locals before it writes each reply.
        ThreadLocalsPropagator.cleanUp();
    }

    /**
     * Every non-OpenTelemetry operation follows one long path: resolve the account, map the id,
     * validate the agent, parse the body by operation type, handle suspended instances, then
     * dispatch. OPENTELEMETRY and OTEL skip all of this and go to the else branch at the end. Most
     * exits send a response and return, but a ParseException on the agent path and an empty
     * payload are thrown as RuntimeException instead.
     */
    public void handleOperation(Operation operation, HttpServletRequest request, HttpServletResponse response) {
        APMInsightOperationHandler handler = new APMInsightOperationHandler();
        if(!operation.equals(Operation.OPENTELEMETRY) && !operation.equals(Operation.OTEL)) {
            // When a license.key is given it must resolve to an account id. If it does not, the
            // reply is INVALID_AGENT with -1 for both ids, so constructResponseData adds no
            // per-agent sections.
            if(StringUtils.isEmptyString(request.getParameter("license.key")) == false) {
                String apiKey = request.getParameter("license.key");
                APMInsightLogger.getLogger().log(Level.INFO, "operation :: {0} IP :: {1}", new String[]{operation.name(), request.getRemoteAddr()});
                String zaaId = InsightUtilApi.getZaaId(apiKey);
                if (StringUtils.isEmptyString(zaaId)) {
                    Map responseData = constructResponseData(-1L, ResponseCode.INVALID_AGENT, operation, -1L);
                    sendResponse(response, responseData);
                    return;
                }
                ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
            }

            // A serverless connect without a license.key falls back to the API key of the account
            // returned by the no-argument getZaaId. If that gives null, the reply is
            // INVALID_AGENT.
            if (operation.equals(Operation.SERVERLESSCONNECT) && (StringUtils.isEmptyString(request.getParameter("license.key")) == true)) {
                String apiKey = InsightUtilApi.getAPIKey(InsightUtilApi.getZaaId());
                if (apiKey == null) {
                    Map responseData = constructResponseData(-1L, ResponseCode.INVALID_AGENT, operation, -1L);
                    sendResponse(response, responseData);
                    return;
                }
                APMInsightLogger.getLogger().log(Level.SEVERE, "operation :: {0} IP :: {1}", new String[]{operation.name(), request.getRemoteAddr()});
                ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
            }

            // The counter is bumped before any instance lookup, so the getConnectRequestCount
            // calls below already include this request in the current minute's total.
            if (Operation.CONNECT.equals(operation)) {
                incrementConnectRequestCount(System.currentTimeMillis());
            }

            String threadName = Thread.currentThread().getName();
            // The thread name gets the user id as a suffix. doPost restores the original name in
            // its finally block.
            Thread.currentThread().setName(threadName + "-" + InsightUtilApi.getActualUserId());

            Map payload = null;
            Map connectInfo = null;

            String agentIdKey;
            long agentIdLong;
            // A serverless connect is identified by its application_id, and serverless data and
            // trace by their instance_id; both go through getIdFromMappedKey. Every other
            // operation goes through getMappedInstanceId, which with a null connectInfo returns
            // the mapped key's id, or -1 for an unknown key.
            if(operation.equals(Operation.SERVERLESSCONNECT)){
              agentIdKey = request.getParameter("application_id");
              agentIdLong = InsightUtilApi.getIdFromMappedKey(agentIdKey);
            }
            else if(operation.equals(Operation.SERVERLESSDATA) || operation.equals(Operation.SERVERLESSTRACE)){
              agentIdKey = request.getParameter("instance_id");
              agentIdLong = InsightUtilApi.getIdFromMappedKey(agentIdKey);
            }else {
              agentIdKey = request.getParameter("instance_id");
              agentIdLong = getMappedInstanceId(agentIdKey, connectInfo, getConnectRequestCount(System.currentTimeMillis()));
            }
            // A health check is answered here and never reaches the dispatch below. A
            // DOWN_APPLICATION status sets the APM_INS_DOWN flag for the instance only if it is
            // not already set; handleConnect removes that flag when the instance reconnects. When
            // agentIdLong is not positive, iInfo is null and the getApplicationId call throws,
            // which the catch turns into a failure response.
            if (Operation.HEALTH_CHECK.equals(operation)) {
                JSONParser parser = new JSONParser();
                try {
                    payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception While reading payload");
                    sendFailureResponse(response, e);
                    return;
                }
                int status = StringUtils.getAsInteger(payload.get("status"));
                // The null check covers a status number that maps to no ResponseCode. Such a
                // status is simply not treated as down.
                ResponseCode respCode = ResponseCode.valueof(status);
                if (respCode != null && respCode.equals(ResponseCode.DOWN_APPLICATION)) {
                    String key = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", agentIdLong);
                    Object val = APMInsightCacheAPI.getSimpleValue(key);
                    if (val == null) {
                        APMInsightCacheAPI.addToCache(key, true);
                    }
                }
                try {
                    InstanceInfo iInfo = agentIdLong > 0 ? APMInsightDBUtil.getInstanceInfoForInsId(agentIdLong) : null;
                    sendResponse(response, constructResponseData(agentIdLong, operation, iInfo.getApplicationId()));
                    return;
                } catch (Exception e) {
                    sendFailureResponse(response, e);
                    return;
                }
            }

            //Connect without an instance id: resolve the instance from the agent info in the payload
            if ((StringUtils.isEmptyString(agentIdKey) && Operation.CONNECT.equals(operation)) || Operation.SERVERLESSCONNECT.equals(operation)) {
                // The body is parsed once here. The later parse step only reads the stream when
                // payload is still null, so the request stream is not read twice. For a plain
                // connect, the lookup is repeated with agent_info so that an instance can be found
                // by application and connect info even without an instance_id.
                try {
                    JSONParser parser = new JSONParser();
                    payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                    connectInfo = (Map) payload.get("agent_info");
                    if (!Operation.SERVERLESSCONNECT.equals(operation)) {
                      agentIdLong = getMappedInstanceId(agentIdKey, connectInfo, getConnectRequestCount(System.currentTimeMillis()));
                    }
                    APMInsightLogger.getLogger().log(Level.FINER, "payload received @ collector :: {0}", new Object[]{payload});
                } catch (Exception e) {
                    sendFailureResponse(response, e);
                    return;
                }
            }

            // appId is filled only when account-level autoscale is off and the instance is known.
            // So it stays -1 when the account setting is on or when agentIdLong is not positive. A
            // cloud instance counts as autoscale-enabled even when the account setting is off.
            long appId = -1;
            boolean isAccountLevelAutoScaleEnabled = false;
            InstanceInfo iInfo = null;
            try {
                iInfo = agentIdLong > 0 ? APMInsightDBUtil.getInstanceInfoForInsId(agentIdLong) : null;
                isAccountLevelAutoScaleEnabled = InsightUtilApi.isAccountLevelAutoscaleEnabled();
                if (iInfo != null && !isAccountLevelAutoScaleEnabled) {
                    isAccountLevelAutoScaleEnabled = iInfo.isCloudIns();
                    appId = iInfo.getApplicationId();
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking autoscale account or cloud env", e);
            }
            Object payLoadObj = null;
            boolean isAutoScaledInstanceHasData = false;
            // Only requests that resolved to an id take this branch. The else branch lets through
            // only connects without an instance_id and serverless connects, which register below.
            if (agentIdLong != -1) {
                try {
                    Boolean isValidAgent;
                    // Serverless URIs are checked as monitors and everything else as agents. A
                    // null result means the id is unknown, which gives INVALID_AGENT. A false
                    // result gives DELETE_AGENT for a regular agent but INVALID_AGENT for a
                    // serverless one.
                    if(request.getRequestURI().contains("/serverless")) {
                      isValidAgent = InsightUtilApi.isValidMonitor(agentIdLong);
                    }
                    else{
                      isValidAgent = APMInsightUtil.isValidAgent(agentIdLong);
                    }
                    if (isValidAgent == null) {
                        Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, -1L);
                        sendResponse(response, responseData);
                        return;
                    }
                    if (!isValidAgent) {
                        if(request.getRequestURI().contains("/serverless")){
                          Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, -1L);
                          sendResponse(response, responseData);
                          return;
                        }
                        Map responseData = constructResponseData(agentIdLong, ResponseCode.DELETE_AGENT, operation, -1L);
                        sendResponse(response, responseData);
                        return;
                    }
                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while validating the agent", ex);
                    sendFailureResponse(response, ex);
                    return;
                }

                // Last communication time is stamped on both the monitor and its parent
                // application. The parent is found by monitor type for serverless children. A
                // serverless connect is skipped because its id is an application id. A failure
                // here is logged and does not stop the request.
                if(! operation.equals(Operation.SERVERLESSCONNECT)){
                  try {
                      Long communicationTime = System.currentTimeMillis();
                      AttributeAndThresholdAPI.updateAgentCommunicationTime(agentIdLong, communicationTime);
                      Long appplicationId;
                      if(request.getRequestURI().contains("/serverless")){
                        appplicationId = APMInsightDBUtil.getAppIdForChildId(agentIdLong, InsightUtilApi.getMonitorType(agentIdLong));
                      }
                      else{
                        appplicationId = APMInsightDBUtil.getAppIdForInsId(agentIdLong);
                      }
                      AttributeAndThresholdAPI.updateAgentCommunicationTime(appplicationId, communicationTime);
                  } catch (Exception e) {
                      APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating last communication time for the agent", e);
                  }
                }
                try {
                    JSONParser parser = new JSONParser();
                    // The body is parsed according to the operation. Connect and config-style
                    // operations expect a JSON object, unless the object was already parsed above.
                    // Data-style operations keep whatever JSON value arrives; processPayload later
                    // treats it as a list. Thread dumps are stored from the request and answered
                    // at once. An APMException still gets a normal reply built from the queue,
                    // while a ParseException escapes as a RuntimeException.
                    if ((operation.equals(Operation.CONNECT) || operation.equals(Operation.agent_server_port) ||
                            operation.equals(Operation.AGENT_CONFIG_UPDATE) || operation.equals(Operation.DOWNLOADUPDATE) || operation.equals(Operation.SERVERLESSCONNECT))
                            && payload == null) {
                        payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                        APMInsightLogger.getLogger().log(Level.FINER, "payload received @ collector :: {0}", new Object[]{payload});
                    } else if (Operation.SERVERLESSDATA.equals(operation) || Operation.SERVERLESSTRACE.equals(operation) ||
            Operation.DATA.equals(operation) || Operation.TRACE.equals(operation) || Operation.THREAD_PROFILER.equals(operation) || Operation.MEMORY_LEAK_DATA.equals(operation)) {
                        payLoadObj = parser.parse(InsightUtilApi.getStreamData(request, operation));
                        APMInsightLogger.getLogger().log(Level.FINER, "{0} received @ collector :: {1}", new Object[]{operation, payLoadObj});
                    } else if(operation.equals(Operation.THREAD_DUMP)) {
                        // THREAD_DUMP always answers MANAGE_AGENT and passes on the action.id
                        // parameter. The v2 profiler variant stores without an action id and
                        // answers with whatever code is queued.
                        InsightUtilApi.storeThreadDumpFile(request, appId, agentIdLong, request.getParameter("action.id"));
                        sendResponse(response, constructResponseData(agentIdLong, ResponseCode.MANAGE_AGENT, operation, appId));
                        return;
                    } else if (operation.equals(Operation.THREAD_PROFILER_V2)) {
                        InsightUtilApi.storeThreadDumpFile(request, appId, agentIdLong, null);
                        sendResponse(response, constructResponseData(agentIdLong, operation, appId));
                        return;
                    }
                } catch (APMException e) {
                    sendResponse(response, constructResponseData(agentIdLong, operation, appId));
                    return;
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
//process this payload if the instance is autoscale supported instance.
                if (InsightUtilApi.isUnManaged(agentIdLong)) {
                    boolean returnNow = true;

                    // The auto-suspended list comes from the cache, or from the database when the
                    // cached map is empty (see getAutoSuspendedInstanceList).
                    boolean isAutoSuspendedInstance = getAutoSuspendedInstanceList().contains(agentIdLong);

                    // Data is only inspected when there is a data payload and the application is
                    // not manually suspended. An auto-suspended instance is inspected even if its
                    // application is manually suspended. Data counts as present when element [0]
                    // from processPayload is a non-empty list.
                    if (isAccountLevelAutoScaleEnabled && payLoadObj != null && (!InsightUtilApi.isManuallySuspendedApp(appId) || isAutoSuspendedInstance)) {
                        try {
                            Object[] dataToHandle = processPayload(agentIdLong, payLoadObj);
                            List metricDataList = (List) dataToHandle[0];
                            isAutoScaledInstanceHasData = !metricDataList.isEmpty();
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while checking for data in arh/data-instanceid :: " + agentIdLong, e);
                        }
                    }

                    if (isAccountLevelAutoScaleEnabled && (Operation.CONNECT.equals(operation) || isAutoScaledInstanceHasData)) {
                        // The cached INSIGHT_INS_CT time for the instance is compared with the
                        // system-wide APM_AUTOSUSPENDED_TIME. For example, a cached 1000 against a
                        // threshold of 2000 takes the reactivation branch.
                        long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", agentIdLong)));
                        long autoSuspendTimeCheck = StringUtils.getAsLong(APMInsightCacheAPI.getSystemValue("APM_AUTOSUSPENDED_TIME")); //Based on last consecutive success persistance time.
                        if (lastConfDCPersistanceForInstance < autoSuspendTimeCheck) {
                            try {
                                // Once this branch runs, the reply is MANAGE_AGENT whatever
                                // manageAgents returns. Only an exception falls through to the
                                // checks below.
                                returnNow = !ApmInsightAgentManagerAPI.manageAgents(new Long[]{agentIdLong});
                                sendResponse(response, constructResponseData(agentIdLong, ResponseCode.MANAGE_AGENT, operation, appId));
                                return;
                            } catch (Exception e) {
                                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while activating the instance", e);
                            }
                        }
                        
                        // A suspended instance that was not auto-suspended stays suspended and is
                        // told UNMANAGE_AGENT. An auto-suspended one is reactivated, and on
                        // success returnNow becomes false so the request continues.
                        if (!isAutoSuspendedInstance) {
                            sendResponse(response, constructResponseData(agentIdLong, ResponseCode.UNMANAGE_AGENT, operation, appId));
                            return;
                        } else {
                            try {
                                returnNow = !ApmInsightAgentManagerAPI.manageAgents(new Long[]{agentIdLong});
                            } catch (Exception e) {
                                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while activating the instance", e);
                            }
                        }
                    }
                    // Still suspended: on a connect that carried an environment, host, port and
                    // version are refreshed anyway. The request is counted under
                    // APM_SUSPENDED_ARH_DATA_COUNT and the agent is told UNMANAGE_AGENT, so its
                    // data is not processed.
                    if (returnNow) {
                        if (connectInfo != null && payload != null && payload.containsKey("environment")) {
                            updateInstanceAttributes(agentIdLong, appId, connectInfo, (Map) payload.get("environment"), false);
                        }
                        APMInsightOperationHandler.incrementDataRequestCount("APM_SUSPENDED_ARH_DATA_COUNT", agentIdLong, System.currentTimeMillis());
                        sendResponse(response, constructResponseData(agentIdLong, ResponseCode.UNMANAGE_AGENT, operation, appId));
                        return;
                    } else {
                        // After an auto-reactivation an audit entry is written. Instance names
                        // starting with "Instance_" get host and port appended; for example
                        // "Instance_3" on host web1 port 8080 is audited as
                        // "Instance_3(web1:8080)".
                        String resourceType = "Instance";
                        String type = "Apminsight, " + resourceType + ", Autoscale Manage";
                        String instanceName = String.valueOf(agentIdLong);
                        if (iInfo != null) {
                            instanceName = iInfo.getInstanceName();
                            instanceName = instanceName.startsWith("Instance_") ? instanceName + "(" + iInfo.getHost() + ":" + iInfo.getPort() + ")" : instanceName;
                        }
                        InsightUtilApi.auditData(String.valueOf(agentIdLong), instanceName, type, "audit.ediscovery.update", resourceType + "_id=" + agentIdLong);
                    }
                }
            } else {
                // The empty block lets a new connect or serverless connect fall through to
                // registration. Any other operation with no resolvable id is refused with
                // INVALID_AGENT.
                if ((Operation.CONNECT.equals(operation) && StringUtils.isEmptyString(agentIdKey)) || Operation.SERVERLESSCONNECT.equals(operation)) {
                    // a new agent connecting without an instance id is registered below
                } else {
                    Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, appId);
                    sendResponse(response, responseData);
                    return;
                }
            }

            // An operation parsed by neither step above (for example one not in either list)
            // reaches this point with both payloads null. It ends with a RuntimeException rather
            // than a reply.
            if (payload == null && payLoadObj == null) {
                throw new RuntimeException("Payload cannot be empty.");
            }

            // The chain below starts with a separate if, so CONNECT also walks it, but no later
            // branch matches CONNECT and only handleConnect replies.
            if (Operation.CONNECT.equals(operation)) {
                handleConnect(payload, request, response);
            }
            if (Operation.SERVERLESSCONNECT.equals(operation)) {
              handleServerlessConnect(payload, request, response);
            }
            else if (Operation.agent_server_port.equals(operation)) {
                handleAgentServerPort(payload, request, response);
                // After the port update the monitor is marked UP if it was unavailable. Passing -1
                // makes checkAndUpdateMonitorStatus look up the application itself.
                checkAndUpdateMonitorStatus(-1L,agentIdLong, System.currentTimeMillis());
            } else if (Operation.AGENT_CONFIG_UPDATE.equals(operation) && payload != null) {
                // When the body has no custom_config_info key, the whole body is stored as the
                // config. Group names and tags are dropped from agent_specific_info so the values
                // kept on the server are not overwritten from the agent's file.
                Map agentConfig = payload.containsKey("custom_config_info") ? (Map) payload.get("custom_config_info") : payload;
                Map agentSpecificInfo = (Map) payload.get("agent_specific_info");
                if(agentSpecificInfo != null && agentSpecificInfo.containsKey("application.group.name")) { //Ignoring application.group.name from agent XML file for consistency
                    agentSpecificInfo.remove("application.group.name");
                }
                if(agentSpecificInfo != null && agentSpecificInfo.containsKey("tags")) { //Ignoring "tags" from agent XML file for consistency.
                    agentSpecificInfo.remove("tags");
                }
                Long applicationId = -1L;
                try {
                    applicationId = APMInsightDBUtil.getAppIdForInsId(agentIdLong);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the intance id.", e);
                }
                if(agentSpecificInfo != null) {
                    if(agentSpecificInfo.containsKey("application.group.name")) { //Ignoring application.group.name from agent XML file for consistency
                        agentSpecificInfo.remove("application.group.name");
                    }
                    if(agentSpecificInfo.containsKey("tags")) { //Ignoring "tags" from agent XML file for consistency.
                        agentSpecificInfo.remove("tags");
                    }
                }
                // The config is stored against the instance id. The reply then carries any queued
                // response code for the instance or, failing that, for its application.
                APMInsightUtil.createAgentConfig(agentIdLong, agentConfig, agentSpecificInfo, false);
                checkAndUpdateMonitorStatus(applicationId,agentIdLong, System.currentTimeMillis());
                sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
            }
            else if (Operation.SERVERLESSDATA.equals(operation) || Operation.SERVERLESSTRACE.equals(operation)){
              // For serverless data the parent application id is found from the monitor type and
              // set on the context before the handlers run. If the lookup fails it stays -1. The
              // timing logged below starts after processPayload.
              String monType = InsightUtilApi.getMonitorType(agentIdLong);
              Long applicationId = -1L;
              try {
                  applicationId = APMInsightDBUtil.getAppIdForChildId(agentIdLong, monType);
              } catch(Exception e) {
                  APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the child id.", e);
              }
              Object[] dataToHandle = processPayload(agentIdLong, payLoadObj);
              long stForDataProcessing = System.currentTimeMillis();
              OperationContext hContext = (OperationContext) dataToHandle[1];
              hContext.setApplicationId(applicationId);
              if(Operation.SERVERLESSDATA.equals(operation)) {
                  handler.handleMetricData(dataToHandle[0], dataToHandle[1]);
              } else if (Operation.SERVERLESSTRACE.equals(operation)) {
                  handler.handleTraceData(dataToHandle[0], dataToHandle[1]);
              }

              checkTLSVersion(request, hContext.getApplicationId(), String.valueOf(agentIdLong));
              APMInsightLogger.getLogger().log(Level.FINER, "CONNECTION_SERVLET time taken for processing serverless metric/trace data :: {0}", new Object[]{(System.currentTimeMillis() - stForDataProcessing)});
              sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
            }
            else if (Operation.DATA.equals(operation) || Operation.TRACE.equals(operation)  || Operation.THREAD_PROFILER.equals(operation)) {
                // For regular data the handlers run first. The application id is then taken from
                // the context's instance id, and the monitor status uses the report end time as
                // the collection time. THREAD_PROFILER is the remaining case and is passed 1 as
                // the extra argument. A failure after handling is logged, and the reply then
                // carries -1 as the application id.
                Object[] dataToHandle = processPayload(agentIdLong, payLoadObj);
                long stForDataProcessing = System.currentTimeMillis();
                Long applicationId = -1L;
              if (Operation.DATA.equals(operation)) {
                  handler.handleMetricData(dataToHandle[0], dataToHandle[1]);
              } else if (Operation.TRACE.equals(operation)) {
                  handler.handleTraceData(dataToHandle[0], dataToHandle[1]);
              }
              else {
                  handler.handleProfilerData(dataToHandle[0], dataToHandle[1], 1);
              }

                try {
                    Long instanceId = ((OperationContext) dataToHandle[1]).getInstanceId();
                    applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
                    checkAndUpdateMonitorStatus(applicationId,instanceId, ((OperationContext) dataToHandle[1]).getEndTime());
                    checkTLSVersion(request, applicationId, String.valueOf(instanceId));

                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the intance id.", e);
                }
                APMInsightLogger.getLogger().log(Level.FINER, "CONNECTION_SERVLET time taken for processing metric/trace data :: {0}", new Object[]{(System.currentTimeMillis() - stForDataProcessing)});
                sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
            }else if (Operation.MEMORY_LEAK_DATA.equals(operation)) {
                // Memory-leak data has no report window, so both context times are set to the
                // current time.
                OperationContext context = new OperationContext(System.currentTimeMillis(),System.currentTimeMillis(),agentIdLong);
                handler.handleMemoryLeakData(payLoadObj, context);
                sendResponse(response, constructResponseData(agentIdLong, operation, -1L));
            }
            else if (Operation.DOWNLOADUPDATE.equals(operation)){
                checkAndUpdateMonitorStatus(-1L,agentIdLong, System.currentTimeMillis());
                // The monitor is marked UP before the update status is handled.
                // handleDownloadUpdate writes the reply.
                handleDownloadUpdate(response,agentIdLong,payload);
            }
            // This ends the agent path. An operation parsed above but matched by no branch (such
            // as agent config update with a null payload) gets no body.
            return;
        }else{
            // OpenTelemetry requests need a license.key. Without one the method returns without
            // writing any body. Parse and APMException errors are only logged, and no reply is
            // written on this path.
            JSONParser parser = new JSONParser();
            try {
                if (!StringUtils.isEmptyString(request.getParameter("license.key")) == false) {
                    return;
                }
                String apiKey = request.getParameter("license.key");
                String zaaId = InsightUtilApi.getZaaId(apiKey);
                InsightUtilApi.getAPIKey(zaaId);
                if (StringUtils.isEmptyString(zaaId)) {
                    Map responseData = constructResponseData(-1L, ResponseCode.INVALID_AGENT, operation, -1L);
                    sendResponse(response, responseData);
                    return;
                }
                ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
                // OPENTELEMETRY expects an object and hands over only the first element of
                // resourceSpans. OTEL expects a JSON array, which is pushed to the app logs under
                // the fixed log type name.
                if(!operation.equals(Operation.OTEL)) {
                    JSONObject payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                    handler.handleOpentelemetryData((JSONObject) ((JSONArray) payload.get("resourceSpans")).get(0));
                }else{
                    JSONArray payload = (JSONArray)  parser.parse(InsightUtilApi.getStreamData(request, operation));
                    if(InsightUtilApi.insertDataToAppLogs("s247metricstracedata",payload))
                        APMInsightLogger.getClientLogger().log(Level.INFO,"Data pushed to applogs "+payload);
                }
            } catch (ParseException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while parsing telementry data", e);
            } catch (APMException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while parsing", e);
            }
            return;
        }
    }

    /**
     * The new-instance check is used when toAddNewInstance is true and the plain check otherwise.
     * On failure the numeric code is written into responseData as response-code and false is
     * returned. Unboxing a null toAddNewInstance would throw.
     */
    private boolean isLicenseOK(String agentType, Map responseData, Boolean toAddNewInstance) {
        ResponseCode responseCode = null;
        if (toAddNewInstance) {
            responseCode = InsightUtilApi.getLicenseHandler().isLicenseOKToAddNewInstance(agentType);
        } else {
            responseCode = InsightUtilApi.getLicenseHandler().isLicenseOK(agentType);
        }
        if (responseCode != ResponseCode.LICENSE_OK) {
            responseData.put("response-code", responseCode.getResponseCode());
            return false;
        }
        return true;
    }

    /**
     * The API key comes from the account already set for this thread. If application_id maps to an
     * application, a child monitor is created under it and its id is returned as child_Info.
     * Otherwise an application is found or created from agent_info. In both cases the reply
     * carries the collector info, the application info and the license key. When no API key is
     * found, the reply is INVALID_AGENT.
     */
    private void handleServerlessConnect(Map payload, HttpServletRequest request, HttpServletResponse response) {
          String apiKey = InsightUtilApi.getAPIKey(InsightUtilApi.getZaaId());
          if(StringUtils.isEmptyString(apiKey) == false) {
            String applicationIdKey = request.getParameter("application_id");
            Map responseData = new HashMap();
            Map connectInfo = (Map) payload.get("agent_info");
            long childId = -1L;
            long applicationId = -1L;
            JSONObject tags = new JSONObject();
            List<String> groupNameList = new ArrayList<>();
            APMInsightLogger.getLogger().log(Level.INFO, "agent info passed is " + connectInfo);
            applicationId = InsightUtilApi.getIdFromMappedKey(applicationIdKey);
            if (applicationId != -1L) {
                try {
                  childId = ApmInsightAgentManagerAPI.createServerlessChild(applicationId, connectInfo);
                  if (childId == -1L) {
                      throw new RuntimeException("Unable to create child monitor with the connectInfo :: " + connectInfo.toString());
                  }
                  responseData.put("child_Info", getInfoMap(childId, "childId"));
                  // The child-to-application mapping is cached, and the cached serverless
                  // application info for that application is dropped so the new child appears on
                  // the next read.
                  APMInsightCacheAPI.addToCache("INSID_VS_APPID_" + childId, applicationId);
                  String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
                  APMInsightCacheAPI.removeFromMap(appInfoCacheKey, Long.valueOf(applicationId));
                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating childId", ex);
                    sendFailureResponse(response, ex);
                    return;
                }
            }
            else {
              try {
                applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
                InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tags, applicationId);
                if ( applicationId == -1L) {
                    throw new RuntimeException("Unable to create application with the connectInfo :: " + connectInfo.toString());
                }
              } catch (Exception ex) {
                  APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create application", ex);
                  sendFailureResponse(response, ex);
                  return;
              }
            }
            responseData.put("collector-info", getCollectorInfo(request.getServerName(), request.getServerPort()));
            responseData.put("application-info", getInfoMap(applicationId,"applicationid"));
            responseData.put("license.key", apiKey);
            sendResponse(true, response, responseData);
            return;
          }
        Map responseData = constructResponseData(-1L, ResponseCode.INVALID_AGENT, Operation.SERVERLESSCONNECT, -1L);
        sendResponse(response, responseData);
    }

    /**
     * Registers or re-attaches an agent in this order: account license, existing application,
     * existing instance (mapped key, then connect info, then autoscale reuse), host license,
     * new-instance license, creation, config. The reply always adds metric limits, collector info
     * and the RUM snippet handling at the end. Early exits send their own reply, except the
     * high-load skip, which writes none.
     */
    private void handleConnect(Map payload, HttpServletRequest request, HttpServletResponse response) {
        String agentIdKey = request.getParameter("instance_id");
        Map responseData = new HashMap();
        Map connectInfo = (Map) payload.get("agent_info");
        Map environment = (Map) payload.get("environment");
        
        String agentType = (String) connectInfo.get("application.type");
        String hostName = (String) connectInfo.get("hostname");
        Boolean isRumInjectionPossible
                = connectInfo.containsKey("rum.autoinjection") ? Boolean.valueOf(connectInfo.get("rum.autoinjection").toString()) : null;
        
        // hostlicense.apply must be a JSON boolean when present; any other type makes the cast
        // throw.
        boolean hostLicenseApply = connectInfo.containsKey("hostlicense.apply") ? (boolean)connectInfo.get("hostlicense.apply") : false;
        
        String agentVer = (String) connectInfo.get("agent.version");
        
        // Only the first two version parts are kept. For example "5.2.1" splits into three parts
        // and is stored as "5.2", while "5.2" is left as it is.
        if (agentVer.split("\\.").length > 2) {
            connectInfo.put("agent.version", agentVer.substring(0, agentVer.lastIndexOf(".")));
        }

        boolean existApp = false;
        boolean hostLicenseAllowed = false;
        
        long instanceId = -1;
        long hostId = -1;
        JSONObject tags = new JSONObject();
        String groupName = null;
        
        List<String> groupNameList = new ArrayList<>();

        // The connect count is read once here and reused for the mapped-instance lookup and the
        // high-load check below.
        int arhConnectCount = getConnectRequestCount(System.currentTimeMillis());

        Map agentSpecificInfo = (Map) payload.get("agent_specific_info");

        if (agentSpecificInfo != null) {
            // Group names are taken out of agent_specific_info, so the config saved later does not
            // contain them. They are split on commas and trimmed; for example "web, api" becomes
            // ["web", "api"]. The result from Arrays.asList is fixed-size.
            if (agentSpecificInfo.containsKey("application.group.name")) {
                groupName = (String) ((Map) payload.get("agent_specific_info")).remove("application.group.name");
                if (!StringUtils.isEmptyString(groupName)) {
                    String[] grpNameArr = groupName.split(",");
                    for (int i = 0; i < grpNameArr.length; i++) {
                        grpNameArr[i] = grpNameArr[i].trim();
                    }
                    groupNameList = Arrays.asList(grpNameArr);
                }
            }
            // Tags arrive as a JSON string and are removed from agent_specific_info. If parsing
            // fails, the error is logged and tags stays an empty object.
            if (agentSpecificInfo.containsKey("tags")) {
                JSONParser parser = new JSONParser();
                try {
                    tags = (JSONObject) parser.parse((String) ((Map) payload.get("agent_specific_info")).remove("tags"));
                } catch (ParseException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while parsing tags ", e);
                }
            }
        }

        // The account-level license is checked before anything is created. A failure is sent as
        // result true with the numeric code, so the agent receives the code and not an HTTP error.
        ResponseCode responseCode = InsightUtilApi.getLicenseHandler().isLicenseOK(agentType, connectInfo);
        if (responseCode != ResponseCode.LICENSE_OK) {
            responseData.put("response-code", responseCode.getResponseCode());
            sendResponse(true, response, responseData);
            return;
        }

        long applicationId = StringUtils.getAsLong(ApmInsightMOCreater.isExistingApplication(connectInfo));

        if (applicationId != -1L) {
            existApp = true;
            // Instance resolution order: the mapped instance_id if its host and port match, then
            // an existing instance matched by connect info, then an autoscale reuse of a
            // non-communicating instance. Above 100 connects in the current minute an unresolved
            // key ends the request with no response written.
            instanceId = getMappedInstanceId(agentIdKey, connectInfo, arhConnectCount);
            if (arhConnectCount > 100 && instanceId == -1) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Skipped to check already existing instance because connect req count > 20");
                return;
            }
            instanceId = (instanceId == -1) ? ApmInsightMOCreater.isExistingInstance(applicationId, connectInfo) : instanceId;
            instanceId = (instanceId == -1) ? handleAutoScaleCase(applicationId, payload, isDockerEnvironment(connectInfo)) : instanceId;
            
            // On a reconnect to an existing application, the groups and tags from the agent are
            // applied again. The monitor is marked UP; the instance part is skipped when
            // instanceId is still -1.
            InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tags, applicationId); //action for re-connect
            checkAndUpdateMonitorStatus(applicationId,instanceId, System.currentTimeMillis());
        }

        // Host-based licensing is only looked up when a new instance will be created. Docker host
        // names are first turned into the server name used for containers.
        if (instanceId == -1) {
            try {
                hostName = isDockerEnvironment(connectInfo) ? InsightUtilApi.getServerNameForDocker(hostName) : hostName;
                Long matchedHostId = InsightUtilApi.getLicenseHandler().isHostAllowed(hostName);
                if (matchedHostId != null && matchedHostId > 0L) {
                    hostId = matchedHostId;
                    hostLicenseAllowed = true;
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to check and apply host base license.", e);
            }
        }

        if (instanceId == -1) {
            // With no host license matched or requested, the normal new-instance license applies.
            // If it fails and account-level autoscale is on, it is retried ignoring
            // non-communicating instances. INSTANCE_ADD_FAILED is sent with result false (HTTP
            // 500). Other codes are sent with result true after recording a
            // LICENSE_INSTANCES_EXCEEDED attempt.
            if (!hostLicenseAllowed && !hostLicenseApply) {
                ResponseCode resCode = InsightUtilApi.getLicenseHandler().isLicenseOKToAddNewInstance(agentType, connectInfo);
                if (resCode != ResponseCode.LICENSE_OK) {
                    // check for non_communicating instance as part of license to handle autoScaleCase as part of license availability
                    if (InsightUtilApi.isAccountLevelAutoscaleEnabled()) {
                        resCode = InsightUtilApi.getLicenseHandler().isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance();
                    }
                    if (resCode != ResponseCode.LICENSE_OK) {
                        responseData.put("response-code", resCode.getResponseCode());
                        if (resCode.equals(ResponseCode.INSTANCE_ADD_FAILED)) {
                            sendResponse(false, response, responseData);
                        } else {
                            checkAndhandleLicenseExceeded(resCode, connectInfo);
                            sendResponse(true, response, responseData);
                        }
                        return;
                    }
                }
            } else if (hostLicenseApply && hostId < 0) {
                if (InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostName) != ResponseCode.LICENSE_OK) {
                    ResponseCode resCode = ResponseCode.LICENSE_INSTANCES_EXCEEDED;
                    checkAndhandleLicenseExceeded(resCode, connectInfo);
                    responseData.put("response-code", resCode);
                    sendResponse(true, response, responseData);
                    return;
                }
            }

        }
        else { //Condition for agent starting with different instance id instead of previous instance id given
            
            // An instance is only resolved inside the existing-application branch, so
            // applicationId is valid here. An instance that is not among the application's
            // instances is refused with INVALID_AGENT.
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            if( !appInfo.getInstanceIdsAsList().contains(instanceId)){
                responseData.put("response-code", ResponseCode.INVALID_AGENT);
                sendResponse(response, responseData);
                return;
            }
            
            AttributeAndThresholdAPI.updateAgentCommunicationTime(instanceId, System.currentTimeMillis());
            AttributeAndThresholdAPI.updateAgentCommunicationTime(applicationId, System.currentTimeMillis());
        }

        if (instanceId == -1) {
            APMInsightLogger.getLogger().log(Level.INFO, "agent info passed is " + connectInfo);
            try {
                // A new application is created only when none matched. For an existing
                // application, groups and tags were already applied above.
                if (!existApp) {
                    applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
                    if (applicationId == -1L) {
                        throw new RuntimeException("Unable to create application with the connectInfo :: " + connectInfo.toString());
                    }
                    InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tags, applicationId);
                }
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create application", ex);
                sendFailureResponse(response, ex);
                return;
            }
            try {
                // When a host license is requested but no host matched, a host is created. If that
                // fails, the error is logged and the instance is created without a host license
                // (hostId -1, flag false).
                if (hostLicenseApply && hostId < 0) {
                    try {
                        hostId =  StringUtils.getAsLong(ApmInsightAgentManagerAPI.createHost(hostName));
                        hostLicenseAllowed = true;
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while applying host license", e);
                    }
                }

                instanceId = createInstanceForApplication(applicationId, payload, responseData, hostId, hostLicenseAllowed);
                updateInstanceAttributes(instanceId, applicationId, connectInfo, environment, true);
                AttributeAndThresholdAPI.updateAgentCommunicationTime(instanceId, System.currentTimeMillis());
                AttributeAndThresholdAPI.updateAgentCommunicationTime(applicationId, System.currentTimeMillis());
                // A new instance under an existing application inherits the application's manual
                // suspension and copies its custom instrumentation when the application has an
                // instrumentation file path. For a new application, the agent's config is stored
                // against the application id.
                if (existApp) {//for forked agent
                    if (InsightUtilApi.isManuallySuspendedApp(applicationId)) {
                        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, instanceId);
                    }
                    String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{applicationId});
                    if (SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) != null) {
                        JSONObject configParams = ApmInsightMOCreater.readInstrumentedPackages(applicationId);
                        APMInsightUtil.createCustomInstrumentation(instanceId, configParams);
                    }
                } else {
                    Map agentConfig = (Map) payload.get("custom_config_info");
                    APMInsightUtil.createAgentConfig(applicationId, agentConfig, agentSpecificInfo, true);
                }
            } catch (RuntimeException ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create instance", ex);
                sendFailureResponse(response, ex);
                return;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while creating custom Instrumentation", e);
            }
        } else {
            // Reconnect of an existing instance: its mapped id is returned and the APM_INS_DOWN
            // flag set by a DOWN health check is cleared.
            responseData.put("instance-info", getInstanceInfo(instanceId));
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", instanceId));
            InstanceInfo iInfo = null;
            try {
                iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get instance info for the monitor " + instanceId, e);
            }
            try {
                //check whether custom instrumentation present
                String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{instanceId});
                // Instrumentation sent by the agent is stored only when no file path exists for
                // the instance id in the query. It is then written to the application and to every
                // instance of it. The type is 2 for .NET Core and Azure App Service, 1 for Java,
                // and absent otherwise; a null iInfo makes this throw into the catch below.
                if(agentSpecificInfo != null &&  agentSpecificInfo.containsKey("custom.instrumentation")
                        && SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) == null ){
                    InstanceType type = iInfo.getiType();
                    JSONObject customInstrumentation = new JSONObject();
                    customInstrumentation.put("custom_instrumentation", agentSpecificInfo.get("custom.instrumentation"));
                    if(type.equals(InstanceType.DOTNET_CORE) || type.equals(InstanceType.DOTNET_AZURE_APP_SERVICE) ){
                        customInstrumentation.put("instrumentation_type", 2L);
                    }else if(type.isJava()){
                        customInstrumentation.put("instrumentation_type", 1L);
                    }
                    APMInsightUtil.createCustomInstrumentation(applicationId, customInstrumentation);
                    Long[] instanceIds = APMInsightDBUtil.getInstanceIdsForAppId(applicationId);
                    for(int i=0;i<instanceIds.length;i++){
                        APMInsightUtil.createCustomInstrumentation(instanceIds[i], customInstrumentation);
                    }
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update custom instrumentation for the monitor :: " + instanceId, e);
            }
            // With update set to true, the stored config is reloaded for the reply rather than
            // replaced by the agent's values. The host, port, version and IP attributes are then
            // refreshed.
            processEnvironment(instanceId, payload, applicationId);
            updateAndAppendConfig(instanceId, payload, true, responseData);
            updateInstanceAttributes(instanceId, applicationId, connectInfo, environment, false);
            // An explicit MANAGE_AGENT or UNMANAGE_AGENT code is only sent to agents above version
            // 1.4 or to Python agents. For example 1.5 gets it and 1.4 does not. A server monitor
            // mapping is made when the instance has none (server id -1).
            if(iInfo != null && (iInfo.getAgentVersion() > 1.4F || iInfo.getiType().isPython())){
                responseData.put("response-code", (InsightUtilApi.isUnManaged(Long.valueOf(instanceId)) ? ResponseCode.UNMANAGE_AGENT : ResponseCode.MANAGE_AGENT));
                if(iInfo.getServerId() == -1) {
                    String cloudId = (String) connectInfo.get("cloud.instance.id");
                    String uuid = (String) connectInfo.get("uuid");
                    String fqdn = (String) connectInfo.get("fqdn");
                    InsightUtilApi.mapServerMonitor(applicationId, instanceId, cloudId, isDockerEnvironment(connectInfo), uuid,fqdn);
                }
            }
            // On each reconnect the request is counted as active, pending upgrade and profiler
            // state is reset, and for Java instances the cached memory-leak user action is dropped
            // and memory-leak profiling is turned off.
            APMInsightOperationHandler.incrementDataRequestCount("APM_ACTIVE_ARH_DATA_COUNT", instanceId, System.currentTimeMillis());

            APMInsightUtil.clearAgentUpgradeStatus(instanceId);
            APMInsightUtil.clearIISAgentUpgradeStatus(instanceId);
            APMInsightUtil.clearProfilerCacheEntries(instanceId);
            InsightUtilApi.checkAndEnableApplogs();

            if (iInfo != null && iInfo.getiType().isJava()) {
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", instanceId));
                APMInsightDBUtil.disableMemleakProfiling(applicationId, instanceId);
            }
        }

        // This common tail runs for both new and existing instances. It tracks the TLS version,
        // sets the bucket limits, adds collector info, and sends the reply through the RUM step.
        checkTLSVersion(request, applicationId, String.valueOf(instanceId));
        checkAndAppendMetricLimit(instanceId, responseData);
        responseData.put("collector-info", getCollectorInfo(request.getServerName(), request.getServerPort()));
        sendResponseWithRumScript(isRumInjectionPossible, existApp, response, responseData, applicationId, instanceId);
    }

    /**
     * A missing instance_id returns with no body. The port comes from agent_port_info and must be
     * numeric. The instance is renamed from its id and port, and the cached application info entry
     * is dropped so the new name is read. The reply is result true with null data.
     */
    private void handleAgentServerPort(Map payload, HttpServletRequest request, HttpServletResponse response) {
        String agentIdKey = request.getParameter("instance_id");
        if(StringUtils.isEmptyString(agentIdKey)) {
          return ;
        }
        long instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
        APMInsightLogger.getLogger().log(Level.INFO, "Updating the server port for the instance id :: " + instanceId);
        int port = ((Number) payload.get("agent_port_info")).intValue();
        try {
          String instanceName = ApmInsightMOCreater.constructInstanceName(instanceId, port);
          Object[] params = {instanceName, port, instanceId};
          String query = SQLQueryAPI.getSQLString("update.instance.port", params);
          SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
          String instanceDisplayName = instanceName;
          SQLQueryAPI.executeUpdate("update.mo.name", new Object[]{instanceName, instanceDisplayName, instanceId}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
          String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
          APMInsightCacheAPI.removeFromMap(appInfoCacheKey, Long.valueOf(APMInsightDBUtil.getAppIdForInsId(instanceId)));
          sendResponse(true, response, null);
        } catch (Exception e) {
            sendFailureResponse(response, e);
        }
    }

    /**
     * A queued code for the instance is used first. Other codes are removed as they are read, but
     * a thread-dump or new-license-key code stays queued until the four-argument method finds its
     * cache value. If nothing is queued for the instance, the application's code is used without
     * being removed.
     */
    private Map constructResponseData(long agentId, Operation operation, long appId) {
        ResponseCode responseCode = AgentResponseQueue.get(agentId);

        if (responseCode != null) {
            if (responseCode.equals(ResponseCode.GENERATE_THREAD_DUMP) || responseCode.equals(ResponseCode.NEW_LICENSE_KEY)) {
                //Kept in the response queue; removed once the request has been answered.
            } else {
                AgentResponseQueue.remove(agentId);
            }
        } else {
            responseCode = AgentResponseQueue.get(appId);
        }
        APMInsightUtil.checkForAgentUpdate(agentId);
        return constructResponseData(agentId, responseCode, operation, appId);
    }

    /**
     * Builds {"result": true, "data": {...}}. The upgrade, profiler and memory-leak sections are
     * added only for positive agent ids. The code-specific extras follow. With no code at all,
     * MANAGE_AGENT is sent.
     */
    private Map constructResponseData(long agentId, ResponseCode responseCode, Operation operation, long appId) {//instanceId, response code, operation
        HashMap responseData = new HashMap();
        HashMap responseObj = new HashMap();
        AgentUpgradeStatus upgradeStatus;
        AgentUpgradeStatus iisupgradeStatus;
        
        if (agentId > 0) {
            upgradeStatus = APMInsightUtil.getUpgradeStatusFromCache(agentId);
            iisupgradeStatus = APMInsightUtil.getIISUpgradeStatusFromCache(agentId);
            if (upgradeStatus != null) {
                AgentUpgradeStatusCode upgradeStatusCode = upgradeStatus.getAgentUpgradeStatusCode();
                // UPDATE_AVAILABLE and UPDATE_AGENT send the target version, and UPDATE_AGENT also
                // sends the scheduled time when one is cached. A cancellation is sent once and
                // then cleared, so the next reply no longer carries it.
                if (upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AVAILABLE) ||
                        upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AGENT)) {
                    responseObj.put("agent_update_available", upgradeStatus.getAgentVersion());
                    if (upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AGENT)) {
                        String scheduledTime = APMInsightUtil.getUpdateScheduleTimeFromCache(agentId);
                        if (scheduledTime != null) {
                            responseObj.put("scheduledtime", scheduledTime);
                        }
                    }
                } else if (upgradeStatusCode.equals(AgentUpgradeStatusCode.SCHEDULE_CANCELLED)) {
                    responseObj.put("agent_update_cancelled", true);
                    APMInsightUtil.clearAgentUpgradeStatus(agentId);
                }
            }
            // When the IIS upgrade status is IIS_INSTALL, the agent is sent the installer download
            // link under enable_iis_agent.
            if(iisupgradeStatus != null){
              AgentUpgradeStatusCode iisupgradeStatusCode = iisupgradeStatus.getAgentUpgradeStatusCode();
              if(iisupgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_INSTALL)) {
                responseObj.put("enable_iis_agent", "https://staticdownloads.site24x7.com/server/Site24x7WindowsAgent.msi");
              }
            }
            // A profiling request is one-shot. The duration, and n_value if cached, are sent, and
            // the duration is then removed so later replies do not repeat it.
            Object profilerDuration = APMInsightUtil.getProfilerDurationFromCache(agentId);
            if (profilerDuration != null) {
                responseObj.put("thread.profile.duration", Long.parseLong(profilerDuration.toString()));

                Object nValue = APMInsightUtil.getNValueFromCache(agentId);
                if (nValue != null) {
                    responseObj.put("n_value", StringUtils.getAsInteger(nValue));
                }
                APMInsightUtil.removeProfilerDurationFromCache(agentId);
                APMInsightLogger.getLogger().log(Level.INFO, "Profiler request sent for instanceId : {0} : Profiler duration : {1}", new Object[]{agentId, profilerDuration});
            }

            String isMemoryLeakEnabled = APMInsightUtil.isMemoryLeakDetectionEnabled(agentId, true);
            // An empty or "false" detection flag makes the agent stop memory-leak profiling.
            // Otherwise the start instruction is sent once, because the "duration" entry is
            // removed afterward. Queued user actions are sent as parsed JSON; unparsable ones are
            // logged and skipped, and the whole list is then cleared.
            if(!StringUtils.isEmptyString(isMemoryLeakEnabled) && !isMemoryLeakEnabled.equals("false")){
            Map<String, String> memoryLeakData = APMInsightUtil.getMemoryLeakDetectionDataFromCache(agentId);
            if (memoryLeakData != null && !memoryLeakData.isEmpty() && memoryLeakData.containsKey("duration")) {
                responseObj.put("memleak.profiling.start", true);
                responseObj.put("memleak.profiling.duration", StringUtils.getAsLong(memoryLeakData.get("duration")));
                responseObj.put("memleak.sampling.interval", StringUtils.getAsLong(memoryLeakData.get("object_age")));
                APMInsightUtil.removeInsMemoryLeakProfilerFromCache(agentId, "duration");
            }
            List<String> memleakUserAction = APMInsightUtil.getMemoryLeakUserActionDataFromCache(agentId);
            if(memleakUserAction != null && !memleakUserAction.isEmpty()){
                List<JSONObject> userAction = new ArrayList<>();
                for (String actionStr : memleakUserAction) {
                    try {
                        userAction.add((JSONObject) new JSONParser().parse(actionStr));
                    }catch (Exception e){
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't parse user action : "+e);
                    }
                }
                responseObj.put("memleak.user.action", userAction);
                APMInsightUtil.removeMemoryLeakUserActionFromCache(agentId);
            }
            }else{
                responseObj.put("memleak.profiling.stop",true);
            }
        }
        
        if (responseCode != null) {
            if(responseCode.equals(ResponseCode.AGENT_LICENSE_UPDATED)){
                checkAndAppendMetricLimit(agentId, responseObj);
            }
            // A license update adds the metric bucket limits. A config update or MANAGE_AGENT adds
            // the full stored config, so a reactivated agent gets its settings back.
            if(responseCode.equals(ResponseCode.AGENT_COFIG_UPDATED) || responseCode.equals(ResponseCode.MANAGE_AGENT)) {
                appendConfigInResponse(agentId, null, responseObj);
            }

            // On a config update, an instance marked capable of RUM injection gets the
            // application's mapped snippet in both config_info and custom_config_info. Missing
            // maps are created first.
            if(responseCode.equals(ResponseCode.AGENT_COFIG_UPDATED) ) {
                if(agentId !=-1 && appId !=-1) {
                    JSONObject instanceConfig = InsightUtilApi.getInstanceConfig(agentId);
                    boolean rumInjectionPossible = instanceConfig != null && instanceConfig.containsKey("rumInjectionPossible") ? (boolean) instanceConfig.get("rumInjectionPossible") : false;
                    if (rumInjectionPossible) {
                        String rumScript = InsightUtilApi.getMappedRumScript(appId);
                        if (responseObj.get("custom_config_info") == null) {
                            responseObj.put("custom_config_info", new HashMap<>());
                        }
                        if (responseObj.get("config_info") == null) {
                            responseObj.put("config_info", new HashMap<>());
                        }
                        ((Map) responseObj.get("custom_config_info")).put("webtransaction.rum.snippet", rumScript);
                        ((Map) responseObj.get("config_info")).put("webtransaction.rum.snippet", rumScript);
                        APMInsightLogger.getLogger().log(Level.SEVERE, "RUM script "+ rumScript +" updated for instance "+agentId+" of application "+appId);
                    }else{
                        APMInsightLogger.getLogger().log(Level.SEVERE, instanceConfig == null ? "Invalid instanceInfo" : "instance not capable of rum auto injection "+agentId);
                    }
                }else{
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Invalid agentId/appId "+agentId+" "+appId);
                }
            }
            
            // The queued cache value has the form NAME_value. For example
            // "GENERATE_THREAD_DUMP_42" gives action id "42", and "NEW_LICENSE_KEY_<key>" gives
            // the new key. The queue entry is removed only after its value has been read.
            if (responseCode.equals(ResponseCode.GENERATE_THREAD_DUMP)) {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", agentId);
                Object cacheValue = APMInsightCacheAPI.getSimpleValue(cacheKey);
                if (cacheValue != null) {
                    String actionId = cacheValue.toString().replace(responseCode.name() + "_", "");
                    responseObj.put("generate.thread.dump", true);
                    responseObj.put("action.id", actionId);
                    AgentResponseQueue.remove(agentId); //For removing respose code as THREAD_DUMP from Cache
                }
            }
            if (responseCode.equals(ResponseCode.NEW_LICENSE_KEY)) {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", agentId);
                Object cacheValue = APMInsightCacheAPI.getSimpleValue(cacheKey);
                if (cacheValue != null) {
                    String newLicenseKey = cacheValue.toString().replace(responseCode.name() + "_", "");
                    responseObj.put("new.license.key", newLicenseKey);
                    AgentResponseQueue.remove(agentId); //For removing respose code as NEW_LICENSE_KEY from Cache
                }
            } else if (Operation.CONNECT.equals(operation) && responseCode.equals(ResponseCode.UNMANAGE_AGENT)) {
              appendConfigInResponse(agentId, null, responseObj);
              responseObj.put("instance-info", getInstanceInfo(agentId));
            }
            responseObj.put("response-code", responseCode.getResponseCode());
            APMInsightLogger.getLogger().log(Level.INFO, "Updating agent response queue for instanceId {0} as {1}", new Object[]{agentId, responseObj});
        }else{
            responseObj.put("response-code", ResponseCode.MANAGE_AGENT);
        }
        responseData.put("result", Boolean.TRUE);
        responseData.put("data", responseObj);
        return responseData;
    }

    /**
     * Replies with HTTP 500 and data {"exception": {"error": class name, "message": message}}.
     */
    public void sendFailureResponse(HttpServletResponse response, Throwable ex) {
        Map responseData = new HashMap();
        responseData.put("exception", getExceptionInfo(ex));
        APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while processing.", ex);
        sendResponse(false, response, responseData);
    }
    
    /**
     * A null capability flag only logs. Otherwise the flag is stored on the instance. A capable
     * agent of a newly created application also sets rumInjectionAllowed on the application, and
     * the mapped snippet is put into both config maps before the reply.
     */
    public void sendResponseWithRumScript(Boolean isRumInjectionPossible, boolean existApp, HttpServletResponse response, Map data, long applicationId, long instanceId) {
        if(isRumInjectionPossible!=null){
            JSONObject instanceConfig = new JSONObject();
            instanceConfig.put("rumInjectionPossible", isRumInjectionPossible);
            InsightUtilApi.updateInstanceConfig(instanceId, instanceConfig);
            if(isRumInjectionPossible) {
                if(!existApp) {
                    JSONObject applicationConfig = new JSONObject();
                    applicationConfig.put("rumInjectionAllowed", true);
                    InsightUtilApi.updateAppConfig(applicationId, applicationConfig);
                }
                String rumScript = InsightUtilApi.getMappedRumScript(applicationId);
                if (data.get("custom_config_info") == null) {
                    data.put("custom_config_info", new HashMap<>());
                }
                if (data.get("config_info") == null) {
                    data.put("config_info", new HashMap<>());
                }
                ((Map) data.get("custom_config_info")).put("webtransaction.rum.snippet", rumScript);
                ((Map) data.get("config_info")).put("webtransaction.rum.snippet", rumScript);
            }
            APMInsightLogger.getLogger().log(Level.SEVERE, "rum autoInjection key " + (isRumInjectionPossible) +" found in request of instance: " + instanceId + " application: " + applicationId);
        }else{
            APMInsightLogger.getLogger().log(Level.SEVERE, "rum autoInjection key not available in request of instance: " + instanceId + " application: " + applicationId);
        }
        
        sendResponse(true, response, data);
    }

    /**
     * success sets both the result flag and the HTTP status: 200 when true, 500 when false.
     */
    public void sendResponse(boolean success, HttpServletResponse response, Object data) {
        APMInsightLogger.getLogger().log(Level.FINE, "sendResponse called with data {0} : {1}", new Object[]{success, data});
        Map responseData = new HashMap();
        responseData.put("result", success);
        response.setStatus(success ? 200 : 500);
        responseData.put("data", data);
        sendResponse(response, responseData);
    }

    /**
     * status-code must be the exact name of an AgentUpgradeStatusCode, or valueOf throws.
     * AGENT_REQUEST returns the download and checksum URLs, and UPDATE_SCHEDULED caches the time
     * from status-message. Then SCHEDULE_CANCELLED clears the status, the two IIS codes go to the
     * IIS store, and every other code (including AGENT_REQUEST and UPDATE_SCHEDULED) is saved as
     * the upgrade status. ERROR_OCCURRED is saved with its message.
     */
    private void handleDownloadUpdate(HttpServletResponse response,long instanceId,Map payLoad) {
      String statusCode = (String) payLoad.get("status-code");
      String type = (String) payLoad.get("type");
      String statusMessage = null;
      Map responseData = null;
      AgentUpgradeStatusCode agentUpgradeStatusCode = AgentUpgradeStatusCode.valueOf(statusCode);
      if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.AGENT_REQUEST)) {
        responseData = new HashMap();
        responseData.put("download_url", InsightUtilApi.getNewAgentDownloadUrl(instanceId,type));
        responseData.put("checksum_url",InsightUtilApi.getAgentCheckSumUrl(type));
      }else if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.ERROR_OCCURRED)){
        statusMessage = (String) payLoad.get("status-message");
      }
      else if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_SCHEDULED)){
        String scheduledTime = (String) payLoad.get("status-message");
        APMInsightUtil.saveUpdateScheduleTimeInCache(instanceId, scheduledTime);
      }
      if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.SCHEDULE_CANCELLED)){
        APMInsightUtil.clearAgentUpgradeStatus(instanceId);
      }else if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_AGENT_DOWNLOAD_SUCCESS)){
        APMInsightUtil.saveIISUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
      }else if(agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_AGENT_UPDATE_FAILED)){
        statusMessage = (String) payLoad.get("status-message");
        APMInsightUtil.saveIISUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
      }
      else APMInsightUtil.saveUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
      sendResponse(true, response, responseData);
    }

    /**
     * Thread locals are cleared before writing. An empty map is written without logging. The
     * status is not set here, so it is whatever an earlier call set, or the container default.
     * OutputStreamWriter uses the platform default charset, and closing it closes the response
     * stream.
     */
    public void sendResponse(HttpServletResponse response, Object responseData) {
        ThreadLocalsPropagator.cleanUp();
        Writer out = null;
        try {
            if (responseData instanceof Map ) {
                if(((Map) responseData).size() > 0) {
                  APMInsightLogger.getLogger().log(Level.INFO, "Data being written - " + JSONValue.toJSONString(responseData));
                }
            }
            else {
              APMInsightLogger.getLogger().log(Level.INFO, "Data being written - " + JSONValue.toJSONString(responseData));
            }
            out = new OutputStreamWriter(response.getOutputStream());
            JSONValue.writeJSONString(responseData, out);
            out.flush();
        } catch (IOException ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "IO Exception occured while sending the response.", ex);
        } finally {
            try {
                if(out !=null ) {
                    out.close();
                }
            } catch (Exception ex) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to close the output stream", ex);
            }
        }
    }

    public Map<String, Object> getInstanceInfo(long instanceId) {
        Map instanceInfo = new HashMap();
        // The numeric instance id is turned back into the mapped key the agent sends as
        // instance_id.
        instanceInfo.put("instanceid", InsightUtilApi.getMappedKeyForInstanceId(instanceId));
        return instanceInfo;
    }

    /**
     * Returns the mapped key under the given name, plus the numeric id under monitor_id.
     */
    public Map<String, Object> getInfoMap(long monitorId,String key){
        Map monitorInfo = new HashMap();
        monitorInfo.put(key, InsightUtilApi.getMappedKeyForInstanceId(monitorId));
        monitorInfo.put("monitor_id", monitorId);
        return monitorInfo;
    }

    public Map<String, Object> getExceptionInfo(Throwable th) {
        Map exInfo = new HashMap();
        exInfo.put("error", th.getClass().getName());
        exInfo.put("message", th.getMessage());
        return exInfo;
    }

    /**
     * A system property overrides the request port. The host is the request's server name, or the
     * property when that name is empty. For example, a request to host h on port 8443 with
     * apminsight.collector.port=443 gives {"port": "443", "host": "h"}.
     */
    public Map<String, Object> getCollectorInfo(String hostName, int port) {
        Map collectorInfo = new HashMap();
        collectorInfo.put("port", System.getProperty("apminsight.collector.port", String.valueOf(port)));
        if (StringUtils.isEmptyString(hostName)) {
            collectorInfo.put("host", System.getProperty("apminsight.collector.host"));
        } else {
            collectorInfo.put("host", hostName);
        }
        return collectorInfo;
    }

    /**
     * The payload is read as a list [start time, end time, data]. With exactly two elements the
     * data becomes an empty JSONArray after a warning. A list shorter than two makes get throw
     * IndexOutOfBoundsException. Element [0] of the result is the data, and element [1] is an
     * OperationContext over the reported window.
     */
    private Object[] processPayload(long instanceId, Object payload) {
        List dataAsList = (List) payload;

        if (dataAsList.size() <= 2) {
            APMInsightLogger.getLogger().warning("No data reported by the agent");
        }
        long reportStartTime = StringUtils.getAsLong(dataAsList.get(0));
        long reportEndTime = StringUtils.getAsLong(dataAsList.get(1));
        Object data = dataAsList.size() > 2 ? dataAsList.get(2) : null;
        data = (data == null) ? new JSONArray() : data; //a missing data element is treated as an empty array
        OperationContext hContext = new OperationContext(reportStartTime, reportEndTime, instanceId);
        return new Object[]{data,hContext};
    }

    /**
     * Suspends the given instance and marks an UNMANAGE event. It then checks or creates a host; a
     * failure there only drops host licensing. A new instance is created, marked as NEW_INSTANCE
     * and returned, and responseData receives its instance-info and config.
     */
    public Long handleAutoScale(Long applicationId, Long instanceId, Map payload, Map responseData) throws Exception {
        long hostId = -1;
        boolean hostLicenseAllowed = false;

        Map connectInfo = (Map) payload.get("agent_info");
        Map environment = (Map) payload.get("environment");
        String hostName = (String) connectInfo.get("hostname");

        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, instanceId);
        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.UNMANAGE);
        try {
            boolean isDocker = isDockerEnvironment(connectInfo);
            Long matchedHostId = ApmInsightMOCreater.checkAndCreateHost(hostName, hostId, isDocker);
            if (matchedHostId != null && matchedHostId > 0L) {
                hostId = matchedHostId;
                hostLicenseAllowed = true;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to check and apply host base license.", e);
        }

        instanceId = createInstanceForApplication(applicationId, payload, responseData, hostId, hostLicenseAllowed);
        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.NEW_INSTANCE);
        return instanceId;
    }

    private long getNonCommunicatingInstanceFromCache(long applicationId, long hostId, long checkTime) {
        // The host-scoped list is used when a host is known, and the application-wide list
        // otherwise. getLeastCommunicatedInstance builds the same key when it fills the list.
        String cacheKey = (hostId > 0L) ? "APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING__" + applicationId + '_' + hostId : "APM_APPID_VS_INSTANCES_NON_COMMUNICATING_" + applicationId;

        // When the application is manually suspended, reused instances are not reactivated.
        boolean manageIns = !(InsightUtilApi.isManuallySuspendedApp(applicationId));

        // The list is drained with RPOP, and getLeastCommunicatedInstance fills it with LPUSH.
        long nonCommunicatingInstance = StringUtils.getAsLong(APMInsightCacheAPI.popFromList(cacheKey, "RPOP"));
        
        boolean isLicenseAvailable = false;
        if (nonCommunicatingInstance > 0) {
            // The license is checked once, before any reuse: first the host license when a host is
            // given, then the account ignoring non-communicating instances. With no license the
            // first popped id is already gone from the list and -1 is returned.
            if (((hostId != -1) && InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostId).equals(ResponseCode.LICENSE_OK)) ){
                isLicenseAvailable = true;
            } else if (InsightUtilApi.getLicenseHandler().isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance().equals(ResponseCode.LICENSE_OK)) {
                isLicenseAvailable = true;
            } else {
                return -1L;
            }
            // Pops continue until an id passes checkForNonCommunicatingInstance. Ids that fail are
            // dropped, and a non-positive value ends the loop. A reused instance loses its server
            // mapping.
            while (nonCommunicatingInstance > 0L) {
                if (checkForNonCommunicatingInstance(nonCommunicatingInstance, checkTime, manageIns)) {
                    InsightUtilApi.removeServerMapping(nonCommunicatingInstance);
                    return nonCommunicatingInstance;
                }
                nonCommunicatingInstance = StringUtils.getAsLong(APMInsightCacheAPI.popFromList(cacheKey, "RPOP"));
            }
        }
        return -1L;
    }

    /**
     * True when the instance last communicated before checkTime and either needs no activation or
     * is activated. False when it communicated recently or its activation fails.
     */
    private boolean checkForNonCommunicatingInstance(long instanceId, long checkTime, boolean manageIns) {
        long nonCommunicatingInstanceLastCommunicatedTime = APMInsightDBUtil.getAgentLastCommunicatedTime(instanceId);
        /*
         * Instance come under this check are the last communicated times of intances under given application that is less than checktime and 0
         */
        if (nonCommunicatingInstanceLastCommunicatedTime < checkTime) {
            if (manageIns && InsightUtilApi.isUnManaged(instanceId)) {
                try {
                    if (!ApmInsightAgentManagerAPI.manageAgents(new Long[]{instanceId})) {
                        return false;
                    }
                    APMInsightLogger.getLogger().log(Level.INFO, "Non-communicating instance - {0} activated.", new Object[]{instanceId});
                    return true;
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Unable to activate APM instance id :: " + instanceId + " :: ", e);
                    return false;//Unable to proceed activation of instance
                }
            }
            return true;
        }
        return false;
    }

    private long getLeastCommunicatedInstance(long applicationId, long hostId) {
        // The window is ten minutes: an instance counts as non-communicating when its last contact
        // is older than now minus 600,000 ms.
        long checkTime = System.currentTimeMillis() - (10 * 60 * 1000);
        long instanceId = getNonCommunicatingInstanceFromCache(applicationId, hostId,checkTime);
        if (instanceId > 0L) {
            return instanceId;
        }
        // On a cache miss, the candidates are the application's instances, narrowed to active ones
        // on the host when a host is given. Those with apdex rows in the last ten minutes are
        // looked up and passed to the filter. The survivors are pushed to the cache for 600
        // seconds and popped through the same path as a cache hit.
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            if (appInfo == null || appInfo.getInstanceCount() <= 0) {
                return instanceId;
            }
            List<Long> applicationInstances = appInfo.getInstanceIdsAsList();
            if (hostId > 0) {
                applicationInstances.retainAll(InsightUtilApi.getActiveInstancesByHostId(hostId));
            }
            if (applicationInstances == null || applicationInstances.isEmpty()) {
                return instanceId;
            }
            Long[] instanceIds = applicationInstances.toArray(new Long[applicationInstances.size()]);
            PartitionContext context = new PartitionContext(applicationId);
            context.setDataTableType(APMDataTableType.INS_APDEX_DATA);
            context.setDataType(DataType.RAW);
            Long leastInterval = System.currentTimeMillis() - (10 * 60 * 1000);
            Long[] timeWindow = new Long[]{leastInterval, System.currentTimeMillis()};
            String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW,context.getApplicationId());
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
            Object[] params = {null, StringUtils.getAsCSV(instanceIds, false), timeWindow[0], timeWindow[1]};
            String query = qC.constructQuery("get.lastcomminication.time.forallins", context, params, null);
            List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            applicationInstances = getfilteredNonCommunicatingInstances(rows, applicationInstances, checkTime);
            if (applicationInstances.size() <= 0) {
                return instanceId;
            } //Add to cache
            String cacheKey = (hostId > 0L) ? "APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING__" + applicationId + '_' + hostId : "APM_APPID_VS_INSTANCES_NON_COMMUNICATING_" + applicationId;
            APMInsightCacheAPI.addToList(cacheKey, "LPUSH", StringUtils.convertToStringArray(applicationInstances.toArray(new Long[applicationInstances.size()])));
            APMInsightCacheAPI.setExpire(cacheKey, 600);
            return getNonCommunicatingInstanceFromCache(applicationId, hostId,checkTime);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while fetching recently used instance.", e);
        }
        return instanceId;
    }

    /**
     * Instances that have rows in the window are removed from the requested list. Each remaining
     * id qualifies when its last contact is before checkTime and either its INSIGHT_INS_CT time is
     * below APM_AUTOSUSPENDED_TIME or it is auto-suspended. If every requested id had rows, only
     * the first row is tested, and its time must be positive and before checkTime.
     */
    private List<Long> getfilteredNonCommunicatingInstances(List<Object[]> fetchedRows, List<Long> requestedIds, long checkTime) {
        List<Long> autoSuspendedInstances = getAutoSuspendedInstanceList();
        long autoSuspendTimeCheck = StringUtils.getAsLong(APMInsightCacheAPI.getSystemValue("APM_AUTOSUSPENDED_TIME"));
        List<Long> filteredResourceIds = new ArrayList();
        if( fetchedRows != null && fetchedRows.size() > 0 && requestedIds != null && requestedIds.size() > 0 ){
            List<Long> fetchedIds = new ArrayList();
            for(Object[] eachRow : fetchedRows){
                fetchedIds.add(StringUtils.getAsLong(eachRow[0]));
            }
            requestedIds.removeAll(fetchedIds);
        }

        if( requestedIds.size() > 0){
           for(Long requestedId : requestedIds){
              long last_commounicated_time = APMInsightDBUtil.getAgentLastCommunicatedTime(requestedId);
              long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", requestedId)));
              if (last_commounicated_time < checkTime && (lastConfDCPersistanceForInstance < autoSuspendTimeCheck || autoSuspendedInstances.contains(requestedId))) {
                filteredResourceIds.add(requestedId);
              }
           }
        }else if( fetchedRows != null && fetchedRows.size() > 0 ){
            Object[] firstRow = fetchedRows.get(0);
            long ct = StringUtils.getAsLong(firstRow[1]);
            if (ct > 0L && ct < checkTime) {
                long requestedId = StringUtils.getAsLong(firstRow[0]);
                long last_commounicated_time = APMInsightDBUtil.getAgentLastCommunicatedTime(requestedId);
                long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", requestedId)));
                if (last_commounicated_time < checkTime && (lastConfDCPersistanceForInstance < autoSuspendTimeCheck || autoSuspendedInstances.contains(requestedId))) {
                    filteredResourceIds.add(requestedId);
                }
            }
        }
        return filteredResourceIds;
    }

    /**
     * The environment is merged into the payload's agent_info map itself, so instance creation
     * sees both. A creation result of -1 throws, and handleConnect turns that into a failure
     * reply. On success, responseData gets instance-info and the new config.
     */
    private long createInstanceForApplication(long applicationId, Map payload, Map responseData, long hostId, boolean applyHostLicense) {
        Map connectInfo = (Map) payload.get("agent_info");
        connectInfo.putAll((Map) payload.get("environment"));
        long instanceId = ApmInsightMOCreater.checkAndCreateInstance(applicationId, connectInfo, hostId, applyHostLicense, isDockerEnvironment(connectInfo));
        if (instanceId == -1L) {
            throw new RuntimeException("Unable to create instance with the connectInfo :: " + connectInfo.toString());
        }
        responseData.put("instance-info", getInstanceInfo(instanceId));
        processEnvironment(instanceId, payload, applicationId);
        updateAndAppendConfig(instanceId, payload, false, responseData);
        return instanceId;
    }

    /**
     * With update false, the agent's config is stored for the instance and custom instrumentation
     * is set up. With update true, nothing is stored, and appendConfigInResponse reloads the saved
     * config because config stays null.
     */
    private void updateAndAppendConfig(long instanceId, Map payload, boolean update, Map responseData) {
        Map agentConfig = (Map) payload.get("custom_config_info");
        Map agentSpecificInfo = (Map) payload.get("agent_specific_info");
        AgentConfigInfo config = null;
        //Instance Config Update
        if (!update) {
            config = APMInsightUtil.createAgentConfig(instanceId, agentConfig, agentSpecificInfo, false);
            if(agentSpecificInfo != null && agentSpecificInfo.containsKey("custom.instrumentation")){
                try {
                    Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
                    String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{applicationId});
                    InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
                    InstanceType type = iInfo.getiType();
                    JSONObject customInstrumentation = new JSONObject();
                    if(type.equals(InstanceType.DOTNET_CORE) || type.equals(InstanceType.DOTNET_AZURE_APP_SERVICE) ){
                        customInstrumentation.put("instrumentation_type", 2L);
                    }else if(type.isJava()){
                        customInstrumentation.put("instrumentation_type", 1L);
                    }
                    // When the application has no instrumentation file path, the agent's
                    // instrumentation becomes the application's. Otherwise the instance copy is
                    // read back with readInstrumentedPackages. Either way it is then stored for
                    // the instance.
                    if (SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) == null) {
                        customInstrumentation.put("custom_instrumentation", agentSpecificInfo.get("custom.instrumentation"));
                        APMInsightUtil.createCustomInstrumentation(applicationId, customInstrumentation);
                    }else{
                        customInstrumentation.put("custom_instrumentation", ApmInsightMOCreater.readInstrumentedPackages(instanceId).get("custom_instrumentation"));
                    }
                    APMInsightUtil.createCustomInstrumentation(instanceId, customInstrumentation);
                }catch (Exception e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update custom instrumentation for the monitor :: "+ instanceId, e);
                }
            }
        }
        appendConfigInResponse(instanceId, config, responseData);
    }

    /**
     * Fills custom_config_info from the config, adds custom.instrumentation for .NET Core, Azure
     * App Service and Java, and builds agent_specific_info with key transactions, skip patterns,
     * groups and tags. config_info is the merge of both maps. Any exception is logged and stops
     * the method, so sections already added stay in the response.
     */
    private void appendConfigInResponse(long instanceId, AgentConfigInfo config, Map responseData) {
        try {
            config = (config != null) ? config : APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
  
            long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            String associatedGroupNames = InsightUtilApi.getMonitorGroupNamesForAppId(applicationId);
            String associatedTagNames = InsightUtilApi.getAssociatedTagNames(applicationId);
            if (responseData.containsKey("custom_config_info")) {
                Map configInfo = (Map) responseData.get("custom_config_info");
                configInfo.putAll(config.getConfigAsMapForAgent());
                responseData.put("custom_config_info", configInfo);
            } else {
                responseData.put("custom_config_info", config.getConfigAsMapForAgent());
            }
            
            InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            InstanceType agentType = iInfo.getiType();
            if(agentType.equals(InstanceType.DOTNET_CORE) || agentType.equals(InstanceType.DOTNET_AZURE_APP_SERVICE) || agentType.isJava()){
                JSONObject configParams = ApmInsightMOCreater.readInstrumentedPackages(instanceId);
                if (configParams != null) {
                    JSONObject instrumentation = (JSONObject) new JSONParser().parse(configParams.get("custom_instrumentation").toString());
                    if (responseData.containsKey("custom_config_info")) {
                        Map configInfo = (Map) responseData.get("custom_config_info");
                        configInfo.put("custom.instrumentation", instrumentation);
                        responseData.put("custom_config_info", configInfo);
                    } else {
                        Map<String, Object> configInfo = new HashMap<>();
                        configInfo.put("custom.instrumentation", instrumentation);
                        responseData.put("custom_config_info", configInfo);
                    }
                }
            }

            if (config.getAgentSpecificInfo() != null) {
                Map agent_specific_config = config.getAgentSpecificInfo().getConfigDetails();
                // Java agents of exactly version 6.2 do not receive show.method.description.
                if(agentType.isJava() && iInfo.getAgentVersion() == 6.2f) {
                    agent_specific_config.remove("show.method.description"); //not sent to Java agents of version 6.2
                }
                agent_specific_config.put("transaction.key.transactions", APMInsightDBUtil.getKeyTxnList(applicationId));

                AgentConfigInfo appConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
                if (appConfig != null && appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns")) {
                    agent_specific_config.put("transaction.skip.patterns", appConfig.getAgentSpecificConfig().get("transaction.skip.patterns"));
                }
                agent_specific_config.put("application.group.name", associatedGroupNames);
                agent_specific_config.put("tags", associatedTagNames);

                responseData.put("agent_specific_info", agent_specific_config);

                // Per-transaction config is added only when the collector name equals the constant
                // checked here and the application has entries.
                if (InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
                    List txnConfig = APMInsightDBUtil.getAllTxnConfigForApp(applicationId);
                    if (txnConfig != null && txnConfig.size() > 0) {
                        responseData.put("transaction_specific_config", txnConfig);
                    }
                }
            }
            // Agent-specific values are merged after the custom ones, so a key present in both
            // maps ends up with the agent-specific value in config_info.
            if (responseData.size() > 0) {
                Map completeConfigInfo = new HashMap();
                if (responseData.get("custom_config_info") != null) {
                    completeConfigInfo.putAll((Map)responseData.get("custom_config_info"));
                }
                if (responseData.get("agent_specific_info") != null) {
                    completeConfigInfo.putAll((Map)responseData.get("agent_specific_info"));
                }
                if (!completeConfigInfo.isEmpty()) {
                    responseData.put("config_info", completeConfigInfo);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to append configuration for instance :: " + instanceId, e);
        }
    }

    /**
     * If the instance info cannot be loaded, the failure is logged and no limits are added.
     */
    private void checkAndAppendMetricLimit(long instanceId, Map responseData) {
        try {
            InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            if (instanceInfo != null) {
                checkAndAppendMetricLimit(instanceInfo, responseData);
            }else{
                APMInsightLogger.getLogger().log(Level.WARNING, "Unable to get instance info :: {0}", new Object[]{instanceId});
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get instance info :: {0}", new Object[]{instanceId});
        }
    }
    private void checkAndAppendMetricLimit(InstanceInfo instanceInfo, Map responseData) {
        try {
            JSONObject metrics = new JSONObject();
            // Host-licensed instances get half the metric buckets: 125, 250 and 50 against 250,
            // 500 and 100. The trace store is 30 in both cases. The values overwrite the same keys
            // in an existing custom_config_info.
            if (instanceInfo.isHostLicense()) {
                metrics.put("metricstore.metric.bucket.size", 125);
                metrics.put("metricstore.dbmetric.bucket.size", 250);
                metrics.put("metricstore.bgmetric.bucket.size", 50);
                metrics.put("transaction.tracestore.size", 30);
            } else {
                metrics.put("metricstore.metric.bucket.size", 250);
                metrics.put("metricstore.dbmetric.bucket.size", 500);
                metrics.put("metricstore.bgmetric.bucket.size", 100);
                metrics.put("transaction.tracestore.size", 30);
            }
            if (responseData.containsKey("custom_config_info")) {
                Map configInfo = (Map) responseData.get("custom_config_info");
                configInfo.putAll(metrics);
            } else {
                responseData.put("custom_config_info", metrics);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to append metric limit", e);
        }
    }

    private void updateInstanceAttributes(long instanceId, long applicationId, Map connectInfo, Map environment, boolean newInstance) {
        // Only existing instances are updated. The IP may arrive as a JSON array or as an
        // HTML-escaped JSON string; if parsing fails, the error is logged and ipAddress stays
        // null. hostname, port and agent.version must be present, or toString throws outside any
        // catch.
        if (instanceId != -1 && !newInstance) {
            JSONArray ipAddress = null;
            Object ipObj = environment.get("IP");
            if (ipObj != null) {
                try {
                    if (ipObj instanceof JSONArray) {
                        ipAddress = (JSONArray) ipObj;
                    } else {
                        String ipStr = (String) ipObj;
                        ipStr = InsightUtilApi.unescapeHTMLContent(ipStr);
                        ipAddress = (JSONArray) new JSONParser().parse(ipStr);
                    }
                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't parse IP Address - " + ipObj, ex);
                }
            }
            if(connectInfo.get("service.version") != null ) {
              APMInsightUtil.updateInstanceDetails(instanceId, connectInfo.get("hostname").toString(), connectInfo.get("port").toString(), connectInfo.get("agent.version").toString(),
                                                 (environment.get("MachineName") != null) ? (String) environment.get("MachineName") : "", StringUtils.getAsCSV(ipAddress, false),(connectInfo.get("service.version") != null) ? (String)connectInfo.get("service.version") : "");
            }
            else{
              APMInsightUtil.updateInstanceDetails(instanceId, connectInfo.get("hostname").toString(), connectInfo.get("port").toString(), connectInfo.get("agent.version").toString(),
                                                   (environment.get("MachineName") != null) ? (String) environment.get("MachineName") : "", StringUtils.getAsCSV(ipAddress, false),"");
            }
            // The environment type is updated from host.type.
            InsightUtilApi.checkandUpdateEnv(instanceId, (String) connectInfo.get("host.type"));
        }
    }

    /**
     * The environment is serialized once. The plain copy goes to setEnvironment as the cache
     * value, while the database copy is encrypted and SQL-escaped. A vulnerable-jar scan is stored
     * with it. The add query is used when no environment is stored yet, and the update query
     * otherwise. Errors are only logged.
     */
    private void processEnvironment(long instanceId, Map payload, long applicationId) {
        try {
            Map curEnvironment = (Map) payload.get("environment");
            VulnerabilityScanner vs = new VulnerabilityScanner(curEnvironment, applicationId, instanceId);
            String context = JSONValue.toJSONString(curEnvironment);
            String contextRedis = context;
            context = InsightUtilApi.getEncryptedValue(instanceId, context);
            context = EscapeUtil.escSplCharsAsSQL(context);
            APMInsightLogger.getLogger().log(Level.INFO, "The agent environment is "+curEnvironment);
            String oldEnvironment = APMInsightUtil.getAgentEnvironment(instanceId);
            if (StringUtils.isEmptyString(oldEnvironment)) {
                Object[] params = new Object[]{instanceId, context, JSONValue.toJSONString(new HashMap()),
                        vs.scanAndGetVulnerableJars()};
                APMInsightDBUtil.setEnvironment("add.application.details",params, contextRedis,instanceId);
                } else {
                if (!oldEnvironment.equals(curEnvironment)) {
                    Object[] params = new Object[]{context, JSONValue.toJSONString(new HashMap()),
                            vs.scanAndGetVulnerableJars(), instanceId};
                    APMInsightDBUtil.setEnvironment("update.application.details", params, contextRedis, instanceId);
                }
            }

        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating application details", ex);
        }
    }

    /**
     * A known key is kept only when connect info is given and the stored host and port match it.
     * For example, id 12 stored as web1:8080 is rejected (-1) for a connect from web1:8081. An
     * unknown key with connect info falls back to matching an existing instance, which is skipped
     * at 100 or more connects in the minute.
     */
    private long getMappedInstanceId(String agentIdKey, Map connectionInfo, int connectRequestCount) {
        long instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey); //unknown key gives -1
        if (instanceId != -1 && connectionInfo != null) {
            try {
                InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
                instanceId = iInfo != null && iInfo.getHost().equals(connectionInfo.get("hostname")) && iInfo.getPort() == StringUtils.getAsInteger(connectionInfo.get("port")) ? instanceId : -1;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking mapped instance id from same source or not.", e);
            }
        }else if(instanceId == -1 && connectionInfo != null){
            long applicationId = StringUtils.getAsLong(ApmInsightMOCreater.isExistingApplication(connectionInfo));
            if (applicationId != -1 && connectRequestCount < 100) {
                instanceId = ApmInsightMOCreater.isExistingInstance(applicationId, connectionInfo);
            }if (connectRequestCount >= 100) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Skipped to check already existing instance");
            }
        }
        return instanceId;
    }
    /**
     * Only LICENSE_INSTANCES_EXCEEDED is recorded, as "hostname:port" mapped to the request time
     * in the per-user LICENSE_EXCEEDED map. Other codes do nothing.
     */
    private void checkAndhandleLicenseExceeded(ResponseCode resCode, Map connectInfo) {        if (resCode.equals(ResponseCode.LICENSE_INSTANCES_EXCEEDED)) {
        String instanceName = connectInfo.get("hostname") + ":" + connectInfo.get("port");
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("LICENSE_EXCEEDED");
        String requestTime = String.valueOf(System.currentTimeMillis());
        APMInsightCacheAPI.addToMap(cacheKey, instanceName, requestTime);
    }
    }

    /**
     * Reuse applies only when autoscale is supported for the application and host type, and either
     * the collector name matches the checked constant or account-level autoscale is on. Docker or
     * host-licensed agents limit the search to their host's instances; if the host id lookup
     * fails, the search covers the whole application.
     */
    private long handleAutoScaleCase(long applicationId, Map payload, boolean isDockerEnv) {
        Map connectInfo = (Map) payload.get("agent_info");
        String type = (String) connectInfo.get("host.type");
        long hostId = -1L;
        if (applicationId != -1L && InsightUtilApi.isAutoScaleSupported(applicationId, type) && (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) || InsightUtilApi.isAccountLevelAutoscaleEnabled())) {
            if(isDockerEnv || (connectInfo.containsKey("hostlicense.apply") && (boolean)connectInfo.get("hostlicense.apply")) ){
                String hostName = (String) connectInfo.get("hostname");
               try {
                   hostId = InsightUtilApi.getHostIdByName(hostName);
               }catch (Exception e) {
                  APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to fetch hostId for hostname :: " + hostName, e);
              }
            }
            return getLeastCommunicatedInstance(applicationId, hostId);
        }
        return -1L;
    }

    /**
     * host.type equal to "docker", in any letter case, marks a container agent.
     */
    private boolean isDockerEnvironment(Map connectInfo) {
        if (connectInfo != null && connectInfo.containsKey("host.type")) {
            String container = (String) connectInfo.get("host.type");
            if (!StringUtils.isEmptyString(container) && container.equalsIgnoreCase("docker")) {
                return true;
            }
        }
        return false;
    }

    private void checkTLSVersion(HttpServletRequest request, Long applicationId, String instanceId){
        // The TLS version comes from the servlet container's request attribute, or from the
        // lb_ssl_version header set in front of it. With neither, no tracking happens.
        Object tlsversion = request.getAttribute("org.apache.tomcat.util.net.secure_protocol_version");
        tlsversion = tlsversion!=null ? tlsversion : request.getHeader("lb_ssl_version");
        if(tlsversion!=null){
            checkTLSVersion((String)tlsversion, applicationId, instanceId);
        }
    }
    
    /**
     * The version number starts after the first four characters. For example "TLSv1.2" gives 1.2,
     * which clears the warning for the instance, and "TLSv1.1" gives 1.1, which records it. The
     * per-user map holds instance id to application id, and the system map holds each user's count
     * of such instances. Removing the last instance drops the user entry.
     */
    private void checkTLSVersion(String tlsVersion, Long applicationId, String instanceId){
        Long userId = InsightUtilApi.getActualUserId();
        String user = userId.toString();
        String appId = applicationId.toString();
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS");
        Map<String, String> instanceIdMap = APMInsightCacheAPI.getMap(cacheKey);
        Map<String, String> userIdMap = APMInsightCacheAPI.getSystemMap("APM_TLS_VERSION_WARNING_USER_IDS");
        if (StringUtils.getAsDouble(tlsVersion.substring(4)) >= 1.2) {
            if (instanceIdMap != null && instanceIdMap.size() > 0 && instanceIdMap.containsKey(instanceId)) {
                if (instanceIdMap.size() == 1) {
                    APMInsightCacheAPI.removeFromCache(cacheKey);
                    APMInsightCacheAPI.removeFromSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", new String[]{user});
                } else {
                    APMInsightCacheAPI.removeFromMap(cacheKey, new String[]{instanceId});
                    Integer instanceCount = Integer.parseInt(userIdMap.get(user)) - 1;
                    userIdMap.put(user,instanceCount.toString());
                    APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", userIdMap);
                }
            }
        } else {
            if (instanceIdMap != null && instanceIdMap.size() > 0 && !instanceIdMap.containsKey(instanceId)) {
                instanceIdMap.put(instanceId, appId);
                APMInsightCacheAPI.updateMap(cacheKey,instanceIdMap);
                Integer instanceCount = Integer.parseInt(userIdMap.get(user)) + 1;
                userIdMap.put(user,instanceCount.toString());
                APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS",userIdMap);
            } else if (instanceIdMap == null || instanceIdMap.size() == 0) {
                APMInsightCacheAPI.addToMap(cacheKey, instanceId, appId);
                if (userIdMap != null && userIdMap.size() > 0 && !userIdMap.containsKey(user)) {
                    userIdMap.put(user, "1");
                    APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", userIdMap);
                } else if (userIdMap == null || userIdMap.size() == 0) {
                    APMInsightCacheAPI.addToSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", user,"1");
                }
            }
        }
    }

  /**
   * Collection time is floored to the minute by long division; for example 125000 ms becomes
   * 120000. A -1 application id is looked up from the instance. The instance and then the
   * application are marked UP only when their cached status is NOTAVAILABLE.
   */
  private void checkAndUpdateMonitorStatus(Long applicationId, Long instanceId, Long collectionTime) {
    try {
      collectionTime = (long) Math.floor(((collectionTime)/60000)*60*1000);
      applicationId = (applicationId>-1) ? applicationId : APMInsightDBUtil.getAppIdForInsId(instanceId);
      if (instanceId > -1 && (InsightUtilApi.getMonitorCurrentStatusFromRedis(instanceId) == AvailabilityState.NOTAVAILABLE.getNumericalForm())) {
        InsightUtilApi.updateMonitorStatusInCass(applicationId,instanceId, ResourceType.INSTANCE, collectionTime);
        APMInsightLogger.getLogger().log(Level.INFO,"Status of instance - {0} is changed to UP", new Object[]{instanceId});
      }
      if (InsightUtilApi.getMonitorCurrentStatusFromRedis(applicationId) == AvailabilityState.NOTAVAILABLE.getNumericalForm()) {
        InsightUtilApi.updateMonitorStatusInCass(applicationId,applicationId,ResourceType.APPLICATION,collectionTime);
        APMInsightLogger.getLogger().log(Level.INFO,"Status of application - {0} is changed to UP", new Object[]{applicationId});
      }
    }
    catch (Exception e){
      APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while changing monitor status to AVAILABLE.", e);
    }
  }

    /**
     * Counts connects per user in one-minute buckets. For example 125000 ms falls into the 120000
     * bucket. Each key expires 300 seconds after its last increment.
     */
    public static void incrementConnectRequestCount(Long timeOfRequest){
        timeOfRequest = (long)(Math.floor(timeOfRequest/60000)*60*1000);
        String countCacheKey = APMInsightCacheAPI.getCacheKeyWithId((APMInsightCacheAPI.getCacheKeyWithUserId("APM_ARH_CONNECT_COUNT")), timeOfRequest);
        APMInsightCacheAPI.incrementValue(countCacheKey);
        APMInsightCacheAPI.setExpire(countCacheKey, 300);
    }

    /**
     * Reads the current minute's bucket for this user. The value is compared against 100 in
     * getMappedInstanceId and handleConnect.
     */
    private static int getConnectRequestCount(Long timeOfRequest){
        timeOfRequest = (long)(Math.floor(timeOfRequest/60000)*60*1000);
        String countCacheKey = APMInsightCacheAPI.getCacheKeyWithId((APMInsightCacheAPI.getCacheKeyWithUserId("APM_ARH_CONNECT_COUNT")), timeOfRequest);
        return StringUtils.getAsInteger(APMInsightCacheAPI.getSimpleValue(countCacheKey));
    }

    /**
     * Returns the auto-suspended instance ids as Longs, read from the keys of the cached per-user
     * map. When that map is empty, the ids are loaded from the database and cached. An empty
     * database result is not cached, so it is queried again on the next call.
     */
    private static List getAutoSuspendedInstanceList() {
        Map<String, String> autoSuspendedInstancesFromCache = null;
        try {
            autoSuspendedInstancesFromCache = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES")); // Cached auto suspended instances
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception thrown while fetching auto suspended instances list.", e);
        }
        autoSuspendedInstancesFromCache = (autoSuspendedInstancesFromCache == null) ? new HashMap() : autoSuspendedInstancesFromCache;
        List<Long> autoSuspendedInstances = new ArrayList<>();
        if (autoSuspendedInstancesFromCache.isEmpty()) {
            autoSuspendedInstances = InsightUtilApi.getAutoSuspendedInstanceListFromDB(); //To Fetch auto suspended instance list for user - APM instances and cache it.
            if ( (autoSuspendedInstances != null) && (!autoSuspendedInstances.isEmpty()) ) {
                for (Long instanceId : autoSuspendedInstances) {
                    autoSuspendedInstancesFromCache.put(String.valueOf(instanceId), String.valueOf(true));
                }
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"), autoSuspendedInstancesFromCache);
            }
        } else {
            autoSuspendedInstances = autoSuspendedInstancesFromCache.keySet().stream().map(instanceId -> StringUtils.getAsLong(instanceId)).collect(Collectors.toList());
        }
        return autoSuspendedInstances;
    }
}
