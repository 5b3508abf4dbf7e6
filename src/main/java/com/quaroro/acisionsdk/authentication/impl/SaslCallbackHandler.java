/*
 * Supplies stored credentials to the callbacks of a SASL client. handle walks the array in order:
 * a NameCallback gets the username, and a PasswordCallback gets the password as a char array, or
 * null when none was given. A RealmCallback gets an empty string. Any other callback type is
 * logged and stops the loop with UnsupportedCallbackException, so the callbacks after it are left
 * unfilled.
 */
package com.quaroro.acisionsdk.authentication.impl;

import android.util.Log;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.harmony.javax.security.sasl.RealmCallback;

class SaslCallbackHandler implements CallbackHandler {
	private final static String TAG = "ASDK-SaslCallback";
	
	/**
	 * Both may be null; the anonymous client in Authenticate passes null for each.
	 */
	private final String username;
	private final String password;
	
	public SaslCallbackHandler(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	@Override
	public void handle(Callback[] callback) throws IOException,
			UnsupportedCallbackException {
		for (Callback cb : callback) {
			if (cb instanceof NameCallback) {
				NameCallback nameCallback = (NameCallback)cb;
				nameCallback.setName(this.username);
			} else if (cb instanceof PasswordCallback) {
				PasswordCallback passwordCallback = (PasswordCallback)cb;
				passwordCallback.setPassword((this.password == null) ? null : this.password.toCharArray());
			} else if (cb instanceof RealmCallback) {
				RealmCallback realmCallback = (RealmCallback)cb;
				realmCallback.setText("");
			} else {
				Log.e(TAG, "Unknown Sasl callback - " + cb.toString());
				throw new UnsupportedCallbackException(cb);
			}
		}
	}

}
