/*
 * Entry point that registers WebrtcCallbacks and opens an outgoing WebrtcSession to an address
 * with connectTo.
 */
package com.quaroro.acisionsdk.webrtc;

public interface Webrtc {
  void setCallbacks(WebrtcCallbacks callbacks);

  WebrtcSession connectTo(String address, WebrtcSessionCallbacks sessionCallbacks,
                          WebrtcOptions options);
}
