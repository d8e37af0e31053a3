package com.me.apminsight.client.api.graphs.constructor;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds the charts of the API as plain JSON from the data maps it is given: time series keyed by time
 * (the ISO times of I18NHandlerApi.getISOFormatter(), which sort in time order) or values keyed by name.
 * Every chart has the same shape: the index of the chart, then "&lt;graph type in lower case&gt;graph", then
 * the labels (x values or names), one series of points per legend name (aligned with the labels, null where a
 * series has no point) and the units; the time window of the request closes it.
 * <pre>
 * {"0": {"responsetimegraph": {
 *     "type": "line",
 *     "labels": ["2024-05-01T10:00:00+02:00", "2024-05-01T10:01:00+02:00"],
 *     "series": [{"name": "ResponseTime", "units": "ms", "values": [12.5, null]}],
 *     "legend": ["ResponseTime"],
 *     "units": "ms",
 *     "start_time": 1714550400000, "end_time": 1714554000000, "interval": 1}}}
 * </pre>
 * "type" is line, multiline, area, linebar, splitup, drilldown, sunburst, histogram or donut. Series of a
 * linebar chart say how they are drawn ("chart": "bar" for throughputs, else "line"). Splitup charts whose
 * values are maps, and sunburst charts, give each label's parts in "children" ({label: {"labels", "values"}});
 * drilldown charts give the id of each label in "ids".
 */
public class GraphDataConstructor implements GraphInterface {

    /**
     * This stays null until a time window is set; until then charts carry no start_time, end_time
     * or interval.
     */
    private Long[] timePair;
    private long renderInterval;
    private long applicationId;

    /**
     * Takes the time window (and application) of the request the charts are drawn for.
     */
    public void setTimeWindow(RequestInfo requestInfo) {
        setTimePeriod(requestInfo.getTimePair(), requestInfo.getRenderInterval());
        this.applicationId = requestInfo.getApplicationId();
    }

    protected void setTimePeriod(Long[] timePair, long renderInterval) {
        this.timePair = timePair;
        this.renderInterval = renderInterval;
    }

    @Override
    public JSONObject getLineChart(Map<String, Double> dataTable, GraphType graph) throws Exception {
        // A line chart is a time series chart with a single map.
        return wrap(graph, timeSeriesChart("line", Collections.singletonList(dataTable), new String[] {graph.getLegendName()}, graph.getUnits()));
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> dataTable, String[] legends, GraphType graphType) throws Exception {
        return getMultilineChart(dataTable, legends, graphType, graphType.getUnits());
    }

    /**
     * @param units the units the values are in (e.g. the data throughput's "KB"); the graph type's when null
     */
    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> dataTable, String[] legends, GraphType graphType, String units) throws Exception {
        return wrap(graphType, timeSeriesChart("multiline", dataTable, legends, units != null ? units : graphType.getUnits()));
    }

    @Override
    public JSONObject getLineChartCassandra(Map<String, Double> dataTable, GraphType graphType) throws Exception {
        return getLineChart(dataTable, graphType);
    }

    @Override
    public JSONObject getMultilineChartCassandra(List<Map<String, Double>> dataList, List<String> legendList, GraphType graphType) throws Exception {
        return getMultilineChart(dataList, legendList, graphType);
    }

    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> dataTable, List<String> legends, GraphType graphType) throws Exception {
        return getMultilineChart(dataTable, legends.toArray(new String[0]), graphType);
    }

    /**
     * @param milestones the milestones the series compare, given with the chart as "milestones"
     */
    @Override
    public JSONObject getMultilineChart(List<Map<String, Double>> dataTable, List<String> legends, GraphType graphType, JSONArray milestones) throws Exception {
        JSONObject chart = getMultilineChart(dataTable, legends, graphType);
        // This finds the chart by the same key wrap gave it, so the same graph type must be passed
        // to both calls.
        chartOf(chart, graphType).put("milestones", milestones);
        return chart;
    }

    /**
     * @param totalMap when not null, drawn as one more series ("All")
     */
    @Override
    public JSONObject getMultiAreaChart(List<Map<String, Double>> dataList, String[] legendList, GraphType graphType, Map<String, Double> totalMap) throws Exception {
        // The list is copied so that adding the total leaves the caller's list unchanged.
        List<Map<String, Double>> maps = new ArrayList<>(dataList);
        String[] legends = legendList;
        if (totalMap != null) {
            maps.add(totalMap);
            legends = new String[maps.size()];
            // Legends are fitted to the maps with "All" always last. With 3 maps plus the total, a
            // legend list of 5 keeps its first 3; a list of 2 leaves a null name at index 2.
            System.arraycopy(legendList, 0, legends, 0, Math.min(legendList.length, legends.length - 1));
            legends[legends.length - 1] = I18NHandlerApi.getString("apminsight.all");
        }
        return wrap(graphType, timeSeriesChart("area", maps, legends, graphType.getUnits()));
    }

    /**
     * @param seriesArray series made already: objects {"name", "values"} or lists of values (named legendName)
     * @param legendName  the title of the chart, given as "title"; the chart's key is "multilinegraph"
     * @param offLegends  the legends hidden at first, given as "hidden_legends"
     */
    @Override
    public JSONObject getMultilineChart(JSONArray seriesArray, List<String> labels, String legendName, List<String> offLegends) throws Exception {
        JSONArray series = new JSONArray();
        JSONArray legend = new JSONArray();
        // A map is taken as a finished series. Anything else becomes the values of a series named
        // legendName.
        for (Object each : seriesArray) {
            JSONObject eachSeries = new JSONObject();
            if (each instanceof Map) {
                eachSeries.putAll((Map) each);
            } else {
                eachSeries.put("name", legendName);
                eachSeries.put("values", each);
            }
            series.add(eachSeries);
            // A map without a "name" adds a null legend.
            legend.add(eachSeries.get("name"));
        }
        JSONArray labelArray = new JSONArray();
        labelArray.addAll(labels);
        JSONObject chart = chart("multiline", labelArray, series, legend, "");
        chart.put("title", legendName);
        chart.put("hidden_legends", offLegends);
        JSONObject graph = new JSONObject();
        // The key is always "multilinegraph", not one from a graph type.
        graph.put("multilinegraph", chart);
        JSONObject charts = new JSONObject();
        charts.put("0", graph);
        return charts;
    }

    @Override
    public JSONObject getlineWithBarChart(List<Map<String, Double>> dataMap, List<GraphType> graphTypes) throws Exception {
        String[] legends = new String[graphTypes.size()];
        for (int i = 0; i < legends.length; i++) {
            legends[i] = graphTypes.get(i).getLegendName();
        }
        // The chart takes the units of the first type, and each series then gets its own. An empty
        // list of types throws IndexOutOfBoundsException here.
        JSONObject chart = timeSeriesChart("linebar", dataMap, legends, graphTypes.get(0).getUnits());
        JSONArray series = (JSONArray) chart.get("series");
        // Series beyond the graph types keep the chart's units and get no "chart" entry.
        for (int i = 0; i < series.size() && i < graphTypes.size(); i++) {
            GraphType type = graphTypes.get(i);
            JSONObject eachSeries = (JSONObject) series.get(i);
            eachSeries.put("units", type.getUnits());
            eachSeries.put("chart", type == GraphType.TXNTHROUGHPUT || type == GraphType.DBTHROUGHPUT ? "bar" : "line");
        }
        return wrap(graphTypes.get(0), chart);
    }

    @Override
    public JSONObject getlineWithBarChartCassandra(List<Map<String, Double>> dataList, List<GraphType> graphType) throws Exception {
        return getlineWithBarChart(dataList, graphType);
    }

    /**
     * @param dataMap name to value, largest first in the chart; a value that is itself a map is split into the
     *                label's "children"
     */
    @Override
    public JSONObject getSplitupChart(Map<String, Double> dataMap, GraphType graphType) throws Exception {
        // This is raw because values may be maps even though the map is declared with Double
        // values.
        List<Map.Entry> entries = new ArrayList<>(((Map) dataMap).entrySet());
        // Labels are sorted largest total first, and equal totals keep the map's order. For
        // example, {a: 2, b: {x: 1, y: 4}} gives b (5) and then a (2).
        entries.sort((a, b) -> Double.compare(total(b.getValue()), total(a.getValue())));
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        JSONObject children = new JSONObject();
        for (Map.Entry entry : entries) {
            String label = String.valueOf(entry.getKey());
            labels.add(label);
            values.add(entry.getValue() instanceof Map ? total(entry.getValue()) : number(entry.getValue()));
            if (entry.getValue() instanceof Map) {
                children.put(label, parts((Map) entry.getValue()));
            }
        }
        JSONObject chart = chart("splitup", labels, singleSeries(graphType, values), legendOf(graphType), graphType.getUnits());
        // "children" appears only when at least one value was a map.
        if (!children.isEmpty()) {
            chart.put("children", children);
        }
        return wrap(graphType, chart);
    }

    /**
     * @param splitUpData rows [id, value, ...] of transactions or exceptions
     * @param dataMap  their meta information by id (ResourceType.getMetaInfoMap); rows without any are left out
     * @param resType  TRANSACTION or EXCEPTION: the labels are the transaction or exception names
     */
    @Override
    public JSONObject getSplitupChartWithDrillDown(List<Object[]> splitUpData, Map dataMap, ResourceType resType) throws Exception {
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        JSONArray ids = new JSONArray();
        for (Object[] row : splitUpData) {
            long id = StringUtils.getAsLong(row[0]);
            Object info = resType.getMetaInfo(dataMap, id, applicationId);
            // Rows without meta information are skipped entirely, so labels, values and ids stay
            // index-aligned.
            if (info == null) {
                continue;
            }
            labels.add(info instanceof TransactionInfo ? ((TransactionInfo) info).getTransactionName()
                    : info instanceof com.calvodex.apminsight.server.dao.ExceptionInfo ? ((com.calvodex.apminsight.server.dao.ExceptionInfo) info).getExceptionName()
                    : String.valueOf(id));
            values.add(number(row[1]));
            ids.add(id);
        }
        JSONObject chart = chart("drilldown", labels, singleSeries(GraphType.SPILITUP, values), legendOf(GraphType.SPILITUP), "");
        chart.put("ids", ids);
        chart.put("resource_type", resType.name());
        return wrap(GraphType.SPILITUP, chart);
    }

    /**
     * @param groups     for each group, its parts: name to value
     * @param groupNames the names of the groups (the inner ring); the parts are the group's "children"
     */
    @Override
    public JSONObject getSunBurstChart(List<Map<String, Double>> groups, List<String> groupNames) throws Exception {
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        JSONObject children = new JSONObject();
        // Groups or names beyond the shorter list are dropped. With a duplicate name both labels
        // stay, but the later group's children replace the earlier one's.
        for (int i = 0; i < groups.size() && i < groupNames.size(); i++) {
            labels.add(groupNames.get(i));
            values.add(total(groups.get(i)));
            children.put(groupNames.get(i), parts(groups.get(i)));
        }
        JSONObject chart = chart("sunburst", labels, singleSeries(GraphType.SUNBURST, values), legendOf(GraphType.SUNBURST), "");
        chart.put("children", children);
        return wrap(GraphType.SUNBURST, chart);
    }

    /**
     * @param histogramData rows [x value, value of series 1, value of series 2, ...]
     * @param params        the names of the series
     */
    @Override
    public JSONObject getHistoChart(List<ArrayList<Object>> histogramData, GraphType graphType, String[] params) throws Exception {
        JSONArray labels = new JSONArray();
        JSONArray series = new JSONArray();
        JSONArray legend = new JSONArray();
        // Series follow the order of params. Series i takes column i + 1 of each row.
        for (String name : params) {
            series.add(series(name, graphType.getUnits(), new JSONArray()));
            legend.add(name);
        }
        for (List<Object> row : histogramData) {
            labels.add(String.valueOf(row.get(0)));
            for (int i = 0; i < params.length; i++) {
                ((JSONArray) ((JSONObject) series.get(i)).get("values")).add(i + 1 < row.size() ? number(row.get(i + 1)) : null);
            }
        }
        return wrap(graphType, chart("histogram", labels, series, legend, graphType.getUnits()));
    }

    /**
     * @param donutData rows [name, value]
     */
    @Override
    public JSONObject getDonutChart(List<ArrayList<Object>> donutData, GraphType graphType) throws Exception {
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        for (List<Object> row : donutData) {
            labels.add(String.valueOf(row.get(0)));
            // Each row needs at least two entries, or IndexOutOfBoundsException is thrown.
            values.add(number(row.get(1)));
        }
        return wrap(graphType, chart("donut", labels, singleSeries(graphType, values), legendOf(graphType), graphType.getUnits()));
    }

    /**
     * @return the chart of time series: the labels are all the times of the maps, in order
     */
    private JSONObject timeSeriesChart(String type, List<Map<String, Double>> maps, String[] legends, String units) {
        // This is the union of all the keys, merged and in string order. ISO times with the same
        // offset sort by time. For example, {t1: 1, t2: 2} and {t2: 5, t3: 6} give labels t1, t2,
        // t3 and series [1, 2, null] and [null, 5, 6].
        TreeSet<String> times = new TreeSet<>();
        for (Map map : maps) {
            // A null map adds no times and yields a series of nulls.
            if (map != null) {
                for (Object key : map.keySet()) {
                    times.add(String.valueOf(key));
                }
            }
        }
        JSONArray series = new JSONArray();
        JSONArray legend = new JSONArray();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            // Maps beyond the legends get a null name.
            String name = i < legends.length ? legends[i] : null;
            JSONArray values = new JSONArray();
            for (String time : times) {
                values.add(map == null ? null : number(map.get(time)));
            }
            series.add(series(name, units, values));
            legend.add(name);
        }
        JSONArray labels = new JSONArray();
        labels.addAll(times);
        return chart(type, labels, series, legend, units);
    }

    private JSONObject chart(String type, JSONArray labels, JSONArray series, JSONArray legend, String units) {
        JSONObject chart = new JSONObject();
        chart.put("type", type);
        chart.put("labels", labels);
        chart.put("series", series);
        chart.put("legend", legend);
        chart.put("units", units);
        if (timePair != null) {
            chart.put("start_time", timePair[0]);
            chart.put("end_time", timePair[1]);
            chart.put("interval", renderInterval);
        }
        return chart;
    }

    private static JSONObject series(String name, String units, JSONArray values) {
        JSONObject series = new JSONObject();
        series.put("name", name);
        series.put("units", units);
        series.put("values", values);
        return series;
    }

    private static JSONArray singleSeries(GraphType graphType, JSONArray values) {
        JSONArray series = new JSONArray();
        series.add(series(graphType.getLegendName(), graphType.getUnits(), values));
        return series;
    }

    private static JSONArray legendOf(GraphType graphType) {
        JSONArray legend = new JSONArray();
        legend.add(graphType.getLegendName());
        return legend;
    }

    /**
     * @return {"0": {"&lt;type&gt;graph": chart}}
     */
    private static JSONObject wrap(GraphType graphType, JSONObject chart) {
        JSONObject graph = new JSONObject();
        // The key is the graph type's name in lower case plus "graph", so SUNBURST gives
        // "sunburstgraph".
        graph.put(graphType.name().toLowerCase() + "graph", chart);
        JSONObject charts = new JSONObject();
        charts.put("0", graph);
        return charts;
    }

    private static JSONObject chartOf(JSONObject charts, GraphType graphType) {
        return (JSONObject) ((JSONObject) charts.get("0")).get(graphType.name().toLowerCase() + "graph");
    }

    /**
     * @return {"labels", "values"} of the parts, largest first
     */
    private static JSONObject parts(Map parts) {
        List<Map.Entry> entries = new ArrayList<>(parts.entrySet());
        // This uses the same ordering as the splitup labels, by total, largest first.
        entries.sort((a, b) -> Double.compare(total(b.getValue()), total(a.getValue())));
        JSONArray labels = new JSONArray();
        JSONArray values = new JSONArray();
        for (Map.Entry entry : entries) {
            labels.add(String.valueOf(entry.getKey()));
            values.add(number(entry.getValue()));
        }
        JSONObject json = new JSONObject();
        json.put("labels", labels);
        json.put("values", values);
        return json;
    }

    /**
     * @return the value, or the sum of the values of a map
     */
    private static double total(Object value) {
        // Nested maps are summed at any depth, and null or empty values count as 0. For example,
        // {a: 1, b: {c: 2, d: null}} gives 3.
        if (value instanceof Map) {
            double sum = 0;
            for (Object each : ((Map) value).values()) {
                sum += total(each);
            }
            return sum;
        }
        Double number = number(value);
        return number == null ? 0d : number;
    }

    /**
     * @return the value as a number, null when it is none (the maps may hold Longs or text though typed Double)
     */
    private static Double number(Object value) {
        if (value == null || value instanceof Number) {
            // A number is widened, so the Long 5 becomes 5.0.
            return value == null ? null : ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        // Blank text gives null, not 0.
        return text.isEmpty() ? null : StringUtils.getAsDouble(text);
    }
}
