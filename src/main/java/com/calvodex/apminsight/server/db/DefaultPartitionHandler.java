package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the tables that hold the data of a partition context for a time window. Each kind of data is kept in one
 * table, whatever the time window, so that is the one table given.
 */
public class DefaultPartitionHandler {

    /**
     * @return the table of the context's data: of a context of an application, that table's rows of the application
     * (a derived table, for queries to read FROM), as the application's own partition held them; a query that
     * matches "every id" (#VALUE_AS_VARIABLENAME#) so reads the ids of that application only
     */
    public static String[] getTables(PartitionContext context, Long startTime, Long endTime) {
        String[] tables = getTables(context.getDataTableType(), context.getDataType(), context.getApplicationId(), startTime, endTime);
        for (int i = 0; i < tables.length && context.getApplicationId() > 0; i++) {
            tables[i] = "(SELECT * FROM " + tables[i] + " WHERE applicationid = " + context.getApplicationId() + ")";
        }
        return tables;
    }

    public static String[] getTables(DataTableType dataTableType, DataType dataType, long applicationId, Long startTime, Long endTime) {
        return new String[]{dataTableType.getLookupInfo(dataType, applicationId)};
    }

    /**
     * @return the tables that hold the data of the application alone, to be dropped with it: none, as every
     * application's data of a type is in the one table of that type
     */
    public static String[] getTables(DataTableType dataTableType, DataType dataType, long applicationId) {
        return new String[0];
    }

    /**
     * Starts the application's data of the type afresh: its rows are deleted from the table of the type.
     */
    public static void swapPartition(DataTableType dataTableType, long applicationId) {
        APMInsightDBUtil.update("delete.partition.byapp", dataTableType.getLookupInfo(DataType.RAW, applicationId), applicationId);
    }

    /**
     * @return the tables of each application, for the partition contexts given in the same order as the ids
     */
    public static Map<Long, List<String>> getPartitionTablesForAllApps(List<Long> applicationIds, List<PartitionContext> contexts, Long startTime, Long endTime) {
        Map<Long, List<String>> tables = new LinkedHashMap<>();
        for (int i = 0; i < applicationIds.size(); i++) {
            tables.put(applicationIds.get(i), new ArrayList<>(Arrays.asList(getTables(contexts.get(i), startTime, endTime))));
        }
        return tables;
    }
}
