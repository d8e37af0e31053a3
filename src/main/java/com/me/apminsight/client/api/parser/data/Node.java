package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
* This data structure is used to hold the children and trace count
* which is used to construct the tree structure 
**/

public class Node {
    public String name;
    public ArrayList<Node> children;
    /**
     * The constructor sets count to 1, so a new node already counts its first occurrence and the
     * default 0 is never seen.
     */
    public Integer count = 0;

    /**
    * The constructor which initialize the name and count
    **/

    public Node(String value){
        this.name = value;
        this.count = 1;
    }

     /**
    * This method will be executed to initialize the child nodes
    **/

    public void addChildNodes(Node childNode){
        if(children == null){
            children = new ArrayList<Node>();
        }
        // No check by name is made. To count a repeat, the caller must find the existing child and
        // call addTracePathCount.
        children.add(childNode);
    }

     /**
    * This method will be used to get the node value
    **/

    public String getNodeValue(){
        return name;
    }

     /**
    * This method will be executed to get the child nodes
    **/

    public ArrayList<Node> getChildNodes(){
        return children;
    }

     /**
    * This method will be executed to get the count of the node value at each time
    **/

    public Integer getNodeCount(){
        return count;
    }

     /**
    * This method will be executed to add the count of the node value at each time
    **/

    public void addTracePathCount(){
        count++;
    }

     /**
    * This method will be executed to convert the data structure as json which will be further used to build the tree structure
    **/

    @SuppressWarnings("unchecked")
    public JSONObject getAsJson(){
        // Recurses once per tree level. "value" carries the count, and a leaf writes "children" as
        // an explicit null rather than leaving the key out.
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("value", count);
        JSONArray arr = new JSONArray();
        if(children != null){
            for(Node child : children){
                arr.add(child.getAsJson());
            }
            json.put("children", arr);
        }
        else{
            json.put("children", null);
        }

        return json;
    }

}
