package com.quaroro.acisionsdk.impl.websocket;

/**
 * All three run on the UI thread. onError also covers a bad welcome or an unexpected frame.
 */
public interface WampConnectionCallbacks {
    // Onopen is actually when the WAMP open comes in, the whole handshake process takes time
    public void onOpen();
    public void onClose();
    public void onError();
}
