/*
 * No-op listener for a single archived-message lookup: the message on success, or an error code
 * and text.
 */
package com.quaroro.acisionsdk.messaging;

public class MessagingGetArchivedMessageCallbacks {
	public void onSuccess(Messaging messaging, MessagingReceivedArchivedMessage message) {}

	public void onError(Messaging msga, String errCode, String errMsg) { }
}
