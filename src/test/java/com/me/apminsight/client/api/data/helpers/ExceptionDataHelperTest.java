/*
 * Checks ExceptionDataHelper and GroupsDataHelper on the Depot data. It covers exceptions counted
 * from the metrics and from AppLogs, HTTP error counts, the transactions behind exception 31 with
 * their traces, the latest trace of an exception, and IOException counts per application. The
 * static request helper is reused by the other Depot tests.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The exceptions and HTTP errors of an application, as the exception views read them: the lists, the transactions
 * an exception came up in with their traces, the latest stack trace in AppLogs, and the exceptions of a group.
 */
public class ExceptionDataHelperTest {

    /**
     * Parses the given path with the view URL pattern, as if the exception view had been called
     * with it.
     */
    static RequestInfo request(String path) throws Exception {
        return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/api/ExceptionAPI/view/" + path);
    }

    @Test
    public void listsTransactionsTracesAndGroupsOfExceptions() throws Exception {
        DepotData.create();
        String depot = "application/" + DepotData.applicationId + "/0/";
        List<String> exceptions = new ArrayList<>();
        for (Object each : ExceptionDataHelper.getExceptionList(request(depot + "exception"), "exceptionid")) {
            exceptions.add(((Map) ((Map) each).get("exception_info")).get("exception_name") + "=" + ((Map) each).get("count"));
        }
        // Counted from the transaction 0 rows of both Depot instances: IOException is 6 × 3 = 18
        // and SQLException is 2 × 3 = 6. The Annex is not counted.
        assertEquals(List.of("java.io.IOException=18", "java.sql.SQLException=6"), exceptions);
        List<String> fromLogs = new ArrayList<>();
        // The null and 2 arguments are passed as they stand; the result list is read as a list of
        // maps.
        for (Object each : (List<?>) ExceptionDataHelper.getExceptionsListFromLogs(request(depot + "exception"), null, 2)) {
            fromLogs.add(((Map) ((Map) each).get("exception_info")).get("exception_name") + "=" + ((Map) each).get("count") + " traces " + ((List<?>) ((Map) each).get("traces")).size());
        }
        // AppLogs holds only depot1's single records, counted as sent (5 and 2), with one trace
        // each.
        assertEquals(List.of("java.io.IOException=5 traces 1", "java.sql.SQLException=2 traces 1"), fromLogs);
        // Each pair is a code and its count: 503 is 3 × 3 = 9 and 500 is 1 × 3 = 3.
        assertEquals("[[503, 9], [500, 3]]", Arrays.deepToString(((List<?>) ExceptionDataHelper.getErrorsList(request(depot + "http"))).toArray()));

        List<String> transactions = new ArrayList<>();
        for (Object each : (List<?>) ExceptionDataHelper.getTransactionListByExceptionCount(request(depot + "exception/31"), ResourceType.TRANSACTION, 3)) {
            Map transaction = (Map) each;
            transactions.add(((Map) transaction.get("info")).get("transaction_name") + "=" + transaction.get("value") + " traces " + ((List<?>) transaction.get("traces")).size());
        }
        // /orders had 5 × 3 = 15 IOExceptions and /stock had 1 × 3 = 3, each with the one trace
        // whose exception ids include 31.
        assertEquals(List.of("/orders=15 traces 1", "/stock=3 traces 1"), transactions);

        JSONObject recent = (JSONObject) ExceptionDataHelper.getRecentExceptionTrace(request(depot + "exception/32"));
        assertEquals("/stock", ((Map) recent.get("transaction_info")).get("transaction_name"));
        assertEquals(2, recent.get("count"));
        // An exception id with no record gives an empty object rather than null.
        assertEquals(new JSONObject(), ExceptionDataHelper.getRecentExceptionTrace(request(depot + "exception/99")));

        // Counts are keyed by application name: Depot's 18 against the Annex's 6 from its single
        // instance.
        Map byApplication = (Map) GroupsDataHelper.getExceptionOrErrorData(List.of(DepotData.applicationId, DepotData.annexApplicationId), request(depot), true, true).get(0);
        assertEquals("18 6", ((Map) byApplication.get("Depot")).get("java.io.IOException") + " " + ((Map) byApplication.get("Depot Annex")).get("java.io.IOException"));
    }
}
