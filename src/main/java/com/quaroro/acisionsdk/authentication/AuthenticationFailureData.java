package com.quaroro.acisionsdk.authentication;

/**
 * Handed to QuaroroSdkCallbacks.onAuthenticationFailure when authentication fails.
 */
public interface AuthenticationFailureData {
    String getInteractiveUrl();
}
