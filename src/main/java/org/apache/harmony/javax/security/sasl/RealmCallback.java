package org.apache.harmony.javax.security.sasl;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks a CallbackHandler for the realm of a SASL exchange.
 */
public class RealmCallback extends TextInputCallback {

	private static final long serialVersionUID = 1L;

	public RealmCallback(String prompt) {
		super(prompt);
	}
}
