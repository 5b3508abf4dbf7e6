/*
 * Default no-op listener for room events not tied to a request; subclasses override only the hooks
 * they need, then register via GroupChat.setCallbacks.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

public class GroupChatCallbacks {

    public void onAddedToChatRoom(GroupChat groupChat, final String roomId, final String subject, final GroupChat.ChatRoomType roomType, final List<String> roomMembers, final String groupId) {}
    public void onChatRoomUpdated(GroupChat groupChat, final String roomId, final String subject, final GroupChat.ChatRoomType roomType, final List<String> roomMembers, final String groupId) {}
    public void onMessageReceived(GroupChat groupChat, final String roomId, final GroupChatReceivedMessage message) {}
}
