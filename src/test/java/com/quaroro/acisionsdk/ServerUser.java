/*
 * Signs a second user in to the stub backend by speaking WAMP over a raw websocket, then acts for
 * that user over REST with its access token. The constructor runs the whole sign-in: it opens the
 * auth socket, sends a PLAIN response, fetches the bootstrap config, closes the socket, and keeps
 * the address and token. Calls are matched to replies through a map of futures keyed by call id,
 * which the socket's message handler completes.
 */
package com.quaroro.acisionsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** A second user of the stub server, played by the test directly over WAMP and REST. */
public class ServerUser {
    public final String address;
    public final String accessToken;
    private final StubBackend backend;
    /**
     * Pending calls by id; each entry is removed when its result or error arrives.
     */
    private final Map<String, CompletableFuture<Object>> calls = new ConcurrentHashMap<>();
    private int nextCall;

    public ServerUser(StubBackend backend, String name, String password) throws Exception {
        this.backend = backend;
        WebSocketClient auth = socket("/auth/v1.3?apiKey=" + StubBackend.API_KEY);
        // Base64 of NUL, name, NUL, password: an empty authorization id, as PLAIN allows.
        String response = Base64.getEncoder().encodeToString(("\0" + name + "\0" + password).getBytes(StandardCharsets.UTF_8));
        call(auth, "http://sdk.quaroro.com/auth/v1.3/requestAuthentication", new JSONObject().put("mechanism", "PLAIN").put("response", response));
        // Called on the same socket after authentication; its result holds the primary address and
        // the access token.
        JSONObject bootstrap = (JSONObject) call(auth, "http://sdk.quaroro.com/auth/v1.3/getBootstrapConfig", null);
        auth.closeBlocking();
        address = bootstrap.getString("primaryAddress");
        accessToken = bootstrap.getString("accessToken");
    }

    private WebSocketClient socket(String path) throws Exception {
        CompletableFuture<Void> welcomed = new CompletableFuture<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + backend.port + path),
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp")))) {
            @Override public void onOpen(ServerHandshake handshake) { }

            @Override public void onMessage(String message) {
                try {
                    JSONArray m = new JSONArray(message);
                    // Message types as WAMP version 1 numbers them: 0 is the welcome, 3 a call
                    // result, and 4 a call error whose index 3 holds the description; all others
                    // are ignored.
                    switch (m.getInt(0)) {
                        case 0: welcomed.complete(null); break;
                        case 3: calls.remove(m.getString(1)).complete(m.get(2)); break;
                        case 4: calls.remove(m.getString(1)).completeExceptionally(new IOException(m.getString(3))); break;
                        default: break;
                    }
                } catch (Exception e) {
                    // A malformed message or a reply to an unknown id, which makes remove return
                    // null, fails loudly on the socket's thread.
                    throw new AssertionError(e);
                }
            }

            @Override public void onClose(int code, String reason, boolean remote) { }

            @Override public void onError(Exception ex) { }
        };
        client.connectBlocking(10, TimeUnit.SECONDS);
        // The socket counts as usable only once the server's welcome arrives, not merely when the
        // connection opens.
        welcomed.get(10, TimeUnit.SECONDS);
        return client;
    }

    private Object call(WebSocketClient socket, String proc, Object argument) throws Exception {
        // Ids run c1, c2 and so on for each instance.
        String id = "c" + (++nextCall);
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Registered before sending, so a quick reply already finds its future.
        calls.put(id, result);
        JSONArray message = new JSONArray().put(2).put(id).put(proc);
        // A null argument sends a call with no argument at all, as for getBootstrapConfig.
        if (argument != null) message.put(argument);
        socket.send(message.toString());
        // Waits up to ten seconds; a call error surfaces as an ExecutionException that wraps the
        // IOException.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The messages and events kept for this user's getMessages poll. */
    public JSONArray poll() throws IOException, JSONException {
        return (JSONArray) rest("GET", "messaging/getMessages/test?types=push,offline", null);
    }

    /** A REST request; a status outside 2xx throws with the status in its message. */
    public Object rest(String method, String path, Object body) throws IOException, JSONException {
        // nextValue parses whatever JSON the body holds, so the caller casts the result, as poll
        // does to JSONArray.
        return new JSONTokener(new String(http(method, "http://127.0.0.1:" + backend.port + "/" + path, body == null ? null
                : body.toString().getBytes(StandardCharsets.UTF_8), true), StandardCharsets.UTF_8)).nextValue();
    }

    public byte[] http(String method, String url, byte[] body, boolean authorized) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (authorized) conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        // status / 100 folds a code to its class: 404 gives 4 and throws "HTTP 404", while 204
        // gives 2 and goes on to read the body.
        if (status / 100 != 2) throw new IOException("HTTP " + status);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read into memory and returned as bytes.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

}
