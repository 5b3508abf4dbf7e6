package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.SharedGroupContactDetails;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared group's contact as the backend sends it: {"address", "type", "status"}, with the type
 * and status in lower case ("member", "accepted").
 */
public class SharedGroupContactDetailsImpl extends ContactDetailsImpl implements SharedGroupContactDetails {
	private final SharedGroupContactType type;
	private final SharedGroupContactStatus status;

	public SharedGroupContactDetailsImpl(JSONObject json) throws JSONException {
		super(json);
		try {
			this.type = SharedGroupContactType.valueOf(json.getString("type").toUpperCase());
			this.status = SharedGroupContactStatus.valueOf(json.getString("status").toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException("Unsupported shared group contact " + json);
		}
	}

	@Override
	public SharedGroupContactType getType() {
		return type;
	}

	@Override
	public SharedGroupContactStatus getStatus() {
		return status;
	}
}
