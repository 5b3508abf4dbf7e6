package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.webrtc.WebrtcRenegotiateRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;

import java.util.Collections;
import java.util.Map;

/**
 * @brief  This class provides a WebRTC renegotiate request interface.<br>
 * It describes the changed custom headers, stream configuration and recording requested for an existing session, whether the change is safe, and lets it be accepted or rejected.
 * @ingroup webrtc
 */
public class WebrtcRenegotiateRequestImpl implements WebrtcRenegotiateRequest{

    private static final String TAG = "ASDK-WebrtcRenegRequest";
    private WebrtcSessionImpl sess;
    private Map<String, String> customHeaders;
    private boolean recording, safe;
    private WebrtcStreamConfiguration streamConfig;


    /**
     * customHeaders and streamConfig stay null when they match the session, so a null getter
     * result means no change. headers must not be null.
     */
    public WebrtcRenegotiateRequestImpl(WebrtcSessionImpl sess, Map<String,String> headers, WebrtcStreamConfiguration streamConfig, boolean willRecord) {
        this.sess= sess;
        // A session placed without custom headers holds none; that is the same as an empty set.
        Map<String, String> sessionHeaders = sess.getCustomHeaders();
        boolean headersAreDifferent = !headers.equals(sessionHeaders == null ? Collections.emptyMap() : sessionHeaders);
        if (headersAreDifferent) {
            customHeaders = headers;
        }
        // Only the four direction flags are compared; other stream settings do not count as a
        // difference.
        boolean streamConfigsAreDifferent = (streamConfig.getVideoIn() != sess.getStreamConfiguration().getVideoIn() || streamConfig.getVideoOut() != sess.getStreamConfiguration().getVideoOut() || streamConfig.getAudioIn() != sess.getStreamConfiguration().getAudioIn() || streamConfig.getAudioOut() != sess.getStreamConfiguration().getAudioOut() );
        if (streamConfigsAreDifferent) {
            this.streamConfig = streamConfig;
        }
        this.recording = willRecord;
        // A change is unsafe if the headers differ, outgoing video or audio would be turned on, or
        // the recording state would change. Turning media off or changing only the incoming
        // directions is safe.
        boolean unsafeChange = headersAreDifferent
                || (streamConfig.getVideoOut() == true && sess.getStreamConfiguration().getVideoOut() == false)
                || (streamConfig.getAudioOut() == true && sess.getStreamConfiguration().getAudioOut() == false)
                || willRecord != sess.isRecording();
        if (unsafeChange) {
            Log.d(TAG,"Decided that the change is unsafe");
        }
        this.safe = ! unsafeChange;
    }

    public void accept() {
        sess.acceptReinvite();
    }

    /**
     * The given configuration is passed to the session in place of the requested one.
     */
    public void accept(WebrtcStreamConfiguration streamConfig) {
        sess.acceptReinvite(streamConfig);
    }

    public void reject() {
        sess.rejectReinvite();
    }

    /**
     * @brief Return customHeaders
     * @return customHeaders
     */
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * @brief Return streamConfiguration
     * @return streamConfiguration
     */
    public WebrtcStreamConfiguration getStreamConfiguration() {
        return streamConfig;
    }

    /**
     * @brief Return willRecord
     * @return willRecord
     */
    public boolean willRecord() {
        return recording;
    }

    /**
     * @brief Return safe
     * @return safe
     */
    public boolean isSafe() {
        return safe;
    }
}
