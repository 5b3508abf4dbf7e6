package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to {@link ContactGroupDetails Contact Group Details} objects returned by the 
 * {@link Contacts#getMyGroups(ContactsGetGroupsCallbacks) user's group membership} and by the 
 * {@link Contacts#getGroupDetails(String, ContactsGetGroupDetailsCallbacks) group details} methods.<br>
 * <br>
 * Note that the group type becomes <code>SPECIAL</code> for the special groups identified by the 
 * {@link Contacts#PRESENCE_ALLOW_GROUP_ID _allow}, {@link Contacts#PRESENCE_BLOCK_GROUP_ID _block} 
 * and {@link Contacts#PRESENCE_PENDING_GROUP_ID _pending} ids which cannot be managed with the APIs 
 * in the {@link Contacts} interface.<br>
 * <br>
 */
public enum ContactsGroupType {

	/**
	 * Private group - these are groups belonging to one user, who can be added and removed from it.<br>
	 * <br>
	 */
	PRIVATE, 

	/**
	 * Shared group - these groups are shared between more than one user, although also have an owner 
	 * who can manage them.<br>
	 * <br>
	 */
	SHARED, 

	/**
	 * Special group - these groups are reserved for the allow, block and pending groups. They cannot 
	 * be directly managed. Helper methods are provided to approve and block individual contacts.<br>
	 * <br>
	 */
	SPECIAL
	
}
