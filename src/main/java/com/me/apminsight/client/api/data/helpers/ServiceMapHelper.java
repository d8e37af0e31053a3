package com.me.apminsight.client.api.data.helpers;

import java.sql.Date;

/**
 * Time helpers of the views that map monitors to the servers they run on.
 */
public class ServiceMapHelper {

    /**
     * @param timePair [start, end] in epoch milliseconds
     * @return the days of the start and the end (their toString is "yyyy-MM-dd")
     */
    public static Date[] getDateFromTimestamp(Long[] timePair) {
        return new Date[] {new Date(timePair[0]), new Date(timePair[1])};
    }
}
