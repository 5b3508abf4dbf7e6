/*
 * Tests WampConnection over the native websocket client against WampServer, an in-process server
 * on a free loopback port that accepts the "wamp" subprotocol. The client's open, close and error
 * callbacks are recorded in events, and the local waitFor idles the main looper so they get
 * delivered. The tests cover calls and results, including a 20000-character result, closes from
 * either side, request paths, and reconnection through NetworkInterface.
 */
package com.quaroro.acisionsdk.impl.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.NDK;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WAMP over the native websocket client, against a small WAMP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WampConnectionTest {

    /**
     * The reply to "big" calls is compared in full, so a result that arrives in several pieces
     * must be reassembled exactly.
     */
    private static final String BIG = "x".repeat(20000);

    /** Welcomes each client, answers "echo" with its argument and "big" with a 20000 character result. */
    static class WampServer extends WebSocketServer {
        /**
         * Every text message, in the order it was received.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * The most recent connection; tests close it to make the server drop the client.
         */
        volatile WebSocket last;
        /**
         * The resource descriptor of the last handshake, path plus query, for example "/ws?k=v".
         */
        volatile String lastPath;
        /**
         * Every connection ever opened, which the reconnect test counts.
         */
        final List<WebSocket> opened = new CopyOnWriteArrayList<>();
        /**
         * The remote flag of the latest close; it is true when the client started the close.
         */
        volatile boolean closedByClient;

        WampServer() {
            // Port 0 lets the OS choose a port, and getPort() reports it once the server is bound.
            // The single draft has no extensions and offers only the "wamp" protocol.
            super(new InetSocketAddress("127.0.0.1", 0),
                    Collections.singletonList(new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp")))));
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            last = conn;
            opened.add(conn);
            lastPath = handshake.getResourceDescriptor();
            // Sends a welcome array of message type 0 as soon as the socket opens, before the
            // client sends anything.
            conn.send("[0,\"session\",1,\"test\"]");
        }

        @Override public void onMessage(WebSocket conn, String message) {
            received.add(message);
            try {
                JSONArray call = new JSONArray(message);
                // Only type 2 arrays, laid out as [2, callId, procedure, args...], get an answer;
                // every other message is only recorded.
                if (call.getInt(0) != 2) return;
                // "big" returns BIG; any other procedure echoes the argument at index 3, or null
                // when there is none, because opt does not throw.
                Object result = call.getString(2).equals("big") ? BIG : call.opt(3);
                // Answers with [3, callId, result], so the client can match the reply to the call
                // id.
                conn.send(new JSONArray().put(3).put(call.getString(1)).put(result).toString());
            } catch (JSONException e) {
                // A message that cannot be parsed closes the connection.
                conn.close();
            }
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closedByClient = remote;
        }

        @Override public void onError(WebSocket conn, Exception ex) { }

        @Override public void onStart() { }
    }

    private WampServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final WampConnectionCallbacks record = new WampConnectionCallbacks() {
        @Override public void onOpen() { events.add("open"); }
        @Override public void onClose() { events.add("close"); }
        @Override public void onError() { events.add("error"); }
    };

    /**
     * Uses a 10-second deadline, and passes an interrupt on to the caller instead of converting
     * it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        NDK.checkInterfaceVersion();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WebsocketHandler.initialise(activity));
        server = new WampServer();
        server.start();
        // server.start() returns before the socket is bound, and getPort() stays 0 until then.
        waitFor(() -> server.getPort() > 0);
    }

    @After
    public void stop() throws Exception {
        WebsocketHandler.close();
        server.stop(1000);
    }

    private WampConnection connect() throws InterruptedException {
        // The default URL has both a path and a query, which the path test compares against.
        return connect("ws://127.0.0.1:" + server.getPort() + "/ws?k=v");
    }

    private WampConnection connect(String url) throws InterruptedException {
        WampConnection wamp = new WampConnection();
        wamp.connect(url, record);
        // events is never cleared here, so a second connect in the same test returns at once
        // unless the caller clears events first.
        waitFor(() -> events.contains("open"));
        return wamp;
    }

    @Test
    public void callsAndResultsTravelBothWaysInChunks() throws Exception {
        WampConnection wamp = connect();
        final Object[] results = new Object[2];
        wamp.call("echo", new WampCallCallbacks() {
            @Override public void onResult(Object result) { results[0] = result; }
            @Override public void onError(String details) { results[0] = details; }
        }, "hello");
        wamp.call("big", new WampCallCallbacks() {
            @Override public void onResult(Object result) { results[1] = result; }
            @Override public void onError(String details) { results[1] = details; }
        });
        // Both calls are in flight at the same time; each reply reaches its own callback through
        // its call id.
        waitFor(() -> results[0] != null && results[1] != null);
        assertEquals("hello", results[0]);
        assertEquals(BIG, results[1]);
    }

    @Test
    public void serverCloseReachesTheClient() throws Exception {
        connect();
        // A close started by the server must reach the client as "close".
        server.last.close();
        waitFor(() -> events.contains("close"));
    }

    @Test
    public void aUrlWithoutAPathAsksForTheRoot() throws Exception {
        connect("ws://127.0.0.1:" + server.getPort());
        // With no path the client asks for "/", and a bare query is placed after that "/".
        assertEquals("/", server.lastPath);
        // Clearing events makes the second connect wait for its own "open".
        events.clear();
        connect("ws://127.0.0.1:" + server.getPort() + "?k=v");
        assertEquals("/?k=v", server.lastPath);
    }

    @Test
    public void aCloseThatArrivesAfterDisconnectIsNotRetried() throws Exception {
        WampConnection wamp = connect();
        // Auto reconnect is on, so this close would normally be followed by a retry.
        wamp.setShouldAutoReconnect(true);
        server.last.close();
        // The native side has seen the close once the client is gone; the UI thread has not run yet.
        long deadline = System.currentTimeMillis() + 10000;
        while (!WebsocketHandler.clients.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The disconnect happens while the close is still waiting on the UI thread, and the close
        // callback must still arrive afterwards.
        wamp.disconnect();
        waitFor(() -> events.contains("close"));
    }

    @Test
    public void aNewConnectionReplacesOneThatIsStillRetrying() throws Exception {
        QuaroroSdkConfiguration configuration = new QuaroroSdkConfiguration("key", "user", "password");
        configuration.setPersistent(true);
        NetworkInterface net = new NetworkInterface();
        // Networking is set up with an access token and with the test server's websocket and HTTP
        // URLs, using a persistent configuration.
        net.configureNetworking(configuration, new JSONObject().put("accessToken", "token"), "test/", true,
                "ws://127.0.0.1:" + server.getPort() + "/ws", "http://127.0.0.1:" + server.getPort() + "/", new NetworkInterfaceCallbacks() {
                    @Override public void onWampConnected() { events.add("connected"); }
                    @Override public void onWampDisconnected() { events.add("disconnected"); }
                    @Override public void onReady() { }
                    @Override public void onError() { }
                });
        waitFor(() -> events.contains("connected"));
        server.last.close();
        waitFor(() -> events.contains("disconnected"));
        // The WIFI status change makes NetworkInterface open a new connection while the dropped
        // one may still be waiting to retry.
        net.networkStatusChange(QuaroroSdk.NetworkStatus.WIFI);
        // Waits for a "connected" event recorded after the "disconnected" event.
        waitFor(() -> events.lastIndexOf("connected") > events.indexOf("disconnected"));
        // The dropped connection would have retried after 5 seconds.
        long end = System.currentTimeMillis() + 6000;
        // Idling past that delay gives a leftover retry the chance to open a third connection, if
        // one is still pending.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The count is exactly two: the first connection and its replacement.
        assertEquals(2, server.opened.size());
        net.disconnect();
    }

    @Test
    public void clientDisconnectClosesTheSocket() throws Exception {
        WampConnection wamp = connect();
        wamp.disconnect();
        // A true remote flag shows that the client started the close.
        waitFor(() -> server.closedByClient);
        // A close the client starts itself reports no callback, so only "open" is recorded.
        assertEquals(Collections.singletonList("open"), events);
    }
}
