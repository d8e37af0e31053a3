package com.calvodex.apminsight.common.logging;

import java.util.logging.Logger;

/**
 * The loggers of APM Insight: one for the collector and server side, one for the client (UI and API) side.
 */
public class APMInsightLogger {

    private static final Logger LOGGER = Logger.getLogger("apminsight");
    private static final Logger CLIENT_LOGGER = Logger.getLogger("apminsight.client");

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }
}
