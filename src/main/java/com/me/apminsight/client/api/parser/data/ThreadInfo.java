package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;
import java.util.List;

/**
*	This is actual data structure that holds the entire details of particular thread.
**/

public class ThreadInfo {

    private String threadName;
    private String threadId;
    private String threadState;
    private String stackTrace;
    /**
     * Trace lines as a list, used for equality grouping and length buckets. stackTrace holds the
     * text that is searched for exception words.
     */
    private ArrayList<String> originalTraceData;
    private List <LockDetails> lockedLock;
    private LockDetails waitingForLock;
    private String currentTracePoint;
    private TracePointDetails currentTracePointDetails;
    private List <LockDetails> locksNeededByOtherThread;
    /**
     * Stays null until the first setThreadKind call.
     */
    private List <String> threadKind;
    
    public ThreadInfo(){}
    
    /**
    *	This constructor initializes the threadName, threadId and threadState. 
    **/

    public ThreadInfo(String threadName, String threadId, String threadState) {
        this.threadName = threadName;
        this.threadId = threadId;
        this.threadState = threadState;
    }

     /**
    *	This method is used to set thread name which holds the name of the thread. 
    **/

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
    *	This method is used to set thread id which holds the id of the thread. 
    **/

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
    *	This method is used to set thread state which holds the state of the thread. 
    **/

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }

    /**
    *	This method is used to add a thread kind, if not already present. 
    **/

    public void setThreadKind(String kind)	{
    	// Duplicate kinds are ignored, so setting EXCEPTION twice keeps a single entry.
    	if(threadKind==null) {
    		threadKind=new ArrayList<String>();
    	}
    	if(!threadKind.contains(kind)) {
    		threadKind.add(kind);
    	}
    }

    /**
    *	This method is used to set stackTrace which holds the stack trace information. 
    **/

    public void setTraceData(String stackTrace) {
    	this.stackTrace = stackTrace;
    }

    /**
    *   This method is used to set originalTraceData which holds the stackinformation. 
    **/

    public void setOriginalTraceData(ArrayList<String> originalStackTrace) {
    	this.originalTraceData = originalStackTrace;
    }

    /**
    *	This method is used to set lockedInfo which holds the locked thread informations. 
    **/

    public void setLockedInfo(LockDetails lock) {
    	// The list is created on the first lock, and each call appends one more lock.
    	if(lockedLock == null || lockedLock.size() < 0){
    		lockedLock = new ArrayList<LockDetails>();
    	}
    	lockedLock.add(lock);
    }

    /**
    *	This method is used to set waiting to lock details information. 
    **/

    public void setWaitingToLockInfo(LockDetails waitingToLock) {
    	this.waitingForLock = waitingToLock;
    }

    /**
    *	This method is used to set currentTracePoint from which the thread is currently executing from.  
    **/

    public void setCurrentTracePoint(String currentTracePoint) {
    	this.currentTracePoint = currentTracePoint;
    }

    /**
    *	This method is used to set currentTracePointDetails which holds the parsed information for the currentTracePoint.  
    **/

    public void setCurrentTracePointDetails(TracePointDetails currentTracePointDetails) {
        this.currentTracePointDetails = currentTracePointDetails;
    }

    /**
    *	This method is used to get Thread name. 
    **/

    public String getThreadName() {
        return threadName;
    }

    /**
    *	This method is used to get Id for the passing thread. 
    **/

    public String getThreadId() {
        return threadId;
    }

    /**
    *	This method is used to get the state of the passing thread. 
    **/

    public String getThreadState() {
        return threadState;
    }

    /**
    *	This method is used to get the details of the passing thread. 
    **/

    public List <String> getThreadKind()	{
    	return threadKind;
    }
   
    /**
    *	This method is used to get the StackTrace of the passing thread. 
    **/

    public String getTraceData() {
        return this.stackTrace;
    }

    /**
    *	This method is used to get the originalTraceData of the passing thread. 
    **/

    public ArrayList<String> getOriginalTraceData() {
        return originalTraceData;
    }

    /**
    *	This method is used to get the lockedLock of the passing thread. 
    **/

    public List <LockDetails> getLockedInfo() {
    	// An empty list is reported as null, so callers see null both when nothing was set and
    	// when the list is empty.
    	if(lockedLock != null && lockedLock.size() <= 0){
    		return null;
    	}
      return lockedLock;
  	}

    /**
    *	This method is used to get the waitingForLock of the passing thread. 
    **/

  	public LockDetails getWaitingToLock() {
      return waitingForLock;
  	}

    /**
    *	This method is used to get the currentTracePoint of the passing thread. 
    **/

  	public String getCurrentTracePoint() {
      return currentTracePoint;
  	}

    /**
    *	This method is used to get the currentTracePointDetails of the passing thread. 
    **/

  	public TracePointDetails getCurrentTracePointDetails() {
        return currentTracePointDetails;
    }

    /**
    *	This method is used to get the locksNeededByOtherThread of the passing thread. 
    **/

    public List <LockDetails> getLocksNeededByOtherThread(){

        // Computed on the first call and then cached. Locks added later are not reflected after
        // that. While lockedLock is null the result stays null and is recomputed on each call.
        if(this.locksNeededByOtherThread == null){
            computeLocksNeededByOtherThread();

            if(this.locksNeededByOtherThread != null){
               return locksNeededByOtherThread;
            }

            return null;
        }

        return locksNeededByOtherThread;
    }

    /**
    *	When locksNeededByOtherThread is null then this method will be called to compute the locks details. 
    **/

    public void computeLocksNeededByOtherThread(){

        // Each direct call appends to any existing list, so calling this twice lists every lock
        // twice.
        if(lockedLock != null && lockedLock.size() >= 0){
        	if(locksNeededByOtherThread == null)	{
        		locksNeededByOtherThread=new ArrayList<LockDetails>();
        	}

        	// every held lock except the one this thread is waiting for
        	for(LockDetails lock : lockedLock)	{
        		// Compared by reference, so a different LockDetails object with the same name and
        		// id is still added.
        		if(waitingForLock != lock){
        			locksNeededByOtherThread.add(lock);
        		}
        	}

        }

    }
}
