package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a named query over the tables that hold the data: the table name goes in at the table-name index of the
 * parameters. Over several tables the query is built once per table and the queries are joined with UNION ALL;
 * when union parameters are given, the union goes in at their null slot of the outer query (the key + ".union").
 */
public class APMInsightQueryConstructor {

    private final String lookupInfo;
    private final Long[] timeWindow;
    private final int rowLimit;

    public APMInsightQueryConstructor(String lookupInfo, Long[] timeWindow) {
        this(null, lookupInfo, timeWindow, 0, false);
    }

    /**
     * @param rowLimit with limitRows, the most rows the queries it builds give
     */
    public APMInsightQueryConstructor(PartitionContext context, String lookupInfo, Long[] timeWindow, int rowLimit, boolean limitRows) {
        this.lookupInfo = lookupInfo != null || context == null || context.getDataTableType() == null ? lookupInfo
                : context.getDataTableType().getLookupInfo(context.getDataType(), context.getApplicationId());
        this.timeWindow = timeWindow;
        this.rowLimit = limitRows ? rowLimit : 0;
    }

    public APMInsightQueryConstructor(PartitionContext context, Long[] timeWindow) {
        this(context, null, timeWindow, 0, false);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] params) {
        return constructQuery(queryName, context, params, 0, null);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] params, Object[] unionParams) {
        return constructQuery(queryName, context, params, 0, unionParams);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] params, int tableNameIndex) {
        return constructQuery(queryName, context, params, tableNameIndex, null);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] params, int tableNameIndex, Object[] unionParams) {
        String[] tables = context.getDataTableType() == null ? new String[]{lookupInfo}
                : DefaultPartitionHandler.getTables(context, timeWindow == null ? null : timeWindow[0], timeWindow == null ? null : timeWindow[1]);
        return constructQuery(queryName, tables, params, tableNameIndex, unionParams);
    }

    public String constructQuery(String queryName, String[] tableNames, Object[] params, int tableNameIndex, Object[] unionParams) {
        List<String> queries = new ArrayList<>();
        for (String tableName : tableNames) {
            Object[] tableParams = params.clone();
            tableParams[tableNameIndex] = tableName;
            queries.add(SQLQueryAPI.getSQLString(queryName, tableParams));
        }
        if (queries.size() == 1) {
            return rowLimit > 0 ? queries.get(0) + " LIMIT " + rowLimit : queries.get(0);
        }
        String union = String.join(" UNION ALL ", queries);
        if (unionParams == null) {
            return union;
        }
        Object[] outerParams = unionParams.clone();
        for (int i = 0; i < outerParams.length; i++) {
            if (outerParams[i] == null) {
                outerParams[i] = union;
                break;
            }
        }
        return SQLQueryAPI.getSQLString(queryName + ".union", outerParams);
    }
}
