package com.calvodex.apminsight.client.graphs;

import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.Map;

/**
 * Graph data of one resource given by its id (a transaction, an instance) within the scope of the request: the
 * graph queries of GraphDataHelper run for that resource.
 */
public class GraphDataRetreiver {

    /**
     * @return the graph query of the key for the resource, with the parameters GraphDataHelper gives the key
     */
    protected static String getQuery(String queryKey, long resId, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        return GraphDataHelper.getQuery(queryKey, forResource(resId, requestInfo), includeIdColumnName);
    }

    /**
     * @return the time series of the query: bucket time (ISO) to value
     */
    protected static Map<String, Double> getResultAsMap(String query, String statName) throws Exception {
        return GraphDataHelper.getResultAsMap(query, statName);
    }

    protected static Map<String, Double> getThroughput(long resId, RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getThroughput(forResource(resId, requestInfo));
    }

    protected static Map<String, Double> getDBResponseTime(long resId, RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getDBResponseTime(forResource(resId, requestInfo));
    }

    protected static Map<String, Double> getJVMResponseTime(long resId, RequestInfo requestInfo) throws Exception {
        return GraphDataHelper.getJVMResponseTime(forResource(resId, requestInfo));
    }

    private static RequestInfo forResource(long resId, RequestInfo requestInfo) throws Exception {
        RequestInfo resourceRequestInfo = (RequestInfo) requestInfo.clone();
        resourceRequestInfo.setResourceId(resId);
        return resourceRequestInfo;
    }
}
