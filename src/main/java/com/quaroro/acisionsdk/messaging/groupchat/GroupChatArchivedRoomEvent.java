/*
 * Abstract base for entries returned by getArchivedRoomEvents; each subclass reports its kind
 * through getEventType.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;

public abstract class GroupChatArchivedRoomEvent {

    public static enum GroupChatArchivedRoomEventType {
        EVENT_TYPE_ROOM_UPDATE,
        EVENT_TYPE_ROOM_MESSAGE
    }

    private final Date eventTime;

    protected GroupChatArchivedRoomEvent(Date eventTime) {
        this.eventTime = eventTime;
    }

    public final Date getEventTime() {
        return eventTime;
    }

    public abstract GroupChatArchivedRoomEventType getEventType();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, events of different subclasses never compare equal. For
        // subclasses that don't override equals, two events of the same class with the same
        // eventTime compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        GroupChatArchivedRoomEvent that = (GroupChatArchivedRoomEvent) o;

        return eventTime.equals(that.eventTime);
    }

    @Override
    public int hashCode() {
        return eventTime.hashCode();
    }

    @Override
    public String toString() {
        return "GroupChatArchivedRoomEvent{" +
                "eventTime=" + eventTime +
                '}';
    }
}
