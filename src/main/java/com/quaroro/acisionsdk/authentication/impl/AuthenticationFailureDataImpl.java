/*
 * Holds the interactive URL of a failed authentication, possibly null, and exposes it through the
 * AuthenticationFailureData getter. Equality and hash depend only on that URL, and two nulls count
 * as equal. hashCode gives 31 for null and 31 plus the string's hash otherwise, so equal objects
 * hash alike.
 */
package com.quaroro.acisionsdk.authentication.impl;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;

public class AuthenticationFailureDataImpl implements AuthenticationFailureData {
	private String interactiveUrl;
	
	public AuthenticationFailureDataImpl(String interactiveUrl) {
		super();
		this.interactiveUrl = interactiveUrl;
	}

	@Override
	public String getInteractiveUrl() {
		return interactiveUrl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((interactiveUrl == null) ? 0 : interactiveUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance is never equal to this one, even with
		// the same URL.
		if (getClass() != obj.getClass())
			return false;
		AuthenticationFailureDataImpl other = (AuthenticationFailureDataImpl) obj;
		if (interactiveUrl == null) {
			if (other.interactiveUrl != null)
				return false;
		} else if (!interactiveUrl.equals(other.interactiveUrl))
			return false;
		return true;
	}

	
}
