package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.common.util.StringUtils;

import org.json.simple.JSONObject;

/**
 * The apdex of a resource over a time window: the score and the requests that were satisfied, tolerating and
 * frustrated. The satisfied, tolerating and frustrated values start as the counts; pages may turn them into
 * percentages (the counts stay as they were).
 */
public class ApdexInfo {

    private double apdex;
    private double satisfied;
    private double tolerating;
    private double frustrated;
    private final long satisfiedCount;
    private final long toleratingCount;
    private final long frustratedCount;

    /**
     * @param values [apdex score, satisfied count, tolerating count, frustrated count]
     */
    public ApdexInfo(Object[] values) {
        this.apdex = StringUtils.getAsDouble(values[0]);
        this.satisfiedCount = Math.max(0L, StringUtils.getAsLong(values[1]));
        this.toleratingCount = Math.max(0L, StringUtils.getAsLong(values[2]));
        this.frustratedCount = Math.max(0L, StringUtils.getAsLong(values[3]));
        this.satisfied = satisfiedCount;
        this.tolerating = toleratingCount;
        this.frustrated = frustratedCount;
    }

    public double getApdex() {
        return apdex;
    }

    public void setApdex(double apdex) {
        this.apdex = apdex;
    }

    public double getSatisfied() {
        return satisfied;
    }

    public void setSatisfied(double satisfied) {
        this.satisfied = satisfied;
    }

    public double getTolerating() {
        return tolerating;
    }

    public void setTolerating(double tolerating) {
        this.tolerating = tolerating;
    }

    public double getFrustrated() {
        return frustrated;
    }

    public void setFrustrated(double frustrated) {
        this.frustrated = frustrated;
    }

    public long getSatisfiedCount() {
        return satisfiedCount;
    }

    public long getToleratingCount() {
        return toleratingCount;
    }

    public long getFrustratedCount() {
        return frustratedCount;
    }

    /**
     * @param withCounts whether the counts are given as well as the percentages
     * @return {"apdex", "satisfied", "tolerating", "frustrated" (percentages of all requests), and
     * "satisfied_count", "tolerating_count", "frustrated_count"}
     */
    public JSONObject getDataAsJSON(boolean withCounts) {
        long total = satisfiedCount + toleratingCount + frustratedCount;
        JSONObject json = new JSONObject();
        json.put("apdex", Math.round(apdex * 1000) / 1000.0);
        json.put("satisfied", total > 0 ? StringUtils.roundOff(satisfiedCount * 100.0 / total) : 0d);
        json.put("tolerating", total > 0 ? StringUtils.roundOff(toleratingCount * 100.0 / total) : 0d);
        json.put("frustrated", total > 0 ? StringUtils.roundOff(frustratedCount * 100.0 / total) : 0d);
        if (withCounts) {
            json.put("satisfied_count", satisfiedCount);
            json.put("tolerating_count", toleratingCount);
            json.put("frustrated_count", frustratedCount);
        }
        return json;
    }
}
