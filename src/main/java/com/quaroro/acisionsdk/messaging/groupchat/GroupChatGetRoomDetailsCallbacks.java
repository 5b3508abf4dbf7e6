/*
 * Subclasses must implement the success hook, which carries subject, room type, participants and
 * group id; the error hook does nothing by default.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

public abstract class GroupChatGetRoomDetailsCallbacks {

    public abstract void onGroupChatGetRoomDetailsSuccess(GroupChat groupChat, String roomId, String subject, GroupChat.ChatRoomType roomType, List<String> participants, String roomGroupId);

    public void onGroupChatGetRoomDetailsError(GroupChat groupChat, String errorCode, String errorDesc) {};
}
