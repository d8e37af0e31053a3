/*
 * Holds the fixed application id, plus the table type and data type a query reads; the data type
 * starts as RAW and the table type as null. clone gives a shallow copy, so a caller can change
 * either setting on the copy without touching the original.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * Which stored data a query reads: the application, the kind of data and its roll-up.
 */
public class PartitionContext implements Cloneable {

    private final long applicationId;
    /**
     * While null, APMInsightQueryConstructor queries its single lookup table instead of partition
     * tables.
     */
    private DataTableType dataTableType;
    private DataType dataType = DataType.RAW;

    public PartitionContext(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public DataTableType getDataTableType() {
        return dataTableType;
    }

    public void setDataTableType(DataTableType dataTableType) {
        this.dataTableType = dataTableType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public PartitionContext clone() {
        try {
            return (PartitionContext) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
