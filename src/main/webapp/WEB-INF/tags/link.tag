<%@ tag trimDirectiveWhitespaces="true" body-content="scriptless" %>
<%@ attribute name="action" required="true" %>
<%@ attribute name="method" required="true" %>
<%@ attribute name="resourceId" %>
<%@ attribute name="scope" %>
<%@ attribute name="extra" %>
<%@ attribute name="load" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- A link to an action method, for the resource and time window of this page, or for the resource given.
     load: the part of the page to load (resourceToLoadId); extra: further parameters, written as "&amp;name=value". --%>
<c:url var="url" value="/${action}.do">
    <c:param name="method" value="${method}"/>
    <c:param name="resourceId" value="${empty resourceId ? param.resourceId : resourceId}"/>
    <c:param name="scope" value="${empty scope ? param.scope : scope}"/>
    <c:if test="${empty resourceId and not empty param.parentId}"><c:param name="parentId" value="${param.parentId}"/></c:if>
    <c:if test="${not empty param.twID}"><c:param name="twID" value="${param.twID}"/></c:if>
    <c:if test="${not empty param.selectDate}"><c:param name="selectDate" value="${param.selectDate}"/></c:if>
    <c:if test="${not empty load}"><c:param name="resourceToLoadId" value="${load}"/></c:if>
</c:url>
<a href="<c:out value='${url}'/>${extra}"><jsp:doBody/></a>
