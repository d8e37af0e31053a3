/*
 * Calls the static queries of BaseDataHelper against DepotData's application. Requests are built
 * by ExceptionDataHelperTest.request from a view path, with a resource type and id, and sometimes
 * a trailing view name. column reads one column from either shape of row the queries return.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The data of an application that no API view asks for yet: its events, requests against errors by minute, traced
 * requests by response time range, and the metrics of its app parameters.
 */
public class BaseDataHelperTest {

    /**
     * A Map row yields its instanceName, and an array row yields its element at index, read as a
     * long.
     */
    private static List<Object> column(Object rows, int index) {
        List<Object> column = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            column.add(row instanceof Map ? ((Map) row).get("instanceName") : StringUtils.getAsLong(((Object[]) row)[index]));
        }
        return column;
    }

    @Test
    public void eventsCountsAndAppParameters() throws Exception {
        DepotData.create();
        String depot = "application/" + DepotData.applicationId + "/0/";
        // At the application level both instances have events, with depot2 first. At the instance
        // level only depot1 does.
        assertEquals(List.of("depot2:9090", "depot1:9090"), column(BaseDataHelper.getEventsList(ExceptionDataHelperTest.request(depot)), 0));
        assertEquals(List.of("depot1:9090"), column(BaseDataHelper.getEventsList(ExceptionDataHelperTest.request("instance/" + DepotData.instanceId + "/0")), 0));

        List<Object[]> requestsAndErrors = BaseDataHelper.getReqVsErrCount(ExceptionDataHelperTest.request(depot));
        // In the first row, element 1 is the request count, 150, and element 2 is the error count,
        // 12.
        assertEquals(List.of(150L, 12L), List.of(StringUtils.getAsLong(requestsAndErrors.get(0)[1]), StringUtils.getAsLong(requestsAndErrors.get(0)[2])));

        Map<String, List<Object[]>> byResponseTime = BaseDataHelper.getTxnCountByRt(ExceptionDataHelperTest.request(depot + "transaction"), "{\"data\":[[0,1000],[1000,5000],[5000,9000]]}");
        // Ranges are JSON pairs of bounds. The keys are "low - high" in the order the ranges were
        // given.
        assertEquals(List.of("0 - 1000", "1000 - 5000", "5000 - 9000"), List.copyOf(byResponseTime.keySet()));
        // The first range holds two rows, each with a count of 1 in element 2.
        assertEquals(List.of(1L, 1L), column(byResponseTime.get("0 - 1000"), 2));
        assertEquals(List.of(1L), column(byResponseTime.get("1000 - 5000"), 2));
        // A range with no traced requests maps to an empty list, not null.
        assertEquals(List.of(), byResponseTime.get("5000 - 9000"));
        // a bound is a number, not SQL text run in the query
        assertThrows(NumberFormatException.class, () -> BaseDataHelper.getTxnCountByRt(ExceptionDataHelperTest.request(depot + "transaction"), "{\"data\":[[0,\"1000 + 4000\"]]}"));

        // The parameter ids go in as Integers, but the result is keyed by Long.
        Object[] batchSize = (Object[]) BaseDataHelper.getMetricDataForAppParam(List.of(51, 52), ExceptionDataHelperTest.request(depot + "appparam"), DepotData.applicationId).get(51L);
        assertEquals("8.0 2.0 15.0 30 240.0", StringUtils.getAsDouble(batchSize[0]) + " " + batchSize[1] + " " + batchSize[2] + " " + batchSize[3] + " " + batchSize[4]);
        // An empty list of ids gives an empty map.
        assertEquals(Map.of(), BaseDataHelper.getMetricDataForAppParam(List.of(), ExceptionDataHelperTest.request(depot + "appparam"), DepotData.applicationId));
    }
}
