package com.calvodex.apminsight.server.util;

import java.io.File;

/**
 * The settings of APM Insight, all read here from Java system properties, and the kinds of collector.
 * <ul>
 * <li>apminsight.home: the data folder (database, trace and thread dump files); ./apminsight-data by default</li>
 * <li>apminsight.db.url: the JDBC URL of the database; an H2 file database in the data folder by default</li>
 * <li>apminsight.user.id: the id of the one local user account; 1 by default</li>
 * <li>apminsight.collector: APM (this standalone product, the default) or SITE24X7</li>
 * <li>apminsight.autoscale: whether instances of the account are auto-scaled; false by default</li>
 * <li>apminsight.agent.download.url: where agents download their upgrades from</li>
 * <li>apminsight.data.archiving: whether views read data older than a day as archived (hourly, or daily when older
 * than a week) data; false by default</li>
 * </ul>
 */
public class InsightUtil {

    public enum COLLECTORNAME {
        APM, SITE24X7
    }

    public static File getHome() {
        return new File(System.getProperty("apminsight.home", "apminsight-data"));
    }

    public static String getDBUrl() {
        return System.getProperty("apminsight.db.url", "jdbc:h2:file:" + new File(getHome(), "apminsight").getAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE");
    }

    public static long getUserId() {
        return Long.getLong("apminsight.user.id", 1L);
    }

    public static COLLECTORNAME getCollectorName() {
        return COLLECTORNAME.valueOf(System.getProperty("apminsight.collector", COLLECTORNAME.APM.name()));
    }

    public static boolean isAutoScaleEnabled() {
        return Boolean.getBoolean("apminsight.autoscale");
    }

    public static String getAgentDownloadUrl() {
        return System.getProperty("apminsight.agent.download.url", "http://localhost:8080/agents/");
    }

    public static boolean isDataArchivingEnabled() {
        return Boolean.getBoolean("apminsight.data.archiving");
    }
}
