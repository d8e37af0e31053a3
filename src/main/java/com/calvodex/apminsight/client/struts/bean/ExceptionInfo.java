package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * The exceptions a resource had over a time window: all of them and the fatal ones.
 */
public class ExceptionInfo {

    private final long count;
    private final long fatalCount;

    /**
     * @param values [exception count, fatal count]
     */
    public ExceptionInfo(Object[] values) {
        this.count = Math.max(0L, StringUtils.getAsLong(values[0]));
        this.fatalCount = Math.max(0L, StringUtils.getAsLong(values[1]));
    }

    public long getCount() {
        return count;
    }

    public long getFatalCount() {
        return fatalCount;
    }

    /**
     * @param withWarnings whether the count of the exceptions that were not fatal is given too
     * @return {"count", "fatal_count", "warning_count"}
     */
    public JSONObject getDataAsJSON(boolean withWarnings) {
        JSONObject json = new JSONObject();
        json.put("count", count);
        json.put("fatal_count", fatalCount);
        if (withWarnings) {
            json.put("warning_count", Math.max(0L, count - fatalCount));
        }
        return json;
    }
}
