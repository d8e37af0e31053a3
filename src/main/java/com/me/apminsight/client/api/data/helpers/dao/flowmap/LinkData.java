package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * A link of a flow map, from the node that calls to the node it calls, both by name.
 */
public class LinkData {

    private final String source;
    private final String target;

    public LinkData(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    /**
     * @return {"source": name, "target": name}
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("target", target);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LinkData && Objects.equals(source, ((LinkData) other).source) && Objects.equals(target, ((LinkData) other).target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }
}
