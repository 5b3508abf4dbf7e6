/*
 * No-op listener for send outcomes: upload progress, errors and acknowledgement, with or without a
 * message id.
 */
package com.quaroro.acisionsdk.messaging;

public class MessagingSendCallbacks {
	public void onMessagingFileUploadProgress(Messaging messaging, Integer totalSizeBytes, Integer totalSentBytes) {}

	public void onMessagingError(Messaging messaging, String errCode, String errMsg) { }

	public void onMessagingAcknowledged(Messaging messaging) { }
    /**
     * By default this forwards to the one-argument overload. A subclass that overrides only that
     * overload still sees these acknowledgements, but overriding this method without calling super
     * drops the forward.
     */
    public void onMessagingAcknowledged(Messaging messaging, String msgId) {
        onMessagingAcknowledged(messaging);
    }
}
