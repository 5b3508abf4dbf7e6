/*
 * Tests the group chat API against the stub backend: alice or dave connects through the SDK, while
 * bob and alice's REST account create groups, rooms and messages directly. Every SDK callback
 * pushes its outcome into one FIFO list that next() drains from the front, so results must be read
 * in the order the calls were made. Room announcements go to events and incoming room messages to
 * received, and bob's side is checked by polling his inbox. The tests cover ad hoc and shared
 * group rooms, messages and replies, archive pages, recording and refused input.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.RecordingCallbacks;
import com.quaroro.acisionsdk.ServerUser;
import com.quaroro.acisionsdk.StubBackend;
import com.quaroro.acisionsdk.messaging.MessagingReceiveCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private StubBackend backend;
    private QuaroroSdk sdk;
    private GroupChat chat;
    private ServerUser bob;
    /**
     * Holds mixed outcomes in arrival order: "ok", "ack", bare error codes, room ids, detail
     * strings and archive entries.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<GroupChatReceivedMessage> received = new CopyOnWriteArrayList<>();

    /**
     * Success becomes "ok" and an error becomes its bare code, so a test can compare either one
     * directly with the value next() returns.
     */
    private final GroupChatGenericCallbacks generic = new GroupChatGenericCallbacks() {
        @Override public void onSuccess(GroupChat g) { results.add("ok"); }
        @Override public void onError(GroupChat g, String code, String desc) { results.add(code); }
    };

    private final GroupChatSendCallbacks send = new GroupChatSendCallbacks() {
        @Override public void onGroupChatMessageAcknowledged(GroupChat g, String id) { results.add("ack"); }
        @Override public void onGroupChatMessageError(GroupChat g, String code, String desc) { results.add(code); }
    };

    @Before
    public void start() throws Exception {
        backend = StubBackend.shared();
        bob = new ServerUser(backend, "bob", "bob-pw");
        bob.poll();
    }

    @After
    public void stop() {
        if (sdk != null) sdk.disconnect();
    }

    /**
     * Creates a fresh activity for each connection. The messaging subscription, with empty receive
     * callbacks, is awaited before group chat is used; the log size is taken first so only this
     * connection's subscription line matches.
     */
    private void connect(String user) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = StubBackend.connect(backend.configuration(activity, user, user + "-pw"), new RecordingCallbacks());
        int from = backend.log.size();
        sdk.getMessaging().setCallbacks(new MessagingReceiveCallbacks());
        backend.waitForLogFrom(from, "subscribed " + user + "@quaroro.test");
        chat = sdk.getGroupChat();
        // Announcements are stored as formatted strings that tests compare whole.
        chat.setCallbacks(new GroupChatCallbacks() {
            @Override public void onAddedToChatRoom(GroupChat g, String roomId, String subject, GroupChat.ChatRoomType type, List<String> members, String groupId) {
                events.add("added " + roomId + " " + subject + " " + type + " " + members + " " + groupId);
            }
            @Override public void onChatRoomUpdated(GroupChat g, String roomId, String subject, GroupChat.ChatRoomType type, List<String> members, String groupId) {
                events.add("updated " + roomId + " " + subject + " " + members);
            }
            @Override public void onMessageReceived(GroupChat g, String roomId, GroupChatReceivedMessage message) {
                received.add(message);
            }
        });
    }

    /**
     * Waits until some result exists, then removes and returns the oldest one.
     */
    private Object next() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Returns the new room id. On error the returned string is "error " plus the code instead of
     * an id.
     */
    private String create(String subject, List<String> members) {
        chat.createAdHocChatRoom(subject, members, new GroupChatCreateRoomCallbacks() {
            @Override public void onGroupChatRoomCreated(GroupChat g, String roomId) { results.add(roomId); }
            @Override public void onGroupChatCreateRoomError(GroupChat g, String code, String desc) { results.add("error " + code); }
        });
        return (String) next();
    }

    private String details(String roomId) {
        chat.getChatRoomDetails(roomId, new GroupChatGetRoomDetailsCallbacks() {
            @Override public void onGroupChatGetRoomDetailsSuccess(GroupChat g, String id, String subject, GroupChat.ChatRoomType type, List<String> members, String groupId) {
                results.add(subject + " " + type + " " + members + " " + groupId);
            }
            @Override public void onGroupChatGetRoomDetailsError(GroupChat g, String code, String desc) { results.add(code); }
        });
        return (String) next();
    }

    /**
     * Polls up to 500 times 20 ms apart, about ten seconds of idling, and returns only the first
     * message of the first non-empty page.
     */
    private JSONObject bobReceives() throws Exception {
        for (int i = 0; i < 500; i++) {
            JSONArray got = bob.poll();
            if (got.length() > 0) return got.getJSONObject(0);
            StubBackend.idleFor(20);
        }
        throw new AssertionError("nothing reached bob");
    }

    @Test
    public void anAdHocRoomIsCreatedUpdatedAndLeft() throws Exception {
        connect("alice");
        String room = create("plans", List.of("bob"));
        JSONObject added = bobReceives().getJSONObject("content");
        assertEquals("addedToChatRoom", added.getString("event"));
        assertEquals(room, added.getString("roomId"));
        // The creator is listed first, and an ad hoc room has no group id.
        assertEquals("plans CHAT_ROOM_TYPE_AD_HOC [alice@quaroro.test, bob@quaroro.test] null", details(room));

        // Carol is added to the existing members while the subject is replaced.
        chat.updateAdHocChatRoom(room, "new plans", List.of("carol"), generic);
        assertEquals("ok", next());
        assertEquals("chatRoomUpdated", bobReceives().getJSONObject("content").getString("event"));
        assertEquals("new plans CHAT_ROOM_TYPE_AD_HOC [alice@quaroro.test, bob@quaroro.test, carol@quaroro.test] null", details(room));

        chat.leaveAdHocChatRoom(room, generic);
        assertEquals("ok", next());
        // After alice leaves, her details query must fail with ResourceNotFound.
        assertEquals("ResourceNotFound", details(room));
    }

    @Test
    public void roomMessagesAndRepliesReachTheMembers() throws Exception {
        connect("alice");
        String room = create("talk", List.of("bob"));
        bobReceives();
        chat.sendToChatRoom(room, "hello room", null, send);
        assertEquals("ack", next());
        // A room message reaches bob with toChatRoomId, while a private one carries chatRoomId
        // with the content.
        assertEquals(room, bobReceives().getString("toChatRoomId"));
        chat.sendPrivatelyToChatRoomMember(room, "bob@quaroro.test", "psst", null, send);
        assertEquals("ack", next());
        JSONObject whisper = bobReceives();
        assertEquals(room, whisper.getString("chatRoomId"));
        assertEquals("psst", whisper.getString("content"));

        // A message with toChatRoomId must arrive as a room message; one with both to and
        // chatRoomId must arrive as a private message from bob.
        bob.rest("POST", "messaging/sendMessage", new JSONObject().put("from", bob.address).put("toChatRoomId", room)
                .put("content", "hi all").put("delivery_modes", new JSONArray().put("immediate")));
        bob.rest("POST", "messaging/sendMessage", new JSONObject().put("from", bob.address).put("to", new JSONArray().put("alice@quaroro.test"))
                .put("chatRoomId", room).put("content", "hi alice").put("delivery_modes", new JSONArray().put("immediate")));
        waitFor(() -> received.size() == 2);
        assertFalse(received.get(0).isPrivateMessage());
        assertEquals(room, received.get(0).getRoomId());
        assertTrue(received.get(1).isPrivateMessage());
        assertEquals("bob@quaroro.test", received.get(1).getFrom());

        // Each reply must reach bob in the same form as the message it answers: to the room, or
        // privately.
        chat.replyToChatRoom(received.get(0), "to everyone", null, send);
        assertEquals("ack", next());
        assertEquals(room, bobReceives().getString("toChatRoomId"));
        chat.replyPrivatelyToSender(received.get(1), "just you", null, send);
        assertEquals("ack", next());
        assertEquals("just you", bobReceives().getString("content"));
    }

    @Test
    public void roomsMadeByOthersAreAnnounced() throws Exception {
        connect("alice");
        // Bob creates the room over REST, and alice must learn of it through onAddedToChatRoom,
        // with bob listed first.
        String room = ((JSONObject) bob.rest("POST", "chat/rooms/create", new JSONObject().put("subject", "from bob")
                .put("members", new JSONArray().put("alice@quaroro.test")))).getString("roomId");
        waitFor(() -> events.size() == 1);
        assertEquals("added " + room + " from bob CHAT_ROOM_TYPE_AD_HOC [bob@quaroro.test, alice@quaroro.test] null", events.get(0));
        // A subject-only update leaves the member list unchanged.
        bob.rest("POST", "chat/rooms/" + room + "/update", new JSONObject().put("subject", "renamed"));
        waitFor(() -> events.size() == 2);
        assertEquals("updated " + room + " renamed [bob@quaroro.test, alice@quaroro.test]", events.get(1));
    }

    @Test
    public void aSharedGroupGetsItsRoomAndArchive() throws Exception {
        ServerUser alice = new ServerUser(backend, "alice", "alice-pw");
        // The shared group is set up with bob joined as a member before alice connects.
        String group = ((JSONObject) alice.rest("POST", "contacts/groups", new JSONObject().put("label", "crew").put("type", "shared"))).getString("group_id");
        alice.rest("POST", "contacts/groups/" + group + "/addcontacts", new JSONArray().put(new JSONObject().put("address", "bob@quaroro.test")));
        bob.rest("POST", "contacts/groups/" + group + "/join", new JSONObject().put("type", "member"));
        connect("alice");
        chat.createChatRoomForSharedGroup("crew talk", group, new GroupChatCreateRoomCallbacks() {
            @Override public void onGroupChatRoomCreated(GroupChat g, String roomId) { results.add(roomId); }
            @Override public void onGroupChatCreateRoomError(GroupChat g, String code, String desc) { results.add(code); }
        });
        String room = (String) next();
        // A shared group room reports null members and carries the group id.
        assertEquals("crew talk CHAT_ROOM_TYPE_SHARED_GROUP null " + group, details(room));
        assertEquals(group, bobReceives().getJSONObject("content").getString("groupId"));

        // Each archived room is pushed into results, so next() yields the first one.
        chat.getArchivedSharedGroupRooms(group, null, true, new GroupChatGetArchivedRoomsCallbacks() {
            @Override public void onGroupChatGetArchivedRoomsResult(GroupChat g, List<GroupChatArchivedRoomDetails> rooms, boolean last) {
                results.addAll(rooms);
            }
        });
        GroupChatArchivedRoomDetails archived = (GroupChatArchivedRoomDetails) next();
        assertEquals(room, archived.getRoomId());
        assertEquals(GroupChat.ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP, archived.getRoomType());
        assertEquals("crew talk", archived.getInitialSubject());
    }

    @Test
    public void theArchiveListsRoomsAndTheirEventsInPages() throws Exception {
        connect("dave");
        List<String> rooms = new ArrayList<>();
        // Six rooms with carol; the last one then gets one message and one subject change, which
        // gives it three archived events.
        for (int i = 0; i < 6; i++) rooms.add(create("archive " + i, List.of("carol")));
        chat.sendToChatRoom(rooms.get(5), "kept", null, send);
        assertEquals("ack", next());
        chat.updateAdHocChatRoom(rooms.get(5), "later", null, generic);
        assertEquals("ok", next());

        final List<Boolean> pages = new CopyOnWriteArrayList<>();
        final List<String> ids = new CopyOnWriteArrayList<>();
        chat.getArchivedAdHocRooms(null, true, new GroupChatGetArchivedRoomsCallbacks() {
            @Override public void onGroupChatGetArchivedRoomsResult(GroupChat g, List<GroupChatArchivedRoomDetails> got, boolean last) {
                got.forEach(r -> ids.add(r.getRoomId()));
                pages.add(last);
            }
        });
        waitFor(() -> pages.contains(true));
        // The archive must span more than one page, with the six new rooms first, newest first.
        assertTrue(pages.size() >= 2);
        List<String> newestFirst = new ArrayList<>(rooms);
        Collections.reverse(newestFirst);
        assertEquals(newestFirst, ids.subList(0, 6));

        final List<GroupChatArchivedRoomEvent> history = new CopyOnWriteArrayList<>();
        // Read from Date(0) with false, the events of the last room come in order: the creation
        // update adding dave and carol, the message, then the subject change.
        chat.getArchivedRoomEvents(rooms.get(5), new java.util.Date(0), false, new GroupChatGetArchivedRoomEventsCallbacks() {
            @Override public void onGroupChatGetArchivedRoomEventsResult(GroupChat g, List<GroupChatArchivedRoomEvent> got, boolean last) {
                history.addAll(got);
                if (last) results.add("done");
            }
        });
        assertEquals("done", next());
        assertEquals(3, history.size());
        assertEquals(List.of("dave@quaroro.test", "carol@quaroro.test"), ((GroupChatArchivedRoomUpdate) history.get(0)).getAdded());
        assertEquals("kept", ((GroupChatArchivedRoomMessage) history.get(1)).getContent());
        assertEquals("later", ((GroupChatArchivedRoomUpdate) history.get(2)).getSubject());
    }

    @Test
    public void recordingARoomRepeatsItsStartUntilStopped() {
        connect("alice");
        String room = create("recorded", List.of("bob"));
        // The log size is taken after the room exists, so only start entries from this recording
        // are counted; three of them mean the start repeats.
        int from = backend.log.size();
        chat.startRecordingChatRoom(room, generic);
        assertEquals("ok", next());
        waitFor(() -> backend.log.stream().skip(from).filter(("startRecording room " + room)::equals).count() >= 3);
        chat.stopRecordingChatRoom(room, generic);
        assertEquals("ok", next());
        backend.waitForLog("stopRecording room " + room);
        // A stop after recording has ended must fail with ResourceNotFound.
        chat.stopRecordingChatRoom(room, generic);
        assertEquals("ResourceNotFound", next());
    }

    @Test
    public void unknownRoomsAndMissingArgumentsAreRefused() {
        connect("alice");
        assertEquals("ResourceNotFound", details("room-none"));
        chat.updateAdHocChatRoom("room-none", "x", null, generic);
        assertEquals("ResourceNotFound", next());
        try {
            // Empty members with null callbacks are expected to throw NullPointerException; with
            // callbacks, IllegalArgumentException is expected.
            chat.createAdHocChatRoom("empty", Collections.emptyList(), null);
            throw new AssertionError("no members must be refused");
        } catch (NullPointerException expected) {
        }
        try {
            chat.createAdHocChatRoom("empty", Collections.emptyList(), new GroupChatCreateRoomCallbacks() {
                @Override public void onGroupChatRoomCreated(GroupChat g, String roomId) { }
            });
            throw new AssertionError("no members must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
