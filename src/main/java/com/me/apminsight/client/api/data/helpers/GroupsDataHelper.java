package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.ArrayList;
import java.util.List;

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
     * {exception name (error code): count}, else the exceptions with their counts over all the applications.
     */
    public static List<Object> getExceptionOrErrorData(List<Long> applicationIds, RequestInfo requestInfo, boolean isException, boolean forGraph) throws Exception {
        RequestInfo groupRequestInfo = (RequestInfo) requestInfo.clone();
        List<Object> data = new ArrayList<>();
        if (!isException) {
            data.add(ExceptionDataHelper.addGroupErrorInfo(null, groupRequestInfo, applicationIds));
            return data;
        }
        groupRequestInfo.setResourceType(ResourceType.EXCEPTION);
        List<Object[]> rows = new ArrayList<>();
        for (String query : getQueryList("get.exceptions.list", groupRequestInfo, applicationIds)) {
            rows.addAll((List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50),
                    new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        }
        return forGraph ? ExceptionDataHelper.addGroupExceptionInfoGraph(rows, groupRequestInfo, applicationIds)
                : ExceptionDataHelper.addGroupExceptionInfo(rows, groupRequestInfo, applicationIds);
    }
}
