package com.quaroro.acisionsdk.contacts;

/**
 * Callback handler to receive the response from the {@link Contacts#getGroupDetails getGroupDetails} 
 * method call.<br>
 * <br>
 */
public abstract class ContactsGetGroupDetailsCallbacks {
	
	/**
	 * Notifies the group's details were provided
	 * 
	 * @param contacts {@link Contacts}
	 * @param groupDetails {@link ContactGroupDetails}
	 */
	public abstract void onSuccess(Contacts contacts, ContactGroupDetails groupDetails);
	
	/**
	 * Notifies an error has occurred
	 * 
	 * @param contacts {@link Contacts}
	 * @param error String - Error code
	 * @param reason String - Reason provided of a network error
	 */
	public void onError(Contacts contacts, String error, String reason) {
		// Default implementation.
	}
	
}
