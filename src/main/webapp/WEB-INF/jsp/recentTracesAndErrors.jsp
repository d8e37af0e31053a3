<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- OverviewAction.showRecentThings (forward "showRecentTracesAndErrors"): the slowest traces and the error traces
     (each row: the transaction, then the trace), and the transactions that took the most time. --%>
<h2>Slowest traces</h2>
<apm:value value="${st}"/>
<h2>Errors</h2>
<apm:value value="${errors}"/>
<h2>Most time consuming transactions</h2>
<apm:value value="${mostTimeConsuming}"/>
