package com.quaroro.acisionsdk.contacts;

import java.util.Map;

/**
 * Callback handler to receive the response from the {@link Contacts#getMyGroups getMyGroups} method call. This
 * call provides basic information for the current user's group membership.
 * <br>
 */
public abstract class ContactsGetGroupsCallbacks {

	/**
	 * Notifies the groups list was provided
	 * 
	 * @param contacts {@link Contacts}
	 * @param contactGroups A map, keyed on group id, of {@link ContactGroupDetails}
	 */
	public abstract void onSuccess(Contacts contacts, Map<String,ContactGroupDetails> contactGroups);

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
