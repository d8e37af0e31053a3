package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;

/**
* This class contains the details of blocked threads and its corresponding blocking thread.
**/

public class BlockedThreadDetails {
	
	private ThreadInfo blockingThread;
	private ArrayList<ThreadInfo> blockedThreads;

	/**
	* instantiating class with blockingThread as argument
	**/

	public BlockedThreadDetails(ThreadInfo blockingThread){
		this.blockingThread = blockingThread;
	}

	/**
	* instantiating class with blockingThread and blockedThreads as argument
	**/

	public BlockedThreadDetails(ThreadInfo blockingThread, ThreadInfo blockedThread){
		this.blockingThread = blockingThread;
		addBlockedThreads(blockedThread);
	}
	
	/**
	* This method is used for adding blocked threads for corresponding blocking thread.
	**/

	public void addBlockedThreads(ThreadInfo blockedThread){
		if(blockedThreads == null){
			blockedThreads = new ArrayList<ThreadInfo>();
		}
		blockedThreads.add(blockedThread);
	} 

	/**
	* This method is used for getting the blockingThread
	**/

	public ThreadInfo getBlockingThread(){
		return blockingThread;
	}

	/**
	* This method is used for getting the blockedThread
	**/

	public ArrayList<ThreadInfo> getBlockedThread(){
		return blockedThreads;
	}

}
