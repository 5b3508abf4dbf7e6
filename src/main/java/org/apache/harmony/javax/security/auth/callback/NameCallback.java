package org.apache.harmony.javax.security.auth.callback;

/**
 * Asks a CallbackHandler for a name; a javax Callback, so it travels in a Callback[].
 */
public class NameCallback extends javax.security.auth.callback.NameCallback {

	private static final long serialVersionUID = 1L;

	public NameCallback(String prompt) {
		super(prompt);
	}
}
