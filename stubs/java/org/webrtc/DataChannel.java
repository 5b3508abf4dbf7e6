/*
 * Stand-in for the Android WebRTC Java API's DataChannel (its native library runs only on Android). Announced to PeerConnection.Observer; this stand-in opens none.
 */
package org.webrtc;

public class DataChannel {
}
