/*
 * Wraps one backend contact: the constructor reads the required "address" string, a missing key
 * surfaces as JSONException, and the getter returns it unchanged.
 */
package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.ContactDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact as the backend sends it: {"address": "..."}.
 */
public class ContactDetailsImpl implements ContactDetails {
	private final String address;

	public ContactDetailsImpl(JSONObject json) throws JSONException {
		this.address = json.getString("address");
	}

	@Override
	public String getAddress() {
		return address;
	}
}
