package com.calvodex.apminsight.client.fc;

import com.calvodex.apminsight.client.graphs.ClientGraphInterface;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.TimeWindow;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The chart builder of the pages: the charts of {@link GraphDataConstructor} (same JSON), for a time window
 * given by itself rather than by a request.
 */
public class FCBean extends GraphDataConstructor implements ClientGraphInterface {

    private TimeWindow timeWindow = TimeWindow.HOUR;
    private String timeWindowSelectedDay;

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * @param timeWindowSelectedDay the day or range of a SELECTED_DAY or CUSTOM_RANGE window
     */
    public void setTimeWindowSelectedDay(String timeWindowSelectedDay) {
        this.timeWindowSelectedDay = timeWindowSelectedDay;
    }

    @Override
    public JSONObject getResTimeBrokenByTier(List<Map<String, Double>> mapsList, String iType) throws Exception {
        Long[] timePair = timeWindow.getStartAndEndTime(timeWindowSelectedDay);
        setTimePeriod(timePair, timeWindow.getRenderInterval(timePair));
        return getMultiAreaChart(mapsList, new String[] {iType, I18NHandlerApi.getString("apminsight.database")}, GraphType.RESPONSETIME, null);
    }
}
