/*
 * Declares the messaging operations a client calls: sending text to one destination, several
 * destinations, a group by name or a group by id, sending a file, recalling a message, and
 * querying or tagging archived messages and file transfers. Outcomes reach the caller through the
 * callback object passed in, and each callback class here is a no-op base that the caller
 * overrides. Incoming messages and offered files go to the MessagingReceiveCallbacks handed to
 * setCallbacks.
 */
package com.quaroro.acisionsdk.messaging;

import java.io.File;
import java.util.Date;
import java.util.List;

public interface Messaging {
	void setOptions(MessagingOptions options);
	/**
	 * Each send target has three overloads, each adding one trailing argument: first send options,
	 * then callbacks. The shorter forms take no callbacks, so the caller gets no acknowledgement
	 * or error object back.
	 */
	void sendToDestination(String destination, String content);
	void sendToDestination(String destination, String content, MessagingSendOptions sendOptions);
	void sendToDestination(String destination, String content, MessagingSendOptions sendOptions, MessagingSendCallbacks callbacks);
	void sendToDestinations(List<String> destinations, String content);
	void sendToDestinations(List<String> destinations, String content, MessagingSendOptions sendOptions);
	void sendToDestinations(List<String> destinations, String content, MessagingSendOptions sendOptions, MessagingSendCallbacks callbacks);
	void sendToGroup(String groupName, String content);
	void sendToGroup(String groupName, String content, MessagingSendOptions sendOptions);
	void sendToGroup(String groupName, String content, MessagingSendOptions sendOptions, MessagingSendCallbacks callbacks);
	void sendToGroupId(String groupId, String content);
	void sendToGroupId(String groupId, String content, MessagingSendOptions sendOptions);
	void sendToGroupId(String groupId, String content, MessagingSendOptions sendOptions, MessagingSendCallbacks callbacks);
	/**
	 * Only file sends return an object, a MessagingFileUpload handle that is the caller's way to
	 * call abort() on that upload.
	 */
	MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails fileDetails);
	MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails fileDetails, MessagingSendCallbacks callbacks);
	void recallMessage(String msgId, MessagingRecallCallbacks callbacks);
	void getArchivedMessage(String msgId, MessagingGetArchivedMessageCallbacks callbacks);
	void getArchivedMessages(MessagingGetArchivedMessagesCallbacks callbacks);
	void getArchivedMessagesByTag(String tag, MessagingGetArchivedMessagesCallbacks callbacks);
	/**
	 * The date queries take Date bounds, while the recording methods below take their start date
	 * as a String.
	 */
	void getArchivedMessagesByDate(Date lowerBound, Date upperBound, MessagingGetArchivedMessagesCallbacks callbacks);
    void getArchivedMessagesByContact(String sipUri, MessagingGetArchivedMessagesCallbacks callbacks);
    void getArchivedFileTransfers(final MessagingGetArchivedFileTransfersCallbacks callbacks);
    void setArchivedMessageTags(String msgId, String[] tags, MessagingGenericCallbacks callbacks);
	void retrieveArchivedFile(String ftId, File file, MessagingFileDownloadCallbacks callbacks);
	/**
	 * Apart from the file sends, this is the only method that returns a value.
	 */
	boolean setCallbacks(MessagingReceiveCallbacks receiveCallbacks);
    void startRecordingConversation(String startDate, String subject, MessagingGenericCallbacks callbacks);
    void stopRecordingConversation(String startDate, String subject, MessagingGenericCallbacks callbacks);
}
