package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * An application parameter (appparam_info): a value the application reports itself. Its type says how its values
 * add up: 1 a total (sum), 2 an average.
 * JSON keys: application_id, app_parameter_id, app_parameter_name, app_parameter_type.
 */
public class AppParameterInfo extends JSONConverter {

    private long applicationId;
    private long appParameterId;
    private String appParameterName;
    private int appParameterType;

    private AppParameterInfo() {
    }

    /**
     * @param row applicationid, paramid, paramname, paramtype
     */
    public AppParameterInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.appParameterId = StringUtils.getAsLong(row[1]);
        this.appParameterName = (String) row[2];
        this.appParameterType = StringUtils.getAsInteger(row[3]);
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getAppParameterId() {
        return appParameterId;
    }

    public String getAppParameterName() {
        return appParameterName;
    }

    public int getAppParameterType() {
        return appParameterType;
    }
}
