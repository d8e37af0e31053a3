package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The spreadsheet (CSV) exports of transactions and DB operations: the headers of the file, and a JSON object per
 * line with the value of each header under the header's text. Ids are shown as names, times as date and time.
 */
public class ReportDataHelper {

    private static final String TIME = "Time", INSTANCE = "Instance", TRANSACTION = "Transaction", TYPE = "Type";
    private static final String OPERATION = "Operation", TABLE = "Table";
    private static final String AVG_RT = "Avg. Response Time (ms)", MIN_RT = "Min. Response Time (ms)", MAX_RT = "Max. Response Time (ms)";

    private static final String[] TXN_HEADERS = {TRANSACTION, TYPE, "Apdex", "Requests", "Errors", AVG_RT, MIN_RT, MAX_RT, "Total Response Time (ms)",
            "Slow", "Very Slow", "CPU Time (ms)", "Fatal", "Exceptions", "Satisfied", "Tolerating", "Frustrated", "Avg. Bytes In", "Avg. Bytes Out"};
    /** Column of each header in the rows of get.allmetrics.transactions and of get.allmetrics.bgtransactions (-1: none). */
    private static final int[] WEB_TXN_COLUMNS = {0, -1, 1, 2, 3, 4, 18, 19, 7, 5, 6, 8, 9, 17, 14, 15, 16, 10, 12};
    /**
     * Both column maps must have one entry per TXN_HEADERS entry (19); a shorter map would throw
     * in format.
     */
    private static final int[] BG_TXN_COLUMNS = {0, -1, -1, 1, 2, 3, 10, 11, 6, 4, 5, 7, 8, 9, -1, -1, -1, -1, -1};

    private static final String[] DBO_HEADERS = {OPERATION, TABLE, "Calls", "Errors", AVG_RT, MIN_RT, MAX_RT, "Total Response Time (ms)", "Slow", "Very Slow"};
    /** Column of each header in the rows of get.allmetrics.dboperations. */
    private static final int[] DBO_COLUMNS = {0, 0, 1, 2, 3, 7, 8, 6, 4, 5};

    /** Raw rows, header by header as get.apdex.rawdata.byresid, get.rt.rawdata.byresid and get.dbo.rawdata.byresid give them. */
    private static final String[] RAW_TXN_HEADERS = {TIME, INSTANCE, TRANSACTION, "Apdex", "Satisfied", "Tolerating", "Frustrated", "Requests", "Errors",
            AVG_RT, MIN_RT, MAX_RT, "Slow", "Very Slow", "CPU Time (ms)"};
    private static final String[] RAW_BGTXN_HEADERS = {TIME, INSTANCE, TRANSACTION, "Requests", "Errors", AVG_RT, MIN_RT, MAX_RT, "Slow", "Very Slow", "CPU Time (ms)"};
    private static final String[] RAW_DBO_HEADERS = {TIME, INSTANCE, OPERATION, TABLE, TRANSACTION, "Calls", "Errors", AVG_RT, MIN_RT, MAX_RT, "Slow", "Very Slow"};
    /**
     * Operation and Table both read the DB operation id in column 2, so these raw rows need a map,
     * unlike the transaction ones.
     */
    private static final int[] RAW_DBO_COLUMNS = {0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public static List<String> getTxnCSVheaders() {
        return Arrays.asList(TXN_HEADERS);
    }

    /**
     * @param rows rows of get.allmetrics.transactions (the request's resource type is TRANSACTION) or of
     *             get.allmetrics.bgtransactions (any other type)
     */
    public static List<JSONObject> formatTxnInfoForExport(RequestInfo requestInfo, List<Object[]> rows) throws Exception {
        // Every type other than TRANSACTION is exported as background.
        boolean web = requestInfo.getResourceType().equals(ResourceType.TRANSACTION);
        List<JSONObject> lines = format(requestInfo, rows, TXN_HEADERS, web ? WEB_TXN_COLUMNS : BG_TXN_COLUMNS);
        for (JSONObject line : lines) {
            // Type is -1 in both column maps, so this fills in the otherwise empty cell.
            line.put(TYPE, web ? "Web" : "Background");
        }
        return lines;
    }

    public static List<String> getDBOCSVHeaders() {
        return Arrays.asList(DBO_HEADERS);
    }

    /**
     * @param rows rows of get.allmetrics.dboperations
     */
    public static List<JSONObject> formatDBOInfoForExport(RequestInfo requestInfo, List<Object[]> rows) throws Exception {
        return format(requestInfo, rows, DBO_HEADERS, DBO_COLUMNS);
    }

    /**
     * @return the headers of the raw data of a web transaction (TRANSACTION), a DB operation (DBOPERATION) or a
     * background transaction (any other type)
     */
    public static List<String> getRawDataCSVHeaders(ResourceType resourceType) {
        return Arrays.asList(resourceType.equals(ResourceType.TRANSACTION) ? RAW_TXN_HEADERS
                : resourceType.equals(ResourceType.DBOPERATION) ? RAW_DBO_HEADERS : RAW_BGTXN_HEADERS);
    }

    /**
     * @param rows raw rows of the request's resource type, see {@link #getRawDataCSVHeaders(ResourceType)}
     */
    public static List<JSONObject> formatRawDataForExport(RequestInfo requestInfo, List<Object[]> rows) throws Exception {
        ResourceType resourceType = requestInfo.getResourceType();
        if (resourceType.equals(ResourceType.DBOPERATION)) {
            return format(requestInfo, rows, RAW_DBO_HEADERS, RAW_DBO_COLUMNS);
        }
        String[] headers = getRawDataCSVHeaders(resourceType).toArray(new String[0]);
        int[] columns = new int[headers.length];
        // Raw transaction rows come in header order, so header i reads column i.
        Arrays.setAll(columns, i -> i);
        return format(requestInfo, rows, headers, columns);
    }

    private static List<JSONObject> format(RequestInfo requestInfo, List<Object[]> rows, String[] headers, int[] columns) throws Exception {
        long applicationId = requestInfo.getApplicationId();
        // Fetched once per export. A null map leaves transaction ids as they are.
        Map<String, String> transactions = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        Map<String, Object> names = new HashMap<>();
        List<JSONObject> lines = new ArrayList<>();
        for (Object[] row : rows) {
            JSONObject line = new JSONObject();
            for (int i = 0; i < headers.length; i++) {
                // A column of -1, or one past the end of a shorter row, leaves the cell empty
                // rather than failing. Background rows, for instance, have no Apdex or Satisfied
                // columns.
                Object value = columns[i] < 0 || columns[i] >= row.length ? null : row[columns[i]];
                line.put(headers[i], value == null ? "" : getDisplayValue(headers[i], value, applicationId, transactions, names));
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * @param names names already looked up, by header and id
     * @return the value as the export shows it: a time as date and time, the id of an instance, transaction or DB
     * operation as its name (the id when it has none)
     */
    private static Object getDisplayValue(String header, Object value, long applicationId, Map<String, String> transactions, Map<String, Object> names) throws Exception {
        // The id is parsed for every non-null value, but only Time, Transaction, Instance,
        // Operation and Table use it. Other headers return the value unchanged.
        long id = StringUtils.getAsLong(value);
        switch (header) {
            case TIME:
                return I18NHandlerApi.getDateAndTimeString(id);
            case TRANSACTION:
                String txnJson = transactions == null ? null : transactions.get(String.valueOf(id));
                return txnJson == null ? value : JSONConverter.getDataAsObject(txnJson, TransactionInfo.class).getTransactionName();
            case INSTANCE:
                // Keys join header and id, so an instance id and an operation id with the same
                // number never share a cached name. Each instance is looked up once per export.
                if (!names.containsKey(header + id)) {
                    InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(id);
                    names.put(header + id, instanceInfo == null ? value : instanceInfo.getInstanceName());
                }
                return names.get(header + id);
            case OPERATION:
            case TABLE:
                // Operation and Table share the OPERATION key, so both cells of a row cost one
                // lookup. containsKey is used so that an id with no DB operation is cached as null
                // and not looked up again.
                if (!names.containsKey(OPERATION + id)) {
                    names.put(OPERATION + id, APMInsightDBUtil.getDBOpnInfoById(id, applicationId));
                }
                // The cast holds because only OPERATION keys store DBOperationInfo. INSTANCE keys
                // store a name or the raw value.
                DBOperationInfo dbOperation = (DBOperationInfo) names.get(OPERATION + id);
                return dbOperation == null ? value : (header.equals(OPERATION) ? dbOperation.getOperationName() : dbOperation.getTableName());
            default:
                return value;
        }
    }
}
