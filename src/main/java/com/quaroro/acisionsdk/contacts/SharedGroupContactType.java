package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to a shared group contact type
 * 
 * <br>
 */
public enum SharedGroupContactType {

	/**
	 * The contact is a follower of the group
	 * 
	 * <br>
	 */
	FOLLOWER, 

	/**
	 * The contact is a std member of the group
	 * 
	 * <br>
	 */
	MEMBER, 

	/**
	 * The contact is an owner of the group
	 * 
	 * <br>
	 */
	OWNER
	
}
