package com.calvodex.apminsight;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.calvodex.apminsight.client.servlets.APMInsightAPIServlet;
import com.calvodex.apminsight.client.servlets.APMInsightConnectionServlet;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;
import org.mockito.ArgumentCaptor;

/**
 * What tests need to act as an agent (create a monitor behind the licence check, post to /arh) and as a user of
 * the JSON API (/api).
 */
public class TestAgent {

    /**
     * Creates the application (of the agent type) and its instance on host:port, with the code a connect runs
     * after the licence check.
     *
     * @return the instance id
     */
    public static long createInstance(String applicationName, String agentType, String host, int port) {
        // The same fields an agent sends in agent_info on connect.
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("application.name", applicationName);
        connectInfo.put("application.type", agentType);
        connectInfo.put("hostname", host);
        connectInfo.put("port", port);
        connectInfo.put("agent.version", "6.6");
        long applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
        long instanceId = ApmInsightMOCreater.checkAndCreateInstance(applicationId, connectInfo, -1L, false, false);
        // The first map becomes the custom config returned to the agent on a later connect, where
        // the connect test reads transaction.trace.enabled.
        APMInsightUtil.createAgentConfig(instanceId, Map.of("transaction.trace.enabled", true), Map.of("memleak.detection.enabled", "false"), false);
        return instanceId;
    }

    /**
     * Agents address an instance by this mapped key, never by its numeric id.
     */
    public static String keyOf(long resourceId) {
        return InsightUtilApi.getMappedKeyForInstanceId(resourceId);
    }

    /**
     * Supports blocking reads only: isReady is always true and the listener is ignored. read
     * returns -1 once the bytes are used up.
     */
    private static ServletInputStream stream(String body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        return new ServletInputStream() {
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
            public int read() { return in.read(); }
        };
    }

    /**
     * Posts the body to /arh/&lt;operation&gt; with the parameters, as an agent does.
     *
     * @return [the response status, the answer (parsed JSON) or null]
     */
    public static Object[] postToCollector(String operation, Map<String, String> params, String body) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn("/arh/" + operation);
        // Parameters not in params are unstubbed and so return null, as in a request without them.
        params.forEach((name, value) -> when(request.getParameter(name)).thenReturn(value));
        // Null when there are no parameters, as a servlet container gives. The order follows the
        // map's iteration order.
        when(request.getQueryString()).thenReturn(params.isEmpty() ? null : String.join("&", params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()));
        when(request.getInputStream()).thenReturn(stream(body));
        when(request.getServerName()).thenReturn("localhost");
        HttpServletResponse response = mock(HttpServletResponse.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
            public void write(int b) { out.write(b); }
        });
        when(request.getMethod()).thenReturn("POST");
        new APMInsightConnectionServlet().service(request, response);
        ArgumentCaptor<Integer> status = ArgumentCaptor.forClass(Integer.class);
        // Fails if the servlet sets a status more than once. If none was set, the servlet default
        // of 200 is assumed.
        org.mockito.Mockito.verify(response, org.mockito.Mockito.atMost(1)).setStatus(status.capture());
        // An empty response body gives null instead of a parse of "".
        return new Object[]{status.getAllValues().isEmpty() ? 200 : status.getValue(), out.size() == 0 ? null : JSONValue.parse(out.toString(StandardCharsets.UTF_8))};
    }

    /**
     * Sends a report of the instance: [startTime, endTime, records].
     */
    public static void report(long instanceId, String operation, long startTime, long endTime, String records) throws Exception {
        // The collector body is a JSON array [start, end, records], so records must itself be a
        // JSON array.
        postToCollector(operation, Map.of("instance_id", keyOf(instanceId)), "[" + startTime + ", " + endTime + ", " + records + "]");
    }

    /**
     * Calls the JSON API as a user does: GET (or POST with the body when it is not null) of the URI, with the
     * args as the repeated parameter "arg".
     *
     * @return [the response status, the answer (parsed JSON)]
     */
    public static Object[] callApi(String uri, String body, String... args) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn("/api");
        // The uri must start with "/api"; the rest becomes the path info.
        when(request.getPathInfo()).thenReturn(uri.substring("/api".length()));
        // Null when there are no args, as for a request without the parameter.
        when(request.getParameterValues("arg")).thenReturn(args.length == 0 ? null : args);
        when(request.getContentType()).thenReturn("application/json");
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader(body == null ? "" : body)));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(out));
        // The method follows from the body: null means GET, anything else POST.
        when(request.getMethod()).thenReturn(body == null ? "GET" : "POST");
        new APMInsightAPIServlet().service(request, response);
        ArgumentCaptor<Integer> status = ArgumentCaptor.forClass(Integer.class);
        org.mockito.Mockito.verify(response, org.mockito.Mockito.atMost(1)).setStatus(status.capture());
        return new Object[]{status.getAllValues().isEmpty() ? 200 : status.getValue(), JSONValue.parse(out.toString())};
    }

    public static List<Object[]> rows(String sql) throws Exception {
        return SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }
}
