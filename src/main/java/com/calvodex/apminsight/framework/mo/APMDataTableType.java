package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

import java.util.Locale;

/**
 * The data that agents report, each kind in a table named after it (INS_APDEX_DATA in ins_apdex_data): metrics,
 * traces, and what applications are made of (the *_INFO tables of transactions, components, exceptions ...).
 */
public enum APMDataTableType implements DataTableType {

    INS_APDEX_DATA("instanceid"),
    INS_DB_TIME_DATA("instanceid"),
    WT_APDEX_DATA("transactionid"),
    BGT_TIME_DATA("transactionid"),
    DBO_TIME_DATA("dboperationid"),
    ERRORS_RAW("exceptionid"),
    COMPONENTDETAILS_DATA("componentid"),
    INS_PARAM_DATA("paramid"),
    TRACE_INFO("transactionid"),
    TRANSACTION_INFO("transactionid"),
    COMPONENT_INFO("componentid"),
    EXCEPTION_INFO("exceptionid"),
    DBOPERATION_INFO("dboperationid"),
    APPPARAM_INFO("paramid"),
    APPPARAMVIEW_INFO("viewid"),
    JVM_METRICS_DATA("instanceid"),
    JVM_MEMORYPOOL_DATA("poolname"),
    JVM_GC_DATA("gcname"),
    JVM_DEADLOCK_DATA("threadid"),
    JVM_INFO("instanceid");

    private final String idColumnName;

    APMDataTableType(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    public String getTableName() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String getLookupInfo(DataType dataType, long applicationId) {
        return getTableName();
    }

    @Override
    public String getIdColumnName() {
        return idColumnName;
    }
}
