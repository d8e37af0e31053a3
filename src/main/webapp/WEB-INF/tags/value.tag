<%@ tag trimDirectiveWhitespaces="true" body-content="empty" import="java.math.BigDecimal,java.util.Arrays,java.util.Collection,java.util.Map,java.lang.reflect.Method,org.apache.struts.util.ResponseUtils,com.calvodex.apminsight.client.struts.bean.RTInfo" %>
<%@ attribute name="value" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="headers" %>
<%-- Shows any value the actions put into a request: maps as tables, lists of rows as tables, other lists and arrays
     as lists, beans by their JSON data (getDataAsJSON(true); response times without the HTTP bytes, which the
     pages' response times do not hold), decimals in plain notation, anything else as text. headers: the names of the
     columns of a list of rows, separated by commas. --%>
<%!
    private static void write(Object value, String headers, JspWriter out) throws java.io.IOException {
        if (value == null) {
            out.print("-");
        } else if (value instanceof Map) {
            out.print("<table>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.print("<tr><th>" + ResponseUtils.filter(String.valueOf(entry.getKey())) + "</th><td>");
                write(entry.getValue(), null, out);
                out.print("</td></tr>");
            }
            out.print("</table>");
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            boolean rows = !items.isEmpty();
            for (Object item : items) {
                rows = rows && item instanceof Object[];
            }
            out.print(rows ? "<table>" : "<ol>");
            if (rows && headers != null) {
                out.print("<tr>");
                for (String header : headers.split(",")) {
                    out.print("<th>" + ResponseUtils.filter(header) + "</th>");
                }
                out.print("</tr>");
            }
            for (Object item : items) {
                if (rows) {
                    out.print("<tr>");
                    for (Object cell : (Object[]) item) {
                        out.print("<td>");
                        write(cell, null, out);
                        out.print("</td>");
                    }
                    out.print("</tr>");
                } else {
                    out.print("<li>");
                    write(item, null, out);
                    out.print("</li>");
                }
            }
            out.print(rows ? "</table>" : "</ol>");
        } else if (value instanceof BigDecimal) {
            out.print(((BigDecimal) value).toPlainString());
        } else {
            Object json = null;
            try {
                Method getDataAsJSON = value.getClass().getMethod("getDataAsJSON", boolean.class);
                json = getDataAsJSON.invoke(value, !(value instanceof RTInfo));
            } catch (ReflectiveOperationException e) {
                json = null;
            }
            if (json != null) {
                write(json, null, out);
            } else {
                out.print(ResponseUtils.filter(String.valueOf(value)));
            }
        }
    }
%>
<% write(jspContext.getAttribute("value"), (String) jspContext.getAttribute("headers"), out); %>
