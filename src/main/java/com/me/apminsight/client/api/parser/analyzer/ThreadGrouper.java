/*
 * Sorts a map of parsed threads into groups by state, by name prefix, by current trace point, by
 * identical stack trace and by stack-length bucket. groupThreads runs every pass over the same
 * input map. Each pass fills a map of ThreadInfo lists and a parallel map of thread ids. The
 * getters return the id maps, the list of exception threads and the per-name-group state counts,
 * all empty until a pass has run. No map is ever cleared, so running a pass twice adds each thread
 * to its groups again.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.calvodex.apminsight.common.util.StringUtils;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThreadGrouper{
	private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();

	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnThreadState = new HashMap<String, ArrayList<ThreadInfo>>();

	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnThreadName = new HashMap<String, ArrayList<ThreadInfo>>();

	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnCurrentExecutingMethod = new HashMap<String, ArrayList<ThreadInfo>>();

	/**
	 * Keys are the trace line lists themselves, and ArrayList equality compares contents, so
	 * threads with identical lines in the same order share one entry.
	 */
	private HashMap<ArrayList<String>, ArrayList<ThreadInfo>> groupThreadsBasedOnSameStackTrace = new HashMap<ArrayList<String>, ArrayList<ThreadInfo>>();

	private ArrayList<ThreadInfo> threadsWithException = new ArrayList<ThreadInfo>();

	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnNumberOfLinesInSameStackTrace = new HashMap<String, ArrayList<ThreadInfo>>();
	
	private HashMap<String, ArrayList<String>> stateVsName = new HashMap<String, ArrayList<String>>();

	private HashMap<String, ArrayList<String>> groupNameVsName = new HashMap<String, ArrayList<String>>();

	private HashMap<String, ArrayList<String>> currentMethodVsName = new HashMap<String, ArrayList<String>>();

	private HashMap<ArrayList<String>, ArrayList<String>> traceVsName = new HashMap<ArrayList<String>, ArrayList<String>>();

	/**
	 * Holds the ThreadInfo objects rather than ids, and is what getExceptionThreads returns.
	 */
	private ArrayList<ThreadInfo> exceptionVsName = new ArrayList<ThreadInfo>();

	private HashMap<String, ArrayList<String>> linesVsName = new HashMap<String, ArrayList<String>>();
	
	/**
	 * For each name group, holds the count of threads in each state plus a TOTAL, stored as
	 * Doubles.
	 */
	private Map<String, Map<String, Double>> groupNameVsState = new HashMap<String, Map<String, Double>>();
	
	/**
	 * The given map is kept as is, not copied; the passes read only its values, never its keys.
	 */
	public ThreadGrouper(HashMap<String, ThreadInfo> threadInfoList){
		this.threadInfoList = threadInfoList;
	}
	
	/**
	 * Each pass reads only the input map and writes its own fields, so changing their order does
	 * not change any result.
	 */
	public void groupThreads(){
		groupThreadsBasedOnThreadState();
		groupThreadsBasedOnThreadName();
		groupThreadsBasedOnCurrentExecutingMethod();
		groupThreadsBasedOnSameStackTrace();
		groupBasedOnNumberOfLinesInStackTrace();
	}
	
	public void groupThreadsBasedOnThreadState(){
		for(Map.Entry<String, ThreadInfo> threadEntry : threadInfoList.entrySet()) {
			ThreadInfo info = threadEntry.getValue();
			String threadState = info.getThreadState();
			ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
			// A missing key and a key mapped to null are treated alike, both getting a fresh list;
			// a null state is a valid HashMap key and forms its own group.
			if(groupThreadsBasedOnThreadState.containsKey(threadState) && groupThreadsBasedOnThreadState.get(threadState) != null) {
				updateList = groupThreadsBasedOnThreadState.get(threadState);
			}
			updateList.add(info);
			groupThreadsBasedOnThreadState.put(threadState, updateList);
			ArrayList<String> list = new ArrayList<String>();
			if(stateVsName.containsKey(threadState) && stateVsName.get(threadState) != null){
				list = stateVsName.get(threadState);
			}
			list.add(info.getThreadId());
			stateVsName.put(threadState,list);
		}
	}

	public void groupThreadsBasedOnThreadName(){
		for(Map.Entry<String, ThreadInfo> threadEntry : threadInfoList.entrySet()) {
			ThreadInfo info = threadEntry.getValue();
			String threadName = info.getThreadName();
			// The group name is the thread name cut at its last '-', else its last '#', else its
			// last space: "pool-1-thread-3" gives "pool-1-thread" and "Reference Handler" gives
			// "Reference". A name with none of these, such as "main", is skipped and appears in no
			// name group.
			int endIndex = threadName.lastIndexOf("-");
			if(endIndex == -1){
				endIndex = threadName.lastIndexOf("#");
			}
			if(endIndex == -1){
				endIndex = threadName.lastIndexOf(" ");
			}
			if(endIndex != -1){
				threadName = threadName.substring(0, endIndex);
				ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
				if(groupThreadsBasedOnThreadName.containsKey(threadName) && groupThreadsBasedOnThreadName.get(threadName) != null) {
					updateList = groupThreadsBasedOnThreadName.get(threadName);
				}
				updateList.add(info);
				groupThreadsBasedOnThreadName.put(threadName, updateList);
				ArrayList<String> list = new ArrayList<String>();
				// Seeds the five standard counts at zero so each group reports every one of them,
				// even when no thread is in that state.
				Map<String, Double> stateMap = new HashMap<String, Double>(){
            		{
                		put("TOTAL", 0.0);
                		put("RUNNABLE", 0.0);
                		put("BLOCKED", 0.0);
                		put("WAITING", 0.0);
                		put("TIMED_WAITING", 0.0);
            		}
            	};

				// The state map is reused only when the id list already exists, which holds
				// because both maps are written together below for every group.
				if(groupNameVsName.containsKey(threadName) && groupNameVsName.get(threadName) != null){
					list = groupNameVsName.get(threadName);
					stateMap = groupNameVsState.get(threadName);
				}
				list.add(info.getThreadId());
				String state = info.getThreadState();
				// A state outside the seeded five starts from zero under its own key, so one "NEW"
				// thread adds NEW=1.0. TOTAL rises only for states that StringUtils does not
				// report as empty. For example, RUNNABLE, RUNNABLE and WAITING give TOTAL 3,
				// RUNNABLE 2, WAITING 1 and the rest 0.
				Double value = stateMap.getOrDefault(state, 0.0);
				stateMap.put(state, value + 1);
				if (!StringUtils.isEmptyString(state)){
					stateMap.put("TOTAL", stateMap.get("TOTAL") + 1);
				}
				groupNameVsName.put(threadName, list);
				groupNameVsState.put(threadName, stateMap);
			}
		}
	}

	public void groupThreadsBasedOnCurrentExecutingMethod(){
		for(Map.Entry<String, ThreadInfo> threadEntry : threadInfoList.entrySet()) {
			ThreadInfo info = threadEntry.getValue();
			String currentMethod = info.getCurrentTracePoint();
			// Threads with a null or empty trace point are left out of this grouping.
			if(currentMethod != null && !currentMethod.isEmpty()){
				ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
				if(groupThreadsBasedOnCurrentExecutingMethod.containsKey(currentMethod) && groupThreadsBasedOnCurrentExecutingMethod.get(currentMethod) != null) {
					updateList = groupThreadsBasedOnCurrentExecutingMethod.get(currentMethod);
				}
				updateList.add(info);
				groupThreadsBasedOnCurrentExecutingMethod.put(currentMethod,updateList);
				ArrayList<String> list = new ArrayList<String>();
				if(currentMethodVsName.containsKey(currentMethod) && currentMethodVsName.get(currentMethod) != null){
					list = currentMethodVsName.get(currentMethod);
				}
				list.add(info.getThreadId());
				currentMethodVsName.put(currentMethod,list);
			}
		}
	}

	public void groupThreadsBasedOnSameStackTrace(){
		for(Map.Entry<String, ThreadInfo> threadEntry : threadInfoList.entrySet()) {
			ThreadInfo info = threadEntry.getValue();
			ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
			// A null trace is a valid HashMap key, so every thread without a trace shares one
			// entry in this map.
			if(groupThreadsBasedOnSameStackTrace.containsKey(info.getOriginalTraceData()) && groupThreadsBasedOnSameStackTrace.get(info.getOriginalTraceData()) != null) {
				updateList = groupThreadsBasedOnSameStackTrace.get(info.getOriginalTraceData());
			}
			updateList.add(info);
			groupThreadsBasedOnSameStackTrace.put(info.getOriginalTraceData(),updateList);

			// Only the all-lower, capitalized and all-caps spellings match, so a spelling such as
			// "eXception" is not caught.
			if(info.getTraceData()!= null && !info.getTraceData().isEmpty() && (info.getTraceData().contains("exception") || info.getTraceData().contains("Exception") || info.getTraceData().contains("EXCEPTION") || info.getTraceData().contains("throwable") || info.getTraceData().contains("Throwable") || info.getTraceData().contains("THROWABLE"))){
				threadsWithException.add(info);
			}

			ArrayList<String> traceData = info.getOriginalTraceData();
			// In the id map, a null trace becomes a one-line placeholder list, so traceless
			// threads appear under that readable key instead of under null.
			if(info.getOriginalTraceData() == null){
				traceData = new ArrayList<String>();
				traceData.add("StackTrace Not Available");
			}
			ArrayList<String> list = new ArrayList<String>();
			if(traceVsName.containsKey(traceData) && traceVsName.get(traceData) != null){
				list = traceVsName.get(traceData);
			}
			list.add(info.getThreadId());
				
			traceVsName.put(traceData,list);

			// setThreadKind skips kinds already present, so a repeated run does not duplicate the
			// tag, though exceptionVsName still gains the thread again.
			if(info.getTraceData()!= null && !info.getTraceData().isEmpty() && (info.getTraceData().contains("exception") || info.getTraceData().contains("Exception") || info.getTraceData().contains("EXCEPTION") || info.getTraceData().contains("throwable") || info.getTraceData().contains("Throwable") || info.getTraceData().contains("THROWABLE"))){
				exceptionVsName.add(info);
				info.setThreadKind("EXCEPTION");
			}
		}
	}

	public void groupBasedOnNumberOfLinesInStackTrace(){
		for(Map.Entry<String, ThreadInfo> threadEntry : threadInfoList.entrySet()) {
			ThreadInfo info = threadEntry.getValue();
			// The bucket's enum name, such as "LESS_THAN_TEN", is the grouping key.
			String type = STACK_LENGTH.getStackLength(info.getOriginalTraceData()).name();
			ArrayList<ThreadInfo> updateList = groupThreadsBasedOnNumberOfLinesInSameStackTrace.get(type);
			if(updateList == null){
				updateList = new ArrayList<ThreadInfo>();
			}
			updateList.add(info);
			groupThreadsBasedOnNumberOfLinesInSameStackTrace.put(type,updateList);

			ArrayList<String> list = new ArrayList<String>();
			if(linesVsName.containsKey(type) && linesVsName.get(type) != null){
				list = linesVsName.get(type);
			}
			list.add(info.getThreadId());
			linesVsName.put(type , list);
		}
	}
	
	/**
	 * Returns the live internal map, not a copy, so changes made by a caller alter this grouper's
	 * state.
	 */
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadState(){
		return stateVsName;
	}

	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadName(){
		return groupNameVsName;
	}

	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnCurrentExecutingMethod(){
		return currentMethodVsName;
	}


	public HashMap<ArrayList<String>, ArrayList<String>> getThreadsGroupedBasedOnSameStackTrace(){
		return traceVsName;
	}

	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnNumberOfLinesInStackTrace(){
		return linesVsName;
	}

	/**
	 * Builds one flat map per name group holding threadName and its state counts, for example
	 * threadName "pool-1-thread", TOTAL 3.0, RUNNABLE 2.0, WAITING 1.0, BLOCKED 0.0, TIMED_WAITING
	 * 0.0.
	 */
	public ArrayList<Map<String, Object>> getThreadGroupNameAndState(){
		ArrayList<Map<String, Object>> threadGroupsList = new ArrayList<Map<String, Object>>();
		Iterator it = groupNameVsState.entrySet().iterator();
		while (it.hasNext()) {
			Map<String, Object> internalMap = new HashMap<String, Object>();
			Map.Entry pair = (Map.Entry)it.next();
			internalMap.put("threadName",pair.getKey());
			internalMap.putAll((Map<String, Object>)pair.getValue());
			threadGroupsList.add(internalMap);
		}
		return threadGroupsList;
	}

	public ArrayList<ThreadInfo> getExceptionThreads(){
		return exceptionVsName;
	}
	
	public enum STACK_LENGTH {
		LESS_THAN_TEN, BETWEEN_TEN_TO_HUNDERED, MORE_THAN_HUNDRED;
		
		public static STACK_LENGTH getStackLength(ArrayList<String> traceData){
			// A null trace or fewer than 10 lines is LESS_THAN_TEN, 10 to 100 lines inclusive is
			// BETWEEN_TEN_TO_HUNDERED, and more than 100 is MORE_THAN_HUNDRED. So 9 lines gives
			// the first, 10 and 100 give the second, and 101 gives the third.
			if(traceData == null || !(traceData.size() >= 10)){
				return LESS_THAN_TEN;
			} else if (traceData.size() >= 10 && traceData.size() <= 100) {
				return BETWEEN_TEN_TO_HUNDERED;
			} else {
				return MORE_THAN_HUNDRED;
			}
		}
	}
}
