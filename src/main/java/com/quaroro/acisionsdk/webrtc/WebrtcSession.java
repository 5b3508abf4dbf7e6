/*
 * Declares control of a single call session. It covers answering with accept or reject and ending
 * with close. It also covers renegotiating media, transfer, hold and resume, DTMF tones, and
 * reading or adjusting views, video sizes, scaling and camera. Events for the session go to the
 * WebrtcSessionCallbacks exposed through getCallbacks and setCallbacks. accept takes nothing, a
 * stream configuration or full WebrtcOptions, and renegotiate likewise takes either a
 * configuration with headers or WebrtcOptions.
 */
package com.quaroro.acisionsdk.webrtc;

import java.util.Map;

public interface WebrtcSession {
  void close(int code);

  void accept();

  void accept(WebrtcStreamConfiguration streamConfiguration);

  void accept(WebrtcOptions options);

  void reject(int statusCode);

  boolean renegotiate(WebrtcStreamConfiguration streamConfiguration,
                      Map<String, String> customHeaders);

  boolean renegotiate(WebrtcOptions options);

  void transferTo(String tURI, WebrtcTransferFeedbackCallbacks transferFeedbackCallbacks);

  boolean hold();

  void resume();

  boolean canSendDTMF();

  boolean sendDTMF(String tone);

  /**
   * Overload that also sets each tone's duration and the gap between tones.
   */
  boolean sendDTMF(String tone, int duration, int interToneGap);

  WebrtcSessionCallbacks getCallbacks();

  void setCallbacks(WebrtcSessionCallbacks callbacks);

  WebrtcStreamConfiguration getStreamConfiguration();

  String getAddress();

  String getDisplayName();

  Map<String, String> getCustomHeaders();

  WebrtcOptions getOptions();

  void setRemoteView(WebrtcVideoView view);

  WebrtcVideoView getRemoteView();

  void setLocalView(WebrtcVideoView view);

  WebrtcVideoView getLocalView();

  boolean isInbound();

  boolean isAccepted();

  boolean isRecording();

  boolean checkRemoteFeature(Feature feature);

  boolean localHold();

  boolean remoteHold();

  float getRemoteVideoWidth();

  float getRemoteVideoHeight();

  float getLocalVideoWidth();

  float getLocalVideoHeight();

  void setLocalVideoScaling(VideoScaling localVideoScaling);

  VideoScaling getLocalVideoScaling();

  void setRemoteVideoScaling(VideoScaling remoteVideoScaling);

  VideoScaling getRemoteVideoScaling();

  void setUseRearCamera(boolean useRearCamera);

  boolean getUseRearCamera();

  /**
   * How video fits its view: stretched to fill it, or scaled with its aspect ratio kept.
   */
  enum VideoScaling {
    STRETCH_TO_FIT, PRESERVE_ASPECT_RATIO
  }

  /**
   * Remote capabilities that checkRemoteFeature can query, and TOGGLE_RECORDING is the only one
   * defined.
   */
  enum Feature {
    TOGGLE_RECORDING
  }
}
