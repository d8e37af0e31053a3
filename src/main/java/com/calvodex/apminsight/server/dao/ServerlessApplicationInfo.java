package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * A serverless application and its functions (the child monitors its agents report for).
 */
public class ServerlessApplicationInfo extends ApplicationInfo {

    /**
     * @param row the columns of the query get.application.details
     */
    public ServerlessApplicationInfo(Object[] row) {
        super(row);
    }

    /**
     * @param full whether its functions are given too
     */
    @Override
    public JSONObject getDataAsJSON(boolean full) {
        JSONObject json = super.getDataAsJSON(false);
        json.put("function_count", getInstanceCount());
        if (full) {
            List<JSONObject> functions = new ArrayList<>();
            for (InstanceInfo function : getInstances()) {
                functions.add(function.getDataAsJSON(false));
            }
            json.put("functions", functions);
        }
        return json;
    }
}
