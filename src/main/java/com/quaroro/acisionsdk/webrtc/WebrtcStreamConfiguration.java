/*
 * Describes which media a session sends and receives as four audio and video in/out flags, plus
 * two optional maps of video constraints. All four flags start true, so a new instance asks for
 * audio and video in both directions, while the constraint maps start null. clone() returns a copy
 * with its own constraint maps, and WebrtcOptions.clone relies on this so that cloned options do
 * not share constraints. It is used with accept, renegotiate and renegotiation requests.
 */
package com.quaroro.acisionsdk.webrtc;

import java.util.HashMap;
import java.util.Map;

public class WebrtcStreamConfiguration implements Cloneable {
  /**
   * Directions must be switched off explicitly, and calling setVideoIn(false) and
   * setVideoOut(false) leaves only the two audio flags true.
   */
  private boolean videoIn = true;
  private boolean videoOut = true;
  private boolean audioIn = true;
  private boolean audioOut = true;

  /**
   * Both maps stay null until set, and the getters return the stored map itself, so changes made
   * through a returned map show up in this instance.
   */
  private Map<String, String> mandatoryVideoConstraints;
  private Map<String, String> optionalVideoConstraints;

  public boolean getVideoIn() {
    return videoIn;
  }

  public boolean getVideoOut() {
    return videoOut;
  }

  public boolean getAudioIn() {
    return audioIn;
  }

  public boolean getAudioOut() {
    return audioOut;
  }

  public void setVideoIn(boolean videoIn) {
    this.videoIn = videoIn;
  }

  public void setVideoOut(boolean videoOut) {
    this.videoOut = videoOut;
  }

  public void setAudioIn(boolean audioIn) {
    this.audioIn = audioIn;
  }

  public void setAudioOut(boolean audioOut) {
    this.audioOut = audioOut;
  }

  public Map<String, String> getOptionalVideoConstraints() {
    return optionalVideoConstraints;
  }

  public void setOptionalVideoConstraints(Map<String, String> optionalVideoConstraints) {
    this.optionalVideoConstraints = optionalVideoConstraints;
  }

  public Map<String, String> getMandatoryVideoConstraints() {
    return mandatoryVideoConstraints;
  }

  public void setMandatoryVideoConstraints(Map<String, String> mandatoryVideoConstraints) {
    this.mandatoryVideoConstraints = mandatoryVideoConstraints;
  }

  @Override
  public WebrtcStreamConfiguration clone() {
    try {
      // super.clone already copies the four boolean flags by value, so only the two maps need new
      // instances.
      WebrtcStreamConfiguration clone = (WebrtcStreamConfiguration) super.clone();
      // A null map stays null in the copy rather than becoming empty, which keeps "unset" distinct
      // from "set but empty".
      clone.optionalVideoConstraints = (optionalVideoConstraints == null) ? null : new HashMap<String, String>(optionalVideoConstraints);
      clone.mandatoryVideoConstraints = (mandatoryVideoConstraints == null) ? null : new HashMap<String, String>(mandatoryVideoConstraints);
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
