<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="apm" tagdir="/WEB-INF/tags" %>
<%-- JvmAction.showGCGraphs and showGCRawData (forward "showGCGraphs"): the collections of one garbage collector
     (resourceToLoadId) or of all, as graphs or (showRawData) as raw data. --%>
<h2>Garbage collections<c:if test="${not empty resourceToLoadId}"> of <c:out value="${resourceToLoadId}"/></c:if></h2>
<c:choose>
<c:when test="${not empty showRawData}">
<apm:value value="${rawData}"/>
</c:when>
<c:otherwise>
<h2>Collection count</h2><pre><c:out value="${currentCollectionsCt}"/></pre>
<h2>Collection time</h2><pre><c:out value="${currentCollectionsTime}"/></pre>
</c:otherwise>
</c:choose>
<p>Request: <apm:value value="${requestInfo}"/></p>
