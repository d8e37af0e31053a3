/*
 * Checks TxnDataHelper on ShopData's transactions. It covers the short list, lists sorted by
 * errors, average response time and CPU from the tables and from AppLogs with their traces, the
 * raw rows of one transaction on one instance, a filtered report and error counts per name. It
 * then checks the empty results for unknown transactions and applications. An extra application
 * with its own failing transaction 2 shows that the counts are kept to the shop.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.ShopData;
import com.calvodex.apminsight.TestAgent;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop's transactions as TxnDataHelper lists, sorts, exports and counts them, from the raw tables and AppLogs.
 */
public class TxnDataHelperTest {

    @BeforeClass
    public static void createData() throws Exception {
        // The shop data must exist before the extra application reports.
        ShopData.create();
        // another application whose transaction 2 fails too: its errors are not the shop's
        long instanceId = TestAgent.createInstance("TxnErrorShop", "JAVA", "errors1", 8080);
        // All 5 requests of /pay fail, in the minute ending one minute before NOW.
        TestAgent.report(instanceId, "data", ShopData.NOW - 120000, ShopData.NOW - 60000, "[{\"table\":\"TRANSACTION_INFO\",\"transactionid\":2,\"transactionname\":\"/pay\"},"
                + "{\"table\":\"WT_APDEX_DATA\",\"transactionid\":2,\"totalreqcount\":5,\"errorcount\":5,\"responsetime\":500}]");
    }

    /**
     * @return the request of the view, for the application's instances (as the pages ask) or an instance
     */
    private static RequestInfo request(String scope, String view) throws Exception {
        // Application views send both shop instances as sub_resources in the body, as the pages
        // do; instance views send no body.
        return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/Txn/list/" + scope + "/0/" + view,
                scope.startsWith("application") ? "{\"sub_resources\":[" + ShopData.instanceId + "," + ShopData.otherInstanceId + "]}" : null);
    }

    /**
     * Reads one key of the info object nested in a transaction.
     */
    private static Object info(Object transaction, String key) {
        return ((JSONObject) ((JSONObject) transaction).get("info")).get(key);
    }

    @Test
    public void listsExportsAndCountsTheShopsTransactions() throws Exception {
        String shop = "application/" + ShopData.applicationId;
        // The shop has three transactions in the short list.
        assertEquals(3, TxnDataHelper.getTransactionListShortByAppId(ShopData.applicationId, true).size());
        // Sorted by errors, /cart comes first with 90 errors, and the first trace row of /checkout
        // begins with 1.
        List<Object> byErrors = TxnDataHelper.getSortedTransactionsList(request(shop, "transaction/-/list/Errors/-/-"), 1);
        assertEquals(List.of("/cart", "/checkout"), List.of(info(byErrors.get(0), "transaction_name"), info(byErrors.get(1), "transaction_name")));
        assertEquals(90L, ((Number) ((JSONObject) byErrors.get(0)).get("value")).longValue());
        assertEquals(1L, ((Object[]) ((List) ((JSONObject) byErrors.get(1)).get("traces")).get(0))[0]);

        // The first background transaction by average response time is InvoiceJob, whose response
        // time data counts 90 calls.
        JSONObject background = (JSONObject) TxnDataHelper.getSortedTransactionsList(request(shop, "bg_transaction/-/table/avgrt/-/-"), (Integer) null).get(0);
        assertEquals("InvoiceJob", info(background, "transaction_name"));
        assertEquals(90L, ((Number) ((JSONObject) background.get("response_time_data")).get("count")).longValue());

        // From AppLogs sorted by CPU, transaction 1 comes before 2, and transaction 1 has no
        // exceptions.
        List<Object> fromLogs = TxnDataHelper.getSortedTransactionsListFromLogs(request(shop, "transaction/-/list/cpu/-/-"), "transactionid", -1);
        assertEquals(List.of(1L, 2L), List.of(info(fromLogs.get(0), "transaction_id"), info(fromLogs.get(1), "transaction_id")));
        assertEquals(0L, ((Number) ((JSONObject) fromLogs.get(0)).get("exception_count")).longValue());

        // An instance view of transaction 1 gives 30 rows, each holding this instance in column 1
        // and transaction 1 in column 2.
        List<Object[]> rawData = TxnDataHelper.getRawDataForTxn(request("instance/" + ShopData.instanceId, "transaction/1"));
        assertEquals(30, rawData.size());
        assertTrue(rawData.stream().allMatch(row -> ((Long) row[1]) == ShopData.instanceId && ((Long) row[2]) == 1L));

        // The filter car matches /cart only.
        List<JSONObject> report = (List<JSONObject>) TxnDataHelper.getSortedTransactionReport(request(shop, "transaction/-/table/avgrt/-/-"), "car").get("details");
        assertEquals(1, report.size());
        assertEquals("/cart", report.get(0).get("Transaction"));
        assertEquals(90L, ((Number) report.get(0).get("Errors")).longValue());

        // Only /cart's 90 errors are counted; /pay's 5 belong to the other application, even
        // though its id 2 is also one of the shop's transaction ids.
        assertEquals(Map.of("/cart", 90L), TxnDataHelper.getTxnErrorCount(ShopData.applicationId, request(shop, "").getTimePair()));
    }

    @Test
    public void unknownTransactionsAndApplicationsHaveNoData() throws Exception {
        String shop = "application/" + ShopData.applicationId;
        // A transaction with no rows gives an empty list.
        assertEquals(List.of(), TxnDataHelper.getRawDataForTxn(request(shop, "transaction/99")));
        assertEquals(List.of(), TxnDataHelper.getSortedTransactionReport(request(shop, "transaction/-/table/avgrt/-/-"), "nosuch").get("details"));
        // An application id that does not exist gives an empty list and an empty map.
        assertEquals(List.of(), TxnDataHelper.getTransactionListShortByAppId(-5, true));
        assertEquals(Map.of(), TxnDataHelper.getTxnErrorCount(-5L, request(shop, "").getTimePair()));
    }
}
