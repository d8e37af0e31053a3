<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- HomeAction (fetchAllApplications, fetchAllInstances): the applications or the instances with their apdex and
     response time. Each row: availability, the application or instance, apdex, response time, and where its link
     leads (an application of one instance opens that instance). Whole page: tile ApmInsight.Home; Ajax: forward
     "home" with showHeader=true. --%>
<c:if test="${param.showHeader}"><h1><c:out value="${viewBy}"/></h1></c:if>
<c:if test="${not param.showHeader}"><h2><c:out value="${viewBy}"/></h2></c:if>
<table>
<tr><th>Name</th><c:if test="${viewBy == 'Instances'}"><th>Application</th></c:if><th>Availability</th><th>Apdex</th><th>Response time</th></tr>
<c:forEach var="row" items="${resourceList}">
<tr>
<c:choose>
<c:when test="${viewBy == 'Instances'}">
<td><apm:link action="OverviewAction" method="showDetails" resourceId="${row[4].scopeId}" scope="${row[4].scope}"><c:out value="${row[1].instanceName}"/></apm:link></td>
<td><c:out value="${row[1].applicationName}"/></td>
</c:when>
<c:otherwise>
<td><apm:link action="OverviewAction" method="showDetails" resourceId="${row[4].scopeId}" scope="${row[4].scope}"><c:out value="${row[1].applicationName}"/></apm:link></td>
</c:otherwise>
</c:choose>
<td><apm:value value="${row[0]}"/></td>
<td><apm:value value="${row[2]}"/></td>
<td><apm:value value="${row[3]}"/></td>
</tr>
</c:forEach>
</table>
<c:if test="${empty resourceList}"><p>No monitors have reported yet.</p></c:if>
<p>Time window: <c:out value="${requestInfo.timeWindow}"/></p>
