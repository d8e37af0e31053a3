package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.me.apminsight.client.api.data.helpers.TracesDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Trace lists of the pages: the slowest traces and the error traces of an application or an instance.
 */
public class TraceActionHelper extends APMinsightBaseActionHelper {

    /** The kinds of trace lists. */
    public static enum TraceType {
        /** the slowest traces (slow transaction traces and error traces alike) */
        SLOW_TRANSACTION,
        /** traces of requests that failed */
        ERRORS
    }

    /**
     * @param resourceId  the instance (instance scope) or application the traces are of
     * @param requestInfo the request: scope and time window
     * @param limit       the number of traces at most
     * @return the traces of all transactions in the time window, slowest first, as TracesDataHelper lists them
     * ([0] is the transaction id)
     */
    public static List<Object[]> getTraces(long resourceId, RequestInfo requestInfo, int limit, TraceType traceType) throws Exception {
        // The list size, partition and sub resources below are set on the clone, not on the given
        // request.
        RequestInfo traceRequest = (RequestInfo) requestInfo.clone();
        traceRequest.setListSize(limit);
        if (traceRequest.getScope().equals(ResourceType.APPLICATION)) {
            // An application request without a partition context gets one for its own application
            // id.
            if (traceRequest.getPartitionContext() == null) {
                traceRequest.setPartitionContext(new PartitionContext(traceRequest.getApplicationId()));
            }
            List<Long> instanceIds = APMInsightDBUtil.getApplicationInfo(traceRequest.getPartitionContext().getApplicationId()).getInstanceIdsAsList();
            // An application with no instances returns an empty list and runs no trace query.
            if (instanceIds.isEmpty()) {
                return new ArrayList<>();
            }
            traceRequest.setSubResources(instanceIds);
        }
        // The transaction id column's name stands for all transactions rather than one.
        String allTransactions = RawTableSchema.Column.transactionid.name();
        // Only ERRORS picks error traces; any other type, null included, gets the slowest traces.
        if (traceType == TraceType.ERRORS) {
            return TracesDataHelper.getErrorTraces(resourceId, traceRequest, allTransactions, 0);
        }
        return TracesDataHelper.getSlowTransactionTraces(resourceId, traceRequest, allTransactions, 0);
    }
}
