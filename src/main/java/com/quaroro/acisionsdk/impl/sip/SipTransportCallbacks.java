/*
 * Listener for transport connect, reconnect and connection-failure events.
 */
package com.quaroro.acisionsdk.impl.sip;

public interface SipTransportCallbacks {
    void onConnect();

    void onReconnect();

    void onFailToConnect();
}
