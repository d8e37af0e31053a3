/*
 * Builds a lock graph of deadlocked threads inside a JSONObject and turns it into ordered node and
 * link arrays for a graph view. combineDeadlockData is called once per thread on the same object.
 * Each call adds thread (Process) and lock (Resource) nodes, plus Allocated and Waiting links, to
 * HashSets under "nodes" and "links". An arrange method then orders the node ids, by a cycle walk
 * for circular deadlocks or a score sort for linear ones. convertToD3Format then swaps both sets
 * for JSONArrays, so the object cannot go back through combineDeadlockData or an arrange method.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeadlockGraph {

	/**
	 * Creates the sets on first use so calls for different threads share them. Equal nodes and
	 * links collapse, so a lock held by one thread and awaited by another gives a single Resource
	 * node. The thread needs a non-null locked list and waiting lock, since both are dereferenced
	 * without checks.
	 */
	public JSONObject combineDeadlockData(ThreadInfo thread,JSONObject deadlock){
		
		if (deadlock.get("nodes") == null) {
			Set<DeadlockNode> validNodes = new HashSet<DeadlockNode>();
			deadlock.put("nodes", validNodes);
		}
		if (deadlock.get("links") == null) {
			Set<DeadlockLink> validLinks = new HashSet<DeadlockLink>();
			deadlock.put("links", validLinks);
		}

		Set<DeadlockNode> nodes = (HashSet<DeadlockNode>) deadlock.get("nodes");
		Set<DeadlockLink> links = (HashSet<DeadlockLink>) deadlock.get("links");

		DeadlockNode deadlockNode = new DeadlockNode(thread.getThreadId(),thread.getThreadName(),"Process");
		nodes.add(deadlockNode);

		for (int i = 0; i < thread.getLockedInfo().size(); i++) {

			LockDetails lockedLock = thread.getLockedInfo().get(i);
			DeadlockNode lockedLockNode = new DeadlockNode(lockedLock.getLockId(),lockedLock.getLockName(),"Resource");
			nodes.add(lockedLockNode);

			// Allocated links run from lock to thread and Waiting links from thread to lock;
			// arrangeLinearDeadlockNodes relies on this direction to tell which end is the
			// process.
			DeadlockLink deadlockLink = new DeadlockLink(lockedLock.getLockId(),thread.getThreadId(),"Allocated");
			links.add(deadlockLink);
		}

		LockDetails waitingLock = thread.getWaitingToLock();
		DeadlockNode waitingLockNode = new DeadlockNode(waitingLock.getLockId(),waitingLock.getLockName(),"Resource");
		nodes.add(waitingLockNode);

		DeadlockLink waitingLink = new DeadlockLink(thread.getThreadId(),waitingLock.getLockId(),"Waiting");
		links.add(waitingLink);

		deadlock.put("nodes", nodes);
		deadlock.put("links", links);
		
		return deadlock;
	}
	
	/**
	 * Follows links from source to target, starting at the source of whichever link the set yields
	 * first, and appends each node id the first time it is the current source. For T1 holding L1
	 * and waiting on L2 while T2 holds L2 and waits on L1, the walk yields a rotation of L1, T1,
	 * L2, T2.
	 */
	public JSONObject arrangeCircularDeadlockNodes(JSONObject deadlock){
		
		Set<DeadlockNode> nodes = (HashSet<DeadlockNode>) deadlock.get("nodes");
		Set<DeadlockLink> links = (HashSet<DeadlockLink>) deadlock.get("links");
		List<String> arrangedNodes = new ArrayList<String>();
		String currentSourceId = new String();
		
		// In a cycle every node has an outgoing link, so each inner pass advances at least one
		// hop; one pass per link is enough to cover the whole cycle whatever the set order.
		for(DeadlockLink link : links){
			
			if(currentSourceId.isEmpty()){
				currentSourceId = link.getSourceId();
			}
			
			for(DeadlockLink checkLink : links){
				if(checkLink.getSourceId().equals(currentSourceId)){
					for(DeadlockNode node : nodes){
						if(node.getId().equals(currentSourceId) && !arrangedNodes.contains(node.getId())){
							arrangedNodes.add(node.getId());
						}
					}
					currentSourceId = checkLink.getTargetId();
				}
			}
			
		}
		deadlock = convertToD3Format(deadlock, arrangedNodes);
		return deadlock;
	}
	
	/**
	 * Emits nodes in arrangedNodes order and drops any node whose id is not listed. Each link
	 * becomes source and target objects holding only an id, plus its status. The same JSONObject
	 * is modified and returned.
	 */
	public JSONObject convertToD3Format(JSONObject deadlock,List<String> arrangedNodes){
		Set<DeadlockNode> oldNodes = (HashSet<DeadlockNode>) deadlock.get("nodes");
		JSONArray nodes = new JSONArray();
		JSONArray links = new JSONArray();

		for (String nodeId : arrangedNodes) {
			for (DeadlockNode node : oldNodes) {
				if (node.getId().equals(nodeId)) {
					JSONObject nodeObj = new JSONObject();
					nodeObj.put("id", node.getId());
					nodeObj.put("name", node.getName());
					nodeObj.put("type", node.getType());
					nodes.add(nodeObj);
				}
			}
		}
		Set<DeadlockLink> linkSet = (HashSet<DeadlockLink>) deadlock.get("links");
		for (DeadlockLink link : linkSet) {
			JSONObject linkObj = new JSONObject();
			linkObj.put("source", link.getSourceObject());
			linkObj.put("target", link.getTargetObject());
			linkObj.put("status", link.getStatus());
			links.add(linkObj);
		}
		deadlock.replace("nodes", nodes);
		deadlock.replace("links", links);
		return deadlock;
	}

	/**
	 * Returns Process ids first, in set iteration order, then Resource ids by ascending summed
	 * score.
	 */
	public JSONObject arrangeLinearDeadlockNodes(JSONObject deadlock){
		
		Set<DeadlockNode> nodes = (HashSet<DeadlockNode>) deadlock.get("nodes");
		Set<DeadlockLink> links = (HashSet<DeadlockLink>) deadlock.get("links");
		List<String> processNodes = new ArrayList<String>();
		List<String> resourceNodes = new ArrayList<String>();
		
		Map<String, Integer> resourceNodesScore = new HashMap<String, Integer>();
		
		for(DeadlockNode node : nodes){
			// Types are compared by reference; they match because the values come from the same
			// string literals used in combineDeadlockData.
			if(node.getType() == "Process"){
				processNodes.add(node.getId());
			}
			if(node.getType() == "Resource"){
				resourceNodes.add(node.getId());
				resourceNodesScore.put(node.getId(),0);
			}
		}
		
		for(DeadlockLink link : links){
			int processNodeIndex;
			int resourceNodeIndex;
			String resourceId;
			if(processNodes.contains(link.getSourceId()) && link.getStatus() == "Waiting"){
				processNodeIndex = processNodes.indexOf(link.getSourceId());
				resourceNodeIndex = resourceNodes.indexOf(link.getTargetId());
				resourceId = link.getTargetId();
			}
			else{
				processNodeIndex = processNodes.indexOf(link.getTargetId());
				resourceNodeIndex = resourceNodes.indexOf(link.getSourceId());
				resourceId = link.getSourceId();
			}
			// Each link adds processIndex*10 + resourceIndex to its resource. For example, a link
			// between process index 1 and resource index 2 adds 12. A resource with no links keeps
			// 0 and sorts first.
			int score = (processNodeIndex * 10 + resourceNodeIndex);
			int oldScore = resourceNodesScore.get(resourceId);
			resourceNodesScore.put(resourceId, oldScore + score);
		}
		
		List<String> arrangedResourceNodes = sortByScore(resourceNodesScore);  	
		
		List<String> arrangedNodes = new ArrayList<String>();
		arrangedNodes.addAll(processNodes);
		arrangedNodes.addAll(arrangedResourceNodes);
		deadlock = convertToD3Format(deadlock, arrangedNodes);
		return deadlock;
	}
	
	/**
	 * Sorts the scores ascending, then for each score appends every key with that score not yet
	 * added, so ties keep map iteration order. For {L1=12, L2=3} the result is L2, L1.
	 */
	private List sortByScore(Map<String, Integer> resourceNodesScore) {
		List<String> sortedResourceNodes = new ArrayList<String>();
		ArrayList list=new ArrayList();    
		for(Map.Entry<String,Integer> entry:resourceNodesScore.entrySet()){  
			list.add(entry.getValue());  
			    
		}
		Collections.sort(list);
		java.util.Iterator i=list.iterator();  
		while(i.hasNext()){  
			int num=(Integer)i.next();  
			    for(Map.Entry<String,Integer> entry:resourceNodesScore.entrySet()){  
			      if(entry.getValue().equals(num) && !sortedResourceNodes.contains(entry.getKey())){   
			    	  sortedResourceNodes.add(entry.getKey());    
			      }
			    }
			  }
		return sortedResourceNodes;
	}
	
	/**
	 * Equality covers id, name and type, so the node set drops repeats added by successive
	 * combineDeadlockData calls.
	 */
	private class DeadlockNode {

		private String id;
		private String name;
		private String type;

		DeadlockNode(String id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public String getType() {
			return this.type;
		}

		@Override
		public boolean equals(Object obj) {

			// check if the argument is reference to this object
			if (obj == this) {
				return true;
			}
			// check if the object is of DeadlockNode class
			if (!(obj instanceof DeadlockNode)) {
				return false;
			}
			DeadlockNode deadlockNode = (DeadlockNode) obj;

			// comparing the state of DeadlockNode object specified with
			// this object.

			return Objects.equals(this.id, deadlockNode.id) && Objects.equals(this.name, deadlockNode.name)
					&& Objects.equals(this.type, deadlockNode.type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.id, this.name, this.type);
		}

	}

	/**
	 * Equality covers source, target and status, so an identical link from a later thread is not
	 * stored twice.
	 */
	private class DeadlockLink {
		private String sourceId;
		private String targetId;
		private String status;

		DeadlockLink(String sourceId, String targetId, String status) {
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.status = status;
		}

		/**
		 * Endpoints are wrapped as objects carrying only the node id, which convertToD3Format puts
		 * into each link.
		 */
		@SuppressWarnings("unchecked")
		public JSONObject getSourceObject() {
			JSONObject source = new JSONObject();
			source.put("id", this.sourceId);

			return source;

		}

		public JSONObject getTargetObject() {
			JSONObject target = new JSONObject();
			target.put("id", this.targetId);
			return target;
		}

		public String getSourceId() {
			return this.sourceId;
		}

		public String getTargetId() {
			return this.targetId;
		}

		public String getStatus() {
			return this.status;
		}

		@Override
		public boolean equals(Object obj) {

			// check if the argument is reference to this object
			if (obj == this) {
				return true;
			}
			// check if the object is of DeadlockLink class
			if (!(obj instanceof DeadlockLink)) {
				return false;
			}
			DeadlockLink deadlockLink = (DeadlockLink) obj;

			// comparing the state of DeadlockLink object specified with
			// this object.

			return Objects.equals(this.sourceId, deadlockLink.sourceId)
					&& Objects.equals(this.targetId, deadlockLink.targetId)
					&& Objects.equals(this.status, deadlockLink.status);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.sourceId, this.targetId, this.status);
		}

	}

}
