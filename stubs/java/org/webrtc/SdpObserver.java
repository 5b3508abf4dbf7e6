/*
 * Stand-in for the Android WebRTC Java API's SdpObserver (its native library runs only on Android). Told of SDP creation and application.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
