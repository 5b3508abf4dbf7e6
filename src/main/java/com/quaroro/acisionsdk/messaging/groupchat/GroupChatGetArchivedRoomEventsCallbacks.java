/*
 * Subclasses must handle the event list and its truncated flag; errors are dropped unless the
 * error hook is overridden.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

public abstract class GroupChatGetArchivedRoomEventsCallbacks {

    public abstract void onGroupChatGetArchivedRoomEventsResult(GroupChat groupChat, List<GroupChatArchivedRoomEvent> events, boolean truncated);

    public void onGroupChatGetArchivedRoomEventsError(GroupChat groupChat, String errorCode, String errorDesc) {}
}
