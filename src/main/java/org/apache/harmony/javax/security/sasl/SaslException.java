/*
 * An IOException subtype, so I/O handlers catch SASL failures too; the two-argument form keeps the
 * underlying cause.
 */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

/**
 * An error in a SASL exchange.
 */
public class SaslException extends IOException {

	private static final long serialVersionUID = 1L;

	public SaslException(String detail) {
		super(detail);
	}

	public SaslException(String detail, Throwable cause) {
		super(detail, cause);
	}
}
