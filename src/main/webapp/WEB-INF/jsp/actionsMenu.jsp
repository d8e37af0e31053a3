<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.calvodex.apminsight.server.I18NHandlerApi" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- OverviewAction.showActionsMenu (forward "showActionsMenu"): the actions the user may take on the monitor, each
     {"action", "key" (its text in the messages file)}. --%>
<h2>Actions</h2>
<ul>
<c:forEach var="item" items="${actionsMenuList}">
<c:set var="key" value="${item.key}"/>
<li><%= I18NHandlerApi.getString((String) pageContext.getAttribute("key")) %></li>
</c:forEach>
</ul>
<c:if test="${empty actionsMenuList}"><p>No actions.</p></c:if>
