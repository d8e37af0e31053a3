<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- OverviewAction.showDetails (tile ApmInsight.Details): the details page of an application or instance, with its
     tabs and the parts of the overview. --%>
<div id="details">
<h1><c:out value="${resourceName}"/></h1>
<p>
<apm:link action="OverviewAction" method="showOverview">Overview</apm:link> |
<apm:link action="OverviewAction" method="showOverviewGraphs">Graphs</apm:link> |
<apm:link action="OverviewAction" method="showInstancesList" extra="&amp;showOverviewInfo=true">Instances</apm:link> |
<apm:link action="OverviewAction" method="showRecentThings">Recent traces and errors</apm:link> |
<apm:link action="OverviewAction" method="showActionsMenu">Actions</apm:link>
<c:if test="${showJvm}">| <apm:link action="JvmAction" method="showOverviewInfo" extra="&amp;tab=jvm">JVM</apm:link></c:if>
</p>
<table>
<tr><th>Tab</th><td><c:out value="${tab}"/></td></tr>
<tr><th>View</th><td><c:out value="${view}"/></td></tr>
<tr><th>Java instances</th><td><c:out value="${showJvm}"/></td></tr>
<tr><th>Request</th><td><apm:value value="${requestInfo}"/></td></tr>
<c:if test="${not empty instanceInfo}"><tr><th>Instance</th><td><apm:value value="${instanceInfo}"/></td></tr></c:if>
<tr><th>Application</th><td><apm:value value="${appInfo}"/></td></tr>
</table>
</div>
<form method="post" action="<c:url value='/ReportAction.do'/>"
      onsubmit="this.data.value = document.getElementById('details').innerHTML;">
<input type="hidden" name="method" value="exportPage">
<input type="hidden" name="tab" value="<c:out value='${tab}'/>">
<input type="hidden" name="twID" value="<c:out value='${empty param.twID ? 0 : param.twID}'/>">
<input type="hidden" name="selectDate" value="<c:out value='${param.selectDate}'/>">
<input type="hidden" name="data" value="">
Export this page as <select name="exportAs"><option value="pdf">PDF</option><option value="html">HTML</option></select>
<input type="submit" value="Export">
</form>
