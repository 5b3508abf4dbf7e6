/*
 * Describes a file offered by another party, as delivered to onFileAvailable, with metadata
 * getters and reject, accept and abort entry points. accept takes a target directory and download
 * callbacks. Being Parcelable, it can be passed between Android components.
 */
package com.quaroro.acisionsdk.messaging;

import android.os.Parcelable;

import java.io.File;

public interface MessagingReceivedFileDetails extends Parcelable {
    String getFrom();
    String getTo();
    String getContentType();
    String getContentDisposition();
    String getFileName();
    Integer getFileSize();
    String getMessage();
    String getSubject();

    void reject(Messaging messaging);
	void accept(Messaging messaging, File directory, MessagingFileDownloadCallbacks callbacks);
    void abort(Messaging messaging);
}
