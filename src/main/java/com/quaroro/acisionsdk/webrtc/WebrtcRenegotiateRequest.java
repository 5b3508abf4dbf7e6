/*
 * Incoming renegotiation offer handed to onRenegotiateRequest: it exposes the proposed headers and
 * stream configuration and is answered with accept or reject.
 */
package com.quaroro.acisionsdk.webrtc;

import java.util.Map;

public interface WebrtcRenegotiateRequest {

  Map<String, String> getCustomHeaders();

  WebrtcStreamConfiguration getStreamConfiguration();

  boolean willRecord();

  boolean isSafe();

  void accept();

  void accept(WebrtcStreamConfiguration streamConfiguration);

  void reject();
}
