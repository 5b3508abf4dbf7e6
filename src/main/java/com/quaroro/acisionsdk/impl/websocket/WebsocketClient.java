package com.quaroro.acisionsdk.impl.websocket;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Per-connection state: the outgoing message queue and the bytes of a message still arriving.
 */
class WebsocketClient {

    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    public WebsocketCallbacks callbacks;

    private long clientID = 0;

    List<String> sendQueue = Collections.synchronizedList(new ArrayList<String>());
    private byte[] partialReceive = new byte[0];

    public WebsocketClient(long clientID, WebsocketCallbacks callbacks)
    {
        this.clientID = clientID;
        this.callbacks = callbacks;
    }

    public long getClientID() {
        return this.clientID;
    }

    // Add the message to the outgoing queue
    public void send(String message) {
        sendQueue.add(message);
    }

    // Add the message to the front of the queue
    public void sendAddToFront(String message) {
        // Lets this message go ahead of everything already queued.
        sendQueue.add(0, message);
    }

    // Remove a message from the outgoing queue, or null if there aren't any
    public String sendRemoveFromFront() {
        if (sendQueue.size() < 1) {
            return null;
        }
        return sendQueue.remove(0);
    }

    public int sendQueueSize() {
        return sendQueue.size();
    }

    public void receiveAdd(byte[] buffer) {
        // Append the data to our partially received data
        int oldLength = partialReceive.length;
        // The array is reallocated on every chunk. For example, chunks of 4 and 6 bytes leave a
        // 10-byte array.
        partialReceive = Arrays.copyOf(partialReceive, oldLength + buffer.length);
        System.arraycopy(buffer, 0, partialReceive, oldLength, buffer.length);
    }

    public String receiveGet() {
        // Decoding waits for the whole message, so a UTF-8 character split across chunks stays
        // intact.
        return new String(partialReceive, CHARSET_UTF8);
    }

    public void receiveClear() {
        partialReceive = new byte[0];
    }
}
