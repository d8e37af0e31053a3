package com.calvodex.apminsight.server;

/**
 * Marks the classes that keep values in {@link APMInsightCacheAPI}. The keys are built where they are used, with
 * {@link APMInsightCacheAPI#getCacheKeyWithId(String, long)} and {@link APMInsightCacheAPI#getCacheKeyWithUserId(String)}.
 */
public interface APMInsightCacheKeys {
}
