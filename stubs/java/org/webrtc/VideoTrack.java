/*
 * Stand-in for the Android WebRTC Java API's VideoTrack (its native library runs only on Android). A video track; each renderer added gets a frame of the source's capture size from the stand-in's thread.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final int width;
    private final int height;
    private final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id, int width, int height) {
        super(id);
        this.width = width;
        this.height = height;
    }

    public void addRenderer(final VideoRenderer renderer) {
        synchronized (renderers) {
            renderers.add(renderer);
        }
        PeerConnectionFactory.post(new Runnable() {
            @Override
            public void run() {
                synchronized (renderers) {
                    if (!renderers.contains(renderer) || !enabled()) return;
                }
                renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height));
            }
        });
    }

    public void removeRenderer(VideoRenderer renderer) {
        synchronized (renderers) {
            renderers.remove(renderer);
        }
    }
}
