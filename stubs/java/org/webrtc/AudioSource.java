/*
 * Stand-in for the Android WebRTC Java API's AudioSource (its native library runs only on Android). A microphone source.
 */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
