package com.calvodex.apminsight.server.db;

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

    public static String[] getTables(PartitionContext context, Long startTime, Long endTime) {
        return new String[]{context.getDataTableType().getLookupInfo(context.getDataType(), context.getApplicationId())};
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
