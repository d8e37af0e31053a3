<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- JvmAction (forward "jvmTemplate"): the JVM tab; subTab tells which part: overview (showOverviewInfo), gc
     (showGCInfo), threads (showThreadsInfo) or config (showJVMConfigInfo); view: GraphView or a table view. --%>
<p>
<apm:link action="JvmAction" method="showOverviewInfo" extra="&amp;tab=jvm">Overview</apm:link> |
<apm:link action="JvmAction" method="showGCInfo" extra="&amp;tab=jvm">Garbage collection</apm:link> |
<apm:link action="JvmAction" method="showThreadsInfo" extra="&amp;tab=jvm">Threads</apm:link> |
<apm:link action="JvmAction" method="showJVMConfigInfo" extra="&amp;tab=jvm">Configuration</apm:link> |
<apm:link action="JvmAction" method="${param.method}" extra="&amp;tab=jvm&amp;view=${view == 'GraphView' ? 'TableView' : 'GraphView'}">${view == 'GraphView' ? 'Table view' : 'Graph view'}</apm:link>
</p>
<table>
<tr><th>Part</th><td><c:out value="${subTab}"/></td></tr>
<tr><th>View</th><td><c:out value="${view}"/></td></tr>
<tr><th>Request</th><td><apm:value value="${requestInfo}"/></td></tr>
</table>
<c:choose>
<c:when test="${subTab == 'overview'}">
<h2>CPU utilization</h2><pre><c:out value="${cpuUtilGraphData}"/></pre>
<h2>Runtime memory</h2><pre><c:out value="${rumTimeMemoryInfo}"/></pre>
<h2>JIT compiler time</h2><pre><c:out value="${jitTime}"/></pre>
<h2>Classes</h2><pre><c:out value="${classesInfo}"/></pre>
<h2>Heap memory</h2><pre><c:out value="${heapMemory}"/></pre>
<h2>Non-heap memory</h2><pre><c:out value="${nonheapMemory}"/></pre>
<h2>JVM metrics</h2><apm:value value="${jvmMetrics}"/>
<h2>Heap memory pools</h2><apm:value value="${heapDetails}"/>
<h2>Non-heap memory pools</h2><apm:value value="${nonheapDetails}"/>
</c:when>
<c:when test="${subTab == 'gc'}">
<h2>Garbage collectors (by <c:out value="${sortBy}"/>, <c:out value="${units}"/>)</h2>
<apm:value value="${garbageCollectors}"/>
<p>Selected: <c:out value="${selectedtab}"/>, collector <c:out value="${resourceToLoadId}"/>, raw data <c:out value="${showRawData}"/></p>
<p><apm:link action="JvmAction" method="showGCGraphs" extra="&amp;tab=jvm">Collection graphs</apm:link> |
<apm:link action="JvmAction" method="showGCRawData" extra="&amp;tab=jvm&amp;showRawData=true">Raw data</apm:link></p>
</c:when>
<c:when test="${subTab == 'threads'}">
<h2>Live and daemon threads</h2><pre><c:out value="${liveAndDeamonThreads}"/></pre>
<h2>CPU and user time</h2><pre><c:out value="${cpuAndUserTime}"/></pre>
<h2>Deadlocked threads</h2><apm:value value="${dlThreads}"/>
<c:if test="${not empty stacktrace}"><h2>Stack trace <c:out value="${resourceToLoadId}"/></h2><pre><c:out value="${stacktrace}"/></pre></c:if>
<h2>Threads</h2><apm:value value="${threads}"/>
</c:when>
<c:when test="${subTab == 'config'}">
<h2>JVM instances</h2>
<ul>
<c:forEach var="jvm" items="${jvmInstances}">
<li><apm:link action="JvmAction" method="showJVMConfigInfo" extra="&amp;tab=jvm&amp;resourceToLoadId=${jvm[1]}"><c:out value="${jvm[0]}"/></apm:link><c:if test="${jvm[1] == resourceToLoadId}"> (shown)</c:if></li>
</c:forEach>
</ul>
<h2>JVM</h2><apm:value value="${jvmInfoValues}"/>
<h2>Environment</h2><apm:value value="${jvmConfigInfoValues}"/>
<h2>Java arguments</h2><apm:value value="${javaarguments}"/>
<h2>Class path</h2><apm:value value="${classpath}"/>
<h2>Boot class path</h2><apm:value value="${bootClasspath}"/>
</c:when>
</c:choose>
