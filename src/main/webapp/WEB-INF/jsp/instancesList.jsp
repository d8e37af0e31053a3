<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- OverviewAction.showInstancesList (forward "showInstancesList"): the instances of the application, the state of the
     instance (instance scope), and with showOverviewInfo its apdex and response time. --%>
<c:if test="${not empty message}"><p class="apm-message"><c:out value="${message}"/></p></c:if>
<c:if test="${not empty alertMessage}"><p class="apm-message"><c:out value="${alertMessage}"/></p></c:if>
<h2>Instances of <c:out value="${appInfo.applicationName}"/></h2>
<table>
<tr><th>Instance</th><th>Host</th><th>Port</th><th>Agent version</th></tr>
<c:forEach var="instance" items="${appInfo.instances}">
<tr>
<td><apm:link action="OverviewAction" method="showDetails" resourceId="${instance.instanceId}" scope="INSTANCE"><c:out value="${instance.instanceName}"/></apm:link></td>
<td><c:out value="${instance.host}"/></td>
<td><c:out value="${instance.port}"/></td>
<td><c:out value="${instance.agentVersion}"/></td>
</tr>
</c:forEach>
</table>
<table>
<tr><th>Availability</th><td><apm:value value="${availabilityHealthInfo}"/></td></tr>
<c:if test="${not empty instanceInfo}"><tr><th>Instance</th><td><apm:value value="${instanceInfo}"/></td></tr></c:if>
<c:if test="${showOverviewInfo}">
<tr><th>Apdex</th><td><apm:value value="${apdexValues}"/></td></tr>
<tr><th>Response time</th><td><apm:value value="${rtValues}"/></td></tr>
</c:if>
<tr><th>Request</th><td><apm:value value="${requestInfo}"/></td></tr>
</table>
