<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- OverviewAction.showOverviewGraphs (forward "showOverviewGraphs"): the chart data of the overview. --%>
<h2>Response time by tier</h2>
<pre><c:out value="${rtByTierGraphData}"/></pre>
<h2>Apdex</h2>
<pre><c:out value="${apdexGraphData}"/></pre>
<h2>Response time</h2>
<pre><c:out value="${rtGraphData}"/></pre>
<h2>Throughput</h2>
<pre><c:out value="${throughputGraphData}"/></pre>
