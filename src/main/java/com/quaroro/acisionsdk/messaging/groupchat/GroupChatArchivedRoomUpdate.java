package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;
import java.util.List;

/**
 * An archived change to a room: who made it, the new subject (null if unchanged) and the members
 * added and removed (null if none).
 */
public class GroupChatArchivedRoomUpdate extends GroupChatArchivedRoomEvent {

    private final String user;
    private final String subject;
    private final List<String> added;
    private final List<String> removed;

    public GroupChatArchivedRoomUpdate(Date eventTime, String user, String subject, List<String> added, List<String> removed) {
        super(eventTime);
        this.user = user;
        this.subject = subject;
        this.added = added;
        this.removed = removed;
    }

    @Override
    public GroupChatArchivedRoomEventType getEventType() {
        return GroupChatArchivedRoomEventType.EVENT_TYPE_ROOM_UPDATE;
    }

    public String getUser() {
        return user;
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getAdded() {
        return added;
    }

    public List<String> getRemoved() {
        return removed;
    }
}
