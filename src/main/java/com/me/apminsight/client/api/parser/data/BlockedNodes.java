package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
*	This is actual data structure that holds the dependency thread lock of each Blocked threads. 
**/

public class BlockedNodes {
    
    /**
     * One node of a lock dependency tree. Every child created through this class has its parent
     * link set to the node it was added to.
     */
    private ThreadInfo currentThread;
    private BlockedNodes parentNode;
    private ArrayList<BlockedNodes> childNodes;

    private Boolean isLinearLock = false;

    public BlockedNodes(ThreadInfo currentThread){
        this.currentThread = currentThread;
    }

    /**
    *	This method will add a child node for the given blocked thread to the list of blocked threads
    */
    public void addChildNodes(ThreadInfo childThread){
        // The child list is created on first use. No duplicate check is made, so the same thread
        // can be added twice.
        if(childNodes == null){
            childNodes = new ArrayList<BlockedNodes>();
        }
        BlockedNodes childNode = new BlockedNodes(childThread);
        childNode.setParentNode(this);
        childNodes.add(childNode);
    }

    public void addChildNode(BlockedNodes childNode){
        if(childNodes == null){
            childNodes = new ArrayList<BlockedNodes>();
        }
        childNode.setParentNode(this);
        childNodes.add(childNode);
    }

    public void setParentNode(BlockedNodes parentNode){
        this.parentNode = parentNode;
    }

    public void setIsLinearLock(Boolean isLinearLock){
        this.isLinearLock = isLinearLock;
    }

    public Boolean getIsLinearLock(){
        return isLinearLock;
    }

    public BlockedNodes getParentNode(){
        return parentNode;
    }

    public ThreadInfo getCurrentThread(){
        return currentThread;
    }

    /**
    *	This method will return the nodes of the threads which are blocked by the current thread.
    */
    public  ArrayList<BlockedNodes> getChildNodes(){
        // Returns null, not an empty list, when no child was ever added. Callers must check for
        // null.
        if(childNodes != null){
            return childNodes;
        }
        return null;
    }

    public BlockedNodes getParticularChildNode(BlockedNodes blockedNode){
        if(childNodes == null){
            return null;
        }
        for(BlockedNodes childNode : childNodes){
            // ThreadInfo does not override equals, so this matches the same ThreadInfo object
            // only. Only the first match is returned.
            if(childNode.getCurrentThread().equals(blockedNode.getCurrentThread())){
                return childNode;
            }
        }
        return null;
    }

    public Boolean isAnyCircularDeadlock(BlockedNodes node){

        // Walks from this node up to the root. Returns true if this node or any ancestor holds the
        // same ThreadInfo object as the given node.
        if(currentThread.equals(node.getCurrentThread())){
            return true;
        }
        else if(parentNode == null){
            return false;
        }
        return parentNode.isAnyCircularDeadlock(node);
    }

    /**
    *   This method will collect the current thread and all its parent threads into the given list.
    */
    public void getParentThreads(ArrayList<ThreadInfo> parents){
        // Fills the list in order: this thread first, then each parent up to the root.
        parents.add(currentThread);

        if(parentNode == null){
            return;
        }
        parentNode.getParentThreads(parents);
    }
    
    /**
    *	This method will collect the dependent threads of lock for each blocked thread using DFS traversal.
    */
    public ArrayList<ThreadInfo> traverseUsingDFS(BlockedNodes root, ArrayList<ThreadInfo> list){
      // Pre-order traversal that appends into the given list. A null root returns a new empty list
      // instead of the given one.
      if(root == null){
        return new ArrayList();
    }

    list.add(root.getCurrentThread());

    if(root.getChildNodes() == null){
        return list;
    }

    for(BlockedNodes node : root.getChildNodes()){
        traverseUsingDFS(node, list);
    }

    return list;
}

    /**
    *   This method will collect the dependent threads in json format which holds the 
    *   dependent threads info for single blckedthread.
    */
    @SuppressWarnings("unchecked")
    public JSONObject traverseNodes(BlockedNodes root, JSONObject json){
      if(root == null){
        return new JSONObject();
    }

    json.put( "name", root.getCurrentThread().getThreadName());

    List<String> idList = new ArrayList<String>();
    idList.add(root.getCurrentThread().getThreadId());
    // The id is a one-element list so it has the same shape as the id list of the summary entry.
    json.put("id", idList);

    // Leaf nodes get no "children" key.
    if(root.getChildNodes() == null){
        return json;
    }

    JSONArray children = new JSONArray();
    List<String> excessChildren = new ArrayList<String>();
    JSONObject childObj;
    for(BlockedNodes node : root.getChildNodes()){
        childObj = new JSONObject();
        // At most 20 children are written out in full. The rest collapse into one summary entry
        // holding their own ids, but not the ids of their subtrees. For example, 25 children give
        // 20 full entries plus "5 more blocked threads" with 5 ids.
        if(children.size()<20){
        children.add(traverseNodes(node, childObj));
        }else{
             excessChildren.add(node.getCurrentThread().getThreadId());
        }
    }
    if(excessChildren.size()>0){
        JSONObject moreObject = new JSONObject();
        moreObject.put("name",excessChildren.size()+" more blocked threads");
        moreObject.put("id",excessChildren);
        children.add(moreObject);
    }
    json.put("children",children);

    return json;
}
}
