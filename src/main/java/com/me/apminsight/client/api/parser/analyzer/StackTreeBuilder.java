/*
 * Merges the stack traces of every thread that has trace data into two prefix trees, one in stored
 * frame order and one reversed, and exposes each as JSON. constructStackTree must run before the
 * getters, which return null until then. stackTreeConstruction adds one trace as a path, reusing
 * nodes whose frame matches at the same depth.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.me.apminsight.client.api.parser.data.Node;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class StackTreeBuilder {
    public HashMap<String, ThreadInfo> threadList = new HashMap<>();
    public JSONObject stackTreeJson = null;
    public JSONObject reverseTreeJson = null;

    public StackTreeBuilder(HashMap<String, ThreadInfo> threadList) {
        this.threadList = threadList;
    }

    public void constructStackTree() {
        try {
            Node root = new Node("root");
            Node reverseRoot = new Node("root");
            // Traces [a,b,c] and then [a,b,d] give root→a→b→{c,d} forward, and root→c→b→a plus
            // root→d→b→a in reverse, so shared leading frames merge in one tree and shared
            // trailing frames in the other.
            for (Map.Entry<String,ThreadInfo> threadEntry : threadList.entrySet()) {
                ArrayList<String> stackTrace = new ArrayList<>();
                if(threadEntry.getValue().getOriginalTraceData() != null) {
                    stackTrace.addAll(threadEntry.getValue().getOriginalTraceData());
                    stackTreeConstruction(0, stackTrace, root);
                    // The copy is reversed after the forward insert, so the thread's own trace
                    // list is left in its order.
                    Collections.reverse(stackTrace);
                    stackTreeConstruction(0, stackTrace, reverseRoot);
                }
            }
            stackTreeJson = root.getAsJson();
            reverseTreeJson = reverseRoot.getAsJson();
            // A root with no children, as when no thread had trace data, is reported as an empty
            // object instead of a bare root node.
            if(stackTreeJson.get("children") == null)
                stackTreeJson = new JSONObject();
            if(reverseTreeJson.get("children") == null)
                reverseTreeJson = new JSONObject();
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING,"Exception while parsing the file ",e);
        }
    }

    // Adds the frames from index onward as a path below root, reusing child nodes with the same frame.
    public void stackTreeConstruction(int index, ArrayList<String> stackTrace, Node root) {
        if (index == stackTrace.size()) {
            return;
        }
        Boolean childFound = false;
        List<String> linesToBeIterated = stackTrace.subList(index, stackTrace.size());
        // Every branch returns during the first pass, so only the frame at index is handled here,
        // and the recursive call with index + 1 walks the rest.
        for (String line : linesToBeIterated) {
            // Stripping a leading "at " and surrounding spaces makes "at a.B.c(B.java:5)" and
            // "a.B.c(B.java:5)" the same key.
            line = line.replaceFirst("^at ", "").trim();
            ArrayList<Node> children = root.getChildNodes();
            if (children == null) {
                Node child = new Node(line);
                root.addChildNodes(child);
                stackTreeConstruction(index + 1, stackTrace, child);
                return;
            }
            for (Node node : children) {
                if (node.getNodeValue().equals(line)) {
                    childFound = true;
                    node.addTracePathCount();
                    // The top-level count rises only on a match or on a new sibling; the first
                    // insertion, taken while children is null, does not add to it.
                    if (root.getNodeValue().equals("root")) {
                        root.addTracePathCount();
                    }
                    stackTreeConstruction(index + 1, stackTrace, node);
                    return;
                }
            }
            if (!childFound) {
                Node child = new Node(line);
                root.addChildNodes(child);
                if (root.getNodeValue().equals("root")) {
                    root.addTracePathCount();
                }
                stackTreeConstruction(index + 1, stackTrace, child);
                return;
            }
        }
    }

    public JSONObject getFinalNode() {
        return this.stackTreeJson;
    }

    public JSONObject getReverseJson() {
        return this.reverseTreeJson;
    }

}
