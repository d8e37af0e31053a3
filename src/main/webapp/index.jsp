<%-- The start page is the home page of APM Insight. --%>
<% response.sendRedirect(request.getContextPath() + "/HomeAction.do"); %>
