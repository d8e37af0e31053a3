package com.me.apminsight.client.api.parser.data;

/**
* This class contains the name and id of a lock.
**/

public class LockDetails {
	private String lockId;
	private String lockName;

	/**
    * Class constructor
    */
	public LockDetails(String lockedThreadName, String lockedThreadId){
		this.lockName = lockedThreadName;
		this.lockId = lockedThreadId;
	}

	/**
    * This method is used for getting the lockName
    */
	public String getLockName(){
		return lockName;
	}
	
	/**
    * This method is used for getting the lockId
    */
	public String getLockId(){
		return lockId;
	}

}
