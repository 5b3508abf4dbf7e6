package org.apache.harmony.javax.security.sasl;

/**
 * A client side of one SASL mechanism's exchange.
 */
public interface SaslClient {

	public String getMechanismName();

	/**
	 * True when the mechanism sends a response before any challenge.
	 */
	public boolean hasInitialResponse();

	/**
	 * Gives the response to a challenge (for the initial response, to the input it starts from).
	 */
	public byte[] evaluateChallenge(byte[] challenge) throws SaslException;

	public boolean isComplete();
}
