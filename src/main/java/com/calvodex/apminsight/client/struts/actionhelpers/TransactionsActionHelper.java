package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction lists of the pages.
 */
public class TransactionsActionHelper extends APMinsightBaseActionHelper {

    /**
     * @param sortBy      the attribute to sort by: TotalResponseTime, or an attribute name the transaction API knows
     *                    (Apdex, TotalRT, Throughput, Errors, Fatal, cpu; any other: average response time)
     * @param view        "list" (id and the sort attribute's value) or "table" (all metrics)
     * @param limit       the number of transactions at most
     * @param requestInfo the request: scope (application or instance) and time window
     * @return the web transactions of the scope in the time window, sorted, as TxnDataHelper lists them (JSON
     * objects with the transaction's "info" and its "value" or metrics)
     */
    public static List<Object> getSortedWEBTxnsList(String sortBy, String view, int limit, RequestInfo requestInfo) {
        RequestInfo txnRequest = (RequestInfo) requestInfo.clone();
        long applicationId = txnRequest.getPartitionContext().getApplicationId();
        txnRequest.setApplicationId(applicationId);
        txnRequest.setResourceType(ResourceType.TRANSACTION);
        txnRequest.setAttribute(sortBy.equalsIgnoreCase("TotalResponseTime") ? "TotalRT" : sortBy);
        txnRequest.setViewType(view);
        txnRequest.setListSize(limit);
        if (txnRequest.getScope().equals(ResourceType.APPLICATION)) {
            List<Long> instanceIds = APMInsightDBUtil.getApplicationInfo(applicationId).getInstanceIdsAsList();
            if (instanceIds.isEmpty()) {
                return new ArrayList<>();
            }
            txnRequest.setSubResources(instanceIds);
        }
        return TxnDataHelper.getSortedTransactionsList(txnRequest, -1);
    }
}
