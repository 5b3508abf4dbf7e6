/*
 * Part of the stub backend server (a stand-in for the SDK's backend): the call-recording bridge,
 * itself a plain stand-in for a media bridge. It keeps each recording session with its endpoints'
 * SDPs and metadata, and answers each endpoint with a bridge SDP built from the SDP it holds for
 * it: the same media, seen from the bridge (directions mirrored), on the bridge's own address.
 */
package com.quaroro.stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

class Recording implements StubServer.Module {
    private final StubServer server;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private int nextId;

    Recording(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized Object handle(StubServer.Call call) throws StubServer.Failure {
        String[] path = call.path().split("/", 4);
        JSONObject body = call.json();
        if (!path[0].equals("sessions")) throw new StubServer.Failure(404, "no such resource " + call.path());
        if (path.length == 1 && call.method().equals("POST")) {
            String id = "rec-" + (++nextId);
            JSONObject session = new JSONObject().put("owner", call.user()).put("localAddress", body.getString("localAddress"))
                    .put("endpoints", new JSONObject()).putOpt("callid", body.opt("callid"));
            sessions.put(id, session);
            System.out.println("recording " + id + " created by " + call.user() + " for " + body.getString("remoteAddress"));
            String bridge = endpoint(id, session, body.getString("remoteAddress"), body);
            return new StubServer.Reply(201, "application/json", new JSONObject().put("bridgeSdp", bridge).toString().getBytes(),
                    Map.of("Location", "http://127.0.0.1:" + server.port + "/recording/sessions/" + id));
        }
        JSONObject session = sessions.get(path.length > 1 ? path[1] : "");
        if (session == null || !session.getString("owner").equals(call.user())) throw new StubServer.Failure(404, "no recording session");
        String id = path[1];
        if (path.length == 2 && call.method().equals("DELETE")) {
            sessions.remove(id);
            System.out.println("recording " + id + " stopped");
            return new JSONObject();
        }
        if (path.length == 3 && path[2].equals("metadata")) {
            session.put("callid", body.getString("callid"));
            System.out.println("recording " + id + " callid " + body.getString("callid"));
            return new JSONObject();
        }
        if (path.length == 4 && path[2].equals("addresses")) return new JSONObject().put("bridgeSdp", endpoint(id, session, path[3], body));
        throw new StubServer.Failure(404, "no such resource " + call.path());
    }

    /** Stores an endpoint's SDP and gives the bridge's SDP for it. */
    private String endpoint(String id, JSONObject session, String address, JSONObject body) {
        session.getJSONObject("endpoints").put(address, new JSONObject().put("sdp", body.getString("endpointSdp")).put("type", body.getString("sdpType")));
        System.out.println("recording " + id + " endpoint " + address + " " + body.getString("sdpType"));
        Map<String, String> mirror = new LinkedHashMap<>();
        mirror.put("a=sendonly", "a=recvonly");
        mirror.put("a=recvonly", "a=sendonly");
        StringBuilder sdp = new StringBuilder("v=0\r\no=bridge " + id.substring(4) + " " + session.getJSONObject("endpoints").length()
                + " IN IP4 127.0.0.1\r\ns=" + id + "\r\nt=0 0\r\n");
        boolean media = false;
        for (String line : body.getString("endpointSdp").split("\r?\n")) {
            if (line.startsWith("m=")) media = true;
            if (!media || line.startsWith("a=candidate") || line.startsWith("c=")) continue;
            sdp.append(mirror.getOrDefault(line, line)).append("\r\n");
            if (line.startsWith("m=")) sdp.append("c=IN IP4 127.0.0.1\r\n");
        }
        return sdp.toString();
    }
}
