package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class is used for analyzing
 * the linear and circular deadlocks.
 *
 */

public class CircularDeadlockAnalyzer {
	
	/**
	 * Objects needed by this class to perform analysis
	 */
	private HashMap<ThreadInfo, ThreadInfo> deadLocks = new HashMap<ThreadInfo, ThreadInfo>();
	private ArrayList<BlockedNodes> blockedNodesList = new ArrayList<BlockedNodes>();
	private ArrayList<ArrayList<ThreadInfo>> circularDeadLocks = new ArrayList<ArrayList<ThreadInfo>>();
	private ArrayList<BlockedNodes> linearLockedThreads= new ArrayList<BlockedNodes>();
	
	/**
	 * @param blockedNodesList : link showing the waiting & blocking threads
	 * @param deadLocks : map containing the pair of deadlocked threads
	 * 
	 * Constructor for CircularDeadlockAnalyzer
	 */
	
	public CircularDeadlockAnalyzer(ArrayList<BlockedNodes> blockedNodesList,HashMap<ThreadInfo, ThreadInfo> deadLocks) {
		this.blockedNodesList = blockedNodesList;
		this.deadLocks = deadLocks;
	}
	
	/**
	 * 
	 * analyzeCircularDeadlocks() - Used for analyzing the linear or circular deadlocks present in the thread dumps
	 * and populating the list of group of threads which are causing circular deadlocks and also identifying the group of threads blocking 
	 * other threads but not locked in any circular deadlock.
	 * 
	 */
	
	public void analyzeCircularDeadlocks(){
		 for (BlockedNodes blockedNode1 : blockedNodesList) {
			 	for (BlockedNodes blockedNode2 : blockedNodesList) {
					if(blockedNode1.equals(blockedNode2)){
						continue;
					}
					BlockedNodes node2Child = blockedNode2.getParticularChildNode(blockedNode1);
					 if( node2Child != null){
						 if(blockedNode1.getChildNodes() != null){
							blockedNode1.setIsLinearLock(Boolean.TRUE);
							for (BlockedNodes node1Child : blockedNode1.getChildNodes()){
								// The list is built fresh for each child, so each cycle found is
								// stored as its own group.
								ArrayList<ThreadInfo> allParentNodes = new ArrayList<ThreadInfo>();
								node2Child.getParentThreads(allParentNodes);
								if(allParentNodes.contains(node1Child.getCurrentThread())){
									if(isCircularDeadlock(allParentNodes)){
										circularDeadLocks.add(allParentNodes);
									}							
								}else{
									// Without a loop, the chain is extended by hanging node1's
									// child under node2's copy of node1.
									node2Child.addChildNode(node1Child);
								}
							}
						 }
					 }
				}
			if(!blockedNode1.getIsLinearLock()){
				linearLockedThreads.add(blockedNode1);
			}
		}			
	}
	
	/**
	 * @param aCircularDeadlock : the group of threads causing circular deadlock.
	 * @return : true if the group is not part of an already known deadlock pair
	 * 
	 * Checks if the first thread of this group is already in the known deadlock pairs.
	 * If its not found, then it is afresh circular deadlock case.
	 * 
	 */
	
	public Boolean isCircularDeadlock(List<ThreadInfo> aCircularDeadlock){
		// Only the first thread of the group is checked against the known pairs. An empty list
		// throws here.
		ThreadInfo info = aCircularDeadlock.get(0);
		for(Map.Entry<ThreadInfo, ThreadInfo> entry : deadLocks.entrySet()){
			if(info.equals(entry.getKey()) || info.equals(entry.getValue())){
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	 * @param root : root node of the tree
	 * @param list : list collecting the visited nodes
	 * 
	 * @return list of the root and all its descendant nodes
	 * 
	 * Finds out all the linear locks made between the threads using DFS
	 * 
	 */
	
	public ArrayList<BlockedNodes> traverseUsingDFS(BlockedNodes root, ArrayList<BlockedNodes> list) {
        // A null root returns a new empty list, not the list passed in.
        if (root == null){
        	return new ArrayList<BlockedNodes>();
        }
        list.add(root);
        if(root.getChildNodes() == null){
        	return list;
        }
            // Child links must not loop, or the recursion never ends. A node reachable by two
            // paths is added once per path.
            for (BlockedNodes blockedNode : root.getChildNodes()) {
            	traverseUsingDFS(blockedNode, list);
            }
        return list;            
       }
	
	/**
	 * @return array of deadlock tree having the two or more thread causing deadlock
	 */
	
	public  ArrayList<ArrayList<ThreadInfo>> getCircularDeadlocks(){
		// This is the live list, filled only by analyzeCircularDeadlocks().
		return this.circularDeadLocks;
	}
	
	/**
	 * @return the list of threads which are not causing deadlock but are blocking some threads
	 */
	
	public ArrayList<BlockedNodes> getLinearLocks(){
		return this.linearLockedThreads;
	}

}
