/*
 * Tests JSON parsing of the contact and group detail classes. Lowercase strings map to enum
 * constants, and an unknown enum value or a missing required field makes the constructor throw a
 * JSONException.
 */
package com.quaroro.acisionsdk.contacts.impl;

import static org.junit.Assert.assertEquals;

import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ContactDataTest {

    @Test
    public void sharedGroupContactReadsAddressTypeAndStatus() throws Exception {
        SharedGroupContactDetailsImpl contact = new SharedGroupContactDetailsImpl(
                new JSONObject("{\"address\":\"bob@example.com\",\"type\":\"owner\",\"status\":\"pending\"}"));
        assertEquals("bob@example.com", contact.getAddress());
        // Trace: "owner" becomes OWNER and "pending" becomes PENDING.
        assertEquals(SharedGroupContactType.OWNER, contact.getType());
        assertEquals(SharedGroupContactStatus.PENDING, contact.getStatus());
    }

    @Test(expected = JSONException.class)
    public void sharedGroupContactRefusesAnUnknownStatus() throws Exception {
        // The unknown status "gone" is refused even though the address and type are valid.
        new SharedGroupContactDetailsImpl(new JSONObject("{\"address\":\"b@e\",\"type\":\"member\",\"status\":\"gone\"}"));
    }

    @Test(expected = JSONException.class)
    public void contactNeedsAnAddress() throws Exception {
        // An empty object has no address, which is enough to fail.
        new ContactDetailsImpl(new JSONObject("{}"));
    }

    @Test
    public void groupReadsIdNameAndType() throws Exception {
        ContactGroupDetails group = new ContactGroupDetailsImpl(new JSONObject("{\"id\":\"g1\",\"name\":\"Team\",\"type\":\"shared\"}"));
        assertEquals("g1", group.getId());
        assertEquals("Team", group.getName());
        assertEquals(ContactsGroupType.SHARED, group.getType());
    }

    @Test(expected = JSONException.class)
    public void groupRefusesAnUnknownType() throws Exception {
        // "public" is not a known group type, so the constructor refuses it.
        new ContactGroupDetailsImpl(new JSONObject("{\"id\":\"g1\",\"name\":\"Team\",\"type\":\"public\"}"));
    }
}
