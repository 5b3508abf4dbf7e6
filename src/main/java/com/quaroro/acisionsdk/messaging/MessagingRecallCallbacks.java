/*
 * No-op recall listener: onResult reports an unread flag, and onError reports a code and a
 * message.
 */
package com.quaroro.acisionsdk.messaging;

public class MessagingRecallCallbacks {
	public void onResult(Messaging messaging, boolean unread) { }

	public void onError(Messaging messaging, String errCode, String errMsg) { }
}
