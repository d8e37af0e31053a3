<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="tiles" uri="http://struts.apache.org/tags-tiles" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The page of the ApmInsight.* tiles definitions: the menu, then the view. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><tiles:getAsString name="title"/></title>
<link rel="stylesheet" type="text/css" href="<c:url value='/apminsight/style/apminsight-styles.css'/>">
</head>
<body>
<p>
<a href="<c:url value='/HomeAction.do?method=fetchAllApplications'/>">Applications</a> |
<a href="<c:url value='/HomeAction.do?method=fetchAllInstances'/>">Instances</a> |
<a href="<c:url value='/HomeAction.do?method=viewNewMonitorPage'/>">Add a monitor</a>
<c:if test="${not empty HelpKey}">| Help: <c:out value="${HelpKey}"/></c:if>
</p>
<div id="content">
<tiles:insert attribute="body"/>
</div>
</body>
</html>
