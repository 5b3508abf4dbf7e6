/*
 * Subclasses must handle the room list and its truncated flag; errors are dropped unless the error
 * hook is overridden.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

public abstract class GroupChatGetArchivedRoomsCallbacks {

    public abstract void onGroupChatGetArchivedRoomsResult(GroupChat groupChat, List<GroupChatArchivedRoomDetails> rooms, boolean truncated);

    public void onGroupChatGetArchivedRoomsError(GroupChat groupChat, String errorCode, String errorDesc) {}
}
