/*
 * Stand-in for libjingle_peerconnection_so, the native half of the Android WebRTC library. The
 * org.webrtc stand-in (stubs/java/org/webrtc) needs no native code, so this library is empty; it
 * exists because the SDK's NDK class loads it.
 */
