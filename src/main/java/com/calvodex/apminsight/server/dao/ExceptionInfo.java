/*
 * Holds one exception_info row as three fields, which JSONConverter writes as JSON and reads back.
 * The private no-argument constructor is the one getDataAsObject calls by reflection before it
 * sets the fields from their keys.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * An exception an application reported (exception_info).
 * JSON keys: application_id, exception_id, exception_name.
 */
public class ExceptionInfo extends JSONConverter {

    private long applicationId;
    private long exceptionId;
    private String exceptionName;

    private ExceptionInfo() {
    }

    /**
     * @param row applicationid, exceptionid, exceptionname
     */
    public ExceptionInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.exceptionId = StringUtils.getAsLong(row[1]);
        this.exceptionName = (String) row[2];
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getExceptionId() {
        return exceptionId;
    }

    public String getExceptionName() {
        return exceptionName;
    }
}
