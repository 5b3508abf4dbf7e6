/*
 * Subclasses must handle a created roomId; ignoring errors is the default.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

public abstract class GroupChatCreateRoomCallbacks {

    public abstract void onGroupChatRoomCreated(GroupChat groupChat, String roomId);

    public void onGroupChatCreateRoomError(GroupChat groupChat, String errorCode, String errorDesc) {}
}
