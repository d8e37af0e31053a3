package com.me.apminsight.client.api.data.helpers.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * A node (span) of a transaction trace: a method call or a component call, with its times in milliseconds and the
 * indexes of what the trace file holds about it (its query in the sqls, its exception, its extra information, its
 * distributed trace). The trace nodes of a trace file (its first element) are JSON objects with the keys named as
 * the fields here, the root first:
 * {"id": 1, "parentId": -1, "name": "doGet", "component": "", "time": 1700000000000, "total": 120, "exclusive": 20,
 * "hasSQL": true, "hasSqlTrace": false, "sqlIdx": 0, "hasExcTrace": false, "excIdx": null, "hasExtInfo": false,
 * "extInfoIdx": null, "dtTrace": false, "dtIdx": null}; "component" is empty for code of no component.
 */
public class SpanData {

    private Long parentId;
    private Long exclusive;
    private Long id;
    private String component;
    private String name;
    private Long total;
    private Long time;
    private List<SpanData> children;
    private Boolean hasSQL;
    private Boolean hasSqlTrace;
    private Integer sqlIdx;
    private Boolean hasExcTrace;
    private Integer excIdx;
    private Boolean hasExtInfo;
    private Integer extInfoIdx;
    private Boolean dtTrace;
    private Integer dtIdx;

    public SpanData(Long parentId, Long exclusive, Long id, String component, String name, Long total, Long time, List<SpanData> children,
                    Boolean hasSQL, Boolean hasSqlTrace, Integer sqlIdx, Boolean hasExcTrace, Integer excIdx, Boolean hasExtInfo,
                    Integer extInfoIdx, Boolean dtTrace, Integer dtIdx) {
        this.parentId = parentId;
        this.exclusive = exclusive;
        this.id = id;
        this.component = component;
        this.name = name;
        this.total = total;
        this.time = time;
        this.children = children;
        this.hasSQL = hasSQL;
        this.hasSqlTrace = hasSqlTrace;
        this.sqlIdx = sqlIdx;
        this.hasExcTrace = hasExcTrace;
        this.excIdx = excIdx;
        this.hasExtInfo = hasExtInfo;
        this.extInfoIdx = extInfoIdx;
        this.dtTrace = dtTrace;
        this.dtIdx = dtIdx;
    }

    /**
     * @return the spans of the trace nodes, in their order, without children; a node without parent gets -1, without
     * component "", without times 0
     */
    public static List<SpanData> fromJSON(JSONArray traceNodes) {
        List<SpanData> spans = new ArrayList<>();
        for (Object eachNode : traceNodes) {
            Map node = (Map) eachNode;
            Object component = node.get("component");
            spans.add(new SpanData(getLong(node, "parentId", -1L), getLong(node, "exclusive", 0L), getLong(node, "id", null),
                    component == null ? "" : component.toString(), (String) node.get("name"), getLong(node, "total", 0L),
                    getLong(node, "time", 0L), new ArrayList<>(), (Boolean) node.get("hasSQL"), (Boolean) node.get("hasSqlTrace"),
                    getInteger(node, "sqlIdx"), (Boolean) node.get("hasExcTrace"), getInteger(node, "excIdx"),
                    (Boolean) node.get("hasExtInfo"), getInteger(node, "extInfoIdx"), (Boolean) node.get("dtTrace"), getInteger(node, "dtIdx")));
        }
        return spans;
    }

    private static Long getLong(Map node, String key, Long defaultValue) {
        Object value = node.get(key);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    private static Integer getInteger(Map node, String key) {
        Object value = node.get(key);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getExclusive() {
        return exclusive;
    }

    public Long getId() {
        return id;
    }

    public String getComponent() {
        return component;
    }

    public String getName() {
        return name;
    }

    public Long getTotal() {
        return total;
    }

    public Long getTime() {
        return time;
    }

    public List<SpanData> getChildren() {
        return children;
    }

    public void setChildren(List<SpanData> children) {
        this.children = children;
    }

    public Boolean isHasSQL() {
        return hasSQL;
    }

    public Boolean isHasSqlTrace() {
        return hasSqlTrace;
    }

    public Integer getSqlIdx() {
        return sqlIdx;
    }

    public Boolean isHasExcTrace() {
        return hasExcTrace;
    }

    public Integer getExcIdx() {
        return excIdx;
    }

    public Boolean isHasExtInfo() {
        return hasExtInfo;
    }

    public Integer getExtInfoIdx() {
        return extInfoIdx;
    }

    public Boolean isDtTrace() {
        return dtTrace;
    }

    public Integer getDtIdx() {
        return dtIdx;
    }
}
