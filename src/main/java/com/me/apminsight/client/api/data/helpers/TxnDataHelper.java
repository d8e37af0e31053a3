/*
 * Builds transaction lists, metric and raw-data exports and per-transaction error counts for web
 * and background transactions. Each method picks a query key and a data table type from the
 * resource type, then runs the query through the SQL or applogs query helpers. Most methods set
 * the table type on the request's own PartitionContext before building the query, so that context
 * keeps the last type set after the call returns. Export methods wrap rows formatted by
 * ReportDataHelper in a JSON object with file name, headers and details. The list and count
 * lookups log exceptions and return an empty result, while the export and raw-data methods pass
 * exceptions on.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Holds only static methods. getResourcesAsListByAttribute, appendConfigurationInfo,
 * getMatchedMetaData, replaceINOperator and the id-param helpers are called unqualified and are
 * not defined here, so they come from the BaseDataHelper hierarchy.
 */
public class TxnDataHelper extends BaseDataHelper {


    /**
     * Uses the transactionid column name as the match string, the same default the report export
     * uses when no pattern is given; a null traceLimit becomes -1.
     */
    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo, Integer traceLimit){
	return getSortedTransactionsList(requestInfo,RawTableSchema.Column.transactionid.name(),traceLimit != null ? traceLimit : -1);
    }

    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo,String matchIds,Integer traceLimit){
	// The conditional mixes Integer and int, so it has type int and this call goes to the int
	// overload instead of recursing into this one.
	return getSortedTransactionsList(requestInfo,matchIds,traceLimit != null ? traceLimit :-1 );
    }

    /**
     * Lists transactions sorted by the requested attribute; the table view fetches all metrics.
     */
    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo,String matchIds,int traceLimit){

        ResourceType rType = requestInfo.getResourceType();
        String attribute = requestInfo.getAttribute();
        String view = requestInfo.getViewType();

        // Mutates the request's shared context: BG_TRANSACTION reads BGT_TIME_DATA and every other
        // type reads WT_APDEX_DATA.
        requestInfo.getPartitionContext().setDataTableType(  rType.equals(ResourceType.BG_TRANSACTION) ? APMDataTableType.BGT_TIME_DATA:APMDataTableType.WT_APDEX_DATA);
        String queryKey="";

        // view, attribute and resource type must be non-null; these checks run before the try, so
        // a null here propagates to the caller instead of yielding an empty list.
        if(view.equalsIgnoreCase("table")) {

            attribute		 = attribute.equalsIgnoreCase("Throughput") ? "count":attribute;
            // Only TRANSACTION gets the web query; any other type, background included, gets the
            // background all-metrics key.
            queryKey 		 = rType.equals(ResourceType.TRANSACTION) ? "get.allmetrics.transactions" : "get.allmetrics.bgtransactions";
            
            // The errtxn URL switch applies only to web transactions; background requests keep the
            // background key.
            if(requestInfo.getRequestUrl().contains("errtxn") && rType.equals(ResourceType.TRANSACTION)) {
                queryKey      = "get.allerrormetrics.transactions";
            }
        }
        else{
            // Matching is case-insensitive. Apdex counts only for web transactions, so a
            // BG_TRANSACTION request with attribute Apdex matches no branch and falls through to
            // the avgrt key.
            if(attribute.equalsIgnoreCase("Apdex")&& rType.equals(ResourceType.TRANSACTION)){
                queryKey = "get.transactionsapdex.byresid";
            }
            else if(attribute.equalsIgnoreCase("TotalRT")){
                queryKey="get.transactionstotalrt.byresid";
            }
            else if(attribute.equalsIgnoreCase("Throughput")){
                queryKey="get.transactionsthroughput.byresid";
            }
            else if(attribute.equalsIgnoreCase("Errors")){
                queryKey="get.transactionserrors.byresid";
            }
            else if(attribute.equalsIgnoreCase("Fatal")){
                queryKey="get.transactionsfatal.byresid";
            }
            else if(attribute.equalsIgnoreCase("cpu")){
                queryKey="get.transactionscpu.byresid";
            }
            else {
                queryKey="get.transactionsavgrt.byresid";
            }
        }
        try {
            // traceLimit is passed only to appendConfigurationInfo; any failure in the query or
            // the append is logged and turns into an empty list.
            return appendConfigurationInfo(getResourcesAsListByAttribute(queryKey, requestInfo,matchIds) ,requestInfo ,traceLimit);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch sorted transactions list.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Lists transactions from the applogs traces, sorted by the requested attribute (avgrt by default).
     */
    public static List<Object> getSortedTransactionsListFromLogs(RequestInfo requestInfo,String matchIds,int traceLimit){

	try {

	    int limit = requestInfo.getListSize();
	    // A list size of zero or less falls back to 50 rows.
	    limit             = limit > 0 ? limit:50;
	    // Enum.valueOf needs the exact constant name, so a differently cased or unknown attribute
	    // throws IllegalArgumentException, which the catch below turns into an empty list; a null
	    // attribute sorts by avgrt.
	    TracesDataHelper.Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(TracesDataHelper.Attribute.class, requestInfo.getAttribute()) : TracesDataHelper.Attribute.avgrt;
	    // Three query parameters: the traces table name, the resource id condition, and a
	    // transaction id condition built by replaceINOperator from matchIds using "=" and " or ".
	    Object[] queryParams = new Object[] {"s247apmtraces",ApplogsQueryAPI.constructResourceIdCheck(requestInfo)
		    ,replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(),matchIds,"=" ," or ")};

	    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
	    // The boolean flags background transactions, and the attribute's applog key sets the sort
	    // order.
	    List<Object[]> txnDetails = ApplogsQueryAPI.executeTxnQuery(query, requestInfo.getTimePair(), requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION), limit, traceAttribute.getApplogKey());
	    return appendTxnInfoForLogsData(txnDetails,requestInfo,traceLimit);

	}
	catch (Exception e) {
	    APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching transactions list from applogs.",e);
	}
	return new ArrayList<>();
    }

    /**
     * Lists transactions having error traces in the applogs.
     */
    public static List<Object> getSortedErrorTransactionsListFromLogs(RequestInfo requestInfo,String matchIds,int traceLimit){

	try {
	    int limit = requestInfo.getListSize();
	    limit = limit > 0 ? limit:50;

	    Object[] queryParams = new Object[] {"s247apmtraces",ApplogsQueryAPI.constructResourceIdCheck(requestInfo)
		    ,replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(),matchIds,"=" ," or ")};

	    String query = SQLQueryAPI.getSQLString("logs.get.error.traces.by.txnids", queryParams);
	    // Unlike the plain traces query, no sort key is passed here, only the row limit.
	    List<Object[]> txnDetails = ApplogsQueryAPI.executeTxnQuery(query, requestInfo.getTimePair(), requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION), limit,null);
	    return appendTxnInfoForLogsData(txnDetails,requestInfo,traceLimit);

	}
	catch (Exception e) {
	    APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching transactions list from applogs.",e);
	}
	return new ArrayList<>();
    }

    /**
     * Gets raw data of a transaction for the request's time window
     *
     * @param rInfo
     * @return
     * @throws Exception
     */
    public static List<Object[]> getRawDataForTxn(RequestInfo rInfo) throws Exception {
	// Only the first data table type declared by the resource type is used.
	DataTableType dtType = rInfo.getResourceType().getDataTableTypes()[0];

	// The table type is set on a clone() of the request's context, not on the context itself as
	// most other methods do.
	PartitionContext cxt = rInfo.getPartitionContext().clone();
	cxt.setDataTableType(dtType);
	// Same parameter layout as fetchRawData: an unused leading null, id column, resource id,
	// parent id, start time and end time.
	Object[] queryParams = new Object[] { null, dtType.getIdColumnName(),
		getResourceIdParam(rInfo), getParentIdParam(rInfo), rInfo.getStartTime(), rInfo.getEndTime() };
	String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
	Long[] timeWindow = rInfo.getTimePair();
	APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
	// BG_TRANSACTION reads response-time raw data; every other type reads apdex raw data, whereas
	// fetchRawData keys the same choice on TRANSACTION.
	String queryKey = ResourceType.BG_TRANSACTION.equals(rInfo.getResourceType()) ? "get.rt.rawdata.byresid"
		: "get.apdex.rawdata.byresid";
	String sql = qC.constructQuery(queryKey, cxt, queryParams);
	return SQLQueryAPI.getAsListOfFillableArray(sql, -1, true,
		SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Checks whether the application is background or normal one
     *
     * @param requestInfo
     * @param applicationId
     * @param instanceId
     * @param timePair
     * @param getApdexAvailability
     * @return
     */
    public static boolean isBackGroundApplication(RequestInfo requestInfo, long applicationId, long instanceId, Long[] timePair,Boolean getApdexAvailability) {

	// Decision trace: with getApdexAvailability true it returns whether apdex rows exist.
	// Otherwise apdex rows give false, and only with no apdex rows is the background table probed,
	// returning true if it has rows. A null getApdexAvailability throws on unboxing inside the try
	// and yields false.
	try {
	    PartitionContext context = requestInfo.getPartitionContext();
	    // Sets the type on the request's own context, which is left on WT_APDEX_DATA or
	    // BGT_TIME_DATA afterwards.
	    context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
	    String lookUpInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
	    APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(null, lookUpInfo, timePair, 1, true);
	    // An instance id of zero or less is replaced by RequestInfo.VALUE_AS_VARIABLENAME;
	    // timePair must hold at least a start and an end.
	    Object queryParams[] = new Object[] { null, instanceId > 0 ? instanceId : RequestInfo.VALUE_AS_VARIABLENAME, timePair[0], timePair[1] };

	    String query = queryConstructor.constructQuery("get.txn.metrics.count", context, queryParams);
	    Object[] apdexValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	    // Availability means the first result row exists and has at least one column.
	    boolean apdexAvailability = apdexValues != null && apdexValues.length > 0;

	    if(getApdexAvailability) {
		return apdexAvailability; //To get apdex availability
	    }
	    else if(apdexAvailability) {
                return false; //Already apdex available. So, it is not a BGService.
            }

	    // The same query parameters are reused against the background time table.
	    context.setDataTableType(APMDataTableType.BGT_TIME_DATA);
	    lookUpInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
	    queryConstructor = new APMInsightQueryConstructor(null, lookUpInfo, timePair, 1, true);
	    query = queryConstructor.constructQuery("get.txn.metrics.count", context, queryParams);
	    Object[] bgTxnValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	    return bgTxnValues != null && bgTxnValues.length > 0;

	}
	catch (Exception e) {
	    APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to get txn count.",e);
	}
	return false;
    }

    /**
     * Overload of isBackGroundApplication() that takes the instance id from the
     * request scope and the time pair from the request.
     *
     * @param requestInfo
     * @param applicationId
     * @param getApdexAvailability
     * @return
     */
    public static boolean isBackGroundApplication(RequestInfo requestInfo,long applicationId,Boolean getApdexAvailability) {
        // The scope id is used as instance id only when the scope is INSTANCE; otherwise -1 goes
        // through, which the main overload swaps for VALUE_AS_VARIABLENAME.
        return isBackGroundApplication(requestInfo, applicationId, ResourceType.INSTANCE.equals(requestInfo.getScope()) ? requestInfo.getScopeId() : -1 , requestInfo.getTimePair(),getApdexAvailability);
    }

    /**
     * Get all transactions from DB for given application id
     *
     * @param applicationId
     * @return
     */
    public static List<Object> getTransactionsList(long applicationId) {
        List<Object> txnList = new ArrayList<>();

        Map<Object, Object> allTxns = APMInsightDBUtil.getAllTransactionsByApp(applicationId);

	for (Map.Entry<Object, Object> txn : allTxns.entrySet()) {
            // Each stored value is cast to String with no catch, so a non-String value throws
            // ClassCastException to the caller; the order follows the map's iteration order.
            txnList.add((String) txn.getValue());
	}

	return txnList;
    }

    /**
     * Get all transaction info(id & name) from DB for given application id
     *
     * @param applicationId
     * @return
     */
    public static List<JSONObject> getTransactionListShortByAppId(long applicationId, boolean includeKeyTxn ) {
	List<JSONObject> txnList = new ArrayList<>();

	Map<String, String> txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);

	for (String txnId : txnInfoMap.keySet()) {
	    try {
	        String txnObj = txnInfoMap.get(txnId);
		// Each stored value is JSON parsed into a TransactionInfo.
		TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnObj, TransactionInfo.class);
		// A positive key transaction id marks an entry that is left out unless includeKeyTxn is
		// true.
		if(includeKeyTxn || txnInfo.getKeyTransactionId()<=0) {
		    JSONObject txnJSON = new JSONObject();
		    txnJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), txnInfo.getTransactionId());
		    txnJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), txnInfo.getTransactionName());
		    txnList.add(txnJSON);
		}
	    }
	    catch (Exception ex) {
		// A failure on one entry is logged with its id and only that entry is skipped.
		APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction info - " + txnId, ex);
	    }
	}

	return txnList;
    }

    /**
     * Exports the data to spreadsheet.
     *
     * @param requestInfo
     * @param pattern
     * @return
     * @throws Exception
     */
    public static JSONObject getSortedTransactionReport(RequestInfo requestInfo, String pattern) throws Exception {
        JSONObject txnReport = new JSONObject();
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(),"APM_Transaction_List.csv");
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(),ReportDataHelper.getTxnCSVheaders());
        List<JSONObject> txnDetails = new ArrayList<>();

        // Pattern handling by type: KEY_TRANSACTION always resolves through getMatchedMetaData,
        // with an empty pattern passed as ""; ERROR_TRANSACTION keeps the raw pattern for now;
        // other types use the transactionid column when the pattern is empty, else the matched
        // ids.
        if(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) {
            pattern = getMatchedMetaData(requestInfo, StringUtils.isEmptyString(pattern) ? "" : pattern);
        }
        else if(!requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)){
            pattern = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(requestInfo, pattern);
        }

        /**
         * If Resource Type is KeyTransaction,
         * First the type has to be changed to WT_APDEX. Otherwise, it will get only BT_TIME data.
         * After changing the type, it can fetch WT_APDEX metrics.
         */
        if(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) {
            // Web rows come from a clone set to TRANSACTION. The caller's requestInfo is then
            // switched to BG_TRANSACTION so the shared fetch below adds background rows, and it
            // stays BG_TRANSACTION after return.
            RequestInfo cloneRequestInfo = (RequestInfo) requestInfo.clone();
            cloneRequestInfo.setResourceType(ResourceType.TRANSACTION);
            txnDetails.addAll(fetchTxnListReport(cloneRequestInfo, pattern));
            requestInfo.setResourceType(ResourceType.BG_TRANSACTION);
        }
        else if(requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)) {
            //changing the type to get the WT_APDEX type data.
            RequestInfo cloneRequestInfo = (RequestInfo) requestInfo.clone();
            cloneRequestInfo.setResourceType(ResourceType.TRANSACTION);
            // Match ids for the web half are resolved against the TRANSACTION clone, not the
            // original error type.
            String matchedIds = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(cloneRequestInfo,pattern);
            txnDetails.addAll(fetchTxnListReport(cloneRequestInfo, matchedIds));
            requestInfo.setResourceType(ResourceType.BG_TRANSACTION);
            //Switching to background transactions, so the matching ids are fetched again for that type.
            pattern = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(requestInfo, pattern);
        }

        // For key and error transactions this adds the background half; for any other type it is
        // the only fetch and uses the request's own type.
        txnDetails.addAll(fetchTxnListReport(requestInfo, pattern));
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), txnDetails);
        return txnReport;
    }

    /**
     * Fetches the transaction metrics for export, used by getSortedTransactionReport()
     *
     * @param requestInfo
     * @param pattern
     * @return
     * @throws Exception
     */
    private static List<JSONObject> fetchTxnListReport(RequestInfo requestInfo, String pattern) throws Exception {
        List<JSONObject> txnResult = new ArrayList<>();
        // An empty pattern returns an empty list without running any query.
        if (!StringUtils.isEmptyString(pattern)){
            String queryKey;
            if (requestInfo.getResourceType().equals(ResourceType.TRANSACTION)) {
        	queryKey = "get.allmetrics.transactions";
        	// Sets the table type on the request's own context so the query reads the table
        	// matching the chosen key.
        	requestInfo.getPartitionContext().setDataTableType(APMDataTableType.WT_APDEX_DATA);
            }
            else {
        	queryKey = "get.allmetrics.bgtransactions";
        	requestInfo.getPartitionContext().setDataTableType(APMDataTableType.BGT_TIME_DATA);
            }
            txnResult = ReportDataHelper.formatTxnInfoForExport(requestInfo, getResourcesAsListByAttribute(queryKey, requestInfo, pattern));
        }
        return txnResult;
    }

    /**
     * Exports the raw data to spreadsheet
     *
     * @param reqInfo
     * @return
     * @throws Exception
     */
    public static JSONObject getRawDataReport(RequestInfo reqInfo) throws Exception {
        JSONObject txnReport = new JSONObject();
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(), "APM_Transaction_List.csv");
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getRawDataCSVHeaders(reqInfo.getResourceType()));
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), fetchRawData(reqInfo));
        return txnReport;
    }

    /**
     * Fetches the raw data for export, used by getRawDataReport()
     *
     * @param requestInfo
     * @return
     * @throws Exception
     */
    public static List<JSONObject> fetchRawData(RequestInfo requestInfo) throws Exception {
        // Parameter order matches the raw-data query: an unused leading null, id column, resource
        // id, parent id, start time and end time.
        Object[] queryParams = new Object[] {null, APMDataTableType.WT_APDEX_DATA.getIdColumnName(), getResourceIdParam(requestInfo), getParentIdParam(requestInfo), requestInfo.getStartTime(),requestInfo.getEndTime()};
        // Only TRANSACTION reads apdex raw data; every other type reads response-time raw data.
        String queryKey = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? "get.apdex.rawdata.byresid" : "get.rt.rawdata.byresid";
        // Data type and table type are set before the query constructor is built, because the
        // constructor takes this context.
        requestInfo.getPartitionContext().setDataType(DataType.RAW);
        requestInfo.getPartitionContext().setDataTableType(requestInfo.getResourceType().equals(ResourceType.TRANSACTION)? APMDataTableType.WT_APDEX_DATA : APMDataTableType.BGT_TIME_DATA);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(requestInfo.getPartitionContext(), requestInfo.getTimePair());
        String query = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams);
        return ReportDataHelper.formatRawDataForExport(requestInfo, SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
    }

    /**
     * Error count per transaction name, across web and background transactions.
     */
    public static Map getTxnErrorCount(Long appId, Long[] timeWindow) {
	// Keyed by transaction name, so when two ids share a name, or one id has rows in both tables,
	// the later row overwrites the earlier count.
	Map<String, Long> result = new HashMap();
	try {
	    // A fresh context is built from the application id, so no request context is changed.
	    PartitionContext context = new PartitionContext(appId);
	    context.setDataType(DataType.RAW);
	    APMDataTableType dataTables[] = new APMDataTableType[] { APMDataTableType.WT_APDEX_DATA, APMDataTableType.BGT_TIME_DATA };
	    List<Object[]> txnVsError = new ArrayList<>();
	    // Web rows come first and background rows second, so on a name collision the background
	    // count is the one kept.
	    for (APMDataTableType dtType : dataTables) {
		context.setDataTableType(dtType);
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
		String query = qC.constructQuery("get.transactions.errorcount", context, new Object[] { null, timeWindow[0], timeWindow[1] });
		txnVsError.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
	    }
	    Map<String, String> txns = APMInsightDBUtil.getAllTransactionsByApp(appId);

	    for (Object[] eachTxn : txnVsError) {
		// Column 0 is the transaction id and column 1 its error count.
		Long txnId = StringUtils.getAsLong(eachTxn[0]);
		Long errCount = StringUtils.getAsLong(eachTxn[1]);
		// Ids missing from the application's transaction map are logged and left out of the
		// result.
		if (txns.containsKey(String.valueOf(txnId))) {
		    TransactionInfo txnInfo = JSONConverter.getDataAsObject(txns.get(String.valueOf(txnId)), TransactionInfo.class);
		    result.put(txnInfo.getTransactionName(), errCount);
		}
		else {
		    APMInsightLogger.getLogger().log(Level.SEVERE, "Transaction info is empty for id (application id) - " + txnId + " (" + appId + ")");
		}
	    }
	}
	catch (Exception e) {
	    // A failure partway through is logged and whatever counts were already added are still
	    // returned.
	    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching txn error count.", e);
	}
	return result;
    }

}
