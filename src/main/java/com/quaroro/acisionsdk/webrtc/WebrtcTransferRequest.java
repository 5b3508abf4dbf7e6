/*
 * Incoming transfer offer passed to onTransferRequest, and accept returns the new WebrtcSession,
 * optionally created with WebrtcOptions.
 */
package com.quaroro.acisionsdk.webrtc;

public interface WebrtcTransferRequest {

  String getAddress();

  void reject();

  WebrtcSession accept(WebrtcSessionCallbacks callbacks);

  WebrtcSession accept(WebrtcSessionCallbacks callbacks, WebrtcOptions options);
}
