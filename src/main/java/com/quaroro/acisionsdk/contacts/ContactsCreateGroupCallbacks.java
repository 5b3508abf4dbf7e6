package com.quaroro.acisionsdk.contacts;

/**
 * Callback handler to receive the response from the {@link Contacts#createGroup createGroup} method call. 
 * The createGroup call provides the newly created group id to success. If creation is not permitted, e.g.
 * if the contacts user configuration doesn't allow the current user to create a shared group, then the 
 * error callback will be called.<br>
 * <br>
 */
public abstract class ContactsCreateGroupCallbacks {
	
	/**
	 * Notifies the group was successfully created
	 * 
	 * @param contacts {@link Contacts}
	 * @param id String - The id of the newly created group
	 */
	public abstract void onSuccess(Contacts contacts, String id);
	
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
