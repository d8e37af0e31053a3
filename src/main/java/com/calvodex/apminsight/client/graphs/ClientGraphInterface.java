package com.calvodex.apminsight.client.graphs;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The charts of the pages (rather than of the API) that are not one of GraphInterface's.
 */
public interface ClientGraphInterface {

    /**
     * @param mapsList the response time time series of the application tier, then of the database tier
     * @param iType    the agent type of the application (the name of its tier)
     * @return the response time broken by tier as an area chart
     */
    JSONObject getResTimeBrokenByTier(List<Map<String, Double>> mapsList, String iType) throws Exception;
}
