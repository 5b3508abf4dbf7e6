/*
 * Socket-level notifications: established, error, closed and each complete received message.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WebsocketCallbacks
{
    public void onEstablished();
    public void onError();
    public void onClosed();
    public void onReceived(String message);
}
