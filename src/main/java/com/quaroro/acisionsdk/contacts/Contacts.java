package com.quaroro.acisionsdk.contacts;

import java.util.List;

/**
 * Contract for an interface to a Contacts service. The contacts service offers the ability to 
 * manage the user's presence subscription allow list and subscription block list (these are 
 * stored service side and can be accessed from all sessions) and create and manage groups of 
 * contacts. There are two types of group: private and shared. Shared groups allow firstly the 
 * ability to share including the opportunity for all group users to send to the group thread 
 * and initiate or amend a group call, and secondly the capability to share this group with 
 * other groups and users who can also manage the group.<br>
 * <br> 
 */
public interface Contacts {

	/**
	 * Subscription allow list group id constant for use with {@link #setGroup setGroup} and other 
	 * group management functions. This can be used to add contacts whose presence you wish to 
	 * receive to the allow list.<br>
	 * <br>
	 */
    public static final String PRESENCE_ALLOW_GROUP_ID = "_allow";
    
	/**
	 * Subscription block list group id constant for use with {@link #setGroup setGroup} and other 
	 * group management functions. This can be used to add contacts whose presence you do not wish 
	 * to receive to the block list.<br> 
	 * <br>
	 */
    public static final String PRESENCE_BLOCK_GROUP_ID = "_block";

	/**
	 * Pending subscription list group id constant for use with {@link #setGroup setGroup} and other 
	 * group management functions. This includes all contacts who are waiting for you to approve the 
	 * contact to permit them to view your presence.<br> 
	 * <br>
	 */
    public static final String PRESENCE_PENDING_GROUP_ID = "_pending";

	/**
	 * Update the details of an existing group (a special group or an existing group owned by this user)
	 * 
	 * @param groupId String - The id of a group
	 * @param contacts List<String> - A list of contact addresses who should be in the group
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #createGroup createGroup} to create a new group and {@link #addContactToGroup addContactToGroup} 
	 * to add contacts to it and {@link #removeContactFromGroup removeContactFromGroup} to remove contacts from it 
	 */
	@Deprecated
	public void setGroup(String groupId, List<String> contacts);

	/**
	 * Update the details of an existing group (a special group or an existing group owned by this user)
	 * 
	 * @param groupId String - The id of a group
	 * @param contacts List<String> - A list of contact addresses who should be in the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #createGroup createGroup} to create a new group and {@link #addContactToGroup addContactToGroup} 
	 * to add contacts to it and {@link #removeContactFromGroup removeContactFromGroup} to remove contacts from it 
	 */
	@Deprecated
	public void setGroup(String groupId, List<String> contacts, ContactsGenericCallbacks callbacks);

	/**
	 * Get the details of a group
	 * 
	 * @param groupId String - The id of a group
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #getGroupDetails getGroupDetails} to get details of a group and {@link #getGroupContacts getGroupContacts} 
	 * to get a list of the contacts in the group
	 */
	@Deprecated
	public void getGroup(String groupId);

	/**
	 * Get the details of a group
	 * 
	 * @param groupId String - The id of a group
	 * @param callbacks {@link ContactsGetGroupCallbacks}
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #getGroupDetails getGroupDetails} to get details of a group and {@link #getGroupContacts getGroupContacts} 
	 * to get a list of the contacts in the group
	 */
	@Deprecated
	public void getGroup(String groupId, ContactsGetGroupCallbacks callbacks);

	/**
	 * Delete a group
	 * 
	 * @param groupId String - The id of a group (a group owned by this user)
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use one of {@link #leaveSharedGroup leaveSharedGroup} or {@link #setGroupName setGroupName} with 
	 * an empty group name to remove a private group 
	 */
	@Deprecated
	public void deleteGroup(String groupId);

	/**
	 * Delete a group
	 * 
	 * @param groupId String - The id of a group (a group owned by this user)
	 * @param callbacks {@link ContactsGenericCallbacks}
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use one of {@link #leaveSharedGroup leaveSharedGroup} or {@link #setGroupName setGroupName} with 
	 * an empty group name to remove a private group
	 */
	@Deprecated
	public void deleteGroup(String groupId, ContactsGenericCallbacks callbacks);

	/**
	 * Add contacts to a group
	 * 
	 * @param groupId String - The id of a group (a group owned by this user)
	 * @param contacts List<String> - A list of contact addresses to add to the group
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #addContactToGroup addContactToGroup} to add contacts to a group 
	 */
	@Deprecated
	public void addToGroup(String groupId, List<String> contacts);

	/**
	 * Add contacts to a group
	 * 
	 * @param groupId String - The id of a group (a group owned by this user)
	 * @param contacts List<String> - A list of contact addresses to add to the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #addContactToGroup addContactToGroup} to add contacts to a group
	 */
	@Deprecated
	public void addToGroup(String groupId, List<String> contacts, ContactsGenericCallbacks callbacks);

	/**
	 * Remove contacts from a group
	 * 
	 * @param groupId String - The id of a group (a group owned by this user)
	 * @param contacts List<String> - A list of contact addresses to remove from the group
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #removeContactFromGroup removeContactFromGroup} to remove contacts from a group 
	 */
	@Deprecated
	public void removeFromGroup(String groupId, List<String> contacts);

	/**
	 * Remove contacts from a group
	 * 
	 * @param groupId String - The id of a group (a special group or a group owned by this user)
	 * @param contacts List<String> - A list of contact addresses to remove from the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 * @deprecated Due to the introduction of shared groups this method is no longer supported. Please 
	 * use {@link #removeContactFromGroup removeContactFromGroup} to remove contacts from a group
	 */
	@Deprecated
	public void removeFromGroup(String groupId, List<String> contacts, ContactsGenericCallbacks callbacks);

	/**
	 * Get the contacts configuration for the current user
	 * 
	 * @param callbacks {@link ContactsGetUserConfigCallbacks}
	 */
	public void getUserConfig(ContactsGetUserConfigCallbacks callbacks);

	/**
	 * Set the contacts configuration for the current user
	 * 
	 * @param config {@link ContactsUserConfiguration}
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void setUserConfig(ContactsUserConfiguration config, ContactsGenericCallbacks callbacks);

	/**
	 * Get the list of contacts in a group
	 * 
	 * @param groupId String - The id of a group
	 * @param callbacks {@link ContactsGetGroupContactsCallbacks}
	 */
	public void getGroupContacts(String groupId, ContactsGetGroupContactsCallbacks callbacks);

	/**
	 * Add an individual contact to a private group
	 * 
	 * @param contact String - Address of the contact to be added to the group
	 * @param groupId String - The id of a private group owned by this user
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void addContactToGroup(String contact, String groupId, ContactsGenericCallbacks callbacks);

	/**
	 * Remove an individual contact from a private group
	 * 
	 * @param contact String - Address of the contact to be removed from the group
	 * @param groupId String - The id of a private group owned by this user
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void removeContactFromGroup(String contact, String groupId, ContactsGenericCallbacks callbacks);

	/**
	 * Get the list of groups to which the current user belongs
	 * 
	 * @param callbacks {@link ContactsGetGroupsCallbacks}
	 */
	public void getMyGroups(ContactsGetGroupsCallbacks callbacks);

	/**
	 * Get details of a specific contact. This does not include the contact's status.
	 * 
	 * @param contact String - Address of the contact
	 * @param callbacks {@link ContactsGetContactDetailsCallbacks}
	 */
	public void getContactDetails(String contact, ContactsGetContactDetailsCallbacks callbacks);

	/**
	 * Get details of a specific contact within the context of a shared group
	 * 
	 * @param contact String - Address of the contact
	 * @param groupId String - The id of a shared group owned by this user
	 * @param callbacks {@link ContactsGetContactDetailsCallbacks}
	 */
	public void getContactDetails(String contact, String groupId, ContactsGetContactDetailsCallbacks callbacks);

	/**
	 * Create a new group
	 * 
	 * @param name String - The name of the group to be created
	 * @param type {@link ContactsGroupType} - The type of the group to be created (either private or shared)
	 * @param callbacks {@link ContactsCreateGroupCallbacks}
	 */
	public void createGroup(String name, ContactsGroupType type, ContactsCreateGroupCallbacks callbacks);

	/**
	 * Get details of the specified group
	 * 
	 * @param groupId String - The id of a group
	 * @param callbacks {@link ContactsGetGroupDetailsCallbacks}
	 */
	public void getGroupDetails(String groupId, ContactsGetGroupDetailsCallbacks callbacks);

	/**
	 * Update the details of an existing shared group
	 * 
	 * @param groupId String - The id of a group
	 * @param name String - The new group name. If this is a number of blank characters then the group will be removed after notifying interested parties.
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void setGroupName(String groupId, String name, ContactsGenericCallbacks callbacks);

	/**
	 * Get a list of contacts waiting approval to join to the specified group
	 * 
	 * @param groupId String - The id of the shared group
	 * @param callbacks {@link ContactsGetGroupContactsCallbacks}
	 */
	public void getSharedGroupPendingContacts(String groupId, ContactsGetGroupContactsCallbacks callbacks);

	/**
	 * Approve a pending group contact
	 * 
	 * @param groupId String - The id of a shared group to which the current user is an owner 
	 * @param contact String - Address of the contact who is waiting to be approved to join the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void approveSharedGroupContact(String groupId, String contact, ContactsGenericCallbacks callbacks);

	/**
	 * Reject a pending group contact
	 * 
	 * @param groupId String - The id of a shared group to which the current user is an owner 
	 * @param contact String - Address of the contact who is waiting to be approved to join the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void rejectSharedGroupContact(String groupId, String contact, ContactsGenericCallbacks callbacks);

	/**
	 * Change a contact's group membership type
	 * 
	 * @param groupId String - The id of a shared group to which the current user is an owner
	 * @param contact String - Address of the contact whose group membership is being changed
	 * @param type {@link SharedGroupContactType} - Type of membership the contact should be granted
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void changeSharedGroupContact(String groupId, String contact, SharedGroupContactType type, ContactsGenericCallbacks callbacks);

	/**
	 * Get the list of groups where the current user is pending approval to join the group
	 * 
	 * @param callbacks {@link ContactsGetGroupsCallbacks}
	 */
	public void getMyPendingSharedGroups(ContactsGetGroupsCallbacks callbacks);

	/**
	 * Join the specified group with the specified group membership type
	 * 
	 * @param groupId String - The id of a shared group to which the current user has not yet joined
	 * @param type {@link SharedGroupContactType} - Type of membership that the current user wishes to take on the group
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void joinSharedGroup(String groupId, SharedGroupContactType type, ContactsGenericCallbacks callbacks);

	/**
	 * Leave the specified group
	 * 
	 * @param groupId String - The id of a shared group the current user has either joined or is waiting approval to join
	 * @param callbacks {@link ContactsGenericCallbacks}
	 */
	public void leaveSharedGroup(String groupId, ContactsGenericCallbacks callbacks);

}
