package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * The response times of a resource over a time window: requests, errors, average and total response time,
 * slow and very slow requests, CPU time (-1 when not known) and the HTTP bytes in and out.
 */
public class RTInfo {

    private final long count;
    private final long errors;
    private final double avgRT;
    private final long slowCount;
    private final long verySlowCount;
    private long totalRT;
    private double cpu = -1;
    private double avgHttpBytesIn;
    private double totalHttpBytesIn;
    private double minBytesIn;
    private double maxBytesIn;
    private double avgHttpBytesOut;
    private double totalHttpBytesOut;
    private double minBytesOut;
    private double maxBytesOut;

    /**
     * @param values [request count, error count, avg response time, slow count, very slow count, total response time]
     */
    public RTInfo(Object[] values) {
        this(StringUtils.getAsDouble(values[2]), StringUtils.getAsLong(values[3]), StringUtils.getAsLong(values[4]), -1,
                StringUtils.getAsLong(values[0]), StringUtils.getAsLong(values[1]));
        this.totalRT = Math.max(0L, StringUtils.getAsLong(values[5]));
    }

    public RTInfo(double avgRT, long slowCount, long verySlowCount, double cpu, long count, long errors) {
        this.avgRT = avgRT;
        this.slowCount = Math.max(0L, slowCount);
        this.verySlowCount = Math.max(0L, verySlowCount);
        this.cpu = cpu;
        this.count = Math.max(0L, count);
        this.errors = Math.max(0L, errors);
    }

    public long getCount() {
        return count;
    }

    public long getErrors() {
        return errors;
    }

    public double getAvgRT() {
        return avgRT;
    }

    public long getSlowCount() {
        return slowCount;
    }

    public long getVerySlowCount() {
        return verySlowCount;
    }

    public long getTotalRT() {
        return totalRT;
    }

    public void setTotalRT(long totalRT) {
        this.totalRT = totalRT;
    }

    public double getCpu() {
        return cpu;
    }

    public void setCpu(double cpu) {
        this.cpu = cpu;
    }

    public void setAvgHttpBytesIn(double avgHttpBytesIn) {
        this.avgHttpBytesIn = avgHttpBytesIn;
    }

    public void setTotalHttpBytesIn(double totalHttpBytesIn) {
        this.totalHttpBytesIn = totalHttpBytesIn;
    }

    public void setMinBytesIn(double minBytesIn) {
        this.minBytesIn = minBytesIn;
    }

    public void setMaxBytesIn(double maxBytesIn) {
        this.maxBytesIn = maxBytesIn;
    }

    public void setAvgHttpBytesOut(double avgHttpBytesOut) {
        this.avgHttpBytesOut = avgHttpBytesOut;
    }

    public void setTotalHttpBytesOut(double totalHttpBytesOut) {
        this.totalHttpBytesOut = totalHttpBytesOut;
    }

    public void setMinBytesOut(double minBytesOut) {
        this.minBytesOut = minBytesOut;
    }

    public void setMaxBytesOut(double maxBytesOut) {
        this.maxBytesOut = maxBytesOut;
    }

    /**
     * @param withBytes whether the HTTP bytes in and out are given
     * @return {"count", "errors", "error_rate" (% of requests), "avgrt", "totalrt", "slow_count", "very_slow_count",
     * "cpu" (when known), and "avg_http_bytes_in", "total_http_bytes_in", "min_http_bytes_in", "max_http_bytes_in"
     * and the same for out}
     */
    public JSONObject getDataAsJSON(boolean withBytes) {
        JSONObject json = new JSONObject();
        json.put("count", count);
        json.put("errors", errors);
        json.put("error_rate", count > 0 ? StringUtils.roundOff(errors * 100.0 / count) : 0d);
        json.put("avgrt", StringUtils.roundOff(avgRT));
        json.put("totalrt", totalRT);
        json.put("slow_count", slowCount);
        json.put("very_slow_count", verySlowCount);
        if (cpu >= 0) {
            json.put("cpu", StringUtils.roundOff(cpu));
        }
        if (withBytes) {
            json.put("avg_http_bytes_in", StringUtils.roundOff(avgHttpBytesIn));
            json.put("total_http_bytes_in", totalHttpBytesIn);
            json.put("min_http_bytes_in", minBytesIn);
            json.put("max_http_bytes_in", maxBytesIn);
            json.put("avg_http_bytes_out", StringUtils.roundOff(avgHttpBytesOut));
            json.put("total_http_bytes_out", totalHttpBytesOut);
            json.put("min_http_bytes_out", minBytesOut);
            json.put("max_http_bytes_out", maxBytesOut);
        }
        return json;
    }
}
