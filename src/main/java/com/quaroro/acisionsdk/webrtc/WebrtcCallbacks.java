/*
 * Listener for incoming sessions and registration outcome, and every hook is an empty default.
 */
package com.quaroro.acisionsdk.webrtc;

public class WebrtcCallbacks {
  public void onIncomingSession(WebrtcSession newSession) {
  }

  public void onRegistered() {
  }

  public void onRegistrationFailed() {
  }
}
