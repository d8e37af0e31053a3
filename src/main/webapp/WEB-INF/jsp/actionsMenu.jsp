<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- OverviewAction.showActionsMenu (forward "showActionsMenu"): the actions the user may take on the monitor. --%>
<h2>Actions</h2>
<apm:value value="${actionsMenuList}"/>
