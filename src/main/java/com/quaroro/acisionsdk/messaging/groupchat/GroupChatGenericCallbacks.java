/*
 * Both hooks are no-ops unless overridden.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

public class GroupChatGenericCallbacks {

    public void onSuccess(GroupChat groupChat) {}

    public void onError(GroupChat groupChat, String errorCode, String errorDesc) {}
}
