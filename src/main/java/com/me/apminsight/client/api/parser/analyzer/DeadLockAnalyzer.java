package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to perform the basic
 * deadlock analysis and generate an entry node for BlockedNodes list 
 * which forms the linear and circular deadlock locks.  
 *
 */

public class DeadLockAnalyzer {
	
	private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();
	private HashMap<ThreadInfo, ThreadInfo> deadLocks = new HashMap<ThreadInfo, ThreadInfo>();
	private HashMap<LockDetails, ArrayList<ThreadInfo>> lockVsBlockedThreads = new HashMap<LockDetails, ArrayList<ThreadInfo>>();
	private HashMap<String, ThreadInfo> lockVsOwnedThreadDetails = new HashMap<String, ThreadInfo>();
	private HashMap<ThreadInfo, ArrayList<ThreadInfo>> blockingThreadVsBlockedThreads = new HashMap<ThreadInfo, ArrayList<ThreadInfo>>();
	private ArrayList<BlockedNodes> blockedNodesList = new ArrayList<BlockedNodes>();
	
	/**
	 * @param threadInfoList : List of thread info for a particular thread dump
	 * 
	 * Constructor for the DeadLockAnalyzer
	 * 
	 */
	
	public DeadLockAnalyzer(HashMap<String, ThreadInfo> threadInfoList) {
		this.threadInfoList = threadInfoList;
	}

	/**
	 * 
	 * analyzeDeadLocks() - Does a deadlock analysis of a thread dump and populates the necessary 
	 * details required by the BlockedNodes class
	 * 
	 */
	
	public void analyzeDeadLocks(){
		for (Map.Entry<String, ThreadInfo> firstEntry : threadInfoList.entrySet()) {
	    	ThreadInfo info = firstEntry.getValue();
	    	populateblockedLockMap(info);
	    	if(info.getWaitingToLock() == null){
				continue;
			}
	    	for (Map.Entry<String, ThreadInfo> secondEntry : threadInfoList.entrySet()) {
	    		ThreadInfo threadInfo = secondEntry.getValue();
	    		if(info == threadInfo){
	    			continue;
	    		}
	    		checkForDeadLock(info,threadInfo);
	    	}
	    	
		}
		
		/*
		 * Use the lockVsBlockedThreads map to populate the blockingThreadVsBlockedThreads map having the list of all blocked 
		 * threads by a particular blocking thread for that lockID. Initialize blockedNode objects to the blockedNodesList having blockingThread
		 * as currentThread and blocked threads as childNodes.
		 */
		
		for( Map.Entry<LockDetails, ArrayList<ThreadInfo>> entry : lockVsBlockedThreads.entrySet()){
			if(lockVsOwnedThreadDetails.get(entry.getKey().getLockId()) != null){
				ThreadInfo threadInfo = lockVsOwnedThreadDetails.get(entry.getKey().getLockId());
				if(!deadLocks.keySet().contains(threadInfo) && !deadLocks.values().contains(threadInfo)){
					ArrayList<ThreadInfo> updateList = blockingThreadVsBlockedThreads.get(lockVsOwnedThreadDetails.get(entry.getKey().getLockId()));
					if(updateList == null){
						updateList = new ArrayList<ThreadInfo>();
					}
					updateList.addAll(entry.getValue());
					blockingThreadVsBlockedThreads.put(lockVsOwnedThreadDetails.get(entry.getKey().getLockId()), updateList);
				}
				BlockedNodes blockedNodes = new BlockedNodes(lockVsOwnedThreadDetails.get(entry.getKey().getLockId()));
				for(ThreadInfo info:entry.getValue()){
					if(!blockedNodes.getCurrentThread().equals(info)){
						blockedNodes.addChildNodes(info);
					}
				}
				blockedNodesList.add(blockedNodes);
			}
		}
	}

	
	/**
	 * 
	 * checkForDeadLock() - Checks for the deadlock between the two threads and if it exists,
	 * adds the root blockingThread & it's blockedThread to the deadlock list only if
	 * they don't exist in that list.
	 * 
	 * 	@param aThread : current thread being compared with other threads.
	 * 	@param bThread : other threads being compared with the current thread.
	 * 
	 */
	
	public void checkForDeadLock(ThreadInfo aThread,ThreadInfo bThread){
		if(checkLockList(aThread.getLocksNeededByOtherThread(), bThread.getWaitingToLock()) && checkLockList(bThread.getLocksNeededByOtherThread(), aThread.getWaitingToLock())){
			if(deadLocks.containsKey(aThread) || deadLocks.containsKey(bThread)){
				return;
			}
			deadLocks.put(aThread, bThread);
		}
	}
	
	/**
	 * 
	 * @param locksNeededByOtherThread : locks which other threads need from the current thread.
	 * @param waitingToLock : lock which current thread is waiting for. 
	 * @return deadlock or normal state
	 * 
	 * checkLockList() - Checks if the list of locks which are needed by the other threads 
	 * but owned by the current thread contains the lockID which is being waited by the current thread. 
	 * 
	 */
	public Boolean checkLockList(List<LockDetails> locksNeededByOtherThread, LockDetails waitingToLock) {
		if (locksNeededByOtherThread == null || waitingToLock == null) {
			return Boolean.FALSE;
		}
		for (LockDetails lock : locksNeededByOtherThread) {
			if (lock.getLockId().equals(waitingToLock.getLockId())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * @return list of threads which are causing deadlock state
	 */
	
	public HashMap<ThreadInfo, ThreadInfo> getDeadLocks(){
		return this.deadLocks;
	}
	
	/**
	 * @return list of blocking threads and their corresponding blocked threads
	 */
	
	public ArrayList<BlockedNodes> getBlockedNodesList(){
		return this.blockedNodesList;
	}
	
	/**
	 * @param info : current thread info
	 * 
	 * Assorts the current thread on the basis whether it is a blocked node or a blocking node.
	 * The corresponding assortments are then saved in lockVsOwnedThreadDetails and lockVsBlockedThreads maps.
	 */
	
	public void populateblockedLockMap(ThreadInfo info){
		if( info.getLockedInfo() != null){
			for(LockDetails lock: info.getLockedInfo()){
				if(!lock.equals(info.getWaitingToLock())){
					lockVsOwnedThreadDetails.put(lock.getLockId(),info);
				}
			}
		}
		if(info.getWaitingToLock() != null){
			ArrayList<ThreadInfo> updateList = new ArrayList<>();
			if(lockVsBlockedThreads.containsKey(info.getWaitingToLock())){
				updateList = lockVsBlockedThreads.get(info.getWaitingToLock());
			}
			updateList.add(info);	
			lockVsBlockedThreads.put(info.getWaitingToLock(), updateList );
		}
	}
}
