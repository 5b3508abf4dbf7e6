/*
 * Optional per-send listener: acknowledgement carries a messageId, and errors carry a code and
 * description; both hooks are no-ops unless overridden.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

public class GroupChatSendCallbacks {
    public void onGroupChatMessageAcknowledged(GroupChat groupChat, String messageId) {}

    public void onGroupChatMessageError(GroupChat groupChat, String errorCode, String errorDesc) {}
}
