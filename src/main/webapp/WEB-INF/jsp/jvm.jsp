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
<c:when test="${subTab == 'overview' and view == 'GraphView'}">
<h2>CPU utilization</h2><pre><c:out value="${cpuUtilGraphData}"/></pre>
<h2>Runtime memory</h2><pre><c:out value="${rumTimeMemoryInfo}"/></pre>
<h2>JIT compiler time</h2><pre><c:out value="${jitTime}"/></pre>
<h2>Classes</h2><pre><c:out value="${classesInfo}"/></pre>
<h2>Heap memory</h2><pre><c:out value="${heapMemory}"/></pre>
<h2>Non-heap memory</h2><pre><c:out value="${nonheapMemory}"/></pre>
</c:when>
<c:when test="${subTab == 'overview'}">
<h2>JVM metrics</h2><apm:value value="${jvmMetrics}" headers="Instance id,Instance,Avg CPU %,Max CPU %,Used memory (MB),Total memory (MB),Max memory (MB),Classes loaded,Classes unloaded,JIT compiler time (ms)"/>
<h2>Heap memory pools</h2><apm:value value="${heapDetails}" headers="Instance id,Instance,Pool,Avg used (MB),Max used (MB),Committed (MB),Max size (MB)"/>
<h2>Non-heap memory pools</h2><apm:value value="${nonheapDetails}" headers="Instance id,Instance,Pool,Avg used (MB),Max used (MB),Committed (MB),Max size (MB)"/>
</c:when>
<c:when test="${subTab == 'gc'}">
<h2>Garbage collectors<c:if test="${not empty sortBy}"> by <c:out value="${sortBy}"/><c:if test="${not empty units}"> (<c:out value="${units}"/>)</c:if></c:if></h2>
<c:choose>
<c:when test="${view == 'GraphView'}"><apm:value value="${garbageCollectors}" headers="Collector,${empty sortBy ? 'Total time (ms)' : sortBy}"/></c:when>
<c:otherwise><apm:value value="${garbageCollectors}" headers="Collector,Collections,Total time (ms),Average time (ms)"/></c:otherwise>
</c:choose>
<p><apm:link action="JvmAction" method="showGCGraphs" extra="&amp;tab=jvm">Collection graphs</apm:link> |
<apm:link action="JvmAction" method="showGCRawData" extra="&amp;tab=jvm&amp;showRawData=true">Raw data</apm:link>
<c:forEach var="gc" items="${garbageCollectors}">
| <apm:link action="JvmAction" method="showGCGraphs" extra="&amp;tab=jvm" load="${gc[0]}"><c:out value="${gc[0]}"/></apm:link></c:forEach></p>
</c:when>
<c:when test="${subTab == 'threads' and view == 'GraphView'}">
<h2>Live and daemon threads</h2><pre><c:out value="${liveAndDeamonThreads}"/></pre>
<h2>CPU and user time</h2><pre><c:out value="${cpuAndUserTime}"/></pre>
<h2>Deadlocked threads</h2>
<table>
<tr><th>Instance</th><th>Time</th><th>Thread id</th><th>Thread</th><th>State</th><th>Lock</th><th>Lock owner id</th><th>Stack trace</th></tr>
<c:forEach var="thread" items="${dlThreads}">
<tr><td><c:out value="${thread[1]}"/></td><td><c:out value="${thread[2]}"/></td><td><c:out value="${thread[3]}"/></td><td><c:out value="${thread[4]}"/></td>
<td><c:out value="${thread[5]}"/></td><td><c:out value="${thread[6]}"/></td><td><c:out value="${thread[7]}"/></td>
<td><apm:link action="JvmAction" method="showThreadsInfo" extra="&amp;tab=jvm&amp;time=${thread[2]}&amp;instanceId=${thread[0]}" load="${thread[8]}"><c:out value="${thread[8]}"/></apm:link></td></tr>
</c:forEach>
</table>
<c:if test="${not empty stacktrace}"><h2>Stack trace <c:out value="${resourceToLoadId}"/></h2><apm:value value="${stacktrace}"/></c:if>
</c:when>
<c:when test="${subTab == 'threads'}">
<h2>Threads</h2><apm:value value="${threads}" headers="Instance id,Instance,Live,Daemon,Peak,Sleeping,CPU time (ms),User time (ms)"/>
</c:when>
<c:when test="${subTab == 'config'}">
<h2>JVM instances</h2>
<ul>
<c:forEach var="jvm" items="${jvmInstances}">
<li><apm:link action="JvmAction" method="showJVMConfigInfo" extra="&amp;tab=jvm" load="${jvm[1]}"><c:out value="${jvm[0]}"/></apm:link><c:if test="${jvm[1] == resourceToLoadId}"> (shown)</c:if></li>
</c:forEach>
</ul>
<h2>JVM</h2>
<c:if test="${empty jvmInfoValues}"><p>The JVM has not reported what it is.</p></c:if>
<c:if test="${not empty jvmInfoValues}">
<table>
<tr><th>Java version</th><td><c:out value="${jvmInfoValues.javaVersion}"/></td></tr>
<tr><th>Java vendor</th><td><c:out value="${jvmInfoValues.javaVendor}"/></td></tr>
<tr><th>VM</th><td><c:out value="${jvmInfoValues.vmName} ${jvmInfoValues.vmVersion}"/></td></tr>
<tr><th>Started</th><td><c:out value="${jvmInfoValues.startTime}"/></td></tr>
<tr><th>Uptime (ms)</th><td><c:out value="${jvmInfoValues.uptime}"/></td></tr>
<tr><th>Reported</th><td><c:out value="${jvmInfoValues.collectionTime}"/></td></tr>
</table>
</c:if>
<h2>Environment</h2><apm:value value="${jvmConfigInfoValues}"/>
<h2>Java arguments</h2><apm:value value="${javaarguments}"/>
<h2>Class path</h2><apm:value value="${classpath}"/>
<h2>Boot class path</h2><apm:value value="${bootClasspath}"/>
</c:when>
</c:choose>
