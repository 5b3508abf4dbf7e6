package com.quaroro.acisionsdk.messaging;

import com.quaroro.acisionsdk.messaging.groupchat.GroupChatMessageSendOptions;

import java.util.Map;

/**
 * Per-message options for Messaging sends: those of a chat room message, plus a subject and a data
 * map sent as a JSON object. A null field is unset.
 */
public class MessagingSendOptions extends GroupChatMessageSendOptions {
	private Map<String, Object> data;
	private String subject;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
