package com.quaroro.acisionsdk.webrtc.impl;

/**
 * @brief Simple result interface used to capture the result of a task that may replace the SDP.
 * @exclude
 */
interface MaybeReplaceResult {
    /**
     * @brief Signal success
     * @param sdp the SDP
     */
    void success(String sdp);

    /**
     * @brief Signal an error
     * @param error the error
     */
    void error(String error);
}
