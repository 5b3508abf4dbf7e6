package com.quaroro.acisionsdk.contacts;

/**
 * Callback handler to receive the response from the methods {@link Contacts#getContactDetails getContactDetails}. 
 * If a contact's details have not been cached in the personal address book when the <code>null</code> groupId 
 * form of the {@link Contacts#getContactDetails getContactDetails} method is called then details of the 
 * <b>first shared group to which the user and contact belong</b> will be returned.<br>
 * <br>
 * An implementation of the Contacts Service should always provide the group in which the details are provided but 
 * some may provide more comprehensive details in the general case (e.g. if the contact's details have previously 
 * been retrieved for use in calls from the service). A developer using this implementation should always specify 
 * the optional <code>groupId</code> parameter when the contact may not be in the personal address book (i.e. 
 * they are not on the current user's allow list) and to ensure compatibility with other implementations.<br>
 * <br>
 */
public abstract class ContactsGetContactDetailsCallbacks {
	
	/**
	 * Notifies the current user belongs to the specified group which aptly demonstrates that they are sharing it
	 * with the contact of interest 
	 * 
	 * @param contacts {@link Contacts}
	 * @param sharesGroup boolean - Whether or not the group and group type is provided
	 * @param groupType {@link ContactsGroupType} - The type of group that the user and contact are in
	 * @param contactDetails {@link ContactDetails} - The contact's details
	 */
	public abstract void onSuccess(Contacts contacts, boolean sharesGroup, ContactsGroupType groupType, ContactDetails contactDetails);
	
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
