package com.quaroro.acisionsdk.contacts;

/**
 * Callback handler to receive the response from the getUserConfig method call
 * 
 * <br>
 */
public abstract class ContactsGetUserConfigCallbacks {
	
	/**
	 * Notifies the user config was successfully retrieved
	 * 
	 * @param contacts {@link Contacts}
	 * @param config {@link ContactsUserConfiguration}
	 */
	public abstract void onSuccess(Contacts contacts, ContactsUserConfiguration config);
	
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
