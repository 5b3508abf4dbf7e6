/*
 * Declares the group-chat operations: creating, updating, leaving and inspecting rooms, sending
 * and replying to messages, recording control, and archive queries. Every method returns void, so
 * results reach the caller only through the callback object passed to that method, or, for events
 * not tied to a request, through the GroupChatCallbacks given to setCallbacks. Rooms come in two
 * kinds: ad hoc rooms take an explicit member list, and shared-group rooms take a groupId.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;
import java.util.List;

public interface GroupChat {

    /**
     * The ad hoc create and update methods take a subject and member list, while the shared-group
     * ones take a groupId; the callback and archive types report which kind a room is.
     */
    static enum ChatRoomType {
        CHAT_ROOM_TYPE_AD_HOC,
        CHAT_ROOM_TYPE_SHARED_GROUP
    }

    public void createAdHocChatRoom(String subject, List<String> members, GroupChatCreateRoomCallbacks callbacks);
    public void createChatRoomForSharedGroup(String subject, String groupId, GroupChatCreateRoomCallbacks callbacks);
    public void updateAdHocChatRoom(String roomId, String subject, List<String> members, GroupChatGenericCallbacks callbacks);
    public void updateSharedGroupChatRoom(String roomId, String groupId, GroupChatGenericCallbacks callbacks);
    public void leaveAdHocChatRoom(String roomId, GroupChatGenericCallbacks callbacks);
    public void getChatRoomDetails(String roomId, GroupChatGetRoomDetailsCallbacks callbacks);
    /**
     * The two shorter overloads take no GroupChatSendCallbacks, so those sends give the caller no
     * object to receive a per-message acknowledgement or error.
     */
    public void sendToChatRoom(String roomId, String message);
    public void sendToChatRoom(String roomId, String message, GroupChatMessageSendOptions options);
    public void sendToChatRoom(String roomId, String message, GroupChatMessageSendOptions options, GroupChatSendCallbacks callbacks);
    /**
     * memberUri names the one room member who should get the message instead of the whole room.
     */
    public void sendPrivatelyToChatRoomMember(String roomId, String memberUri, String message);
    public void sendPrivatelyToChatRoomMember(String roomId, String memberUri, String message, GroupChatMessageSendOptions options);
    public void sendPrivatelyToChatRoomMember(String roomId, String memberUri, String message, GroupChatMessageSendOptions options, GroupChatSendCallbacks callbacks);
    /**
     * Takes the GroupChatReceivedMessage, which carries getRoomId and getFrom, in place of the
     * roomId and memberUri that the sendToChatRoom and sendPrivatelyToChatRoomMember overloads
     * take explicitly.
     */
    void replyToChatRoom(GroupChatReceivedMessage message, String text);
    void replyToChatRoom(GroupChatReceivedMessage message, String text, GroupChatMessageSendOptions options);
    void replyToChatRoom(GroupChatReceivedMessage message, String text, GroupChatMessageSendOptions options, GroupChatSendCallbacks callbacks);
    void replyPrivatelyToSender(GroupChatReceivedMessage message, String text);
    void replyPrivatelyToSender(GroupChatReceivedMessage message, String text, GroupChatMessageSendOptions options);
    void replyPrivatelyToSender(GroupChatReceivedMessage message, String text, GroupChatMessageSendOptions options, GroupChatSendCallbacks callbacks);

    void startRecordingChatRoom(String roomId, GroupChatGenericCallbacks callbacks);
    void stopRecordingChatRoom(String roomId, GroupChatGenericCallbacks callbacks);

    /**
     * The GroupChatCallbacks given here receive events that no single request started: being added
     * to a room, room updates and incoming messages.
     */
    void setCallbacks(GroupChatCallbacks callbacks);

    /**
     * Results arrive as a list of GroupChatArchivedRoomDetails with a truncated flag through
     * GroupChatGetArchivedRoomsCallbacks.
     */
    void getArchivedAdHocRooms(Date since, boolean includeAll, GroupChatGetArchivedRoomsCallbacks callbacks);
    void getArchivedSharedGroupRooms(String groupId, Date since, boolean includeAll, GroupChatGetArchivedRoomsCallbacks callbacks);
    /**
     * Events arrive as GroupChatArchivedRoomEvent subclasses; getEventType tells room updates from
     * room messages.
     */
    void getArchivedRoomEvents(String roomId, Date since, boolean up, GroupChatGetArchivedRoomEventsCallbacks callbacks);
}
