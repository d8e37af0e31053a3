package com.calvodex.apminsight.client.fc;

import com.calvodex.apminsight.client.graphs.ClientGraphInterface;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The client charts of one time window, drawn as the charts of the graph API are.
 */
public class FCBean implements ClientGraphInterface {

    private TimeWindow timeWindow = TimeWindow.HOUR;
    private String timeWindowSelectedDay;

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * @param timeWindowSelectedDay the day (or range) of a SELECTED_DAY or CUSTOM_RANGE time window
     */
    public void setTimeWindowSelectedDay(String timeWindowSelectedDay) {
        this.timeWindowSelectedDay = timeWindowSelectedDay;
    }

    @Override
    public JSONObject getResTimeBrokenByTier(List<Map<String, Double>> tierDataList, String instanceType) throws Exception {
        String[] tiers = { InstanceType.valueOf(instanceType).getDisplayName(), "DB" };
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setTimeWindow(timeWindow, timeWindowSelectedDay);
        GraphDataConstructor graph = new GraphDataConstructor();
        graph.setTimeWindow(requestInfo);
        return graph.getMultilineChart(tierDataList, tiers, GraphType.RESPONSETIME);
    }
}
