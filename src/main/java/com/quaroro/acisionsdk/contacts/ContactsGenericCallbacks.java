package com.quaroro.acisionsdk.contacts;

/**
 * Callback handler to receive the response from the methods {@link Contacts#setGroup setGroup}, 
 * {@link Contacts#deleteGroup deleteGroup}, {@link Contacts#addToGroup addToGroup}, 
 * {@link Contacts#removeFromGroup removeFromGroup}, {@link Contacts#setUserConfig setUserConfig}, 
 * {@link Contacts#addContactToGroup addContactToGroup}, {@link Contacts#removeContactFromGroup removeContactFromGroup}, 
 * {@link Contacts#setGroupName setGroupName}, {@link Contacts#approveSharedGroupContact approveSharedGroupContact}, 
 * {@link Contacts#rejectSharedGroupContact rejectSharedGroupContact}, {@link Contacts#changeSharedGroupContact changeSharedGroupContact}, 
 * {@link Contacts#joinSharedGroup joinSharedGroup} and {@link Contacts#leaveSharedGroup leaveSharedGroup}.<br>
 * <br>
 */
public class ContactsGenericCallbacks {
	
	/**
	 * Notifies the action was successfully performed
	 * 
	 * @param contacts {@link Contacts}
	 */
	public void onSuccess(Contacts contacts) {
		// Default implementation.
	}
	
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
