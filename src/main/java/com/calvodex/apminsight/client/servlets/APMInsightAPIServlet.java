package com.calvodex.apminsight.client.servlets;

import com.calvodex.apminsight.common.util.StringUtils;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.ApmApiException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The JSON API: {@code /api/<Class>/<method>/...} calls the public static {@code <method>} of
 * {@code com.me.apminsight.client.api.<Class>} whose first parameter is the request URI (from "/api" on). The
 * repeated request parameter "arg" gives the further parameters in order, converted to their types ("" or
 * "null" is null); a POST body (not a form) is the last parameter, the JSON input. The overload is the one whose
 * parameter count fits. The answer is the result as JSON; a refused request (ApmApiException) is answered
 * with status 400, a failure with 500, both with {"error_code", "message"}.
 */
public class APMInsightAPIServlet extends HttpServlet {

    private static final String API_PACKAGE = "com.me.apminsight.client.api.";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        dispatch(request, response, null);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String contentType = request.getContentType();
        String body = contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? null
                : request.getReader().lines().collect(Collectors.joining("\n"));
        dispatch(request, response, StringUtils.isEmptyString(body) ? null : body);
    }

    private void dispatch(HttpServletRequest request, HttpServletResponse response, String body) throws IOException {
        String requestURI = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String[] segments = requestURI.split("/");
        String[] args = request.getParameterValues("arg") == null ? new String[0] : request.getParameterValues("arg");
        Object result;
        int status = HttpServletResponse.SC_OK;
        try {
            Method method = segments.length > 3 && segments[2].matches("\\w+") ? findMethod(Class.forName(API_PACKAGE + segments[2]), segments[3], args.length + (body == null ? 1 : 2), body != null) : null;
            if (method == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] params = new Object[types.length];
            params[0] = requestURI;
            for (int i = 0; i < args.length; i++) {
                params[i + 1] = convert(args[i], types[i + 1]);
            }
            if (body != null) {
                params[types.length - 1] = body;
            }
            result = method.invoke(null, params);
        } catch (ClassNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (IllegalArgumentException e) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            result = APMInsightBaseAPI.processErrorResponse(new ApmApiException(ApmApiException.INVALID_URI, e));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Exception failure = cause instanceof Exception ? (Exception) cause : new Exception(cause);
            status = failure instanceof ApmApiException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            result = APMInsightBaseAPI.processErrorResponse(failure);
        }
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JSONValue.toJSONString(toJSON(result)));
    }

    /**
     * @return the public static method of the name with the parameter count whose first parameter is a String
     * (and, with a body, whose last one is one too), or null
     */
    private static Method findMethod(Class<?> apiClass, String name, int parameterCount, boolean withBody) {
        for (Method method : apiClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && types.length == parameterCount
                    && types[0] == String.class && (!withBody || types[types.length - 1] == String.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * @throws IllegalArgumentException when the value is not of the type
     */
    private static Object convert(String value, Class<?> type) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("No value for a " + type);
            }
            return null;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(value);
        } else if (type == String.class) {
            return value;
        }
        throw new IllegalArgumentException("An API argument cannot be a " + type);
    }

    /**
     * @return the result with arrays as JSON arrays and objects JSON does not know as their text
     */
    private static Object toJSON(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[Array.getLength(value)];
            JSONArray json = new JSONArray();
            for (int i = 0; i < values.length; i++) {
                json.add(toJSON(value instanceof Collection ? values[i] : Array.get(value, i)));
            }
            return json;
        }
        return value instanceof JSONAware ? value : String.valueOf(value);
    }
}
