/*
 * Stub backend server: a small working stand-in for the SDK's backend, which can't be had here.
 * One process, one loopback port, speaking WAMP v1 over websockets and JSON over HTTP. Its sign-in
 * is a plain stand-in for a sign-in service that accepts the users it is started with; everything
 * else it answers is stored and computed here (see the modules beside this file).
 *
 * Usage: java -jar stub-server.jar <port> <apiKey> <user:password>... [--ttl seconds] [--app-config text]
 *        [--mechanisms ANONYMOUS,PLAIN,X-QUARORO-OAUTH] [--refresh-delay seconds]
 * It prints one line for each bootstrap it issues and each access token an interface socket takes.
 */
package com.quaroro.stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StubServer {

    static final String AUTH = "http://sdk.quaroro.com/auth/v1.3/";
    static final String DOMAIN = "quaroro.test";

    /** A request to a module, from REST or from a WAMP call (method POST, body the argument). */
    record Call(String user, String method, String path, Map<String, String> query, Object body) {
        JSONObject json() {
            return body instanceof JSONObject o ? o : new JSONObject();
        }
    }

    /** A refused request: its HTTP status, or the CALLERROR a WAMP caller gets. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One area of the backend (messaging, presence, ...), answering calls made to its prefix. */
    interface Module {
        Object handle(Call call) throws Failure;
    }

    /** A reply with its status and headers; a module returns one where plain JSON isn't enough. */
    record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    final int port;
    final String apiKey;
    final Map<String, String> passwords = new HashMap<>();
    final int ttl;
    final String appConfig;
    JSONArray mechanisms;
    int refreshDelay;
    final Map<String, Module> modules = new HashMap<>();
    final Messaging.Files files;
    final List<WampSession> sessions = new CopyOnWriteArrayList<>();
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();    // token -> address
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();   // token -> address
    final Map<String, String> refreshedAccess = new ConcurrentHashMap<>(); // refresh token -> its current access token
    final Map<String, String> authCodes = new ConcurrentHashMap<>();       // code -> user
    final Set<String> refreshedTokens = ConcurrentHashMap.newKeySet();     // access tokens issued by a refresh
    private final SecureRandom random = new SecureRandom();
    private int anonymous;

    StubServer(int port, String apiKey, int ttl, String appConfig) {
        this.port = port;
        this.apiKey = apiKey;
        this.ttl = ttl;
        this.appConfig = appConfig;
        Contacts contacts = new Contacts(this);
        Messaging messaging = new Messaging(this, contacts);
        messaging.chat = new Chat(messaging, contacts);
        modules.put("contacts", contacts);
        modules.put("messaging", messaging);
        files = messaging.new Files();
        modules.put("chat", messaging.chat);
        modules.put("presence", new Presence(this, contacts));
        modules.put("recording", new Recording(this));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port> <apiKey> <user:password>... [--ttl seconds] [--app-config text] [--mechanisms list] [--refresh-delay seconds]");
            System.exit(2);
        }
        int ttl = 3600;
        String appConfig = "{\"theme\":\"plain\"}";
        String mechanisms = "ANONYMOUS,PLAIN,X-QUARORO-OAUTH";
        int refreshDelay = 60;
        List<String> users = new CopyOnWriteArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--ttl")) ttl = Integer.parseInt(args[++i]);
            else if (args[i].equals("--app-config")) appConfig = args[++i];
            else if (args[i].equals("--mechanisms")) mechanisms = args[++i];
            else if (args[i].equals("--refresh-delay")) refreshDelay = Integer.parseInt(args[++i]);
            else users.add(args[i]);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], ttl, appConfig);
        server.refreshDelay = refreshDelay;
        server.mechanisms = new JSONArray(List.of(mechanisms.split(",")));
        for (String user : users) {
            int colon = user.indexOf(':');
            server.passwords.put(user.substring(0, colon), user.substring(colon + 1));
        }
        server.run();
    }

    String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String address(String user) {
        return user.contains("@") ? user : user + "@" + DOMAIN;
    }

    void run() throws IOException {
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stub server listening on 127.0.0.1:" + listener.getLocalPort());
            while (true) {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "client");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    // ---- HTTP ----

    record Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Request readRequest(InputStream in) throws IOException {
        String start = readLine(in);
        if (start == null || start.isEmpty()) return null;
        String[] parts = start.split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        String target = parts[1];
        int q = target.indexOf('?');
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
        return new Request(parts[0], path, parseQuery(q < 0 ? null : target.substring(q + 1)), headers, body);
    }

    private static void writeReply(OutputStream out, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status() + " " + (reply.status() < 300 ? "OK" : reply.status() < 400 ? "Found" : "Error") + "\r\n");
        head.append("Content-Type: ").append(reply.contentType()).append("\r\n");
        head.append("Content-Length: ").append(reply.body().length).append("\r\n");
        reply.headers().forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body());
        out.flush();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (Request request = readRequest(in); request != null; request = readRequest(in)) {
                if ("websocket".equalsIgnoreCase(request.header("upgrade"))) {
                    webSocket(socket, in, out, request);
                    return;
                }
                writeReply(out, http(request));
                if ("close".equalsIgnoreCase(request.header("connection"))) return;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /** A plain HTTP request: /oauth/authorize, a transfer's /files URL, or a module's REST path behind a Bearer token. */
    Reply http(Request request) {
        String path = request.path();
        if (path.equals("/oauth/authorize")) return authorize(request.query().get("user"));
        if (path.startsWith("/files/")) return files.serve(request);
        String[] parts = path.substring(1).split("/", 2);
        Module module = modules.get(parts[0]);
        if (module == null) return Reply.json(404, new JSONObject().put("error", "no such resource"));
        String user = null;
        String authorization = request.header("authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) user = accessTokens.get(authorization.substring(7));
        if (user == null) return Reply.json(401, new JSONObject().put("error", "unknown access token"));
        try {
            Object body = request.body().length == 0 ? null : new JSONTokener(new String(request.body(), StandardCharsets.UTF_8)).nextValue();
            Object result = module.handle(new Call(user, request.method(), parts.length > 1 ? parts[1] : "", request.query(), body));
            return result instanceof Reply reply ? reply : Reply.json(200, result);
        } catch (Failure f) {
            return Reply.json(f.status, new JSONObject().put("error", f.getMessage()));
        } catch (RuntimeException e) {
            return Reply.json(400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    /** The OAuth stand-in's automatic authorisation: a known user is redirected with a one-time code. */
    Reply authorize(String user) {
        if (user == null || !passwords.containsKey(user)) {
            return new Reply(302, "text/plain", new byte[0], Map.of("Location", "http://127.0.0.1:" + port + "/oauth/denied"));
        }
        String code = token();
        authCodes.put(code, user);
        return new Reply(302, "text/plain", new byte[0], Map.of("Location", "http://127.0.0.1:" + port + "/oauth/done?code=" + code));
    }

    // ---- websockets ----

    private void webSocket(Socket socket, InputStream in, OutputStream out, Request request) throws IOException {
        String accept;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            accept = Base64.getEncoder().encodeToString(sha1.digest((request.header("sec-websocket-key")
                    + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        String protocol = request.header("sec-websocket-protocol");
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
                + "\r\n" + (protocol != null ? "Sec-WebSocket-Protocol: " + protocol.split(",")[0].trim() + "\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        WampSession session = request.path().equals("/sip") ? null : new WampSession(this, out, request.path(), request.query());
        try {
            if (session != null) {
                sessions.add(session);
                session.welcome();
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long length = b1 & 0x7f;
                if (length == 126) length = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
                else if (length == 127) {
                    length = 0;
                    for (int i = 0; i < 8; i++) length = (length << 8) | (in.read() & 0xff);
                }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] payload = in.readNBytes((int) length);
                if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    synchronized (out) {
                        out.write(new byte[]{(byte) 0x88, 0});
                        out.flush();
                    }
                    return;
                } else if (opcode == 9) {
                    synchronized (out) {
                        frame(out, 0xA, payload);
                    }
                } else if (opcode == 1 || opcode == 0) {
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString(StandardCharsets.UTF_8);
                        message.reset();
                        if (session != null) session.receive(text);
                    }
                }
            }
        } finally {
            if (session != null) {
                sessions.remove(session);
                if (request.path().equals("/presence") && session.user != null
                        && sessions.stream().noneMatch(o -> session.user.equals(o.user) && o.topics.contains(Presence.TOPIC))) {
                    ((Presence) modules.get("presence")).forget(session.user);
                }
            }
        }
    }

    static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) out.write(payload.length);
        else if (payload.length < 65536) out.write(new byte[]{126, (byte) (payload.length >> 8), (byte) payload.length});
        else {
            out.write(127);
            for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)));
        }
        out.write(payload);
        out.flush();
    }

    /** Sends an EVENT to each session of `user` subscribed to a topic that `matches` accepts. */
    void publish(String user, java.util.function.Predicate<String> matches, Object event) {
        for (WampSession s : sessions) {
            if (user != null && !user.equals(s.user)) continue;
            for (String topic : s.topics) {
                if (matches.test(topic)) s.send(new JSONArray().put(8).put(topic).put(event));
            }
        }
    }

    /** Whether `user` has a session subscribed to a topic that `matches` accepts. */
    boolean subscribed(String user, java.util.function.Predicate<String> matches) {
        for (WampSession s : sessions) {
            if (user.equals(s.user) && s.topics.stream().anyMatch(matches)) return true;
        }
        return false;
    }

    // ---- sign-in ----

    JSONObject bootstrap(String address, String refreshToken) {
        String accessToken = token();
        accessTokens.put(accessToken, address);
        String previous = refreshedAccess.put(refreshToken, accessToken);
        if (previous != null) {
            accessTokens.remove(previous);
            refreshedTokens.add(accessToken);
        }
        System.out.println("bootstrap " + address + (previous != null ? " refreshed" : ""));
        String http = "http://127.0.0.1:" + port + "/";
        String ws = "ws://127.0.0.1:" + port + "/";
        JSONObject interfaces = new JSONObject()
                .put("messaging", endpoints(ws + "messaging", http + "messaging"))
                .put("presence", endpoints(ws + "presence", http + "presence"))
                .put("chat", endpoints(null, http + "chat"))
                .put("contacts", endpoints(null, http + "contacts"))
                .put("recording", endpoints(null, http + "recording"))
                .put("webrtc", new JSONObject()
                        .put("wsEndpoints", new JSONObject().put("1.3", ws + "sip"))
                        // anonymous users may call but not register for incoming calls
                        .put("credentials", address.startsWith("anonymous-") ? new JSONObject()
                                : new JSONObject().put("username", address).put("password", accessToken))
                        .put("sessionTimerExpiry", "1800")
                        .put("sessionTimerAlwaysUse", false));
        return new JSONObject()
                .put("accessToken", accessToken)
                .put("refreshToken", refreshToken)
                .put("ttl", ttl)
                .put("primaryAddress", address)
                .put("defaultDomain", DOMAIN)
                .put("appConfig", appConfig)
                .put("googleApplicationArn", "arn:stub:app/GCM/quaroro")
                .put("googleProjectId", "stub-project")
                .put("voipPushNotificationPermitted", true)
                .put("iceServers", new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:" + port)))
                .put("interfaces", interfaces);
    }

    private static JSONObject endpoints(String ws, String rest) {
        JSONObject o = new JSONObject().put("restEndpoints", new JSONObject().put("1.3", rest));
        if (ws != null) o.put("wsEndpoints", new JSONObject().put("1.3", ws));
        return o;
    }

    /** Signs in on an auth socket; returns the signed-in address, or null while the exchange goes on. */
    JSONObject authenticate(WampSession s, String mechanism, JSONObject response) {
        if (!mechanisms.toList().contains(mechanism)) return new JSONObject().put("type", "failure");
        switch (mechanism) {
            case "PLAIN": {
                String[] fields = new String(Base64.getDecoder().decode(response.optString("response")), StandardCharsets.UTF_8).split("\0", -1);
                String user = fields.length == 3 ? fields[1].replace("@" + DOMAIN, "") : null;
                if (user != null && fields[2].equals(passwords.get(user))) return success(s, address(user));
                return new JSONObject().put("type", "failure");
            }
            case "ANONYMOUS":
                synchronized (this) {
                    return success(s, "anonymous-" + (++anonymous) + "@" + DOMAIN);
                }
            case "X-QUARORO-OAUTH": {
                JSONObject credentials = new JSONObject(new String(Base64.getDecoder().decode(response.optString("response")), StandardCharsets.UTF_8));
                String user = credentials.optString("username").replace("@" + DOMAIN, "");
                String accessToken = credentials.optString("authAccessToken", null);
                String code = credentials.optString("authCode", null);
                if (accessToken != null && address(user).equals(accessTokens.get(accessToken))) return success(s, address(user));
                if (code != null && user.equals(authCodes.remove(code))) return success(s, address(user));
                s.oauthUser = user;
                JSONObject challenge = new JSONObject().put("interactiveUrl", "http://127.0.0.1:" + port + "/oauth/login?user=" + user);
                if (passwords.containsKey(user)) challenge.put("immediateUrl", "http://127.0.0.1:" + port + "/oauth/authorize?user=" + user);
                return new JSONObject().put("type", "challenge").put("challenge",
                        Base64.getEncoder().encodeToString(challenge.toString().getBytes(StandardCharsets.UTF_8)));
            }
            default:
                return new JSONObject().put("type", "failure");
        }
    }

    /** The answer to SendResponse: the code that the immediate URL's redirect carried. */
    JSONObject sendResponse(WampSession s, JSONObject response) {
        JSONObject answer = new JSONObject(new String(Base64.getDecoder().decode(response.optString("response")), StandardCharsets.UTF_8));
        String code = answer.optString("authCode", null);
        if (s.oauthUser != null && code != null && s.oauthUser.equals(authCodes.remove(code))) return success(s, address(s.oauthUser));
        return new JSONObject().put("type", "failure");
    }

    private JSONObject success(WampSession s, String address) {
        s.signedIn = address;
        return new JSONObject().put("type", "success");
    }

    String newRefreshToken(String address) {
        String refreshToken = token();
        refreshTokens.put(refreshToken, address);
        return refreshToken;
    }
}
