<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- OverviewAction.showOverview (forward "overview"): the overview tab, whose parts load from their own actions. --%>
<h2>Overview of <c:out value="${resourceName}"/></h2>
<ul>
<li><apm:link action="OverviewAction" method="showOverviewGraphs">Apdex, response time and throughput graphs</apm:link></li>
<li><apm:link action="OverviewAction" method="showInstancesList" extra="&amp;showOverviewInfo=true">Instances, apdex and response time</apm:link></li>
<li><apm:link action="OverviewAction" method="showRecentThings">Slowest traces, errors and most time consuming transactions</apm:link></li>
</ul>
<table>
<tr><th>Tab</th><td><c:out value="${tab}"/></td></tr>
<tr><th>View</th><td><c:out value="${view}"/></td></tr>
<tr><th>Request</th><td><apm:value value="${requestInfo}"/></td></tr>
<c:if test="${not empty instanceInfo}"><tr><th>Instance</th><td><apm:value value="${instanceInfo}"/></td></tr></c:if>
<tr><th>Application</th><td><apm:value value="${appInfo}"/></td></tr>
</table>
