package com.quaroro.acisionsdk.authentication.impl;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

/**
 * X-QUARORO-OAUTH SASL client. The initial response is the credentials JSON that Authenticate
 * builds ({"username", "authAccessToken"} or {"username", "authCode"}); the server may then send
 * one challenge, the JSON with immediateUrl and interactiveUrl, which is handed back as it came
 * for Authenticate to follow. The exchange is complete once that challenge is evaluated.
 */
public class XQuaroroOAuthSaslClient implements SaslClient {

	private boolean sentCredentials = false;
	private boolean completed = false;

	@Override
	public String getMechanismName() {
		return "X-QUARORO-OAUTH";
	}

	@Override
	public boolean hasInitialResponse() {
		return true;
	}

	@Override
	public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
		if (completed) {
			throw new IllegalStateException("X-QUARORO-OAUTH: authentication already completed");
		}
		if (challenge == null || challenge.length == 0) {
			throw new SaslException(sentCredentials ? "X-QUARORO-OAUTH: empty challenge" : "X-QUARORO-OAUTH: no credentials");
		}
		if (sentCredentials) {
			completed = true;
		}
		sentCredentials = true;
		return challenge;
	}

	@Override
	public boolean isComplete() {
		return completed;
	}
}
