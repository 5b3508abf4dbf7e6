package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to get details about a contact group returned by the 
 * {@link Contacts#getMyGroups(ContactsGetGroupsCallbacks) user's group membership} and by the 
 * {@link Contacts#getGroupDetails(String, ContactsGetGroupDetailsCallbacks) group details} methods.<br>
 * <br>
 * Note that the group type <code>SPECIAL</code> is reserved for the special groups identified by the 
 * {@link Contacts#PRESENCE_ALLOW_GROUP_ID _allow}, {@link Contacts#PRESENCE_BLOCK_GROUP_ID _block} and 
 * {@link Contacts#PRESENCE_PENDING_GROUP_ID _pending} ids which cannot be managed with the APIs in the 
 * {@link Contacts} interface.<br>
 * <br>
 */
public interface ContactGroupDetails {
	
	/**
	 * Returns the group's id
	 * 
	 * @return String
	 */
	public String getId();
	
	/**
	 * Returns the group's name
	 * 
	 * @return String
	 */
	public String getName();
	
	/**
	 * Returns the group's type (whether it is private, shared or special). This determines which 
	 * methods in the {@link Contacts} interface can be used to manage the group.
	 * 
	 * @return {@link ContactsGroupType}
	 */
	public ContactsGroupType getType();
	
}
