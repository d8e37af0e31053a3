/*
 * Stand-in for the client of the data lake of the logs product (not part of this repository), from which APM Insight
 * can read application data kept in the logs product. This data lake holds no data for the applications of
 * APM Insight: each answer is that of a data lake without them.
 */
package com.calvodex.logs.client.util;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class DataLakeClientUtilService {

    private static final DataLakeClientUtilService INSTANCE = new DataLakeClientUtilService();

    public static DataLakeClientUtilService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the component calls of the applications (all when null) for the flow map, {"widgetData": {application
     * id: {"table_data": [...]}}}: here no application has any
     */
    public JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> applications, String componentName, RequestInfo requestInfo) throws APMException {
        JSONObject componentsData = new JSONObject();
        componentsData.put("widgetData", new JSONObject());
        return componentsData;
    }

    /**
     * @return the current status of each application the data lake knows, by id: here none
     */
    public Map<Long, Integer> getCassStatusForApps(List<Long> applicationIds) throws APMException {
        return new HashMap<>();
    }

    /**
     * @return the chart of an application parameter's values: here one with no data
     */
    public JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer graphType, Map appParamDetails) throws APMException {
        return new JSONObject();
    }
}
