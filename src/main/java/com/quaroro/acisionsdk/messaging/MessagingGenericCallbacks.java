/*
 * No-op success and error hooks for operations that return no data.
 */
package com.quaroro.acisionsdk.messaging;

public class MessagingGenericCallbacks {
	public void onSuccess(Messaging messaging) { }

    public void onError(Messaging messaging, String errCode, String errMsg) { } ;
}
