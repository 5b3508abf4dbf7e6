/*
 * No-op listener for incoming messages and offered files, registered through
 * Messaging.setCallbacks.
 */
package com.quaroro.acisionsdk.messaging;

public class MessagingReceiveCallbacks {
	public void onMessageReceived(Messaging messaging, MessagingReceivedMessage message) { }
	public void onFileAvailable(Messaging messaging, MessagingReceivedFileDetails fileDetails) { }
}
