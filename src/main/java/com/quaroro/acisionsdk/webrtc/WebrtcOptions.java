/*
 * Bundles the settings for a session: stream configuration, camera choice, local and remote video
 * views, custom headers and the record flag. The fields are plain mutable state with getters and
 * setters. clone() gives a copy whose stream configuration and header map are separate objects
 * from the original's, so a copy can be changed without touching the source. WebrtcSession.accept
 * and renegotiate take this type, and getOptions returns it.
 */
package com.quaroro.acisionsdk.webrtc;

import java.util.HashMap;
import java.util.Map;

public class WebrtcOptions implements Cloneable {
  /**
   * Starts as a fresh default configuration, so the getter returns non-null unless
   * setStreamConfiguration(null) is called.
   */
  private WebrtcStreamConfiguration streamConfiguration = new WebrtcStreamConfiguration();
  private boolean useRearCamera = false;
  private WebrtcVideoView remoteView;
  private WebrtcVideoView localView;
  /**
   * Null until set, and clone copies it only when it is non-null.
   */
  private Map<String, String> customHeaders;
  private boolean record;

  public WebrtcOptions() {
    // A boolean field is already false, so this call only makes the default explicit.
    this.setRecord(false);
  }

  public WebrtcStreamConfiguration getStreamConfiguration() {
    return this.streamConfiguration;
  }

  public void setStreamConfiguration(WebrtcStreamConfiguration streamConfiguration) {
    this.streamConfiguration = streamConfiguration;
  }

  public boolean getUseRearCamera() {
    return useRearCamera;
  }

  public void setUseRearCamera(boolean useRearCamera) {
    this.useRearCamera = useRearCamera;
  }

  public WebrtcVideoView getRemoteView() {
    return this.remoteView;
  }

  public void setRemoteView(WebrtcVideoView remoteView) {
    this.remoteView = remoteView;
  }

  public WebrtcVideoView getLocalView() {
    return this.localView;
  }

  public void setLocalView(WebrtcVideoView localView) {
    this.localView = localView;
  }

  /**
   * Returns the stored map itself, not a copy, so edits through it change these options, and
   * clone() gives an independent map.
   */
  public Map<String, String> getCustomHeaders() {
    return customHeaders;
  }

  public void setCustomHeaders(Map<String, String> customHeaders) {
    this.customHeaders = customHeaders;
  }

  public boolean getRecord() {
    return record;
  }

  public void setRecord(boolean record) {
    this.record = record;
  }

  @Override
  public WebrtcOptions clone() {
    try {
      // super.clone copies every field shallowly, so the two video views stay shared between the
      // original and the copy.
      WebrtcOptions clone = (WebrtcOptions) super.clone();
      // Deep-copies the configuration so that changing media flags or constraints on the clone
      // leaves this instance unchanged.
      clone.streamConfiguration = (streamConfiguration == null) ? null : streamConfiguration.clone();
      clone.customHeaders = (customHeaders == null) ? null : new HashMap<String, String>(customHeaders);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Object.clone throws this only for classes that are not Cloneable, and this class is, so
      // the checked exception is wrapped instead of declared.
      throw new IllegalStateException(e);
    }
  }
}
