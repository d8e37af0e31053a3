package com.calvodex.apminsight.framework.datamgmt;

/**
 * The kinds of stored data: raw metrics, their hourly and daily roll-ups, and meta data (such as trace information).
 */
public enum DataType {
    RAW, HOURLY, DAILY, META
}
