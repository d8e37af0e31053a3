package com.me.apminsight.client.api.parser.data;

/**
* This class contains the name and id of a lock.
**/

public class LockDetails {
	/**
	 * Both fields are fixed at construction. Note that the constructor takes the name first and
	 * then the id.
	 */
	private String lockId;
	private String lockName;

	/**
    * Class constructor
    */
	public LockDetails(String lockName, String lockId){
		this.lockName = lockName;
		this.lockId = lockId;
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
