package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A node of a flow map: an application, a service or a component it calls, by name, with what the node shows
 * (an {@link AppData}, a {@link CompData} or a map of values), its type (Application, SERVICE, or the component's
 * type) and whether it is a root (an application or service rather than a component).
 */
public class NodeData {

    private final String name;
    private final Object data;
    private final String type;
    private final boolean root;

    public NodeData(String name, Object data, String type, boolean root) {
        this.name = name;
        this.data = data;
        this.type = type;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    /**
     * @return {"name", "type", "is_root", "data"}
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("is_root", root);
        if (data instanceof AppData) {
            json.put("data", ((AppData) data).toJSON());
        } else if (data instanceof CompData) {
            json.put("data", ((CompData) data).toJSON());
        } else {
            json.put("data", data == null ? new JSONObject() : new JSONObject((Map) data));
        }
        return json;
    }
}
