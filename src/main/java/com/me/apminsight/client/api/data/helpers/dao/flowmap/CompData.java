package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * What the node of a component in a flow map shows: the calls made to it by the applications linked to it (its
 * parents), their total and average response time (ms), the errors, and the calls per minute.
 */
public class CompData {

    private long requestCount;
    private long responseTime;
    private long errorCount;
    private double throughput;
    private double avgrt;
    private final JSONArray parents = new JSONArray();

    /**
     * @param metrics [component id, total response time, request count, requests per minute, error count]
     */
    public CompData(Object[] metrics) {
        addResponseTimeValue(StringUtils.getAsLong(metrics[1]));
        addRequestCountValue(StringUtils.getAsLong(metrics[2]));
        throughput = StringUtils.getAsDouble(metrics[3]);
        addErrorCountValue(StringUtils.getAsLong(metrics[4]));
        setAvgrtValue();
    }

    /**
     * Adds an application that calls the component: {"name", "comp_id", "id"}.
     */
    public void addParent(JSONObject parent) {
        parents.add(parent);
    }

    public void addRequestCountValue(long count) {
        requestCount += Math.max(count, 0);
    }

    public void addResponseTimeValue(long time) {
        responseTime += Math.max(time, 0);
    }

    public void addErrorCountValue(long count) {
        errorCount += Math.max(count, 0);
    }

    /**
     * Sets the calls per minute over the given number of minutes.
     */
    public void setThroughtPutValue(int timeIntervalInMinutes) {
        throughput = timeIntervalInMinutes > 0 ? StringUtils.roundOff((double) requestCount / timeIntervalInMinutes) : 0d;
    }

    /**
     * Sets the average response time from the total and the request count.
     */
    public void setAvgrtValue() {
        avgrt = requestCount > 0 ? StringUtils.roundOff((double) responseTime / requestCount) : 0d;
    }

    /**
     * @return {"reqCount", "rt" (total), "avgrt", "errCount", "throughput", "parents"}
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("reqCount", requestCount);
        json.put("rt", responseTime);
        json.put("avgrt", avgrt);
        json.put("errCount", errorCount);
        json.put("throughput", throughput);
        json.put("parents", parents);
        return json;
    }
}
