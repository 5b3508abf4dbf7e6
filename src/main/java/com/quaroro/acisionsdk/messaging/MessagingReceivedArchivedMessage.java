/*
 * Immutable record of one archived message, returned singly by getArchivedMessage or in lists by
 * the archive queries. It implements Parcelable: writeToParcel writes the fields in a fixed order,
 * and the private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * The two string lists, recipients and tags, use Parcel's string-list methods, and the timestamp
 * travels as a long.
 */
package com.quaroro.acisionsdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class MessagingReceivedArchivedMessage implements Parcelable {
    private String msgId;
    private List<String> to;
    private String toGroup;
    private String from;
    private String subject;
    private String content;
    private String contentType;
    private String status;
    private List<String> tags;
    private Date timestamp;

    /**
     * The to and tags lists are stored as given, not copied, so the caller's later edits show
     * through getTo and getTags. The timestamp is in milliseconds since the epoch.
     */
    public MessagingReceivedArchivedMessage(String msgId, List<String> to, String toGroup, String from, String subject, String content, String contentType, String status, List<String> tags, long timestamp) {
        this.msgId = msgId;
        this.to = to;
        this.toGroup = toGroup;
        this.from = from;
        this.subject = subject;
        this.content = content;
        this.contentType = contentType;
        this.status = status;
        this.tags = tags;
        this.timestamp = new Date(timestamp);
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this message.
     */
    public List<String> getTo() {
        return to;
    }

    public String getToGroup() {
        return toGroup;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getTags() {
        return tags;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Must mirror writeToParcel field for field. createStringArrayList builds a new ArrayList for
     * to and tags, so after unparcelling these lists are no longer shared with the sender.
     */
    private MessagingReceivedArchivedMessage(Parcel in) {
        this.msgId = in.readString();
        this.to = in.createStringArrayList();
        this.toGroup = in.readString();
        this.from = in.readString();
        this.subject = in.readString();
        this.content = in.readString();
        this.contentType = in.readString();
        this.status = in.readString();
        this.tags = in.createStringArrayList();
        this.timestamp = new Date(in.readLong());
    }

    @Override
    public int describeContents()  { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.msgId);
        // writeStringList records a null list as a length of -1, and createStringArrayList turns
        // that back into null, so a null to or tags survives the trip.
        dest.writeStringList(this.to);
        dest.writeString(this.toGroup);
        dest.writeString(this.from);
        dest.writeString(this.subject);
        dest.writeString(this.content);
        dest.writeString(this.contentType);
        dest.writeString(this.status);
        dest.writeStringList(this.tags);
        // timestamp is always set by both constructors, so getTime is never called on null here.
        dest.writeLong(this.timestamp.getTime());
    }

    /**
     * Android finds this static field by name when unparcelling; newArray supports reading typed
     * arrays.
     */
    public static final Parcelable.Creator<MessagingReceivedArchivedMessage> CREATOR
            = new Parcelable.Creator<MessagingReceivedArchivedMessage>() {
        public MessagingReceivedArchivedMessage createFromParcel(Parcel in) {
            return new MessagingReceivedArchivedMessage(in);
        }

        public MessagingReceivedArchivedMessage[] newArray(int size) {
            return new MessagingReceivedArchivedMessage[size];
        }
    };
}
