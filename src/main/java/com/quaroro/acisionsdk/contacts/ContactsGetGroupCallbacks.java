package com.quaroro.acisionsdk.contacts;

import java.util.List;

/**
 * Callback handler to receive the response from the {@link Contacts#getGroup(String, ContactsGetGroupCallbacks) getGroup} 
 * method call
 * 
 * @deprecated Due to the introduction of shared groups this class is no longer supported.<br>
 */
@Deprecated
public class ContactsGetGroupCallbacks {
	
	/**
	 * Notifies the group's details were provided
	 * 
	 * @param contacts {@link Contacts}
	 * @param contactList List<String> - A list of contact addresses who are part of the group
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link Contacts#getGroupDetails getGroupDetails} to get details of a group and 
	 * {@link Contacts#getGroupContacts getGroupContacts} to get a list of the contacts in the group
	 */
	@Deprecated
	public void onSuccess(Contacts contacts, List<String> contactList) {
		// Default implementation.
	}
	
	/**
	 * Notifies an error has occurred
	 * 
	 * @param contacts {@link Contacts}
	 * @param error String - Error code
	 * @param reason String - Reason provided of a network error
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link Contacts#getGroupDetails getGroupDetails} to get details of a group and 
	 * {@link Contacts#getGroupContacts getGroupContacts} to get a list of the contacts in the group
	 */
	@Deprecated
	public void onError(Contacts contacts, String error, String reason) {
		// Default implementation.
	}
	
}
