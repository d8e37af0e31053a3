package com.me.apminsight.client.api.parser.data;

/**
 * One line of a stack trace ("com.example.Cart.add(Cart.java:42)", without the leading "at ") read into its
 * package, class, method and line number, and whether its class is an exception, an error or another class.
 */
public class TracePointDetails {

    /** What the class of a trace point is: a Throwable that is an Exception, one that is an Error, or another class. */
    public enum TraceClassType {
        Exception, Error, Other
    }

    private final String tracePoint;
    private String packageName;
    private String className;
    private String methodName;
    private Integer lineNumber;
    private TraceClassType classType = TraceClassType.Other;

    public TracePointDetails(String tracePoint) {
        // Null becomes "", and parsing that leaves the package, class, method and line null.
        this.tracePoint = tracePoint == null ? "" : tracePoint.trim();
    }

    /**
     * Reads the trace point. Parts it does not have (no package, no method, "Native Method" or "Unknown Source"
     * instead of a line) stay null.
     */
    public void parseTracePoint() {
        String location = null;
        String qualifiedMethod = tracePoint;
        int open = tracePoint.indexOf('(');
        if (open >= 0) {
            qualifiedMethod = tracePoint.substring(0, open);
            int close = tracePoint.indexOf(')', open);
            // Without a closing ')' the location runs to the end of the text.
            location = tracePoint.substring(open + 1, close > open ? close : tracePoint.length());
        }
        String qualifiedClass = qualifiedMethod;
        // Without '(' there is no method, and the whole text is read as the class.
        if (open >= 0) {
            int methodDot = qualifiedMethod.lastIndexOf('.');
            // A dot at index 0 does not split off a method.
            if (methodDot > 0) {
                methodName = qualifiedMethod.substring(methodDot + 1);
                qualifiedClass = qualifiedMethod.substring(0, methodDot);
            }
        }
        // a module prefix, as in "java.base@17/java.lang.Object.wait", is not part of the package; the suffix of a
        // hidden class, as in "Cart$$Lambda$14/0x0000000800c03000", is part of its class name
        int end = qualifiedClass.matches(".*/(0x\\p{XDigit}+|\\d+)") ? qualifiedClass.lastIndexOf('/') : qualifiedClass.length();
        // For example, "java.base@17/java.lang.Object" becomes "java.lang.Object". For a hidden
        // class, end stops before its suffix, so no '/' is found and the whole name is kept.
        qualifiedClass = qualifiedClass.substring(qualifiedClass.lastIndexOf('/', end - 1) + 1);
        int classDot = qualifiedClass.lastIndexOf('.');
        packageName = classDot > 0 ? qualifiedClass.substring(0, classDot) : null;
        className = qualifiedClass.substring(classDot + 1);
        if (className.isEmpty()) {
            className = null;
        }
        if (location != null) {
            // "Cart.java:42" gives 42. "Native Method" and "Unknown Source" have no colon, and a
            // non-numeric tail gives null.
            int colon = location.lastIndexOf(':');
            if (colon >= 0) {
                try {
                    lineNumber = Integer.valueOf(location.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    lineNumber = null;
                }
            }
        }
        if (className != null) {
            // Only the part after the last '$' is checked, so "Outer$BadInputException" counts as
            // an Exception.
            String simpleName = className.substring(className.lastIndexOf('$') + 1);
            if (simpleName.endsWith("Exception")) {
                classType = TraceClassType.Exception;
            } else if (simpleName.endsWith("Error") || simpleName.equals("Throwable")) {
                classType = TraceClassType.Error;
            }
        }
    }

    public String getTracePoint() {
        return tracePoint;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public TraceClassType getClassType() {
        return classType;
    }
}
