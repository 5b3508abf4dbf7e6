/*
 * Receiver of the authentication result: onSuccess gets the bootstrap JSON, onFailure an
 * interactive URL or null, and refresh is only stored for callers.
 */
package com.quaroro.acisionsdk.authentication.impl;

import org.json.JSONObject;

public abstract class AuthenticationCallbacks {

	private boolean refresh;

	public AuthenticationCallbacks(boolean refresh) {
		super();
		this.refresh = refresh;
	}

	public boolean getRefresh() {
		return refresh;
	}

	public abstract void onSuccess(JSONObject bootstrap);
	public abstract void onFailure(String interactiveUrl);
}
