/*
 * Part of the stub backend server (a stand-in for the SDK's backend): contacts. It keeps each
 * user's lists and settings, and the private and shared groups with their members. The special
 * groups _allow, _block and _pending are the user's lists of those names.
 */
package com.quaroro.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Contacts implements StubServer.Module {

    /** A group: a private one's members have no type or status. */
    static class Group {
        final String id;
        String name;
        final String type;
        final String owner;
        final Map<String, JSONObject> members = new LinkedHashMap<>();

        Group(String id, String name, String type, String owner) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.owner = owner;
        }

        boolean accepted(String user) {
            JSONObject m = members.get(user);
            return m != null && (type.equals("private") || m.getString("status").equals("accepted"));
        }
    }

    private final StubServer server;
    private final Map<String, Map<String, List<String>>> lists = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private int nextId;

    Contacts(StubServer server) {
        this.server = server;
    }

    private Map<String, List<String>> lists(String user) {
        return lists.computeIfAbsent(user, u -> new HashMap<>());
    }

    private static List<String> strings(Object body) {
        List<String> out = new ArrayList<>();
        if (body instanceof JSONArray a) for (Object o : a) out.add(o instanceof JSONObject j ? j.getString("address") : String.valueOf(o));
        return out;
    }

    @Override
    public synchronized Object handle(StubServer.Call call) throws StubServer.Failure {
        String user = call.user();
        String[] path = call.path().split("/");
        switch (path[0]) {
            case "lists": return list(user, call.method(), path[1], path.length > 2 ? path[2] : null, strings(call.body()));
            case "settings":
                if (call.method().equals("PUT")) {
                    settings.put(user, call.json().opt("allow_default"));
                    return new JSONObject();
                }
                Object allow = settings.get(user);
                return new JSONObject().put("allow_default", allow == null ? true : allow);
            case "groups":
                if (path.length == 1) {
                    if (call.method().equals("POST")) return create(user, call.json());
                    return myGroups(user, "true".equals(call.query().get("pending")));
                }
                return group(call, path);
            default: throw new StubServer.Failure(404, "no such resource " + call.path());
        }
    }

    private Object list(String user, String method, String name, String action, List<String> entries) throws StubServer.Failure {
        Map<String, List<String>> mine = lists(user);
        if (action != null) {
            List<String> list = mine.computeIfAbsent(name, n -> new ArrayList<>());
            if (action.equals("add")) entries.stream().filter(e -> !list.contains(e)).forEach(list::add);
            else if (action.equals("remove")) list.removeAll(entries);
            else throw new StubServer.Failure(404, "no such action " + action);
            return new JSONObject();
        }
        switch (method) {
            case "PUT":
                mine.put(name, new ArrayList<>(entries));
                return new JSONObject();
            case "DELETE":
                if (mine.remove(name) == null) throw new StubServer.Failure(404, "no list " + name);
                return new JSONObject();
            default:
                List<String> list = mine.get(name);
                if (list == null) throw new StubServer.Failure(404, "no list " + name);
                return new JSONArray(list);
        }
    }

    private JSONObject create(String user, JSONObject body) throws StubServer.Failure {
        String type = body.optString("type");
        String label = body.optString("label").trim();
        if (label.isEmpty() || !(type.equals("private") || type.equals("shared"))) throw new StubServer.Failure(400, "a group needs a label and a type");
        Group group = new Group("g" + (++nextId), label, type, user);
        if (type.equals("shared")) group.members.put(user, member(user, "owner", "accepted"));
        groups.put(group.id, group);
        return new JSONObject().put("group_id", group.id);
    }

    private static JSONObject member(String address, String type, String status) {
        return new JSONObject().put("address", address).put("type", type).put("status", status);
    }

    private static JSONObject details(Group group) {
        return new JSONObject().put("id", group.id).put("name", group.name).put("type", group.type);
    }

    private JSONArray myGroups(String user, boolean pending) {
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            JSONObject m = g.members.get(user);
            boolean mine = g.owner.equals(user) || g.type.equals("shared") && m != null && m.getString("status").equals("accepted");
            boolean waiting = g.type.equals("shared") && m != null && !m.getString("status").equals("accepted");
            if (pending ? waiting : mine) out.put(details(g));
        }
        if (!pending) for (String special : new String[]{"_allow", "_block", "_pending"}) {
            out.put(new JSONObject().put("id", special).put("name", special).put("type", "special"));
        }
        return out;
    }

    /** A group the user may see: its owner or one of its shared members, in any status. */
    private Group visible(String user, String id) throws StubServer.Failure {
        Group g = groups.get(id);
        if (g == null || !(g.owner.equals(user) || g.type.equals("shared") && g.members.containsKey(user))) {
            throw new StubServer.Failure(404, "no group " + id);
        }
        return g;
    }

    private Group owned(String user, String id) throws StubServer.Failure {
        Group g = visible(user, id);
        if (!g.owner.equals(user)) throw new StubServer.Failure(403, "only the owner manages " + id);
        return g;
    }

    private Object group(StubServer.Call call, String[] path) throws StubServer.Failure {
        String user = call.user();
        String id = path[1];
        String action = path.length > 2 ? path[2] : "";
        if (id.startsWith("_")) return special(user, id, action, path);
        switch (action) {
            case "": {
                Group g = owned(user, id);
                String label = call.json().optString("label").trim();
                if (label.isEmpty()) groups.remove(id);
                else g.name = label;
                return new JSONObject();
            }
            case "details": return details(visible(user, id));
            case "contacts": {
                Group g = visible(user, id);
                boolean pending = "true".equals(call.query().get("pending"));
                JSONArray contacts = new JSONArray();
                for (JSONObject m : g.members.values()) {
                    if (g.type.equals("private")) contacts.put(new JSONObject().put("address", m.getString("address")));
                    else if (m.getString("status").equals("accepted") != pending) contacts.put(m);
                }
                return new JSONObject().put("type", g.type).put("contacts", contacts);
            }
            case "contact": {
                Group g = visible(user, id);
                JSONObject m = g.members.get(StubServer.address(path[3]));
                if (m == null) throw new StubServer.Failure(404, path[3] + " is not in " + id);
                return new JSONObject().put("type", g.type).put("contact", g.type.equals("private") ? new JSONObject().put("address", m.getString("address")) : m);
            }
            case "addcontacts": {
                Group g = owned(user, id);
                for (String address : strings(call.body())) {
                    String full = StubServer.address(address);
                    if (!g.members.containsKey(full)) g.members.put(full, g.type.equals("private") ? new JSONObject().put("address", full) : member(full, "member", "invited"));
                }
                return new JSONObject();
            }
            case "removecontacts": {
                Group g = owned(user, id);
                for (String address : strings(call.body())) {
                    String full = StubServer.address(address);
                    if (full.equals(g.owner) || g.members.remove(full) == null) throw new StubServer.Failure(404, address + " is not a contact of " + id);
                }
                return new JSONObject();
            }
            case "updatecontact": {
                Group g = owned(user, id);
                JSONObject body = call.json();
                JSONObject m = g.type.equals("shared") ? g.members.get(StubServer.address(body.getString("address"))) : null;
                if (m == null) throw new StubServer.Failure(404, body.getString("address") + " is not in shared group " + id);
                if (body.has("status")) m.put("status", body.getString("status"));
                if (body.has("type")) m.put("type", body.getString("type"));
                return new JSONObject();
            }
            case "join": {
                Group g = groups.get(id);
                if (g == null || !g.type.equals("shared")) throw new StubServer.Failure(404, "no shared group " + id);
                JSONObject m = g.members.get(user);
                String type = call.json().optString("type", "member");
                if (m == null) g.members.put(user, member(user, type, "pending"));
                else if (m.getString("status").equals("invited")) m.put("status", "accepted").put("type", type);
                return new JSONObject();
            }
            case "leave": {
                Group g = visible(user, id);
                if (g.owner.equals(user) || g.members.remove(user) == null) throw new StubServer.Failure(403, "the owner can't leave " + id);
                return new JSONObject();
            }
            default: throw new StubServer.Failure(404, "no such resource " + call.path());
        }
    }

    private Object special(String user, String id, String action, String[] path) throws StubServer.Failure {
        if (!List.of("_allow", "_block", "_pending").contains(id)) throw new StubServer.Failure(404, "no group " + id);
        List<String> list = lists(user).getOrDefault(id, List.of());
        switch (action) {
            case "details": return new JSONObject().put("id", id).put("name", id).put("type", "special");
            case "contacts": {
                JSONArray contacts = new JSONArray();
                list.forEach(a -> contacts.put(new JSONObject().put("address", a)));
                return new JSONObject().put("type", "special").put("contacts", contacts);
            }
            case "contact":
                if (!list.contains(StubServer.address(path[3])) && !list.contains(path[3])) throw new StubServer.Failure(404, path[3] + " is not in " + id);
                return new JSONObject().put("type", "special").put("contact", new JSONObject().put("address", StubServer.address(path[3])));
            default: throw new StubServer.Failure(403, id + " can't be managed directly");
        }
    }

    /** The addresses a message to a group reaches: a group of `user` named or numbered so. */
    synchronized List<String> members(String user, String group, boolean byId) throws StubServer.Failure {
        for (Group g : groups.values()) {
            if ((byId ? g.id : g.name).equals(group) && (g.owner.equals(user) || g.accepted(user))) {
                List<String> out = new ArrayList<>();
                if (g.type.equals("shared")) g.members.values().stream().filter(m -> m.getString("status").equals("accepted")).forEach(m -> out.add(m.getString("address")));
                else g.members.keySet().forEach(out::add);
                return out;
            }
        }
        throw new StubServer.Failure(404, "no group " + group);
    }

    /** A shared group's accepted members, for a room made for it. */
    synchronized List<String> sharedMembers(String user, String id) throws StubServer.Failure {
        Group g = groups.get(id);
        if (g == null || !g.type.equals("shared") || !g.accepted(user)) throw new StubServer.Failure(404, "no shared group " + id);
        return members(user, id, true);
    }
}
