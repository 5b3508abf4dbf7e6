/*
 * Holds one archived chat room message as final values. The event time goes to the base class, the
 * other fields are stored as given and returned by plain getters, and getEventType always reports
 * a room message so readers of an archive can tell it from other archived events.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;

/**
 * An archived room message; a private one names the member it went to.
 */
public class GroupChatArchivedRoomMessage extends GroupChatArchivedRoomEvent {

    private final String from;
    private final boolean privateMessage;
    /**
     * Stored as passed; the constructor does not tie it to privateMessage.
     */
    private final String to;
    private final String contentType;
    private final String content;

    public GroupChatArchivedRoomMessage(Date eventTime, String from, boolean privateMessage, String to, String contentType, String content) {
        super(eventTime);
        this.from = from;
        this.privateMessage = privateMessage;
        this.to = to;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public GroupChatArchivedRoomEventType getEventType() {
        return GroupChatArchivedRoomEventType.EVENT_TYPE_ROOM_MESSAGE;
    }

    public String getFrom() {
        return from;
    }

    public boolean isPrivateMessage() {
        return privateMessage;
    }

    public String getTo() {
        return to;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
