/*
 * Part of the stub backend server (a stand-in for the SDK's backend): presence. It keeps each
 * user's presentity fields per device with their ttl, and each user's subscriptions by user, group
 * and group id, and publishes every change to the subscribers on the presentity topic.
 */
package com.quaroro.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Presence implements StubServer.Module {
    static final String TOPIC = "http://sdk.quaroro.com/presence/v1.3/presentity";

    /** One device's presentity: its fields and when they lapse (0 = never). */
    record Device(JSONObject fields, long expires) {
    }

    /** What a subscription asks for: "users", "groups" or "groupIds", with optional fields. */
    record Subscription(String kind, String name, JSONArray fields) {
    }

    private final StubServer server;
    private final Contacts contacts;
    private final Map<String, Map<String, Device>> presentities = new HashMap<>();   // user -> device -> presentity
    private final Map<String, List<Subscription>> subscriptions = new HashMap<>();    // watcher -> subscriptions

    Presence(StubServer server, Contacts contacts) {
        this.server = server;
        this.contacts = contacts;
    }

    @Override
    public synchronized Object handle(StubServer.Call call) throws StubServer.Failure {
        JSONObject body = call.json();
        String user = call.user();
        switch (call.path()) {
            case "getPresentities": return get(user, body, false);
            case "getAllPresentities": return get(user, body, true);
            case "setPresentity": case "refreshPresentity": {
                Map<String, Device> devices = presentities.computeIfAbsent(user, u -> new LinkedHashMap<>());
                String device = body.getString("device");
                Device old = live(devices.get(device));
                JSONObject fields = call.path().equals("setPresentity") || old == null ? new JSONObject() : new JSONObject(old.fields().toMap());
                JSONObject given = body.optJSONObject("fields");
                if (given != null) for (String k : given.keySet()) fields.put(k, given.get(k));
                long expires = body.has("ttl") ? System.currentTimeMillis() + body.getLong("ttl") * 1000 : 0;
                devices.put(device, new Device(fields, expires));
                if (body.optBoolean("record")) System.out.println("presence recorded " + user + " " + fields);
                System.out.println(call.path() + " " + user + " " + fields);
                changed(user);
                return new JSONObject().put("refreshDelay", server.refreshDelay);
            }
            case "deletePresentity": {
                Map<String, Device> devices = presentities.getOrDefault(user, Map.of());
                if (devices.remove(body.optString("device")) == null) throw new StubServer.Failure(404, "no presentity for this device");
                if (body.optBoolean("record")) System.out.println("presence recorded " + user + " deleted");
                changed(user);
                return new JSONObject();
            }
            case "subscribe": case "unsubscribe": {
                List<Subscription> mine = subscriptions.computeIfAbsent(user, u -> new ArrayList<>());
                boolean subscribe = call.path().equals("subscribe");
                for (String kind : new String[]{"users", "groups", "groupIds"}) {
                    JSONArray names = body.optJSONArray(kind);
                    if (names == null) continue;
                    for (Object n : names) {
                        String name = kind.equals("users") ? StubServer.address(String.valueOf(n)) : String.valueOf(n);
                        if (kind.equals("groupIds") || kind.equals("groups")) watched(user, new Subscription(kind, name, null));
                        mine.removeIf(s -> s.kind().equals(kind) && s.name().equals(name));
                        if (subscribe) mine.add(new Subscription(kind, name, body.optJSONArray("fields")));
                    }
                }
                return new JSONObject();
            }
            default: throw new StubServer.Failure(404, "no such resource " + call.path());
        }
    }

    /** A user's subscriptions last as long as its presence session. */
    synchronized void forget(String user) {
        subscriptions.remove(user);
    }

    private static Device live(Device d) {
        return d == null || d.expires() != 0 && d.expires() < System.currentTimeMillis() ? null : d;
    }

    /** The users a subscription or query names. */
    private List<String> watched(String user, Subscription s) throws StubServer.Failure {
        if (s.kind().equals("users")) return List.of(s.name());
        return contacts.members(user, s.name(), s.kind().equals("groupIds"));
    }

    private static JSONObject filter(JSONObject fields, JSONArray wanted) {
        if (wanted == null) return fields;
        JSONObject out = new JSONObject();
        for (Object k : wanted) if (fields.has(String.valueOf(k))) out.put(String.valueOf(k), fields.get(String.valueOf(k)));
        return out;
    }

    /** One entry a user (fields of its devices merged), or one a device with getAll. */
    private List<JSONObject> presentities(String target, JSONArray fields, boolean perDevice) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject merged = new JSONObject();
        for (Map.Entry<String, Device> e : presentities.getOrDefault(target, Map.of()).entrySet()) {
            Device d = live(e.getValue());
            if (d == null) continue;
            if (perDevice) out.add(new JSONObject().put("user", target + ";device=" + e.getKey()).put("fields", filter(d.fields(), fields)));
            else for (String k : d.fields().keySet()) merged.put(k, d.fields().get(k));
        }
        if (!perDevice) out.add(new JSONObject().put("user", target).put("fields", filter(merged, fields)));
        return out;
    }

    private JSONArray get(String user, JSONObject body, boolean perDevice) throws StubServer.Failure {
        Set<String> targets = new LinkedHashSet<>();
        for (String kind : new String[]{"users", "addresses", "groups", "groupIds"}) {
            JSONArray names = body.optJSONArray(kind);
            if (names == null) continue;
            for (Object n : names) {
                String k = kind.equals("addresses") ? "users" : kind;
                String name = k.equals("users") ? StubServer.address(String.valueOf(n)) : String.valueOf(n);
                targets.addAll(watched(user, new Subscription(k, name, null)));
            }
        }
        JSONArray out = new JSONArray();
        for (String t : targets) presentities(t, body.optJSONArray("fields"), perDevice).forEach(out::put);
        return out;
    }

    /** Publishes a user's presentity to each subscriber that watches it. */
    private void changed(String target) {
        for (Map.Entry<String, List<Subscription>> e : subscriptions.entrySet()) {
            for (Subscription s : e.getValue()) {
                List<String> users;
                try {
                    users = watched(e.getKey(), s);
                } catch (StubServer.Failure f) {
                    continue;
                }
                if (!users.contains(target)) continue;
                JSONArray event = new JSONArray();
                presentities(target, s.fields(), false).forEach(event::put);
                server.publish(e.getKey(), TOPIC::equals, event);
                break;
            }
        }
    }
}
