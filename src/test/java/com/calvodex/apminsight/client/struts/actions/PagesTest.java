/*
 * Runs the Struts page actions outside a container, against data that ShopData.create loads once
 * for the class. The request helper builds a Mockito request whose parameters come from name,
 * value pairs and whose setAttribute and getAttribute share one map, so anything an action stores
 * can be read back. The run helper wraps that request with a mock mapping that dispatches on the
 * method parameter and turns every forward name into a JSP path. Each test then checks the forward
 * and the request attributes the action set, or, for exports, what it wrote to the response.
 * Instances made with TestAgent.createInstance supply resources that have no Shop data.
 */
package com.calvodex.apminsight.client.struts.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.client.struts.actionhelpers.TraceActionHelper;
import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.HashInfo;
import com.calvodex.apminsight.client.struts.bean.JvmInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages (*.do), run the way Struts runs them: execute of the action with the mapping's "method" parameter,
 * for a signed-in session, on the data of the Shop application.
 */
public class PagesTest {

    @BeforeClass
    public static void shop() throws Exception {
        // Runs once before any test in the class. The instance counts, response-time counts and
        // collector figures asserted below all come from this data.
        ShopData.create();
    }

    /**
     * A request for the action method, with the parameters (name, value, ...), whose attributes are kept.
     */
    static HttpServletRequest request(String method, Object... params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        // The session reports a reload period of 300, and getSession(false) returns it, so the
        // actions find an existing session and never create one.
        when(session.getAttribute("customreloadperiod")).thenReturn("300");
        when(request.getSession(false)).thenReturn(session);
        when(request.getParameter("method")).thenReturn(method);
        // Parameters come in name, value pairs, and each value goes through String.valueOf, so ids
        // given as numbers reach the action as decimal text. An odd number of arguments fails with
        // ArrayIndexOutOfBoundsException, and parameters not named here read as null, Mockito's
        // default.
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter((String) params[i])).thenReturn(String.valueOf(params[i + 1]));
        }
        // setAttribute puts into this map and getAttribute reads from it. A later setAttribute
        // with the same name replaces the earlier value, and a name never set reads as null.
        Map<String, Object> attributes = new HashMap<>();
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        return request;
    }

    static ActionForward run(Action action, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionMapping mapping = mock(ActionMapping.class);
        // Returning "method" tells the action which request parameter names the method to run.
        when(mapping.getParameter()).thenReturn("method");
        // Any forward name resolves to a non-redirecting ActionForward of that name with path
        // /WEB-INF/jsp/<name>.jsp. Tests therefore check getName for forwards taken from the
        // mapping and getPath for paths the action builds itself.
        when(mapping.findForward(anyString())).thenAnswer(call -> new ActionForward(call.getArgument(0), "/WEB-INF/jsp/" + call.getArgument(0) + ".jsp", false));
        // execute is called without an action form.
        return action.execute(mapping, null, request, response);
    }

    /**
     * Passes a bare mock response, for actions whose response is never inspected.
     */
    static ActionForward run(Action action, HttpServletRequest request) throws Exception {
        return run(action, request, mock(HttpServletResponse.class));
    }

    static Object[] rowOf(HttpServletRequest request, long resourceId) {
        // Each row of resourceList holds an ApplicationInfo or an InstanceInfo at index 1; any
        // other type there fails the cast.
        for (Object[] row : (List<Object[]>) request.getAttribute("resourceList")) {
            long id = row[1] instanceof ApplicationInfo ? ((ApplicationInfo) row[1]).getApplicationId() : ((InstanceInfo) row[1]).getInstanceId();
            if (id == resourceId) {
                return row;
            }
        }
        // No row carried the id, so the test fails with the id in the message.
        throw new AssertionError("no row of " + resourceId);
    }

    @Test
    public void homeListsApplicationsAndInstances() throws Exception {
        // A fresh instance with no recorded data shows how a resource without data is listed.
        long deskInstance = TestAgent.createInstance("UiDesk", "JAVA", "desk1", 7001);
        HttpServletRequest request = request("fetchAllApplications");
        // The forward's path is ApmInsight.Home, not a JSP path built by the mocked mapping.
        assertEquals("ApmInsight.Home", run(new HomeAction(), request).getPath());
        Object[] shop = rowOf(request, ShopData.applicationId);
        assertEquals(0.924, ((ApdexInfo) shop[2]).getApdex(), 0.0001);
        // The application's count is the sum of its instances' counts checked below: 46*2*30 +
        // 46*30 = 2760 + 1380 = 4140 = 46*3*30.
        assertEquals(46 * 3 * 30, ((RTInfo) shop[3]).getCount());
        assertEquals(ResourceType.APPLICATION, ((HashInfo) shop[4]).getScope());
        Object[] desk = rowOf(request, APMInsightDBUtil.getAppIdForInsId(deskInstance));
        // A resource with no data has no apdex entry, and its hash scope is the instance itself,
        // with the instance's id.
        assertNull(desk[2]);
        assertEquals(ResourceType.INSTANCE, ((HashInfo) desk[4]).getScope());
        assertEquals(deskInstance, ((HashInfo) desk[4]).getScopeId());

        request = request("fetchAllInstances");
        // Marking the request as Ajax makes the action answer with the mocked home JSP path plus
        // showHeader=true instead of a page name.
        when(request.getHeader("X-Requested-With")).thenReturn("XMLHttpRequest");
        assertEquals("/WEB-INF/jsp/home.jsp?showHeader=true", run(new HomeAction(), request).getPath());
        assertEquals(46 * 2 * 30, ((RTInfo) rowOf(request, ShopData.instanceId)[3]).getCount());
        assertEquals(46 * 30, ((RTInfo) rowOf(request, ShopData.otherInstanceId)[3]).getCount());

        assertEquals("ApmInsight.NewMonitor", run(new HomeAction(), request("viewNewMonitorPage")).getPath());
    }

    @Test
    public void overviewOfApplicationAndInstance() throws Exception {
        HttpServletRequest request = request("showDetails", "resourceId", ShopData.applicationId, "scope", "APPLICATION");
        assertEquals("ApmInsight.Details", run(new OverviewAction(), request).getPath());
        // The application's details enable the JVM tab and report its two instances.
        assertEquals(true, request.getAttribute("showJvm"));
        assertEquals(2, ((ApplicationInfo) request.getAttribute("appInfo")).getInstanceCount());

        request = request("showOverviewGraphs", "resourceId", ShopData.applicationId, "scope", "APPLICATION");
        assertEquals("showOverviewGraphs", run(new OverviewAction(), request).getName());
        // The graph data is a string, and the check only looks for the value 138.0 in it.
        assertTrue(((String) request.getAttribute("throughputGraphData")).contains("138.0"));

        // With showOverviewInfo true, the instance list returns that instance's info and response
        // times, a count of 46*2*30 = 2760.
        request = request("showInstancesList", "resourceId", ShopData.instanceId, "scope", "INSTANCE", "showOverviewInfo", "true");
        assertEquals("showInstancesList", run(new OverviewAction(), request).getName());
        assertEquals(ShopData.instanceId, ((InstanceInfo) request.getAttribute("instanceInfo")).getInstanceId());
        assertEquals(46 * 2 * 30, ((RTInfo) request.getAttribute("rtValues")).getCount());

        request = request("showActionsMenu", "resourceId", ShopData.instanceId, "scope", "INSTANCE");
        assertEquals("showActionsMenu", run(new OverviewAction(), request).getName());
        assertEquals(5, ((List<?>) request.getAttribute("actionsMenuList")).size());

        request = request("showRecentThings", "resourceId", ShopData.instanceId, "scope", "INSTANCE");
        // The forward name differs from the method name: showRecentThings forwards to
        // showRecentTracesAndErrors.
        assertEquals("showRecentTracesAndErrors", run(new OverviewAction(), request).getName());
        // st holds two slowest traces, and the first row holds 6200 at index 4.
        List<Object[]> slowest = (List<Object[]>) request.getAttribute("st");
        assertEquals(2, slowest.size());
        assertEquals(6200L, ((Number) slowest.get(0)[4]).longValue());
        assertEquals(1, ((List<?>) request.getAttribute("errors")).size());
        assertEquals(2, ((List<?>) request.getAttribute("mostTimeConsuming")).size());
        // A RequestInfo with only scope and application id set is enough for getTraces, which
        // returns both slow traces under a limit of 5.
        RequestInfo noPartition = new RequestInfo();
        noPartition.setScope(ResourceType.APPLICATION);
        noPartition.setApplicationId(ShopData.applicationId);
        assertEquals(2, TraceActionHelper.getTraces(ShopData.applicationId, noPartition, 5, TraceActionHelper.TraceType.SLOW_TRANSACTION).size());

        // An unknown application id makes showDetails throw IllegalArgumentException out of
        // execute, with the id in its message.
        try {
            run(new OverviewAction(), request("showDetails", "resourceId", 987654, "scope", "APPLICATION"));
            fail("details of an unknown application");
        } catch (IllegalArgumentException e) {
            assertEquals("No application with the id 987654", e.getMessage());
        }
    }

    @Test
    public void jvmTabOfApplication() throws Exception {
        // tab jvm with view TableView sends the overview to the jvmTemplate forward. It gives two
        // metric rows, the first holding 20.0 at index 2.
        HttpServletRequest request = request("showOverviewInfo", "resourceId", ShopData.applicationId, "scope", "APPLICATION", "tab", "jvm", "view", "TableView");
        assertEquals("jvmTemplate", run(new JvmAction(), request).getName());
        List<Object[]> metrics = (List<Object[]>) request.getAttribute("jvmMetrics");
        assertEquals(2, metrics.size());
        assertEquals(20.0, ((Number) metrics.get(0)[2]).doubleValue(), 0.001);

        // Sorting by CollectionCount puts G1 Young Generation first, with a count of 9*30*2 = 540,
        // ahead of G1 Old Generation.
        request = request("showGCInfo", "resourceId", ShopData.applicationId, "scope", "APPLICATION", "tab", "jvm", "view", "TableView", "sortBy", "CollectionCount");
        run(new JvmAction(), request);
        List<Object[]> collectors = (List<Object[]>) request.getAttribute("garbageCollectors");
        assertEquals("G1 Young Generation", collectors.get(0)[0]);
        assertEquals(9L * 30 * 2, ((Number) collectors.get(0)[1]).longValue());
        assertEquals("G1 Old Generation", collectors.get(1)[0]);

        // resourceToLoadId names the collector whose graphs or raw data are shown, here G1 Old
        // Generation of one instance.
        request = request("showGCGraphs", "resourceId", ShopData.instanceId, "scope", "INSTANCE", "tab", "jvm", "resourceToLoadId", "G1 Old Generation");
        assertEquals("showGCGraphs", run(new JvmAction(), request).getName());
        assertTrue(((String) request.getAttribute("currentCollectionsTime")).contains("150.0"));
        request = request("showGCRawData", "resourceId", ShopData.instanceId, "scope", "INSTANCE", "tab", "jvm", "resourceToLoadId", "G1 Old Generation", "showRawData", "true");
        run(new JvmAction(), request);
        List<Object[]> rawData = (List<Object[]>) request.getAttribute("rawData");
        // Thirty raw rows come back, and the last one names the collector at index 3.
        assertEquals(30, rawData.size());
        assertEquals("G1 Old Generation", rawData.get(29)[3]);

        request = request("showThreadsInfo", "resourceId", ShopData.applicationId, "scope", "APPLICATION", "tab", "jvm", "view", "TableView");
        run(new JvmAction(), request);
        assertEquals(2, ((List<?>) request.getAttribute("threads")).size());

        // Without resourceToLoadId, the JVM configuration page lists both instances and loads
        // ShopData.instanceId, whose Java version is 17.0.9.
        request = request("showJVMConfigInfo", "resourceId", ShopData.applicationId, "scope", "APPLICATION", "tab", "jvm");
        run(new JvmAction(), request);
        assertEquals(2, ((List<?>) request.getAttribute("jvmInstances")).size());
        assertEquals(ShopData.instanceId, ((JvmInfo) request.getAttribute("jvmInfoValues")).getInstanceId());
        assertEquals("17.0.9", ((JvmInfo) request.getAttribute("jvmInfoValues")).getJavaVersion());
        // With resourceToLoadId set to the other instance, the id is echoed into the request
        // attributes and no JVM info is loaded.
        request = request("showJVMConfigInfo", "resourceId", ShopData.applicationId, "scope", "APPLICATION", "tab", "jvm", "resourceToLoadId", ShopData.otherInstanceId);
        run(new JvmAction(), request);
        assertEquals(ShopData.otherInstanceId, request.getAttribute("resourceToLoadId"));
        assertNull(request.getAttribute("jvmInfoValues"));
        // For a NODEJS instance, the list of JVM instances is empty and no JVM info is loaded.
        request = request("showJVMConfigInfo", "resourceId", TestAgent.createInstance("UiNode", "NODEJS", "node1", 7002), "scope", "INSTANCE", "tab", "jvm");
        run(new JvmAction(), request);
        assertTrue(((List<?>) request.getAttribute("jvmInstances")).isEmpty());
        assertNull(request.getAttribute("jvmInfoValues"));
    }

    @Test
    public void pageExportedAsPdfAndHtml() throws Exception {
        // The page's HTML comes in the data parameter and is rendered in the format exportAs
        // names. The tab value names both the file and the title.
        HttpServletRequest request = request("exportPage", "tab", "Overview", "twID", 0, "exportAs", "pdf", "data", "<h1>Shop</h1><table><tr><th>Apdex</th><td>0.92</td></tr></table>");
        HttpServletResponse response = mock(HttpServletResponse.class);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The stream copies each byte into pdf so the document can be read after execute returns.
        // isReady and setWriteListener are only the non-blocking hooks that ServletOutputStream
        // requires.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
            public void write(int b) { pdf.write(b); }
        });
        // The export writes straight to the response, so execute returns no forward.
        assertNull(run(new ReportAction(), request, response));
        verify(response).setContentType("application/pdf");
        verify(response).setHeader("Content-Disposition", "attachment; filename=APM_Insight_Overview.pdf");
        // A PDF export goes through the output stream only and never requests the writer.
        verify(response, never()).getWriter();
        // Every PDF begins with %PDF-, which is enough to tell that the bytes form a PDF.
        assertTrue(pdf.toString().startsWith("%PDF-"));

        request = request("exportPage", "tab", "Overview", "twID", 1, "exportAs", "html", "data", "<h1>Shop</h1>");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(8080);
        response = mock(HttpServletResponse.class);
        StringWriter html = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(html));
        run(new ReportAction(), request, response);
        verify(response).setHeader("Content-Disposition", "attachment; filename=APM_Insight_Overview.html");
        assertTrue(html.toString().contains("<h1>APM Insight - Overview</h1>"));
        assertTrue(html.toString().contains("<h1>Shop</h1>"));
        assertTrue(html.toString().contains("http://localhost:8080/apminsight/style/apminsight-styles.css"));
        Matcher logo = Pattern.compile("src=\"file:///([^\"]+)\"").matcher(html.toString());
        assertTrue(logo.find() && new File(logo.group(1)).isFile());

        // The title text is escaped, so Q&A becomes Q&amp;A, and script elements are dropped from
        // the data while the heading stays.
        request = request("exportPage", "tab", "Q&A", "twID", 0, "exportAs", "html", "data", "<h1>Shop</h1><script>var shown = 1;</script>");
        // No server name or port is stubbed here, so Mockito returns null and 0 for them; this
        // case does not check the stylesheet link.
        response = mock(HttpServletResponse.class);
        html = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(html));
        run(new ReportAction(), request, response);
        assertTrue(html.toString().contains("<h1>APM Insight - Q&amp;A</h1>"));
        assertTrue(html.toString().contains("<h1>Shop</h1>"));
        assertFalse(html.toString().contains("<script>"));
    }
}
