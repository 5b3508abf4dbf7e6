package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact group as the backend sends it: {"id", "name", "type"}, with the type in lower case
 * ("private", "shared", "special").
 */
public class ContactGroupDetailsImpl implements ContactGroupDetails {
	private final String id;
	private final String name;
	private final ContactsGroupType type;

	public ContactGroupDetailsImpl(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.name = json.getString("name");
		try {
			this.type = ContactsGroupType.valueOf(json.getString("type").toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException("Unsupported contact group type " + json.getString("type"));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ContactsGroupType getType() {
		return type;
	}
}
