/*
 * Immutable incoming text message passed to onMessageReceived. It implements Parcelable:
 * writeToParcel writes content, from, content type and subject in that order, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.quaroro.acisionsdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;

public class MessagingReceivedMessage implements Parcelable {
	private String content;
	private String from;
	private String contentType;
	private String subject;

	/**
	 * Content comes first in this parameter list, ahead of the sender.
	 */
	public MessagingReceivedMessage(String content, String from, String contentType, String subject) {
		this.content = content;
		this.from = from;
		this.contentType = contentType;
		this.subject = subject;
	}
	public String getContent() { return content; }
	public String getFrom() { return from; }
	public String getContentType() { return contentType; }
	public String getSubject() { return subject; }

	/**
	 * The read order must match writeToParcel exactly, or the values land in the wrong fields, for
	 * example content read into from.
	 */
	private MessagingReceivedMessage(Parcel in) {
	    this.content = in.readString();
	    this.from = in.readString();
	    this.contentType = in.readString();
	    this.subject = in.readString();
	}
	
	@Override
	public int describeContents()  { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Null strings are allowed; Parcel writes and reads them back as null.
	    dest.writeString(this.content);
	    dest.writeString(this.from);
	    dest.writeString(this.contentType);
	    dest.writeString(this.subject);
	}
	
    /**
     * Android finds this static field by name when unparcelling; newArray supports reading typed
     * arrays.
     */
    public static final Parcelable.Creator<MessagingReceivedMessage> CREATOR
            = new Parcelable.Creator<MessagingReceivedMessage>() {
        public MessagingReceivedMessage createFromParcel(Parcel in) {
            return new MessagingReceivedMessage(in);
        }

        public MessagingReceivedMessage[] newArray(int size) {
            return new MessagingReceivedMessage[size];
        }
    };

}
