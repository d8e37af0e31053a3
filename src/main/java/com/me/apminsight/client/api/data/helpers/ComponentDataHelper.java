/*
 * Builds queries over raw component-details data for a request's time window and folds the
 * returned rows into per-component results. getComponentSplitupForTransaction runs the split-up
 * query and sums response time per component name. The distinct-component methods run a
 * per-component metrics query and merge rows that share a display name. They then compute averages
 * and per-minute rates, sort by a column chosen from the request URL, and trim to ten rows unless
 * "isBgn" is set. The query builders take an optional map from application id to table names,
 * which replaces partition-context table resolution when given.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ComponentDataHelper extends BaseDataHelper {

    /**
     * Passes no table override, so the tables come from the partition context, and uses isCount
     * false so column 1 is summed per component name.
     */
    public static Map getComponentSplitupForTransaction(RequestInfo requestInfo) throws Exception {
        String sql = getComponentSplitupForTransactionQuery(requestInfo, null);
        List<Object[]> componentsRt = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return appendComponentsConfigurationInfo(componentsRt, requestInfo.getPartitionContext().getApplicationId(), false);
    }

    public static String getComponentSplitupForTransactionQuery(RequestInfo requestInfo, Map<Long, List<String>> partitionInfos) throws Exception {
        // The data table type is set on a cloned context instead of the request's own context.
        PartitionContext cxt = requestInfo.getPartitionContext().clone();
        cxt.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);
        String lookUpInfo = APMDataTableType.COMPONENTDETAILS_DATA.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        // Only TRANSACTION and BG_TRANSACTION resources supply their id as the transaction filter;
        // any other resource type yields 0.
        long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? requestInfo.getResourceId() : 0;
        // Unlike the distinct-component builders, this resets the resource type on the caller's
        // RequestInfo itself. It happens before getParentIdParam reads that same request.
        if(transactionId == 0) {
            requestInfo.setResourceType(ResourceType.TRANSACTION);
        }
        // Order is fixed by the query template: null first slot, parent id, transaction id, then
        // window start and end.
        Object[] queryParams = new Object[] {null, getParentIdParam(requestInfo), transactionId, timeWindow[0], timeWindow[1]};
        Object[] unionQueryParams = new String[]{null};
        // The map must hold an entry for the request's application id; otherwise tableNames is
        // null and toArray throws NullPointerException.
        if(partitionInfos != null) {
            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            return qC.constructQuery("get.componentdetails.splitup.bytxn", tableNames.toArray(new String[tableNames.size()]), queryParams, 0, unionQueryParams);
        }
        return qC.constructQuery("get.componentdetails.splitup.bytxn", cxt, queryParams, 0, unionQueryParams);
    }

    /**
     * Column 0 of each row is a component id, resolved through a COMPONENT meta map loaded once
     * before the loop. Rows whose id has no ComponentInfo are dropped. With isCount, column 2 is
     * stored per name, and a later row with the same name overwrites the earlier value. Otherwise
     * column 1 is summed across rows sharing a name.
     */
    public static Map appendComponentsConfigurationInfo(List<Object[]> rows, Long applicationId, boolean isCount) {
        ResourceType rType=ResourceType.COMPONENT;
        Map resultMap=new HashMap();
        Map allCompInfo = rType.getMetaInfoMap(applicationId);
        for(Object[] eachRow: rows){
            long compId = StringUtils.getAsLong(eachRow[0]);
            ComponentInfo compInfo=(ComponentInfo) rType.getMetaInfo(allCompInfo, compId, applicationId);
            if(compInfo!=null){
               if(isCount){
                   resultMap.put(compInfo.getComponentName(),StringUtils.getAsLong(eachRow[2]));
               }
                else{
                   String compName = compInfo.getComponentName();
                   // Ids that map to one name accumulate; for example, rows (7, 120) and (9, 80)
                   // both named "MYSQL" give MYSQL → 200.
                   Long respTime = StringUtils.getAsLong(eachRow[1]) + (resultMap.containsKey(compName) ? StringUtils.getAsLong(resultMap.get(compName)) :  0L );
                   resultMap.put(compName,respTime);
               }
            }
        }
        return resultMap;
    }

    /**
     * A null compType with allComp true keeps every resolved component except the ":-1" name,
     * keyed by component name, whether or not it is external.
     */
    public static List getDistinctComponents(RequestInfo requestInfo, Map partitionInfos) throws Exception {
        return getDistinctComponentsWebTxns(requestInfo, null, true, partitionInfos);
    }

    public static String getDistinctComponentsQuery(RequestInfo requestInfo, String compType, Boolean allComp, Map<Long, List<String>> partitionInfos) throws Exception {
        // All changes below, including the resource type reset, are applied to this clone.
        RequestInfo clonedRequestInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedRequestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dtType);
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = clonedRequestInfo.getTimePair();
        // Non-transaction resources give -1 when custom "isBgn" is Boolean true and 0 otherwise; a
        // present "isBgn" must hold a Boolean or the cast fails. Both 0 and -1 switch the clone's
        // resource type to TRANSACTION.
        long transactionId = clonedRequestInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedRequestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedRequestInfo.getResourceId() : 
                        (clonedRequestInfo.getCustom("isBgn") != null && ((Boolean)clonedRequestInfo.getCustom("isBgn")).booleanValue() ? -1L : 0L);
        if(transactionId == 0 || transactionId == -1) { 
            clonedRequestInfo.setResourceType(ResourceType.TRANSACTION);
        }
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        Object queryParams[] = new Object[]{null, getParentIdParam(clonedRequestInfo), transactionId, timeWindow[0], timeWindow[1]};
        String sql;
        if(partitionInfos != null)
        {
            // Tables are looked up by the original request's application id, with the same
            // requirement that the map contains it.
            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            sql = qC.constructQuery("get.distinct.componentids.webtxn", tableNames.toArray(new String[tableNames.size()]), queryParams, 0, null);
        }
        else
        {
            sql = qC.constructQuery("get.distinct.componentids.webtxn", cxt, queryParams, 0, null);
        }
        return sql;
    }

    /**
     * The rows come from the raw-data adapter, and the original, uncloned request is passed on for
     * URL, window and "isBgn" handling.
     */
    public static List getDistinctComponentsWebTxns(RequestInfo requestInfo, String compType, Boolean allComp, Map<Long, List<String>> partitionInfos) throws Exception {
        String sql = getDistinctComponentsQuery(requestInfo, compType, allComp, partitionInfos);
        List<Object[]> componentDetails = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return getDistinctComponents(requestInfo, componentDetails, compType, allComp);
    }

    /**
     * Uses the "txn" query key with four parameters and no transaction id, and always resolves
     * tables from the partition context. Here transactionId only decides whether the clone's
     * resource type is reset.
     */
    public static List getDistinctComponentsTxns(RequestInfo requestInfo,String compType,Boolean allComp)throws Exception{
        RequestInfo clonedRequestInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedRequestInfo.getPartitionContext();
        DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dtType);
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = clonedRequestInfo.getTimePair();
        long transactionId = clonedRequestInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedRequestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedRequestInfo.getResourceId() : 0;
        if(transactionId == 0) clonedRequestInfo.setResourceType(ResourceType.TRANSACTION);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        Object queryParams[] = new Object[]{null, getParentIdParam(clonedRequestInfo),  timeWindow[0], timeWindow[1]};
        String sql = qC.constructQuery("get.distinct.componentids.txn", cxt, queryParams, 0, null);
        List<Object[]> componentDetails = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return getDistinctComponents( requestInfo,componentDetails, compType, allComp);
    }

    
    /**
     * Output rows have seven slots. 0 is the display name. 1 is slot 2 divided by slot 3, rounded
     * to two places, or null when slot 3 is not positive. 2, 3 and 6 are sums of input columns 2,
     * 3 and 4. 4 is input column 3 per minute of the window, and 5 is the first component id seen
     * for that name.
     */
    public static List<Object[]> getDistinctComponents(RequestInfo requestInfo, List<Object[]> componentDetails, String compType, Boolean allComp)
    {
        Map<String, Integer> componentTypes = new HashMap<>();
        List<Object[]> result = new ArrayList<>();
        Long applicationId = requestInfo.getApplicationId();
        String requestUrl = requestInfo.getRequestUrl();
        // The first matching URL fragment wins: tpbyextcomp → 4, rcbyextcomp → 3, trtbyextcomp →
        // 2, fcbyextcomp or frbyextcomp → 6, otherwise 1. For example, a URL containing
        // "trtbyextcomp" sorts by key 2.
        int sortId = requestUrl.contains("tpbyextcomp") ? 4 : (requestUrl.contains("rcbyextcomp") ? 3 : (requestUrl.contains("trtbyextcomp") ? 2 : (requestUrl.contains("fcbyextcomp") ? 6 : (requestUrl.contains("frbyextcomp") ? 6 : 1))));
        for(int index = 0; index < componentDetails.size(); index++)
        {
            Object component[] =  componentDetails.get(index);
            ComponentInfo compInfo= APMInsightDBUtil.getComponentInfo(applicationId, StringUtils.getAsLong(component[0]));
            if(compInfo != null)
            {
                String compName = compInfo.getComponentName();
                // A non-null compType keeps only components with exactly that name.
                if(compType == null || compName.equals(compType))
                {
                    // When filtering by type, rows are grouped by decrypted host and port, so two
                    // components with the same host:port merge into one row.
                    String componentName = compType == null ? compName : 
                                            InsightUtilApi.getDecryptedValue(applicationId, compInfo.getHost()) + ":" + compInfo.getPort();
                    // A name of ":-1", as built from an empty host and port -1, is skipped.
                    // Without allComp, only external components are kept.
                    if(!componentName.equals(":-1") && (allComp || compInfo.isExtComponent()))
                    {
                        // componentTypes maps each display name to its index in result.
                        if(componentTypes.containsKey(componentName))
                        {
                            int componentIndex = componentTypes.get(componentName);
                            Object compDetails[] = result.get(componentIndex);
                            // Removing and re-inserting at the same index leaves every other row's
                            // position unchanged, so the stored indexes stay valid.
                            result.remove(componentIndex);
                            compDetails[2] = StringUtils.getAsLong(component[2]) + StringUtils.getAsLong(compDetails[2]);
                            compDetails[3] = StringUtils.getAsLong(component[3]) + StringUtils.getAsLong(compDetails[3]);
                            compDetails[6] = StringUtils.getAsLong(component[4]) + StringUtils.getAsLong(compDetails[6]);
                            // The per-minute rate adds column 3 divided by the window length in
                            // minutes; for example, 30 calls over a 15-minute window adds 2.0.
                            compDetails[4] = StringUtils.getAsDouble(component[3]) / requestInfo.getTimeWindow().getTimeIntervalInMinutes() +
                                             StringUtils.getAsDouble(compDetails[4]);
                            // The average is recomputed from the merged totals rather than by
                            // averaging averages. For example, 300 over 3 plus 100 over 1 gives
                            // 400 / 4 = 100.0.
                            compDetails[1] = StringUtils.getAsLong(compDetails[3]) > 0 ? roundOff((StringUtils.getAsDouble(compDetails[2]) / StringUtils.getAsDouble(compDetails[3])), 2) : null;
                            result.add(componentIndex, compDetails);
                        }
                        else
                        {   
                            // A first occurrence keeps the raw column objects in slots 2, 3 and 6;
                            // a later merge replaces them with Long sums.
                            Object compDetails[] = new Object[7];
                            compDetails[0] = componentName;
                            compDetails[5] = component[0];
                            compDetails[2] = component[2];
                            compDetails[3] = component[3];
                            compDetails[6] = component[4];
                            compDetails[4] = StringUtils.getAsDouble(component[3]) / requestInfo.getTimeWindow().getTimeIntervalInMinutes();
                            compDetails[1] = StringUtils.getAsLong(component[3]) > 0 ? roundOff((StringUtils.getAsDouble(component[2]) / StringUtils.getAsDouble(component[3])), 2) : null;
                            // The new row's index equals componentTypes.size() before the put,
                            // which matches its position at the end of result.
                            result.add(result.size(), compDetails); 
                            componentTypes.put(componentName, componentTypes.size());
                        }
                    }
                }
            }
            else
            {
                // An unresolved component id is logged and contributes nothing.
                APMInsightLogger.getLogger().log(Level.WARNING,"DEBUG : Component Info is null for id - {0}; application id - {1}", new Object[]{ component[0], applicationId});
            }
        }
        ApplogsQueryAPI.sortResultJson(result, sortId);
        // Any "isBgn" value, even false, returns the full sorted list. Otherwise the first ten
        // rows are returned as a subList view backed by result.
        if(requestInfo.getCustom("isBgn") != null)
        {
            return result;
        }
        else
        {
            return result.size() > 10 ? result.subList(0, 10) : result;
        }
    }

    /**
     * Converting through value.toString() rounds the decimal text rather than the binary
     * expansion; for example, 2.345 becomes "2.345" and HALF_UP gives 2.35. A null value throws
     * NullPointerException.
     */
    public static double roundOff(Double value, int places) 
    {
        return new BigDecimal(value.toString()).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
