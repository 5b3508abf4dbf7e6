/*
 * No-op listener shared by the four archived-message list queries in Messaging. Each onResult
 * passes a list and a complete flag.
 */
package com.quaroro.acisionsdk.messaging;

import java.util.List;

public class MessagingGetArchivedMessagesCallbacks {
    public void onResult(Messaging messaging, List<MessagingReceivedArchivedMessage> messages, boolean complete) { }
    public void onError(Messaging messaging, String errCode, String errMsg) { };
}
