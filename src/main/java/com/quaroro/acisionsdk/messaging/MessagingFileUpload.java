/*
 * Handle returned by a file send; abort() is its only operation.
 */
package com.quaroro.acisionsdk.messaging;

public interface MessagingFileUpload {
	void abort();
}
