package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * A view of application parameters (appparamview_info): the parameters it shows and how, as a JSON object whose
 * keys are parameter ids ("id" or "id_type") and whose values are the grid details of each.
 * JSON keys: application_id, view_id, view_name, app_parameter_details.
 */
public class AppParameterViewInfo extends JSONConverter {

    private long applicationId;
    private long viewId;
    private String viewName;
    private String appParameterDetails;

    private AppParameterViewInfo() {
    }

    /**
     * @param row applicationid, viewid, viewname, appparamdetails
     */
    public AppParameterViewInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.viewId = StringUtils.getAsLong(row[1]);
        this.viewName = (String) row[2];
        this.appParameterDetails = row[3] == null ? "{}" : (String) row[3];
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getViewId() {
        return viewId;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * @return the JSON text of the parameters of the view
     */
    public String getAppParameterDetails() {
        return appParameterDetails;
    }
}
