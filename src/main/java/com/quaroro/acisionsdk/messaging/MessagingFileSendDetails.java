/*
 * Immutable bundle of the file to send plus its content type, disposition, accompanying message
 * and optional subject, as passed to sendFileToDestination.
 */
package com.quaroro.acisionsdk.messaging;

import java.io.File;

public class MessagingFileSendDetails {
	private final String contentType;
	private final String contentDisposition;
	private final File file;
	private final String message;
	private final String subject;

    /**
     * Delegates to the full constructor with a null subject.
     */
    public MessagingFileSendDetails(File file, String contentType, String contentDisposition, String message) {
        this(file, contentType, contentDisposition, message, null);
    }

	public MessagingFileSendDetails(File file, String contentType, String contentDisposition, String message, String subject) {
		// A null content type falls back to application/binary, so getContentType never returns
		// null. Disposition, message and subject stay null when given null.
		if (contentType == null) {
			contentType = "application/binary";
		}
		this.contentType = contentType;
		this.contentDisposition = contentDisposition;
		this.file = file;
		this.message = message;
		this.subject = subject;
	}

	public String getContentType() { return contentType; }
	public String getContentDisposition() { return contentDisposition; }
	public File getFile() { return file; }
	public String getMessage() { return message; }
    public String getSubject() { return subject; }
}
