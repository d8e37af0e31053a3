/*
 * Finds the thread whose trace runs the finalizer loop and, if it is blocked, records the first
 * linear lock chain whose depth-first traversal reaches it. Build it with the thread map and
 * chains, call analyzeFinalizerThread, then read getFinalyzerBlockingNodes.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class is used for finding
 * the linear lock BlockedNodes whose tree contains a blocked finalizer thread
 *
 */

public class FinalyzerThreadAnalyzer {
	
	private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();
	private ThreadInfo finalizerThread;
	private ArrayList<BlockedNodes> finalyzerBlockingNodes = new ArrayList<BlockedNodes>();
	private ArrayList<BlockedNodes> linearLockedThreads= new ArrayList<BlockedNodes>();
	
	public FinalyzerThreadAnalyzer(HashMap<String, ThreadInfo> threadInfoList,ArrayList<BlockedNodes> linearLockedThreads) {
		this.threadInfoList = threadInfoList;
		this.linearLockedThreads = linearLockedThreads;
	}

	public void analyzeFinalizerThread(){
		
		for(Map.Entry<String, ThreadInfo> entry: threadInfoList.entrySet()){
			// Threads without original trace data are skipped before their trace is searched.
			if(entry.getValue().getOriginalTraceData() == null){
				continue;
			}
			else if(entry.getValue().getTraceData().contains("java.lang.ref.Finalizer$FinalizerThread.run(")){
				finalizerThread = entry.getValue();
				// A blocked finalizer stops the scan; any other state ends the analysis with no
				// nodes recorded.
				if(entry.getValue().getThreadState() == ThreadDumpParser.THREAD_STATE.BLOCKED.name()){
					break;
				}else{
					return;
				}
			}
		}
		if(finalizerThread != null){
			if(linearLockedThreads != null && linearLockedThreads.size() > 0){
				for (BlockedNodes node : linearLockedThreads) {
					// Each chain is walked depth-first from its own root; the break below keeps at
					// most one chain, the first in list order containing the finalizer.
					ArrayList<ThreadInfo> list = node.traverseUsingDFS(node, new ArrayList<>());
					if(list.contains(finalizerThread)){
						finalyzerBlockingNodes.add(node);
						break;
					}
			   }
			}
		}		
	}
	
	/**
	 * Empty until analyzeFinalizerThread finds a chain; the internal list itself is returned.
	 */
	public ArrayList<BlockedNodes> getFinalyzerBlockingNodes(){
		return this.finalyzerBlockingNodes;
	}
}
