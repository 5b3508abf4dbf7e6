/*
 * Delivers each event on a topic registered through subscribe, with its URI.
 */
package com.quaroro.acisionsdk.impl.websocket;

public interface WampSubscribeCallbacks {
    public void onEvent(String topicUri, Object event);
}
