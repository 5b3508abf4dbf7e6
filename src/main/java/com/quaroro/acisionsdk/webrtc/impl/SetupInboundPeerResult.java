package com.quaroro.acisionsdk.webrtc.impl;

/**
 * @brief Simple result interface used to report whether the inbound peer was set up
 * @exclude
 */

interface SetupInboundPeerResult {
    /**
     * @brief notify the result of the setting up of the inbound peer
     * @param ready indicates whether the peer is ready
     */
    void result(boolean ready);
}
