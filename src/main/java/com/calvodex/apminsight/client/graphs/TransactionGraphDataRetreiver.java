/*
 * Builds ordered lists of graph result maps for a transaction or an instance. Both public methods
 * put the JVM response-time map at index 0, so callers can read the second series at index 1. For
 * a transaction, the DB part comes from a DBO time-data query that runs on a clone of the request
 * info.
 */
package com.calvodex.apminsight.client.graphs;

import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionGraphDataRetreiver extends GraphDataRetreiver {

    /**
     * Returns Response time broken by tier for both transaction and instance
     */
    public static List<Map> getResponseTimeBrokenByTier(long resId, RequestInfo requestInfo, boolean isTransaction) throws Exception{
        // Index 0 is always JVM response time; isTransaction only decides how the DB part at index
        // 1 is fetched.
        List<Map> mapsList = new ArrayList<>();
        mapsList.add(getJVMResponseTime(resId, requestInfo));
        if(isTransaction){
            mapsList.add(getResTimebyDBForTransaction(resId, requestInfo));
        } else {
            mapsList.add(getDBResponseTime(resId, requestInfo));
        }
        return mapsList;
    }

    /**
     * Returns Response time and throughput values for both transaction and instance
     */
    public static List<Map> getResTimeAndThroughput(long resId, RequestInfo requestInfo) throws Exception{
        List<Map> mapsList = new ArrayList<>();
        // Index 0 holds JVM response time and index 1 holds throughput.
        mapsList.add(getJVMResponseTime(resId, requestInfo));
        mapsList.add(getThroughput(resId, requestInfo));
        return mapsList;
    }

    private static Map getResTimebyDBForTransaction(long resId, RequestInfo requestInfo) throws Exception{
        String queryKey = "get.responsetime.fromdb.bytransaction";
        // The data table type and parent id are changed on the clone, so getQuery sees them while
        // the clone takes the parent-id change, not requestInfo.
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        clonedReqInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
        if(clonedReqInfo.getScope().equals(ResourceType.APPLICATION)) {
            // Under application scope with no parent id, requestInfo's own resource id becomes the
            // parent id, so the query has a non-zero parent to filter by.
            if(clonedReqInfo.getParentId() == 0) {
                clonedReqInfo.setParentId(requestInfo.getResourceId());
            }
        }
        String query = getQuery(queryKey, resId, clonedReqInfo, false);
        return getResultAsMap(query, GraphDataHelper.RESPONSE_TIME);
    }
}
