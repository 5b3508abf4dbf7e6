package com.quaroro.acisionsdk.contacts;

import java.util.Map;

/**
 * Callback handler to receive the response from the {@link Contacts#getGroupContacts getGroupContacts} 
 * method call. This call provides the group type, whether or not it is private or shared, in addition 
 * to the full details of the contacts in the group.<br>
 * <br>
 */
public abstract class ContactsGetGroupContactsCallbacks {
	
	/**
	 * Notifies the group's details were provided
	 * 
	 * @param contacts {@link Contacts}
	 * @param groupType {@link ContactsGroupType} - The type of group (private or shared)
	 * @param contactDetails A map, keyed on contact address, of {@link ContactDetails contact details}
	 */
	public abstract void onSuccess(Contacts contacts, ContactsGroupType groupType, Map<String,ContactDetails> contactDetails);
	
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
