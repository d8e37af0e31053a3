package com.calvodex.apminsight.server.schema;

/**
 * The columns of the raw data tables that the code names. A column name given where a query takes ids matches
 * every row (transactionid IN (transactionid)).
 */
public class RawTableSchema {

    public enum Column {
        transactionid,
        exceptionid
    }
}
