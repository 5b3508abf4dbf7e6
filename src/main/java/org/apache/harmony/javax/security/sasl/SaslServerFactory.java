/*
 * Creates a SASL server for a single named mechanism, and lists the mechanism names available
 * under the given properties.
 */
package org.apache.harmony.javax.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

public interface SaslServerFactory {
	public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException;
	public String[] getMechanismNames(Map<String, ?> props);
}
