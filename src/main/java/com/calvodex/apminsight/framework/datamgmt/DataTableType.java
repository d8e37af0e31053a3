package com.calvodex.apminsight.framework.datamgmt;

/**
 * A kind of stored data, kept in a table of its own.
 */
public interface DataTableType {

    /**
     * @return where the data of this type is kept for an application: the name of its table
     */
    String getLookupInfo(DataType dataType, long applicationId);

    /**
     * @return the column that holds the id of the resource each row is about
     */
    String getIdColumnName();
}
