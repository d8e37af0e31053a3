/*
 * Checks DBOperationsDataHelper against the Depot data that DepotData.create() builds once. It
 * covers the operations sorted by total response time, the report sorted by average response time
 * with and without a sort key, the raw rows of one operation on one instance, and the transactions
 * that ran operation 41 with their traces. The helper list turns each row map into a "name=value"
 * string, so a whole result is checked in one assertion.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;

/**
 * The DB operations of an application: sorted by an attribute, their CSV report and raw data, and the transactions
 * that ran one with their traces.
 */
public class DBOperationsDataHelperTest {

    /**
     * Keeps the order of the rows, so a row whose name function gives SELECT and whose value is
     * 13500 becomes "SELECT=13500" in the same place.
     */
    private static List<String> list(Object rows, Function<Map, Object> name, Function<Map, Object> value) {
        List<String> list = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            list.add(name.apply((Map) row) + "=" + value.apply((Map) row));
        }
        return list;
    }

    @Test
    public void sortedListReportRawDataAndTransactionsOfOperations() throws Exception {
        DepotData.create();
        String depot = "application/" + DepotData.applicationId + "/0/";
        Function<Map, Object> operation = row -> ((Map) row.get("info")).get("operation_name");
        // Only Depot's two instances count, with depot1 at double load: SELECT is (4000 + 500) × 2
        // + (4000 + 500) = 13500 and UPDATE is 1500 × 2 + 1500 = 4500.
        assertEquals(List.of("SELECT=13500", "UPDATE=4500"), list(DBOperationsDataHelper.getSortedDBOperationsList(
                ExceptionDataHelperTest.request(depot + "dboperation/-/-/TotalRT"), "dboperationid"), operation, row -> row.get("value")));

        Map report = DBOperationsDataHelper.getDBOperationsReport(ExceptionDataHelperTest.request(depot + "dboperation/-/-/avgrt"), "dboperationid");
        // UPDATE comes first at 4500 / 15 = 300 per call against SELECT's 13500 / 150 = 90.
        // UPDATE's errors are 2 + 1 = 3, and SELECT reports none, shown as 0.
        assertEquals(List.of("UPDATE=3", "SELECT=0"), list(report.get("details"), row -> row.get("Operation"), row -> row.get("Errors")));
        // With an empty sort key the report has no details at all.
        report = DBOperationsDataHelper.getDBOperationsReport(ExceptionDataHelperTest.request(depot + "dboperation/-/-/avgrt"), "");
        assertEquals(List.of(), report.get("details"));

        Map rawData = DBOperationsDataHelper.getRawDataReport(ExceptionDataHelperTest.request("instance/" + DepotData.instanceId + "/0/dboperation/41"));
        // On depot1 alone the calls are 40 × 2 = 80 for /orders and 10 × 2 = 20 for /stock; the
        // order is not checked.
        assertEquals(Set.of("/orders=80", "/stock=20"), Set.copyOf(list(rawData.get("details"), row -> row.get("Transaction"), row -> row.get("Calls"))));

        // /orders totals 4000 × 3 = 12000 and /stock 500 × 3 = 1500; depot1 sent two traces of
        // /orders and one of /stock.
        Object transactions = DBOperationsDataHelper.getDBTraceDetails(ExceptionDataHelperTest.request(depot + "dboperation/41"), 5);
        assertEquals(List.of("/orders=12000 traces 2", "/stock=1500 traces 1"), list(transactions, row -> ((Map) row.get("info")).get("transaction_name"),
                row -> row.get("value") + " traces " + ((List<?>) row.get("traces")).size()));
    }
}
