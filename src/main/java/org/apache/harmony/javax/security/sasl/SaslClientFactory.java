/*
 * Creates SASL clients for the first supported of the requested mechanisms, and lists mechanism
 * names matching the given properties.
 */
package org.apache.harmony.javax.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

public interface SaslClientFactory {
	
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException;
	public String[] getMechanismNames(Map<String, ?> props);
}
