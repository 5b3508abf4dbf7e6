/*
 * Stand-in for the Android WebRTC Java API's VideoCapturer (its native library runs only on Android). The device has one front camera (index 0, orientation 270, 640x480) and one back camera (index 1, orientation 90, 1280x720).
 */
package org.webrtc;

public class VideoCapturer {
    final int width;
    final int height;

    private VideoCapturer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static VideoCapturer create(String deviceName) {
        if ("Camera 0, Facing front, Orientation 270".equals(deviceName)) return new VideoCapturer(640, 480);
        if ("Camera 1, Facing back, Orientation 90".equals(deviceName)) return new VideoCapturer(1280, 720);
        return null;
    }

    public void dispose() {
    }
}
