package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Data of a group of applications: the query of a key for each application of the group, as the key's own helper
 * builds it for one application, run one by one or as one union.
 */
public class GroupsDataHelper {

    /**
     * @return the query of the key for each application, in the order of the ids: component split-up, distinct
     *         components, or a list of exceptions / errors (any other key)
     */
    public static List<String> getQueryList(String queryKey, RequestInfo requestInfo, List<Long> applicationIds) throws Exception {
        List<String> queries = new ArrayList<>();
        for (Long applicationId : applicationIds) {
            RequestInfo appRequestInfo = (RequestInfo) requestInfo.clone();
            appRequestInfo.setScope(ResourceType.APPLICATION);
            appRequestInfo.setScopeId(applicationId);
            appRequestInfo.setApplicationId(applicationId);
            appRequestInfo.setPartitionContext(new PartitionContext(applicationId));
            appRequestInfo.setSubResources(APMInsightDBUtil.getApplicationInfo(applicationId).getInstanceIdsAsList());
            if (queryKey.equals("get.componentdetails.splitup.bytxn")) {
                queries.add(ComponentDataHelper.getComponentSplitupForTransactionQuery(appRequestInfo, null));
            } else if (queryKey.equals("get.distinct.componentids.webtxn")) {
                queries.add(ComponentDataHelper.getDistinctComponentsQuery(appRequestInfo, null, true, null));
            } else {
                queries.add(ExceptionDataHelper.getExceptionsListQuery(appRequestInfo, queryKey, 0, RawTableSchema.Column.exceptionid.name(), null));
            }
        }
        return queries;
    }

    /**
     * @return the outer query unionKey over the queries joined with UNION ALL (its {0})
     */
    public static String getUnionQuery(List<String> queries, String unionKey) {
        return SQLQueryAPI.getSQLString(unionKey, new Object[] { StringUtils.getUnionQuery(queries) });
    }

    /**
     * The top exceptions (or HTTP errors) of each application: for a graph one map of application name to
     * {exception name (error code): count}, else the exceptions with their counts over all the applications (the
     * counts of the same exception name added). Exception ids are those of each application's agents, so each
     * application's exceptions are named from its own meta data.
     */
    public static List<Object> getExceptionOrErrorData(List<Long> applicationIds, RequestInfo requestInfo, boolean isException, boolean forGraph) throws Exception {
        RequestInfo groupRequestInfo = (RequestInfo) requestInfo.clone();
        List<Object> data = new ArrayList<>();
        if (!isException) {
            data.add(ExceptionDataHelper.addGroupErrorInfo(null, groupRequestInfo, applicationIds));
            return data;
        }
        groupRequestInfo.setResourceType(ResourceType.EXCEPTION);
        List<String> queries = getQueryList("get.exceptions.list", groupRequestInfo, applicationIds);
        JSONObject byApplication = new JSONObject();
        Map<Object, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < queries.size(); i++) {
            List<Object[]> rows = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(queries.get(i), (requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50),
                    new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            List<Long> applicationId = Collections.singletonList(applicationIds.get(i));
            if (forGraph) {
                byApplication.putAll((Map) ExceptionDataHelper.addGroupExceptionInfoGraph(rows, groupRequestInfo, applicationId).get(0));
                continue;
            }
            for (Object each : ExceptionDataHelper.addGroupExceptionInfo(rows, groupRequestInfo, applicationId)) {
                JSONObject exception = (JSONObject) each;
                JSONObject known = byName.putIfAbsent(((Map) exception.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name())).get("exception_name"), exception);
                if (known != null) {
                    known.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), StringUtils.getAsDouble(known.get(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name()))
                            + StringUtils.getAsDouble(exception.get(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name())));
                }
            }
        }
        if (forGraph) {
            data.add(byApplication);
            return data;
        }
        data.addAll(byName.values());
        return data;
    }
}
