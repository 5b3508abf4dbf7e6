/*
 * Part of the stub backend server (a stand-in for the SDK's backend): one WAMP v1 session over a
 * websocket. On /auth/v1.3 it runs the sign-in; on an interface socket setAccessToken binds it to a
 * user, whose calls then go to the module named by the procedure's prefix.
 */
package com.quaroro.stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WampSession {
    private final StubServer server;
    private final OutputStream out;
    private final String path;
    private final Map<String, String> query;
    final Set<String> topics;
    volatile String user;          // the address an interface socket is bound to
    volatile String signedIn;      // the address an auth socket has signed in as
    volatile String oauthUser;     // the user an OAuth challenge was sent for

    WampSession(StubServer server, OutputStream out, String path, Map<String, String> query) {
        this.server = server;
        this.out = out;
        this.path = path;
        this.query = query;
        this.topics = ConcurrentHashMap.newKeySet();
    }

    void welcome() {
        send(new JSONArray().put(0).put(server.token()).put(1).put("quaroro-stub-server"));
    }

    void send(JSONArray message) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            try {
                StubServer.frame(out, 1, bytes);
            } catch (IOException e) {
                // the client went away; its reader ends the session
            }
        }
    }

    void receive(String text) {
        JSONArray message;
        try {
            message = new JSONArray(text);
        } catch (JSONException e) {
            return;
        }
        // A WAMP v1 PREFIX message (type 1) falls to the default branch and is ignored, so unlike
        // the protocol, which lets later calls use the shortened CURIE, this stub matches only
        // full procedure URIs, and a CURIE call gets a 404 error.
        switch (message.optInt(0, -1)) {
            case 2 -> call(message);
            case 5 -> {
                topics.add(message.optString(1));
                System.out.println("subscribed " + user + " " + message.optString(1));
            }
            case 6 -> topics.remove(message.optString(1));
            case 7 -> server.publish(null, message.optString(1)::equals, message.opt(2));
            default -> { }
        }
    }

    private void call(JSONArray message) {
        String id = message.optString(1);
        String proc = message.optString(2);
        // WAMP v1 lets a CALL carry any number of arguments after the procedure URI, but this stub
        // reads only the first and ignores the rest.
        Object argument = message.opt(3);
        try {
            Object result = dispatch(proc, argument);
            send(new JSONArray().put(3).put(id).put(result == null ? JSONObject.NULL : result));
        } catch (StubServer.Failure f) {
            send(new JSONArray().put(4).put(id).put("http://sdk.quaroro.com/error#" + f.status).put(f.getMessage()));
        } catch (RuntimeException e) {
            send(new JSONArray().put(4).put(id).put("http://sdk.quaroro.com/error#400").put(String.valueOf(e.getMessage())));
        }
    }

    private Object dispatch(String proc, Object argument) throws StubServer.Failure {
        if (path.equals("/auth/v1.3")) return auth(proc, argument);
        if (proc.equals(StubServer.AUTH + "setAccessToken")) {
            String address = server.accessTokens.get(String.valueOf(argument));
            if (address == null) throw new StubServer.Failure(401, "unknown access token");
            user = address;
            System.out.println("setAccessToken " + path + " " + address + (server.refreshedTokens.contains(argument) ? " refreshed" : ""));
            return true;
        }
        if (user == null) throw new StubServer.Failure(401, "setAccessToken first");
        String area = path.substring(1);
        String prefix = "http://sdk.quaroro.com/" + area + "/v1.3/";
        StubServer.Module module = server.modules.get(area);
        if (module == null || !proc.startsWith(prefix)) throw new StubServer.Failure(404, "no such procedure " + proc);
        return module.handle(new StubServer.Call(user, "POST", proc.substring(prefix.length()), Map.of(), argument));
    }

    private Object auth(String proc, Object argument) throws StubServer.Failure {
        if (!server.apiKey.equals(query.get("apiKey"))) throw new StubServer.Failure(403, "unknown api key");
        String refreshToken = query.get("refreshToken");
        JSONObject args = argument instanceof JSONObject o ? o : new JSONObject();
        switch (proc.substring(StubServer.AUTH.length())) {
            case "requestMechanisms":
                return server.mechanisms;
            case "requestAuthentication":
                return server.authenticate(this, args.optString("mechanism"), args);
            case "SendResponse":
                return server.sendResponse(this, args);
            case "getBootstrapConfig":
                if (refreshToken != null) {
                    String address = server.refreshTokens.get(refreshToken);
                    if (address == null) throw new StubServer.Failure(401, "unknown refresh token");
                    return server.bootstrap(address, refreshToken);
                }
                if (signedIn == null) throw new StubServer.Failure(401, "not signed in");
                return server.bootstrap(signedIn, server.newRefreshToken(signedIn));
            default:
                throw new StubServer.Failure(404, "no such procedure " + proc);
        }
    }
}
