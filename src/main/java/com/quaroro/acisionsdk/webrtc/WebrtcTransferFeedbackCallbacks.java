/*
 * Listener for the progress of a transfer started with transferTo, and each hook is an empty
 * default.
 */
package com.quaroro.acisionsdk.webrtc;

public class WebrtcTransferFeedbackCallbacks {
  public void onAccepted() {
  }

  public void onRejected() {
  }

  public void onTransferFailed() {
  }

  public void onTransferResultUnknown() {
  }

  public void onTransferSucceeded() {
  }
}
