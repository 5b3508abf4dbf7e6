/*
 * Stand-in for the Android WebRTC Java API's AudioTrack (its native library runs only on Android). An audio track.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
