package org.apache.harmony.javax.security.sasl;

/**
 * The server side of one SASL mechanism's exchange, as SaslServerFactory creates it.
 */
public interface SaslServer {
}
