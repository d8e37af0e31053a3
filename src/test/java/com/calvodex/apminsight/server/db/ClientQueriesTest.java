/*
 * Stores apdex rows of one instance and web-transaction rows once through
 * APMInsightOperationHandler.insertRows. Each test then builds its SQL with
 * APMInsightQueryConstructor, with parameters laid out as the application, transaction-list and
 * graph views lay them out. It runs that SQL on the raw-data adapter and reads the values by
 * column position. The expected numbers follow from the stored rows: the two INS_APDEX_DATA rows
 * add up to 20 requests and 3000 ms, and WT_APDEX_DATA holds transactions 7 and 8. No test writes,
 * so all of them share the rows from storeRows.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightOperationHandler;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The central client queries on rows stored by the collector, with parameters built as their callers build them,
 * read at the positions the callers read.
 */
public class ClientQueriesTest {

    private static final long APP = 9101, INSTANCE = 9102, OTHER_APP = 9103;
    /**
     * BUCKET is a multiple of 300000 ms, so it starts a five-minute bucket, and the hour up to END
     * holds every stored row.
     */
    private static final long BUCKET = 300000L * 5666667L, START = BUCKET, END = BUCKET + 3600000L;
    private static final int RENDER_INTERVAL = 5, TIME_INTERVAL = 60;

    @BeforeClass
    public static void storeRows() throws Exception {
        OperationContext context = new OperationContext(START, END, INSTANCE);
        context.setApplicationId(APP);
        // The two rows are one and two minutes into BUCKET; the first holds satisfied 6,
        // tolerating 2, frustrated 2 and the second satisfied 10, each with 10 requests.
        APMInsightOperationHandler.insertRows("INS_APDEX_DATA", Arrays.asList(
                row("collectiontime", BUCKET + 60000, "satisfied", 6, "tolerating", 2, "frustrated", 2, "totalreqcount", 10, "errorcount", 1,
                        "responsetime", 1000, "slowcount", 2, "exceptioncount", 3, "fatalcount", 1, "cputime", 4.0, "httpbytesin", 50.0),
                row("collectiontime", BUCKET + 120000, "satisfied", 10, "totalreqcount", 10, "responsetime", 2000, "httpbytesout", 70.0)), context, START);
        // The transaction rows use the same context as the instance rows, so they are stored under
        // APP and INSTANCE at BUCKET+60000.
        APMInsightOperationHandler.insertRows("WT_APDEX_DATA", Arrays.asList(
                row("transactionid", 7, "satisfied", 4, "totalreqcount", 4, "responsetime", 400, "fatalcount", 1, "httpbytesin", 40.0, "httpbytesincount", 4),
                row("transactionid", 8, "satisfied", 1, "tolerating", 1, "totalreqcount", 2, "errorcount", 2, "responsetime", 3000)), context, BUCKET + 60000);
    }

    /**
     * Pairs alternating column names and values into a row map; an odd-length argument list fails
     * on the missing value.
     */
    private static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static PartitionContext context(long applicationId, APMDataTableType type) {
        PartitionContext context = new PartitionContext(applicationId);
        context.setDataTableType(type);
        return context;
    }

    /**
     * Returns each result row as an array, which the tests read by position.
     */
    private static List<Object[]> run(String query) throws Exception {
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /** BaseDataHelper.getQueryForApdex for the applications (resource APPLICATION), then its union wrapper. */
    private static Object[] applicationApdexAndRT(long applicationId) throws Exception {
        PartitionContext context = context(applicationId, APMDataTableType.INS_APDEX_DATA);
        String idColumnName = context.getDataTableType().getIdColumnName();
        // Parameters follow the get.apdexrtvalues.byid template: the interval three times, the id
        // column name twice, then the application id and the time range.
        Object[] params = {TIME_INTERVAL, TIME_INTERVAL, TIME_INTERVAL, null, idColumnName, idColumnName, applicationId, START, END};
        String query = new APMInsightQueryConstructor(APMDataTableType.INS_APDEX_DATA.getLookupInfo(context.getDataType(), applicationId), new Long[] {START, END})
                .constructQuery("get.apdexrtvalues.byid", DefaultPartitionHandler.getTables(context, START, END), params, 3, null);
        // The union wrapper yields one row even for an application without data, which the
        // OTHER_APP check relies on.
        List<Object[]> rows = run(SQLQueryAPI.getSQLString("get.apdexrtvalues.byid.union", new Object[] {query}));
        assertEquals("one row per application, data or not", 1, rows.size());
        return rows.get(0);
    }

    @Test
    public void apdexAndResponseTimeOfAnApplication() throws Exception {
        Object[] values = applicationApdexAndRT(APP);
        assertTrue(values.length >= 15);
        // Apdex is (satisfied + tolerating / 2) / total: (16 + 2 / 2) / 20 = 0.85, where 16 is 6 +
        // 10 over the two rows.
        assertEquals(0.85, StringUtils.getAsDouble(values[0]), 0.0001);
        assertEquals(Arrays.asList(16L, 2L, 2L), Arrays.asList(StringUtils.getAsLong(values[1]), StringUtils.getAsLong(values[2]), StringUtils.getAsLong(values[3])));
        assertEquals(20L, StringUtils.getAsLong(values[4]));
        assertEquals(1L, StringUtils.getAsLong(values[5]));
        // Average response time is 3000 ms over 20 requests = 150.0, and position 9 holds the 3000
        // total.
        assertEquals(150.0, StringUtils.getAsDouble(values[6]), 0.0001);
        assertEquals(2L, StringUtils.getAsLong(values[7]));
        assertEquals(3000L, StringUtils.getAsLong(values[9]));
        assertEquals(3L, StringUtils.getAsLong(values[10]));
        assertEquals(1L, StringUtils.getAsLong(values[11]));
        assertEquals(4.0, StringUtils.getAsDouble(values[12]), 0.0001);
        assertEquals(50.0, StringUtils.getAsDouble(values[13]), 0.0001);
        assertEquals(70.0, StringUtils.getAsDouble(values[14]), 0.0001);
        // An application with no rows still gets its row, with every value null.
        assertTrue(StringUtils.areAllNulls(applicationApdexAndRT(OTHER_APP)));
    }

    /** BaseDataHelper.getResourcesAsListByAttribute with a sort attribute, as TxnDataHelper lists web transactions. */
    @Test
    public void transactionListSortedByTotalResponseTime() throws Exception {
        PartitionContext context = context(APP, APMDataTableType.WT_APDEX_DATA);
        // TotalRT and DESC are given both in the parameters and in the extra array passed to
        // constructQuery.
        Object[] params = {null, INSTANCE, "transactionid", START, END, "TotalRT", "DESC"};
        String query = new APMInsightQueryConstructor(APMDataTableType.WT_APDEX_DATA.getLookupInfo(context.getDataType(), APP), new Long[] {START, END})
                .constructQuery("get.allmetrics.transactions", context, params, 0, new Object[] {null, "TotalRT", "DESC"});
        List<Object[]> rows = run(query);
        assertEquals(2, rows.size());
        Object[] slowest = rows.get(0), other = rows.get(1);
        assertTrue(slowest.length >= 24);
        // Transaction 8 comes first because its total response time of 3000 beats the 400 of
        // transaction 7.
        assertEquals(8L, slowest[0]);
        // (1 + 1 / 2) / 2 = 0.75, and 1500 is 3000 ms over 2 requests.
        assertEquals(0.75, StringUtils.getAsDouble(slowest[1]), 0.0001);
        assertEquals(Arrays.asList(2L, 2L, 1500L, 3000L), Arrays.asList(StringUtils.getAsLong(slowest[2]), StringUtils.getAsLong(slowest[3]),
                StringUtils.getAsLong(slowest[4]), StringUtils.getAsLong(slowest[7])));
        assertEquals(7L, other[0]);
        assertEquals(1L, StringUtils.getAsLong(other[9]));
        // 10.0 is httpbytesin 40.0 over httpbytesincount 4, and position 12 comes back null.
        assertEquals(10.0, StringUtils.getAsDouble(other[10]), 0.0001);
        assertEquals(40.0, StringUtils.getAsDouble(other[11]), 0.0001);
        assertNull(other[12]);
    }

    /** GraphDataHelper.getQuery for the response time of an instance (scope and resource INSTANCE). */
    @Test
    public void responseTimeGraphBuckets() throws Exception {
        PartitionContext context = context(APP, APMDataTableType.INS_APDEX_DATA);
        Object[] params = {0L, (long) RENDER_INTERVAL, (long) RENDER_INTERVAL, null, context.getDataTableType().getIdColumnName(), String.valueOf(INSTANCE),
            APP, START, END, -0L, (long) RENDER_INTERVAL, (long) RENDER_INTERVAL};
        String query = new APMInsightQueryConstructor(APMDataTableType.INS_APDEX_DATA.getLookupInfo(context.getDataType(), APP), new Long[] {START, END})
                .constructQuery("get.responsetime.graphdata.byresid", context, params, 3);
        // Both stored minutes fall into the one bucket that starts at BUCKET, so a single point
        // comes back.
        List<Object[]> rows = run(query);
        assertEquals(1, rows.size());
        // The time column is read through BigDecimal so that any numeric type the driver returns
        // compares as a long.
        assertEquals(BUCKET, new BigDecimal(rows.get(0)[0].toString()).longValue());
        // 3000 ms over 20 requests in that bucket gives 150.0.
        assertEquals(150.0, StringUtils.getAsDouble(rows.get(0)[1].toString()), 0.0001);
    }
}
