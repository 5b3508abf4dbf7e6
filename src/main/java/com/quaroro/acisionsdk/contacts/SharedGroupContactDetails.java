package com.quaroro.acisionsdk.contacts;

/**
 * Extension of the {@link ContactDetails} interface to include information specific to a shared group.<br>
 * <br>
 */
public interface SharedGroupContactDetails extends ContactDetails {
	
	/**
	 * Return the group member's type within the shared group
	 * 
	 * @return {@link SharedGroupContactType}
	 */
	public SharedGroupContactType getType();
	
	/**
	 * Return a shared group member's status
	 * 
	 * @return {@link SharedGroupContactStatus}
	 */
	public SharedGroupContactStatus getStatus();
	
}
