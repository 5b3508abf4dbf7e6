/*
 * No-op download listener: subclass it and override only the completion, progress or error hooks
 * you need.
 */
package com.quaroro.acisionsdk.messaging;

import java.io.File;

public class MessagingFileDownloadCallbacks {
	public void onMessagingFileDownloaded(Messaging messaging, MessagingReceivedFileDetails fileDetails, File file) {}
	public void onMessagingFileDownloadProgress(Messaging messaging, Integer totalSizeBytes, Integer totalSentBytes) {}
	public void onMessagingFileDownloadError(Messaging messaging, String errCode, String errMsg) { }
}
