/*
 * Implements the contacts service client on top of the inherited request machinery. The
 * constructor reads the server configuration and decides whether the service is enabled; if so, it
 * hands the version 1.3 REST endpoint to the network layer. Each public operation builds a
 * relative path and an optional JSON body, then passes them with an HTTP verb to
 * sendRequestToPath. Replies arrive through anonymous NetworkCallbacks, which parse JSON into
 * detail objects and pass the outcome to the caller's callbacks with this instance as the source.
 * Two path families exist: "lists/..." for plain key lists and "groups/..." for typed groups with
 * per-contact details, while primaryAddress, refreshed by updateCredentials, is the default
 * address for getContactDetails.
 */
package com.quaroro.acisionsdk.contacts.impl;

import android.net.Uri;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.contacts.ContactDetails;
import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.Contacts;
import com.quaroro.acisionsdk.contacts.ContactsCreateGroupCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGenericCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetContactDetailsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupDetailsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetUserConfigCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;
import com.quaroro.acisionsdk.contacts.ContactsUserConfiguration;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts client whose availability is settled once, in the constructor, through the inherited
 * enabled flag and the networking set up there.
 */
public class ContactsImpl
    extends NetworkInterface
    implements Contacts
{
    /**
     * Log tag shared by every message in this class, including those logged from the anonymous
     * network callbacks.
     */
    private static final String TAG = "ASDK-Contacts";

    /**
     * Key used to pick this client's endpoint out of restEndpoints; a configuration without an
     * entry under "1.3" disables the interface.
     */
    private final String interfaceVersion = "1.3";
    /**
     * Address used by the two-argument getContactDetails; it is read from the server configuration
     * and replaced by updateCredentials, so it can become null if either source lacks the key.
     */
    private String primaryAddress;
    private InterfaceCallbacks callbacks;

    public ContactsImpl(QuaroroSdkConfiguration configuration,
                        JSONObject serverConfiguration,
                        QuaroroSdk.NetworkStatus networkStatus,
                        InterfaceCallbacks callbacks)
    {
        // Stored before any early return, so the field is set even when the interface ends up
        // disabled.
        this.callbacks = callbacks;

        // The network status is applied before the configuration checks, so a disabled instance
        // still carries it.
        this.setNetworkStatus(networkStatus);

        // Read from the top level of the server configuration, independently of the interfaces
        // section checked below.
        this.primaryAddress = (String)serverConfiguration.opt("primaryAddress");

        JSONObject interfaces = (JSONObject)serverConfiguration.opt("interfaces");

        // Each missing level of interfaces -> contacts -> restEndpoints disables the instance and
        // returns before configureNetworking, so this constructor never wires onReady or onError
        // for a disabled instance.
        if (interfaces == null)
        {
            this.enabled = false;
            return;
        }

        JSONObject contactsConfig = (JSONObject)interfaces.opt("contacts");

        if (contactsConfig == null)
        {
            this.enabled = false;
            return;
        }

        JSONObject restEndpoints = (JSONObject)contactsConfig.opt("restEndpoints");


        // For example, restEndpoints {"1.2": ...} with no "1.3" entry also disables the interface,
        // even though the section itself exists.
        if (restEndpoints == null || restEndpoints.opt(interfaceVersion) == null)
        {
            this.enabled = false;
            return;
        }


        Log.d(TAG, "configureNetworking");
        // The endpoint value stored under the version key is passed through unchanged. Readiness
        // and failure from the network layer reach the SDK only through the two forwarding
        // callbacks below.
        this.configureNetworking(configuration, serverConfiguration, null, true,
                null, restEndpoints.opt(interfaceVersion), new NetworkInterfaceCallbacks() {
                    // Connection events of the WAMP channel are ignored here; this client reports
                    // its state only through onReady and onError.
                    @Override
                    public void onWampConnected() {

                    }

                    @Override
                    public void onWampDisconnected() {

                    }

                    @Override
                    public void onReady() {
                        callbacks.onReady();
                    }

                    @Override
                    public void onError() {
                        callbacks.onError();
                    }
                });
    }

    /**
     * Lets the base class apply the new credentials first, then refreshes the default address. A
     * non-null credentials object without "primaryAddress" sets the field to null, because opt
     * returns null for a missing key.
     */
    @Override
    public void updateCredentials(JSONObject credentials)
    {
        super.updateCredentials(credentials);
        if (credentials != null)
        {
            this.primaryAddress = (String) credentials.opt("primaryAddress");
        }
    }

    @Override
    public void setGroup(String groupId, List<String> entries)
    {
        // Fire-and-forget form: with a null callback the outcome is only logged.
        setGroup(groupId, entries, null);
    }

    @Override
    public void setGroup(String groupId, List<String> entries, final ContactsGenericCallbacks callbacks)
    {
        // Captured because inside the anonymous NetworkCallbacks "this" refers to the callback
        // object, while the caller's callbacks expect the ContactsImpl.
        final ContactsImpl contactsImpl = this;
        JSONArray keys = new JSONArray(entries);
        final String path = String.format("lists/%s", groupId);

        this.sendRequestToPath(path, keys, "PUT", new NetworkCallbacks() {
            public void onSendSuccess(Object response) {
                Log.d(TAG, "setGroup succeeded");
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }
            public void onSendError(String errCode, String errInfo) {
                Log.d(TAG, "setGroup failed");
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errInfo);
                }
            }
        });
    }

    @Override
    public void getGroup(String groupId)
    {
        getGroup(groupId, null);
    }

    @Override
    public void getGroup(String groupId, final ContactsGetGroupCallbacks callbacks)
    {
        final ContactsImpl contactsImpl = this;
        final String path = String.format("lists/%s", groupId);

        // GET with no body; the reply is expected to be a JSON array of keys.
        this.sendRequestToPath(path, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                Log.d(TAG, String.format("getGroup succeeded - %s", response.toString()));
                if (callbacks != null)
                {
                    ArrayList<String> entries = new ArrayList<String>();

                    // A reply that is not an array still yields success, with an empty list rather
                    // than an error.
                    if (response instanceof JSONArray)
                    {
                        JSONArray jsonArray = (JSONArray)response;
                        for (int i = 0 ; i < jsonArray.length() ; ++i)
                        {
                            // Each element is turned into text, so a reply of ["a", 5] is
                            // delivered as "a" and "5".
                            entries.add(jsonArray.opt(i).toString());
                        }
                    }
                    callbacks.onSuccess(contactsImpl, entries);
                }
            }
            @Override
            public void onSendError(String errCode, String errInfo) {
                // A missing list is reported as success with an empty list, so the caller sees no
                // difference between a group that doesn't exist and one that is empty.
                if (errCode.equals("ResourceNotFound"))
                {
                    Log.d(TAG, "getGroup resource not found");
                    if (callbacks != null)
                    {
                        callbacks.onSuccess(contactsImpl, new ArrayList<String>());
                    }
                }
                else {
                    Log.d(TAG, "getGroup failed");
                    if (callbacks != null)
                    {
                        callbacks.onError(contactsImpl, errCode, errInfo);
                    }
                }
            }
        });
    }

    @Override
    public void deleteGroup(String groupId)
    {
        deleteGroup(groupId, null);
    }

    @Override
    public void deleteGroup(String groupId, final ContactsGenericCallbacks callbacks)
    {
        final ContactsImpl contactsImpl = this;
        final String path = String.format("lists/%s", groupId);

        // DELETE on the same lists/<groupId> path used by setGroup and getGroup.
        this.sendRequestToPath(path, null, "DELETE", new NetworkCallbacks() {
            public void onSendSuccess(Object response)
            {
                Log.d(TAG, "deleteGroup succeeded");
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }
            public void onSendError(String errCode, String errInfo)
            {
                Log.d(TAG, "deleteGroup failed");
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errInfo);
                }
            }
        });
    }

    @Override
    public void addToGroup(String groupId, List<String> keys)
    {
        addToGroup(groupId, keys, null);
    }

    @Override
    public void addToGroup(String groupId, List<String> keys, final ContactsGenericCallbacks callbacks)
    {
        final ContactsImpl contactsImpl = this;
        JSONArray entries = new JSONArray(keys);
        // Appends keys with a POST to lists/<groupId>/add rather than replacing the list as
        // setGroup does.
        final String path = String.format("lists/%s/add", groupId);

        this.sendRequestToPath(path, entries, "POST", new NetworkCallbacks() {
            public void onSendSuccess(Object response)
            {
                Log.d(TAG, "addToList succeeded");
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }
            public void onSendError(String errCode, String errInfo)
            {
                Log.d(TAG, "addToList failed");
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errInfo);
                }
            }
        });
    }

    @Override
    public void removeFromGroup(String groupId, List<String> keys)
    {
        removeFromGroup(groupId, keys, null);
    }

    @Override
    public void removeFromGroup(String groupId, List<String> keys, final ContactsGenericCallbacks callbacks)
    {
        final ContactsImpl contactsImpl = this;
        JSONArray entries = new JSONArray(keys);
        // Removes the given keys with a POST to the sibling lists/<groupId>/remove path; the body
        // has the same array shape as addToGroup.
        final String path = String.format("lists/%s/remove", groupId);

        this.sendRequestToPath(path, entries, "POST", new NetworkCallbacks() {
            public void onSendSuccess(Object response)
            {
                Log.d(TAG, "removeFromList succeeded");
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }
            public void onSendError(String errCode, String errInfo)
            {
                Log.d(TAG, "removeFromList failed");
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errInfo);
                }
            }
        });
    }

    @Override
    public void getUserConfig(final ContactsGetUserConfigCallbacks callbacks)
    {
        // The result can only be delivered through the callbacks, so a missing one is rejected
        // synchronously, before any request is sent.
        if (callbacks == null){
            throw new NullPointerException("The callbacks parameter must be provided");
        }
        final ContactsImpl contactsImpl = this;
        this.sendRequestToPath("settings", null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response)
            {
                Log.d(TAG, String.format("getUserConfig succeeded - %s", response.toString()));
                ContactsUserConfiguration config = new ContactsUserConfiguration();
                // A reply that is not a JSON object is not an error; the caller gets a
                // configuration with nothing set.
                if (response instanceof JSONObject)
                {
                    JSONObject json = (JSONObject)response;
                    try {
                        // isNull is true both when the key is absent and when it holds JSON null,
                        // so either case leaves allow_default unset instead of false. A value that
                        // can't be read as a boolean is reported as InvalidData.
                        if (!json.isNull("allow_default"))
                        {
                            config.setAllowDefault(json.getBoolean("allow_default"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getUserConfig returned invalid data", e);
                        callbacks.onError(contactsImpl, "InvalidData", e.getMessage());
                        return;
                    }
                }
                callbacks.onSuccess(contactsImpl, config);
            }
            @Override
            public void onSendError(String errCode, String errInfo) {
                Log.d(TAG, "getUserConfig failed");
                callbacks.onError(contactsImpl, errCode, errInfo);
            }
        });
    }

    @Override
    public void setUserConfig(ContactsUserConfiguration userConfig, final ContactsGenericCallbacks callbacks)
    {
        final ContactsImpl contactsImpl = this;
        // The request body carries only the allow_default setting, taken from userConfig.
        JSONObject j = new JSONObject();
        try {
            // A null setting is sent as an explicit JSON null rather than omitted, so the body
            // always contains the key, for example {"allow_default":null}.
            if (userConfig.getAllowDefault() == null)
            {
                j.put("allow_default", JSONObject.NULL);
            } else {
                j.put("allow_default", userConfig.getAllowDefault());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message");
            // A failure while building the body is reported synchronously with code InvalidData,
            // and no request is sent.
            callbacks.onError(this, "InvalidData", e.getMessage());
            return;
        }

        this.sendRequestToPath("settings", j, "PUT", new NetworkCallbacks() {
            public void onSendSuccess(Object response)
            {
                Log.d(TAG, "setUserConfig succeeded");
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }
            public void onSendError(String errCode, String errInfo)
            {
                Log.d(TAG, "setUserConfig failed");
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errInfo);
                }
            }
        });
    }

    @Override
    public void getGroupContacts(final String groupId, final ContactsGetGroupContactsCallbacks callbacks)
    {
        // No query suffix, so the full contact list of the group is requested.
        getGroupContactsImpl(groupId, callbacks, null);
    }

    @Override
    public void addContactToGroup(final String contactAddress, final String groupId, final ContactsGenericCallbacks callbacks)
    {
        // Both identifiers are needed to build the path and the body, so a null one throws before
        // any network work is done.
        if (groupId == null || contactAddress == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        // Uri.encode keeps the id a single path segment; for example "a b/c" becomes "a%20b%2Fc".
        String query = String.format("groups/%s/addcontacts", Uri.encode(groupId));

        // The body is an array of one address object, for example [{"address":"x"}];
        // removeContactFromGroup instead sends bare strings.
        JSONArray a = new JSONArray();
        try {
            JSONObject j = new JSONObject();
            j.put("address", contactAddress);
            a.put(j);
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                // Errors raised while building the body are reported with the code "JSONException"
                // and the request is skipped.
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, a, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void removeContactFromGroup(final String contactAddress, final String groupId, final ContactsGenericCallbacks callbacks)
    {
        if (groupId == null || contactAddress == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        String query = String.format("groups/%s/removecontacts", Uri.encode(groupId));

        JSONArray a = new JSONArray();
        // The remove body is an array of plain address strings, for example ["x"], not objects as
        // in addContactToGroup.
        a.put(contactAddress);

        this.sendRequestToPath(query, a, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void getMyGroups(final ContactsGetGroupsCallbacks callbacks)
    {
        // With no query suffix, every group of the user is listed.
        getMyGroupsImpl(callbacks, null);
    }

    @Override
    public void getContactDetails(String groupId, final ContactsGetContactDetailsCallbacks callbacks)
    {
        // Uses the current primaryAddress; if it is null, the three-argument overload throws
        // NullPointerException.
        this.getContactDetails(this.primaryAddress, groupId, callbacks);
    }

    @Override
    public void getContactDetails(final String contactAddress, final String groupId, final ContactsGetContactDetailsCallbacks callbacks)
    {
        // All three arguments are required because the reply can only go to the callbacks and both
        // ids are part of the path.
        if (groupId == null || contactAddress == null || callbacks == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;

        // Both the group id and the address are encoded, because an address may contain characters
        // such as '@' or '/'.
        String query = String.format("groups/%s/contact/%s", Uri.encode(groupId), Uri.encode(contactAddress));

        this.sendRequestToPath(query, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                ContactsGroupType groupType = null;
                ContactDetails contactDetails = null;

                try
                {
                    // Every decoding problem is turned into a JSONException, so each one ends in
                    // the single catch below and reaches onError with code "JSONException".
                    if (!(response instanceof JSONObject))
                    {
                        throw new JSONException("Response is not an object");
                    }
                    JSONObject r = (JSONObject) response;

                    try {
                        // The type travels in lower case and is upper-cased to match the enum, so
                        // "shared" maps to SHARED. An unknown value becomes a JSONException, and a
                        // missing "type" key throws one directly from getString.
                        groupType = ContactsGroupType.valueOf(r.getString("type").toUpperCase());
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("Unsupported contact group type " + r.getString("type"));
                    }
                    JSONObject json = r.getJSONObject("contact");

                    // SPECIAL and PRIVATE groups share the plain details class, and SHARED groups
                    // get the shared-group details class. Any other constant is treated as a
                    // decoding error.
                    switch (groupType)
                    {
                        case SPECIAL:
                        case PRIVATE:
                            contactDetails = new ContactDetailsImpl(json);
                            break;
                        case SHARED:
                            contactDetails = new SharedGroupContactDetailsImpl(json);
                            break;
                        default:
                            throw new JSONException("Unsupported contact group type " + r.getString("type"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    callbacks.onError(contactsImpl, "JSONException", e.getMessage());
                    return;
                }
                // The boolean is true here and false in the ResourceNotFound branch, which lets
                // the caller tell a found contact from an absent one without an error.
                callbacks.onSuccess(contactsImpl, true, groupType, contactDetails);
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                // The constant is placed first, so a null code falls through to onError instead of
                // throwing. An absent contact is reported as success with false and two nulls.
                if ("ResourceNotFound".equals(errCode))
                {
                    callbacks.onSuccess(contactsImpl, false, null, null);
                } else {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void createGroup(final String groupName, ContactsGroupType groupType, final ContactsCreateGroupCallbacks callbacks)
    {
        // Both values are needed for the body, so a null one throws synchronously.
        if (groupName == null || groupType == null)
        {
            throw new NullPointerException();
        }

        // SPECIAL groups can't be created through this call; the IllegalArgumentException is
        // thrown before any request is sent.
        if (groupType == ContactsGroupType.SPECIAL)
        {
            throw new IllegalArgumentException();
        }

        final ContactsImpl contactsImpl = this;

        String query = "groups";

        JSONObject j = new JSONObject();
        try {
            j.put("label", groupName);
            // The enum name is lower-cased, for example PRIVATE becomes "private", which mirrors
            // the upper-casing done when replies are decoded.
            j.put("type", groupType.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                String groupId = null;

                try
                {
                    if (!(response instanceof JSONObject))
                    {
                        throw new JSONException("Response is not an object");
                    }
                    JSONObject json = (JSONObject) response;
                    // The new group's id is required in the reply; if it is missing, the caller
                    // gets onError instead of a null id.
                    groupId = json.getString("group_id");
                } catch (JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    if (callbacks != null)
                    {
                        callbacks.onError(contactsImpl, "JSONException", e.getMessage());
                    }
                    return;
                }
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl, groupId);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void getGroupDetails(String groupId, final ContactsGetGroupDetailsCallbacks callbacks)
    {
        // Callbacks are mandatory here because the details are only delivered through them.
        if (groupId == null || callbacks == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;

        String query = String.format("groups/%s/details", Uri.encode(groupId));

        this.sendRequestToPath(query, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                ContactGroupDetails contactGroupDetails = null;

                try
                {
                    if (!(response instanceof JSONObject))
                    {
                        throw new JSONException("Response is not an object");
                    }
                    JSONObject r = (JSONObject) response;

                    // Decoding of the fields is left to ContactGroupDetailsImpl; any JSONException
                    // raised here is reported through onError.
                    contactGroupDetails = new ContactGroupDetailsImpl(r);
                } catch (JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    callbacks.onError(contactsImpl, "JSONException", e.getMessage());
                    return;
                }
                callbacks.onSuccess(contactsImpl, contactGroupDetails);
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                callbacks.onError(contactsImpl, errCode, errDesc);
            }
        });
    }

    @Override
    public void setGroupName(String groupId, String groupName, final ContactsGenericCallbacks callbacks)
    {
        if (groupId == null || groupName == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        // Renaming posts {"label": ...} to groups/<id>, the same key that createGroup uses for the
        // initial name.
        String query = String.format("groups/%s", Uri.encode(groupId));

        JSONObject j = new JSONObject();
        try {
            j.put("label", groupName);
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void getSharedGroupPendingContacts(final String groupId, final ContactsGetGroupContactsCallbacks callbacks)
    {
        // Shares the contact-list code with getGroupContacts; the suffix produces a path such as
        // groups/g1/contacts?pending=true.
        getGroupContactsImpl(groupId, callbacks, "pending=true");
    }

    @Override
    public void approveSharedGroupContact(final String groupId, final String contactAddress, final ContactsGenericCallbacks callbacks)
    {
        if (groupId == null || contactAddress == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        // Approval and changeSharedGroupContact both post to the updatecontact path; approval sets
        // "status" to the lower-cased ACCEPTED name.
        String query = String.format("groups/%s/updatecontact", Uri.encode(groupId));

        JSONObject j = new JSONObject();
        try {
            j.put("address", contactAddress);
            j.put("status", SharedGroupContactStatus.ACCEPTED.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    /**
     * The parameter order differs from removeContactFromGroup, which takes the address first, so
     * the arguments are passed swapped.
     */
    @Override
    public void rejectSharedGroupContact(final String groupId, final String contactAddress, final ContactsGenericCallbacks callbacks)
    {
        // We just remove the contact from the group
        removeContactFromGroup(contactAddress, groupId, callbacks);
    }

    @Override
    public void changeSharedGroupContact(final String groupId, final String contactAddress, final SharedGroupContactType newType, final ContactsGenericCallbacks callbacks)
    {
        // All three values are needed to build the path and the body.
        if (groupId == null || contactAddress == null || newType == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        String query = String.format("groups/%s/updatecontact", Uri.encode(groupId));

        JSONObject j = new JSONObject();
        try {
            j.put("address", contactAddress);
            // Sends "type" instead of "status", so this call changes the member's role without
            // touching its approval state.
            j.put("type", newType.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void getMyPendingSharedGroups(final ContactsGetGroupsCallbacks callbacks)
    {
        // Reuses the group listing with ?pending=true appended to the "groups" path.
        getMyGroupsImpl(callbacks, "pending=true");
    }

    @Override
    public void joinSharedGroup(final String groupId, final SharedGroupContactType desiredType, final ContactsGenericCallbacks callbacks)
    {
        if (groupId == null || desiredType == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        String query = String.format("groups/%s/join", Uri.encode(groupId));

        JSONObject j = new JSONObject();
        try {
            // The body carries only the requested membership type; no address is sent.
            j.put("type", desiredType.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            if (callbacks != null)
            {
                callbacks.onError(this, "JSONException", e.getMessage());
            }
            return;
        }

        this.sendRequestToPath(query, j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    @Override
    public void leaveSharedGroup(final String groupId, final ContactsGenericCallbacks callbacks)
    {
        if (groupId == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        String query = String.format("groups/%s/leave", Uri.encode(groupId));

        // Leaving a group is a POST with no body; the group id in the path is all the request
        // carries.
        this.sendRequestToPath(query, null, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (callbacks != null)
                {
                    callbacks.onSuccess(contactsImpl);
                }
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                if (callbacks != null)
                {
                    callbacks.onError(contactsImpl, errCode, errDesc);
                }
            }
        });
    }

    /**
     * Shared by getGroupContacts and getSharedGroupPendingContacts. The suffix is appended after
     * '?' exactly as given, with no encoding, while the group id is encoded.
     */
    private void getGroupContactsImpl(final String groupId, final ContactsGetGroupContactsCallbacks callbacks, String suffix)
    {
        // Checked before the path is built, so a null id or missing callbacks throw synchronously.
        if (groupId == null || callbacks == null)
        {
            throw new NullPointerException();
        }

        final ContactsImpl contactsImpl = this;
        String query = String.format("groups/%s/contacts", Uri.encode(groupId));

        if (suffix != null)
        {
            query += "?" + suffix;
        }

        this.sendRequestToPath(query, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                ContactsGroupType groupType = null;
                HashMap<String, ContactDetails> contacts = null;

                try
                {
                    if (!(response instanceof JSONObject))
                    {
                        throw new JSONException("Response is not an object");
                    }
                    JSONObject r = (JSONObject) response;

                    try {
                        groupType = ContactsGroupType.valueOf(r.getString("type").toUpperCase());
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("Unsupported contact group type " + r.getString("type"));
                    }
                    JSONArray a = r.getJSONArray("contacts");

                    // Sized to the element count only as a capacity hint; the final size can be
                    // smaller, as explained below.
                    contacts = new HashMap<>(a.length());

                    for (int i = 0 ; i < a.length() ; ++i)
                    {
                        ContactDetails contactDetails = null;
                        // The group type is decoded once per reply and applied to every element,
                        // so all contacts of a shared group are parsed as shared-group details.
                        switch (groupType)
                        {
                            case SPECIAL:
                            case PRIVATE:
                                contactDetails = new ContactDetailsImpl(a.getJSONObject(i));
                                break;
                            case SHARED:
                                contactDetails = new SharedGroupContactDetailsImpl(a.getJSONObject(i));
                                break;
                            default:
                                throw new JSONException("Unsupported contact group type " + r.getString("type"));
                        }
                        // Keyed by address, so two elements with the same address keep only the
                        // later one, and the map can hold fewer entries than the array.
                        contacts.put(contactDetails.getAddress(), contactDetails);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    // A failure on any single element discards the whole result; the caller never
                    // receives a partial map.
                    callbacks.onError(contactsImpl, "JSONException", e.getMessage());
                    return;
                }
                callbacks.onSuccess(contactsImpl, groupType, contacts);
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                callbacks.onError(contactsImpl, errCode, errDesc);
            }
        });
    }

    /**
     * Lists groups for getMyGroups and getMyPendingSharedGroups, which differ only in the optional
     * raw query suffix.
     */
    private void getMyGroupsImpl(final ContactsGetGroupsCallbacks callbacks, String suffix)
    {
        if (callbacks == null)
        {
            throw new NullPointerException();
        }

        String query = "groups";

        if (suffix != null)
        {
            query += "?" + suffix;
        }

        final ContactsImpl contactsImpl = this;

        this.sendRequestToPath(query, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                HashMap<String, ContactGroupDetails> groups = null;

                try
                {
                    // Unlike the contact queries, this reply must be a JSON array of group
                    // objects; any other shape is reported as a decoding error.
                    if (!(response instanceof JSONArray))
                    {
                        throw new JSONException("Response is not an array");
                    }
                    JSONArray a = (JSONArray) response;

                    groups = new HashMap<>(a.length());

                    for (int i = 0 ; i < a.length() ; ++i)
                    {
                        ContactGroupDetails groupDetails = new ContactGroupDetailsImpl(a.getJSONObject(i));
                        // Keyed by group id, so duplicate ids in the reply collapse to the last
                        // one.
                        groups.put(groupDetails.getId(), groupDetails);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    callbacks.onError(contactsImpl, "JSONException", e.getMessage());
                    return;
                }
                callbacks.onSuccess(contactsImpl, groups);
            }

            @Override
            public void onSendError(String errCode, String errDesc) {
                // Network errors are passed on unchanged; this listing treats ResourceNotFound
                // like any other failure.
                callbacks.onError(contactsImpl, errCode, errDesc);
            }
        });
    }
}
