/*
 * Holds one incoming group-chat message: room, content, sender, content type and whether it was
 * sent privately. It is handed to GroupChatCallbacks.onMessageReceived and passed back to the
 * reply methods. It implements Parcelable so it can be carried in an Intent or Bundle, with
 * writeToParcel and the private Parcel constructor forming a matched pair.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupChatReceivedMessage implements Parcelable {

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances; it
     * delegates to the private Parcel constructor.
     */
    public static final Creator<GroupChatReceivedMessage> CREATOR = new Creator<GroupChatReceivedMessage>() {
        @Override
        public GroupChatReceivedMessage createFromParcel(Parcel in) {
            return new GroupChatReceivedMessage(in);
        }

        @Override
        public GroupChatReceivedMessage[] newArray(int size) {
            return new GroupChatReceivedMessage[size];
        }
    };

    private final String roomId;
    private final String content;
    private final String from;
    private final String contentType;
    private final boolean privateMessage;

    public GroupChatReceivedMessage(String roomId, String content, String from, String contentType, boolean privateMessage) {
        this.roomId = roomId;
        this.content = content;
        this.from = from;
        this.contentType = contentType;
        this.privateMessage = privateMessage;
    }

    /**
     * Reads must follow writeToParcel's order exactly: roomId, content, from, contentType, then
     * the int flag. Reordering either side silently puts values into the wrong fields.
     */
    private GroupChatReceivedMessage(Parcel in) {
        this.roomId = in.readString();
        this.content = in.readString();
        this.from = in.readString();
        this.contentType = in.readString();
        // The flag travels as an int; 1 is written for true, and any non-zero value reads back as
        // true.
        this.privateMessage = in.readInt() != 0;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isPrivateMessage() {
        return privateMessage;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeString(content);
        dest.writeString(from);
        dest.writeString(contentType);
        dest.writeInt(privateMessage?1:0);
    }
}
