/*
 * Part of the stub backend server (a stand-in for the SDK's backend): group chat. It keeps the
 * rooms, ad hoc or made for a shared group, with their members and history, tells members of
 * rooms they were added to and of changes through the messaging topic, and answers the room
 * archive. Room messages themselves travel through messaging's sendMessage.
 */
package com.quaroro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Chat implements StubServer.Module {

    static class Room {
        final String id;
        final String creator;
        final long created = System.currentTimeMillis();
        final String initialSubject;
        final String groupId;
        final List<String> initialMembers;
        String subject;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> everMembers = new LinkedHashSet<>();
        final List<JSONObject> events = new ArrayList<>();
        boolean recording;

        Room(String id, String creator, String subject, String groupId, List<String> members) {
            this.id = id;
            this.creator = creator;
            this.initialSubject = subject;
            this.subject = subject;
            this.groupId = groupId;
            this.initialMembers = members;
        }
    }

    private final Messaging messaging;
    private final Contacts contacts;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int nextId;

    Chat(Messaging messaging, Contacts contacts) {
        this.messaging = messaging;
        this.contacts = contacts;
    }

    @Override
    public synchronized Object handle(StubServer.Call call) throws StubServer.Failure {
        String user = call.user();
        String[] path = call.path().split("/");
        JSONObject body = call.json();
        if (path[0].equals("archiveRooms")) return path.length > 1 ? history(call, room(user, path[1], true)) : archivedRooms(call);
        if (!path[0].equals("rooms") || path.length < 2) throw new StubServer.Failure(404, "no such resource " + call.path());
        if (path[1].equals("create")) return create(user, body);
        Room room = room(user, path[1], false);
        switch (path.length > 2 ? path[2] : "") {
            case "": return new JSONObject().put("subject", room.subject == null ? JSONObject.NULL : room.subject)
                    .put("groupId", room.groupId == null ? JSONObject.NULL : room.groupId).put("members", new JSONArray(members(user, room.id)));
            case "update": return update(user, room, body);
            case "removeSelf": {
                if (room.groupId != null) throw new StubServer.Failure(403, "leave the shared group instead");
                room.members.remove(user);
                change(room, user, null, List.of(), List.of(user));
                return new JSONObject();
            }
            case "startRecording":
                room.recording = true;
                System.out.println("startRecording room " + room.id);
                return new JSONObject().put("refreshDelay", messaging.server.refreshDelay);
            case "stopRecording":
                if (!room.recording) throw new StubServer.Failure(404, "room " + room.id + " is not recorded");
                room.recording = false;
                System.out.println("stopRecording room " + room.id);
                return new JSONObject();
            default: throw new StubServer.Failure(404, "no such resource " + call.path());
        }
    }

    /** A room the user is in (or, for the archive, ever was in). */
    private Room room(String user, String id, boolean ever) throws StubServer.Failure {
        Room room = rooms.get(id);
        if (room == null) throw new StubServer.Failure(404, "no room " + id);
        boolean in = room.groupId != null ? contactsMembers(user, room).contains(user) : (ever ? room.everMembers : room.members).contains(user);
        if (!in) throw new StubServer.Failure(404, "no room " + id);
        return room;
    }

    private List<String> contactsMembers(String user, Room room) {
        try {
            return contacts.sharedMembers(user, room.groupId);
        } catch (StubServer.Failure f) {
            return List.of();
        }
    }

    /** The members a message to the room reaches. */
    synchronized List<String> members(String user, String id) throws StubServer.Failure {
        Room room = room(user, id, false);
        return room.groupId != null ? contacts.sharedMembers(user, room.groupId) : new ArrayList<>(room.members);
    }

    private JSONObject create(String user, JSONObject body) throws StubServer.Failure {
        String subject = body.optString("subject", null);
        String groupId = body.optString("groupId", null);
        List<String> members = new ArrayList<>();
        if (groupId != null) members.addAll(contacts.sharedMembers(user, groupId));
        else {
            JSONArray given = body.optJSONArray("members");
            if (given == null || given.isEmpty()) throw new StubServer.Failure(400, "a room needs members or a group");
            members.add(user);
            for (Object m : given) {
                String address = messaging.known(String.valueOf(m));
                if (!members.contains(address)) members.add(address);
            }
        }
        Room room = new Room("room-" + (++nextId), user, subject, groupId, groupId == null ? new ArrayList<>(members) : null);
        if (groupId == null) {
            room.members.addAll(members);
            room.everMembers.addAll(members);
        }
        rooms.put(room.id, room);
        room.events.add(event(user, subject, members, List.of()));
        for (String m : members) if (!m.equals(user)) tell(m, "addedToChatRoom", room, user);
        return new JSONObject().put("roomId", room.id);
    }

    private JSONObject update(String user, Room room, JSONObject body) throws StubServer.Failure {
        String subject = body.optString("subject", null);
        List<String> added = new ArrayList<>();
        JSONArray additional = body.optJSONArray("additionalMembers");
        if (additional != null) {
            if (room.groupId != null) throw new StubServer.Failure(403, "a shared group's room takes the group's members");
            for (Object m : additional) {
                String address = messaging.known(String.valueOf(m));
                if (room.members.add(address)) added.add(address);
            }
            room.everMembers.addAll(added);
        }
        if (subject != null) room.subject = subject;
        change(room, user, subject, added, List.of());
        return new JSONObject();
    }

    /** Archives a change and tells the members: the added ones that they were added, the rest of the update. */
    private void change(Room room, String user, String subject, List<String> added, List<String> removed) throws StubServer.Failure {
        room.events.add(event(user, subject, added, removed));
        List<String> members = room.groupId != null ? contacts.sharedMembers(room.creator, room.groupId) : new ArrayList<>(room.members);
        for (String m : members) {
            if (m.equals(user)) continue;
            tell(m, added.contains(m) ? "addedToChatRoom" : "chatRoomUpdated", room, user);
        }
    }

    private static JSONObject event(String user, String subject, List<String> added, List<String> removed) {
        JSONObject update = new JSONObject().put("user", user).put("added", new JSONArray(added)).put("removed", new JSONArray(removed));
        if (subject != null) update.put("subject", subject);
        return new JSONObject().put("timestamp", System.currentTimeMillis()).put("update", update);
    }

    private void tell(String member, String event, Room room, String from) {
        JSONObject content = new JSONObject().put("event", event).put("roomId", room.id)
                .put("subject", room.subject == null ? JSONObject.NULL : room.subject)
                .put("groupId", room.groupId == null ? JSONObject.NULL : room.groupId);
        if (room.groupId == null) content.put("members", new JSONArray(room.members));
        messaging.deliverEvent(member, new JSONObject().put("contentType", Messaging.ROOM_EVENT).put("from", from).put("to", member).put("content", content));
    }

    /** Called by messaging for each room message it delivers. */
    synchronized void archiveMessage(String id, JSONObject message, boolean isPrivate) {
        Room room = rooms.get(id);
        if (room == null) return;
        JSONObject m = new JSONObject().put("from", message.getString("from")).put("contentType", message.getString("contentType"))
                .put("content", message.getString("content"));
        if (isPrivate) m.put("to", message.getJSONArray("to").optString(0));
        room.events.add(new JSONObject().put("timestamp", message.getLong("timestamp")).put("message", m));
    }

    private static List<Object> window(List<JSONObject> items, StubServer.Call call, String timeKey) {
        long start = Long.parseLong(call.query().getOrDefault("start", String.valueOf(System.currentTimeMillis())));
        boolean before = !"after".equals(call.query().get("direction"));
        List<Object> out = new ArrayList<>();
        for (JSONObject item : items) {
            long t = item.getLong(timeKey);
            if (before ? t <= start : t >= start) out.add(item);
        }
        if (before) java.util.Collections.reverse(out);
        return out;
    }

    private JSONObject archivedRooms(StubServer.Call call) {
        String user = call.user();
        String groupId = call.query().get("groupId");
        List<JSONObject> visible = new ArrayList<>();
        for (Room room : rooms.values()) {
            boolean match = groupId == null ? room.groupId == null && room.everMembers.contains(user)
                    : groupId.equals(room.groupId) && contactsMembers(user, room).contains(user);
            if (!match) continue;
            JSONObject r = new JSONObject().put("roomId", room.id).put("created", room.created).put("creator", room.creator)
                    .put("initialSubject", room.initialSubject == null ? JSONObject.NULL : room.initialSubject)
                    .put("groupId", room.groupId == null ? JSONObject.NULL : room.groupId);
            if (room.initialMembers != null) r.put("initialMembers", new JSONArray(room.initialMembers));
            visible.add(r);
        }
        return Messaging.page(call, "rooms", window(visible, call, "created"));
    }

    private JSONObject history(StubServer.Call call, Room room) {
        return Messaging.page(call, "events", window(room.events, call, "timestamp"));
    }
}
