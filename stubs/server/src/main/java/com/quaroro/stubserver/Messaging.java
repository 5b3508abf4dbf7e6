/*
 * Part of the stub backend server (a stand-in for the SDK's backend): messaging. It stores every
 * message and file transfer, delivers each to a recipient's subscribed sessions or keeps it for
 * the recipient's getMessages poll, answers recall and the archive queries, and serves the files
 * of transfers at /files/<serverId>. Push notifications are stood in for by a printed line.
 */
package com.quaroro.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

class Messaging implements StubServer.Module {
    static final String TOPIC = "http://sdk.quaroro.com/messaging/v1.3/message?device=";
    static final String FILE_TRANSFER = "application/x-quaroro-sdk-file-transfer";
    static final String ROOM_EVENT = "application/x-quaroro-sdk-chat-room-event";
    static final int PAGE = 5;
    private static final Predicate<String> MESSAGE_TOPIC = topic -> topic.startsWith(TOPIC);

    final StubServer server;
    private final Contacts contacts;
    private int nextId;
    private final Map<String, JSONObject> messages = new HashMap<>();             // msgId -> archived message
    private final Map<String, Map<String, JSONArray>> tags = new HashMap<>();      // user -> msgId -> tags
    private final Map<String, Set<String>> fetched = new HashMap<>();              // msgId -> recipients that got it
    private final Map<String, List<JSONObject>> pending = new HashMap<>();         // user -> messages for its poll
    private final Map<String, JSONObject> pushRegistrations = new HashMap<>();     // user -> registration
    private final Map<String, JSONObject> transfers = new HashMap<>();             // serverId -> transfer
    private final Map<String, byte[]> files = new HashMap<>();                     // serverId -> uploaded bytes
    private final Map<String, Integer> recordings = new HashMap<>();               // user|party|subject -> starts
    Chat chat;

    Messaging(StubServer server, Contacts contacts) {
        this.server = server;
        this.contacts = contacts;
    }

    @Override
    public synchronized Object handle(StubServer.Call call) throws StubServer.Failure {
        String[] path = call.path().split("/", 2);
        String arg = path.length > 1 ? path[1] : null;
        JSONObject body = call.json();
        switch (path[0]) {
            case "sendMessage": return send(call.user(), body);
            case "recallMessage": return recall(call.user(), body.optString("msgid"));
            case "tagArchivedMessage": {
                archived(call.user(), arg);
                tags.computeIfAbsent(call.user(), u -> new HashMap<>()).put(arg, body.optJSONArray("tags"));
                return new JSONObject();
            }
            case "getArchivedMessage": return view(call.user(), archived(call.user(), arg));
            case "getArchivedMessages": return page(call, "messages", archive(call.user(), m -> true));
            case "getArchivedMessagesByTag": return page(call, "messages", archive(call.user(), m -> tagged(call.user(), m, arg)));
            case "getArchivedMessagesByDate": {
                String[] range = arg.split("-");
                long from = Long.parseLong(range[0]) * 1000, to = Long.parseLong(range[1]) * 1000 + 999;
                return page(call, "messages", archive(call.user(), m -> m.getLong("timestamp") >= from && m.getLong("timestamp") <= to));
            }
            case "getArchivedMessagesByRecipient": {
                String contact = StubServer.address(arg);
                return page(call, "messages", archive(call.user(), m -> m.getString("from").equals(contact) || m.getJSONArray("to").toList().contains(contact)));
            }
            case "requestMessageNotification":
                pushRegistrations.put(call.user(), body);
                System.out.println("registered " + body.optString("token"));
                return new JSONObject();
            case "getMessages": {
                List<JSONObject> waiting = pending.remove(call.user());
                JSONArray out = new JSONArray();
                if (waiting != null) waiting.forEach(m -> {
                    markFetched(m, call.user());
                    out.put(m);
                });
                return out;
            }
            case "startRecording": case "stopRecording": return record(call.user(), path[0].startsWith("start"), body);
            case "allocateFile": return allocate(call.user(), body);
            case "acceptFile": return accept(call.user(), body);
            case "sendFile": return transferState(call.user(), body, "sender", "ready");
            case "receivedFile": return transferState(call.user(), body, "receiver", "downloaded");
            case "abortFile": return abort(call.user(), body);
            case "abortAckFile": return new JSONObject();
            case "getArchivedFileTransfers": return page(call, "transfers", archivedTransfers(call.user()));
            case "retrieveArchivedFile": return retrieve(call.user(), arg);
            default: throw new StubServer.Failure(404, "no such resource " + call.path());
        }
    }

    // ---- delivery ----

    /** Delivers at once to subscribed sessions, or keeps the message for the poll (and pushes). */
    synchronized void deliver(String recipient, JSONObject message, Set<String> modes) {
        if (modes.contains("immediate") && server.subscribed(recipient, MESSAGE_TOPIC)) {
            markFetched(message, recipient);
            server.publish(recipient, MESSAGE_TOPIC, message);
            return;
        }
        if (modes.contains("offline") || modes.contains("push") || modes.contains("fallback")) {
            pending.computeIfAbsent(recipient, u -> new ArrayList<>()).add(message);
        }
        JSONObject registration = pushRegistrations.get(recipient);
        if (registration != null && (modes.contains("push") || modes.contains("pushOnly") || modes.contains("fallback"))) {
            System.out.println("push " + registration.optString("token") + " " + registration.optString("notificationMessage"));
        }
    }

    void deliverEvent(String recipient, JSONObject message) {
        deliver(recipient, message, Set.of("immediate", "offline"));
    }

    private void markFetched(JSONObject message, String recipient) {
        String msgid = message.optString("msgid", null);
        if (msgid != null) fetched.computeIfAbsent(msgid, id -> new LinkedHashSet<>()).add(recipient);
    }

    private JSONObject send(String user, JSONObject body) throws StubServer.Failure {
        Set<String> recipients = new LinkedHashSet<>();
        String room = body.optString("toChatRoomId", body.optString("chatRoomId", null));
        if (body.has("toChatRoomId")) recipients.addAll(chat.members(user, room));
        if (body.has("to")) for (Object to : body.getJSONArray("to")) recipients.add(known(String.valueOf(to)));
        if (body.has("toGroup")) for (Object g : body.getJSONArray("toGroup")) recipients.addAll(contacts.members(user, String.valueOf(g), false));
        if (body.has("toGroupId")) for (Object g : body.getJSONArray("toGroupId")) recipients.addAll(contacts.members(user, String.valueOf(g), true));
        if (body.has("chatRoomId")) {
            List<String> members = chat.members(user, room);
            for (String r : recipients) if (!members.contains(r)) throw new StubServer.Failure(404, r + " is not in room " + room);
        }
        recipients.remove(user);
        if (recipients.isEmpty() && !body.has("toChatRoomId")) throw new StubServer.Failure(400, "no recipients");
        String msgid = "msg-" + (++nextId);
        long now = System.currentTimeMillis();
        String from = body.optString("from", user);
        JSONObject archived = new JSONObject().put("msgId", msgid).put("to", new JSONArray(recipients)).put("from", from)
                .put("toGroup", body.has("toGroup") ? body.getJSONArray("toGroup").join(",").replace("\"", "") : JSONObject.NULL)
                .put("status", "sent").put("message", body.opt("subject") == null ? JSONObject.NULL : body.opt("subject"))
                .put("content", body.optString("content")).put("contentType", body.optString("contentType", "text/plain"))
                .put("timestamp", now).put("owners", new JSONArray(recipients).put(user));
        if (room != null) archived.put("room", room);
        messages.put(msgid, archived);
        Set<String> modes = new LinkedHashSet<>();
        body.optJSONArray("delivery_modes").forEach(m -> modes.add(String.valueOf(m)));
        for (String recipient : recipients) {
            JSONObject message = new JSONObject().put("msgid", msgid).put("from", from).put("to", recipient)
                    .put("content", body.optString("content")).put("contentType", body.optString("contentType", "text/plain"));
            if (body.has("subject")) message.put("subject", body.getString("subject"));
            if (body.has("data")) message.put("data", body.get("data"));
            if (body.has("toChatRoomId")) message.put("toChatRoomId", room);
            else if (body.has("chatRoomId")) message.put("chatRoomId", room);
            deliver(recipient, message, modes);
        }
        if (room != null) chat.archiveMessage(room, archived, body.has("chatRoomId"));
        return new JSONObject().put("msgid", msgid);
    }

    /** A known user's address; anything else is refused. */
    String known(String address) throws StubServer.Failure {
        String full = StubServer.address(address);
        String name = full.substring(0, full.indexOf('@'));
        if (full.endsWith("@" + StubServer.DOMAIN) && (server.passwords.containsKey(name) || name.startsWith("anonymous-"))) return full;
        throw new StubServer.Failure(404, "unknown recipient " + address);
    }

    private JSONObject recall(String user, String msgid) throws StubServer.Failure {
        JSONObject message = messages.get(msgid);
        if (message == null || !message.getString("from").equals(user)) throw new StubServer.Failure(404, "no such message " + msgid);
        boolean unread = fetched.getOrDefault(msgid, Set.of()).isEmpty();
        for (List<JSONObject> waiting : pending.values()) waiting.removeIf(m -> msgid.equals(m.optString("msgid")));
        message.put("status", "recalled");
        return new JSONObject().put("unread", unread);
    }

    // ---- archive ----

    private JSONObject archived(String user, String msgid) throws StubServer.Failure {
        JSONObject message = messages.get(msgid);
        if (message == null || !message.getJSONArray("owners").toList().contains(user)) throw new StubServer.Failure(404, "no such message " + msgid);
        return message;
    }

    private JSONObject view(String user, JSONObject message) {
        JSONObject out = new JSONObject(message.toMap());
        out.remove("owners");
        out.remove("room");
        JSONArray t = tags.getOrDefault(user, Map.of()).get(message.getString("msgId"));
        out.put("tags", t == null ? new JSONArray() : t);
        return out;
    }

    private boolean tagged(String user, JSONObject message, String tag) {
        JSONArray t = tags.getOrDefault(user, Map.of()).get(message.getString("msgId"));
        return t != null && t.toList().contains(tag);
    }

    private List<Object> archive(String user, Predicate<JSONObject> filter) {
        List<Object> out = new ArrayList<>();
        messages.values().stream().filter(m -> m.getJSONArray("owners").toList().contains(user) && filter.test(m))
                .sorted(Comparator.<JSONObject>comparingLong(m -> m.getLong("timestamp")).thenComparing(m -> m.getString("msgId")))
                .forEach(m -> out.add(view(user, m)));
        return out;
    }

    /** One page of a listing, with a token for the next page while there is one. */
    static JSONObject page(StubServer.Call call, String key, List<Object> items) {
        int start = Integer.parseInt(call.query().getOrDefault("token", "0"));
        int end = Math.min(items.size(), start + PAGE);
        JSONObject out = new JSONObject().put(key, new JSONArray(items.subList(Math.min(start, end), end)));
        if (end < items.size()) out.put("token", String.valueOf(end));
        return out;
    }

    // ---- recording ----

    private JSONObject record(String user, boolean start, JSONObject body) throws StubServer.Failure {
        String key = user + "|" + body.optString("otherParty") + "|" + body.optString("subject");
        if (start) {
            recordings.merge(key, 1, Integer::sum);
            System.out.println("startRecording " + key);
            return new JSONObject().put("refreshDelay", server.refreshDelay);
        }
        if (recordings.remove(key) == null) throw new StubServer.Failure(404, "not recording " + body.optString("otherParty"));
        System.out.println("stopRecording " + key);
        return new JSONObject();
    }

    // ---- file transfer ----

    private JSONObject transferEvent(JSONObject transfer, String to, JSONObject content) {
        return new JSONObject().put("contentType", FILE_TRANSFER).put("from", transfer.getString("from")).put("to", to)
                .putOpt("subject", transfer.opt("subject")).put("content", content);
    }

    private JSONObject allocate(String user, JSONObject body) throws StubServer.Failure {
        String to = known(body.getJSONArray("to").getString(0));
        String serverId = "ft-" + (++nextId);
        JSONObject transfer = new JSONObject().put("ftId", serverId).put("from", user).put("to", to)
                .put("fileName", body.getString("fileName")).put("fileSize", body.getInt("contentLength"))
                .put("contentType", body.getString("contentType")).put("contentDisposition", body.optString("contentDisposition", ""))
                .put("status", "offered").put("timestamp", System.currentTimeMillis()).put("subject", body.opt("subject"));
        transfers.put(serverId, transfer);
        JSONObject request = new JSONObject().put("state", "request").put("serverId", serverId)
                .put("contentType", body.getString("contentType")).put("contentLength", body.getInt("contentLength"))
                .put("fileName", body.getString("fileName")).put("message", body.optString("message"));
        if (body.has("contentDisposition")) request.put("contentDisposition", body.getString("contentDisposition"));
        deliverEvent(to, transferEvent(transfer, to, request));
        return new JSONObject().put("serverId", serverId);
    }

    private JSONObject transfer(String user, JSONObject body, String role) throws StubServer.Failure {
        JSONObject transfer = transfers.get(body.optString("serverId"));
        if (transfer == null || (role != null && !transfer.getString(role.equals("sender") ? "from" : "to").equals(user))) {
            throw new StubServer.Failure(404, "no such transfer " + body.optString("serverId"));
        }
        return transfer;
    }

    private String url(String serverId) {
        return "http://127.0.0.1:" + server.port + "/files/" + serverId;
    }

    private JSONObject accept(String user, JSONObject body) throws StubServer.Failure {
        JSONObject transfer = transfer(user, body, "receiver");
        boolean accepted = body.optBoolean("accept");
        transfer.put("status", accepted ? "accepted" : "refused");
        JSONObject content = new JSONObject().put("state", "accept").put("serverId", transfer.getString("ftId")).put("accept", accepted);
        if (accepted) content.put("url", url(transfer.getString("ftId")));
        deliverEvent(transfer.getString("from"), transferEvent(transfer, transfer.getString("from"), content));
        return new JSONObject();
    }

    /** sendFile (the sender uploaded: the receiver may fetch) and receivedFile (the receiver has it). */
    private JSONObject transferState(String user, JSONObject body, String role, String state) throws StubServer.Failure {
        JSONObject transfer = transfer(user, body, role);
        String serverId = transfer.getString("ftId");
        if (state.equals("ready") && !files.containsKey(serverId)) throw new StubServer.Failure(409, "nothing uploaded for " + serverId);
        transfer.put("status", state.equals("ready") ? "uploaded" : "delivered");
        String other = transfer.getString(role.equals("sender") ? "to" : "from");
        JSONObject content = new JSONObject().put("state", state).put("serverId", serverId);
        if (state.equals("ready")) content.put("url", url(serverId));
        deliverEvent(other, transferEvent(transfer, other, content));
        return new JSONObject();
    }

    private JSONObject abort(String user, JSONObject body) throws StubServer.Failure {
        boolean sender = body.optBoolean("senderInitiated");
        JSONObject transfer = transfer(user, body, sender ? "sender" : "receiver");
        transfer.put("status", "aborted");
        String other = transfer.getString(sender ? "to" : "from");
        deliverEvent(other, transferEvent(transfer, other, new JSONObject().put("state", "aborted")
                .put("serverId", transfer.getString("ftId")).put("senderInitiated", sender)));
        return new JSONObject();
    }

    private List<Object> archivedTransfers(String user) {
        List<Object> out = new ArrayList<>();
        transfers.values().stream().filter(t -> t.getString("from").equals(user) || t.getString("to").equals(user))
                .sorted((a, b) -> a.getString("ftId").compareTo(b.getString("ftId")))
                .forEach(t -> {
                    JSONObject view = new JSONObject(t.toMap());
                    view.remove("subject");
                    out.add(view);
                });
        return out;
    }

    private JSONObject retrieve(String user, String ftId) throws StubServer.Failure {
        JSONObject transfer = transfer(user, new JSONObject().put("serverId", ftId), null);
        if (!transfer.getString("from").equals(user) && !transfer.getString("to").equals(user) || !files.containsKey(ftId)) {
            throw new StubServer.Failure(404, "no stored file for " + ftId);
        }
        return new JSONObject().put("to", transfer.getString("to")).put("from", transfer.getString("from"))
                .put("content", new JSONObject().put("contentType", transfer.getString("contentType"))
                        .put("contentDisposition", transfer.getString("contentDisposition")).put("fileName", transfer.getString("fileName"))
                        .put("contentLength", transfer.getInt("fileSize")).put("url", url(ftId)));
    }

    /** The upload (PUT) and download (GET) URLs of transfers; the URL itself is the credential. */
    class Files {
        StubServer.Reply serve(StubServer.Request request) {
            String serverId = request.path().substring("/files/".length());
            synchronized (Messaging.this) {
                JSONObject transfer = transfers.get(serverId);
                if (transfer == null) return StubServer.Reply.json(404, new JSONObject().put("error", "no such transfer"));
                if (request.method().equals("PUT")) {
                    if (!transfer.getString("status").equals("accepted")) return StubServer.Reply.json(409, new JSONObject().put("error", "not accepted"));
                    files.put(serverId, request.body());
                    return StubServer.Reply.json(200, new JSONObject());
                }
                byte[] bytes = files.get(serverId);
                if (bytes == null || transfer.getString("status").equals("aborted")) {
                    return StubServer.Reply.json(404, new JSONObject().put("error", "no file"));
                }
                return new StubServer.Reply(200, transfer.getString("contentType"), bytes, Map.of());
            }
        }
    }
}
