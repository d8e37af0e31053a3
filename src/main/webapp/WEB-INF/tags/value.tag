<%@ tag trimDirectiveWhitespaces="true" body-content="empty" import="java.util.Arrays,java.util.Collection,java.util.Map,java.lang.reflect.Method,org.apache.struts.util.ResponseUtils" %>
<%@ attribute name="value" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%-- Shows any value the actions put into a request: maps as tables, lists of rows as tables, other lists and arrays
     as lists, beans by their JSON data (getDataAsJSON(true)), anything else as text. --%>
<%!
    private static void write(Object value, JspWriter out) throws java.io.IOException {
        if (value == null) {
            out.print("-");
        } else if (value instanceof Map) {
            out.print("<table>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.print("<tr><th>" + ResponseUtils.filter(String.valueOf(entry.getKey())) + "</th><td>");
                write(entry.getValue(), out);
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
            for (Object item : items) {
                if (rows) {
                    out.print("<tr>");
                    for (Object cell : (Object[]) item) {
                        out.print("<td>");
                        write(cell, out);
                        out.print("</td>");
                    }
                    out.print("</tr>");
                } else {
                    out.print("<li>");
                    write(item, out);
                    out.print("</li>");
                }
            }
            out.print(rows ? "</table>" : "</ol>");
        } else {
            Object json = null;
            try {
                Method getDataAsJSON = value.getClass().getMethod("getDataAsJSON", boolean.class);
                json = getDataAsJSON.invoke(value, true);
            } catch (ReflectiveOperationException e) {
                json = null;
            }
            if (json != null) {
                write(json, out);
            } else {
                out.print(ResponseUtils.filter(String.valueOf(value)));
            }
        }
    }
%>
<% write(jspContext.getAttribute("value"), out); %>
