package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * A database operation of an application (dboperation_info): an operation (SELECT, INSERT ...) on a table.
 * JSON keys: application_id, db_operation_id, operation_name, table_name.
 */
public class DBOperationInfo extends JSONConverter {

    private long applicationId;
    private long dbOperationId;
    private String operationName;
    private String tableName;

    private DBOperationInfo() {
    }

    /**
     * @param row applicationid, dboperationid, operationname, tablename
     */
    public DBOperationInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.dbOperationId = StringUtils.getAsLong(row[1]);
        this.operationName = (String) row[2];
        this.tableName = (String) row[3];
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getDbOperationId() {
        return dbOperationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getTableName() {
        return tableName;
    }
}
