package com.calvodex.apminsight.client.graphs;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Charts that the pages of the client draw from the data of several tiers.
 */
public interface ClientGraphInterface {

    /**
     * @param tierDataList the response time of the application tier and of the database tier, each time label to
     *                     milliseconds
     * @param instanceType the name of the InstanceType of the application's agents (the application tier)
     * @return the response time chart, one series per tier
     */
    public JSONObject getResTimeBrokenByTier(List<Map<String, Double>> tierDataList, String instanceType) throws Exception;
}
