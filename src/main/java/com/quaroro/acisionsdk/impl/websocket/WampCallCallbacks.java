/*
 * Receives one remote call's outcome: its result value, or an error text.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WampCallCallbacks {
    public void onResult(Object result);
    public void onError(String error);
}
