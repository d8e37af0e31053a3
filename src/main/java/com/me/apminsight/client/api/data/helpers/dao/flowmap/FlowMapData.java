package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A flow map: nodes (one per name; a node added under a name already there replaces it) and the links between them
 * (each once).
 */
public class FlowMapData {

    private final Map<String, NodeData> nodes = new LinkedHashMap<>();
    private final Set<LinkData> links = new LinkedHashSet<>();

    public void addNode(NodeData node) {
        nodes.put(node.getName(), node);
    }

    public void addLink(LinkData link) {
        links.add(link);
    }

    /**
     * Adds the link from the node named source to the node named target.
     */
    public void addLinkFFM(String source, String target) {
        addLink(new LinkData(source, target));
    }

    /**
     * @return {"nodes": [node...], "links": [{"source": name, "target": name}...]}
     */
    public JSONObject toJSON() {
        JSONArray linksJson = new JSONArray();
        for (LinkData link : links) {
            linksJson.add(link.toJSON());
        }
        JSONObject json = new JSONObject();
        json.put("nodes", getNodesJSON());
        json.put("links", linksJson);
        return json;
    }

    /**
     * @return the flow map as the application flow map draws it: {"nodes": [node with its index as "id"...],
     * "links": [{"source": index, "target": index}...]}; links to a name of no node are left out
     */
    public JSONObject toJSONFFM() {
        List<String> names = new ArrayList<>(nodes.keySet());
        JSONArray nodesJson = getNodesJSON();
        for (int index = 0; index < nodesJson.size(); index++) {
            ((JSONObject) nodesJson.get(index)).put("id", index);
        }
        JSONArray linksJson = new JSONArray();
        for (LinkData link : links) {
            int source = names.indexOf(link.getSource());
            int target = names.indexOf(link.getTarget());
            if (source >= 0 && target >= 0) {
                JSONObject linkJson = new JSONObject();
                linkJson.put("source", source);
                linkJson.put("target", target);
                linksJson.add(linkJson);
            }
        }
        JSONObject json = new JSONObject();
        json.put("nodes", nodesJson);
        json.put("links", linksJson);
        return json;
    }

    private JSONArray getNodesJSON() {
        JSONArray nodesJson = new JSONArray();
        for (NodeData node : nodes.values()) {
            nodesJson.add(node.toJSON());
        }
        return nodesJson;
    }
}
