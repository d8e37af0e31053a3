<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- HomeAction.viewNewMonitorPage (tile ApmInsight.NewMonitor): how an application becomes a monitor. --%>
<h1>Add a monitor</h1>
<p>An application becomes a monitor when an APM Insight agent in it connects: install the agent of the
application's language and point it at this server. The agent then posts its connect, metrics and traces to
<code><%= request.getScheme() %>://<%= request.getServerName() %>:<%= request.getServerPort() %><%= request.getContextPath() %>/arh/&lt;operation&gt;</code>,
and the application and its instance show on the home page.</p>
