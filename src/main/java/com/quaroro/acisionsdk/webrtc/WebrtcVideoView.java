package com.quaroro.acisionsdk.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * A view that an app creates and hands to WebrtcOptions or a WebrtcSession to show a call's local or
 * remote video. It takes the frames of one video track and tells its session each new frame size.
 */
public class WebrtcVideoView extends View implements VideoRenderer.Callbacks {

  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private final VideoRenderer renderer = new VideoRenderer(this);
  private WebrtcSessionImpl session;
  private boolean preserveAspectRatio;
  private int frameWidth;
  private int frameHeight;

  public WebrtcVideoView(Context context) {
    super(context);
  }

  public WebrtcVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setSession(WebrtcSessionImpl session) {
    this.session = session;
  }

  public void setPreserveAspectRatio(boolean preserveAspectRatio) {
    this.preserveAspectRatio = preserveAspectRatio;
    postInvalidate();
  }

  public void addRendererToTrack(VideoTrack track) {
    track.addRenderer(renderer);
  }

  public void removeRendererFromTrack(VideoTrack track) {
    track.removeRenderer(renderer);
  }

  /** Called on the library's thread for each frame; a new size reaches the session on the UI thread. */
  @Override
  public void renderFrame(final VideoRenderer.I420Frame frame) {
    if (frame.width != frameWidth || frame.height != frameHeight) {
      frameWidth = frame.width;
      frameHeight = frame.height;
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          if (session != null) session.VideoSizeChanged(WebrtcVideoView.this, frame.width, frame.height);
        }
      });
    }
    postInvalidate();
  }
}
