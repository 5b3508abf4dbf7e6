/*
 * Holds the details of one archived room, as delivered to GroupChatGetArchivedRoomsCallbacks, in
 * final fields with getters only. equals and hashCode both use all seven fields, so two instances
 * match only when every field matches.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;
import java.util.List;

public class GroupChatArchivedRoomDetails {

    private final String roomId;
    private final Date creationTime;
    private final String creator;
    private final String initialSubject;
    /**
     * Keeps the List reference it was given, so later changes to that list show through
     * getInitialMembers and alter equals and hashCode.
     */
    private final List<String> initialMembers;
    private final GroupChat.ChatRoomType roomType;
    private final String groupId;

    /**
     * Parameter order differs from field order: roomType comes before initialMembers, so the two
     * are easy to swap when calling.
     */
    public GroupChatArchivedRoomDetails(String roomId, Date creationTime, String creator, String initialSubject, GroupChat.ChatRoomType roomType, List<String> initialMembers, String groupId) {
        this.roomId = roomId;
        this.creationTime = creationTime;
        this.creator = creator;
        this.initialSubject = initialSubject;
        this.initialMembers = initialMembers;
        this.roomType = roomType;
        this.groupId = groupId;
    }

    public String getRoomId() {
        return roomId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getCreator() {
        return creator;
    }

    public String getInitialSubject() {
        return initialSubject;
    }

    public List<String> getInitialMembers() {
        return initialMembers;
    }

    public GroupChat.ChatRoomType getRoomType() {
        return roomType;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupChatArchivedRoomDetails that = (GroupChatArchivedRoomDetails) o;

        // roomId, creationTime and creator are compared with a direct equals call and must be
        // non-null on this object; groupId, initialMembers and initialSubject may be null, and
        // null matches only null.
        if (!creationTime.equals(that.creationTime)) return false;
        if (!creator.equals(that.creator)) return false;
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        if (initialMembers != null ? !initialMembers.equals(that.initialMembers) : that.initialMembers != null)
            return false;
        if (initialSubject != null ? !initialSubject.equals(that.initialSubject) : that.initialSubject != null)
            return false;
        if (!roomId.equals(that.roomId)) return false;
        // Enum constants are single instances, so reference comparison is enough for roomType.
        if (roomType != that.roomType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals as 31 * result + hash; a null optional field adds 0.
        // For example, field hashes 1 and 2 give 31 * 1 + 2 = 33 after two steps. roomId,
        // creationTime, creator and roomType must be non-null here.
        int result = roomId.hashCode();
        result = 31 * result + creationTime.hashCode();
        result = 31 * result + creator.hashCode();
        result = 31 * result + (initialSubject != null ? initialSubject.hashCode() : 0);
        result = 31 * result + (initialMembers != null ? initialMembers.hashCode() : 0);
        result = 31 * result + roomType.hashCode();
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }
}
