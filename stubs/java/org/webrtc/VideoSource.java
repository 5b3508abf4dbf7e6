/*
 * Stand-in for the Android WebRTC Java API's VideoSource (its native library runs only on Android). A camera source, of its capturer's size.
 */
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;
    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void stop() {
    }

    public void dispose() {
    }
}
