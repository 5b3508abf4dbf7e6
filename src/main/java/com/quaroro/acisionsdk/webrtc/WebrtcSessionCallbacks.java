/*
 * Listener for the events of one session: call progress, closing and errors, renegotiation
 * requests and results, and video size changes. It also covers transfer requests, hold and resume,
 * and DTMF completion. Every hook is an empty default, so subclasses override only what they need.
 */
package com.quaroro.acisionsdk.webrtc;

public class WebrtcSessionCallbacks {
  public void onConnecting() {
  }

  public void onConnected() {
  }

  public void onProvisional() {
  }

  public void onClose(int webrtcCloseStatus) {
  }

  public void onError(String errorType) {
  }

  public void onRenegotiateResponse(boolean accepted) {
  }

  public void onRenegotiateRequest(WebrtcRenegotiateRequest renegotiateRequest) {
  }

  public void onRenegotiateComplete() {
  }

  public void onRemoteVideoResize(float width, float height) {
  }

  public void onLocalVideoResize(float width, float height) {
  }

  public void onTransferRequest(WebrtcTransferRequest transferRequest) {
  }

  public void onHold() {
  }

  public void onResume() {
  }

  public void onDTMFComplete() {
  }
}
