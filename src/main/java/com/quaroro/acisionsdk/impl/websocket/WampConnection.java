/*
 * Runs a WAMP version 1 client session over a native websocket that WebsocketHandler owns and
 * reports back on the UI thread through the WebsocketCallbacks methods. connect parses the URL and
 * opens the socket. The first message must be a welcome, and only then is the session marked
 * established and onOpen fired. After that, call, subscribe, unsubscribe and publish encode JSON
 * arrays and queue them through clientSend under the stored clientID. onReceived routes results
 * and errors by call ID and events by topic. Pending calls wait in a synchronized map until they
 * are answered or time out. Errors and closes may schedule reconnects on one shared timer.
 */
package com.quaroro.acisionsdk.impl.websocket;

import android.app.Activity;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class WampConnection implements WebsocketCallbacks {

    private static final String TAG = "ASDK-WampConnection";

    private String url;
    private String host;
    private int port;
    private String path;
    private boolean ssl;

    /**
     * ID returned by WebsocketHandler.clientConnect, which is 0 when nothing was registered; each
     * send and disconnect uses it, and each reconnect replaces it.
     */
    private long clientID;
    private WampConnectionCallbacks callbacks;

    private Timer reconnectionTimer;
    private boolean shouldAutoReconnect;
    private long autoReconnectDelayMillis;
    private long autoReconnectMaxRetries;
    /**
     * Counts closes since the last good welcome and is incremented before the limit check. With a
     * limit of 10, closes one to nine schedule a reconnect and the tenth does not, so at most 9
     * attempts are made.
     */
    private long autoReconnectNumRetries;

    /**
     * A pending call pairs the caller's callbacks with a one-shot timer that fails the call if no
     * answer arrives.
     */
    private class WampCall {
        WampCallCallbacks callbacks;
        Timer callTimer;

        public WampCall(final String uuid, WampCallCallbacks callbacks) {
            this.callbacks = callbacks;
            // Each call owns a Timer and so a thread; the thread ends when the answer or the
            // timeout cancels it.
            this.callTimer = new Timer();

            // Cancel the call after 10 seconds
            this.callTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer has done its one job, so its thread ends here.
                    callTimer.cancel();

                    // Run on the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Removing the entry decides which path reports. Only the first of the
                            // timeout and the result/error handling finds it, so the caller is
                            // told at most once.
                            WampCall c = calls.remove(uuid);
                            if (c != null) {
                                Log.d(TAG, "WAMP callback timed out");
                                c.callbacks.onError("No response within 10 seconds.");
                            }
                        }
                    });
                }
            }, 10000);
        }
    }

    /**
     * Calls are keyed by the random UUID sent as the call ID. Subscriptions are keyed by topic URI
     * with one callbacks object per topic, so subscribing again to a topic replaces the earlier
     * callbacks.
     */
    private Map<String, WampCall> calls = Collections.synchronizedMap(new HashMap<String, WampCall>());
    private Map<String, WampSubscribeCallbacks> subscribes = Collections.synchronizedMap(new HashMap<String, WampSubscribeCallbacks>());

    /**
     * While false, onReceived treats the next message as the welcome handshake.
     */
    private boolean established;

    /**
     * Read once at construction, so WebsocketHandler.initialise must already have run; call
     * timeouts are posted to it.
     */
    private Activity activity;


    public WampConnection() {
        this.reconnectionTimer = new Timer();
        // Defaults are auto-reconnect off, a 3000 ms delay and a limit of 10.
        this.activity = WebsocketHandler.getActivity();
        this.shouldAutoReconnect = false;
        this.autoReconnectDelayMillis = TimeUnit.SECONDS.toMillis(3);
        this.autoReconnectMaxRetries = 10;
        this.autoReconnectNumRetries = 0;
    }

    // Establish a Websocket connection with the given URL - a WAMP handshake will follow (i.e. the open callback can't be assumed)
    public void connect(String url, WampConnectionCallbacks callbacks) {

        this.url = url;
        this.callbacks = callbacks;
        this.ssl = false;
        // A fresh connect always starts in handshake mode, even on a reused instance.
        this.established = false;

        // Parse the incoming URL
        try {
            // Decode the server URI using Java's URI
            URI uri = new URI(url);

            // Get the scheme
            String scheme = uri.getScheme();
            // Only "wss" selects TLS; "ws", any other scheme or no scheme connects in plain text.
            if (scheme != null && scheme.equals("wss")) {
                this.ssl = true;
            }

            // Get the hostname
            this.host = uri.getHost();
            if (this.host == null) {
                Log.d(TAG, String.format("No Host found URL: %s", url));
                // Returning here opens no socket and fires no callback.
                return;
            }

            // Get the path, still percent-encoded as it goes on the request line
            this.path = uri.getRawPath();

            // Get the query string
            String query = uri.getRawQuery();

            // Get the fragment
            String fragment = uri.getRawFragment();

            // Append to the path. A URL without a path asks for the root.
            if (this.path == null || this.path.isEmpty()) {
                // A URL with only a scheme and host thus requests "/".
                this.path = "/";
            }

            if (query != null) {
                // For example, raw path "/ws" and query "a=1" give "/ws?a=1".
                this.path = this.path + "?" + query;
            }
            if (fragment != null) {
                this.path = this.path + "#" + fragment;
            }

            // Get the port
            this.port = uri.getPort();
            if (this.port < 0) {
                // A URL with no explicit port gets 443 for wss and 80 otherwise.
                this.port = this.ssl ? 443 : 80;
            }

        } catch (URISyntaxException e) {
            Log.d(TAG, String.format("Couldn't decode URL: %s", url));
            return;
        }

        Log.d(TAG, String.format("Host: %s Path: %s Port: %d SSL: %d", this.host, this.path, this.port, this.ssl ? 1 : 0));

        // Create a connection to the server
        this.clientID = WebsocketHandler.clientConnect(this.host, this.port, this.ssl ? 1 : 0, this.path, this.host, "", "wamp", this);
    }

    /**
     * Returns the last URL passed to connect, even one that failed to parse.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Only the socket is up here; onOpen waits for the WAMP welcome.
     */
    @Override
    public void onEstablished() {
        Log.d(TAG, "WAMP connection established, waiting for welcome");
    }

    @Override
    public void onError() {
        Log.d(TAG,"WAMP connection error");

        this.callbacks.onError();

        handleConnectionClose();
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "WAMP connection closed");

        this.callbacks.onClose();

        handleConnectionClose();
    }

    /**
     * Each error or close counts as a retry, even when auto-reconnect is off.
     */
    private void handleConnectionClose() {
        this.established = false;

        this.autoReconnectNumRetries++;

        if (this.shouldAutoReconnect && (this.autoReconnectNumRetries < this.autoReconnectMaxRetries)) {
            // A reconnect reuses the host, port, SSL flag and path from the last connect. Because
            // established stays false, the new socket must again start with a welcome.
            reconnectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Create a connection to the server
                    WampConnection.this.clientID = WebsocketHandler.clientConnect(WampConnection.this.host, WampConnection.this.port, WampConnection.this.ssl ? 1 : 0, WampConnection.this.path, WampConnection.this.host, "", "wamp", WampConnection.this);
                }
            }, this.autoReconnectDelayMillis);
        }
    }

    /**
     * WebsocketHandler delivers one complete message per call, on the UI thread.
     */
    @Override
    public void onReceived(String message) {
        Log.v(TAG,"WAMP connection received - " + message);
        // Decode the WAMP message
        if (!this.established) {
            // We have no WAMP session yet, so this should be a welcome
            try {
                JSONArray j = new JSONArray(message);

                // A welcome needs exactly four elements, with type code 0 first and protocol
                // version 1 in the third slot.
                if (j.length() != 4 || j.getInt(0) != 0 || j.getInt(2) != 1) {
                    throw new JSONException("Bad welcome message");
                }
            } catch (JSONException e) {
                // WebsocketHandler drops the client from its map before closing the socket, so
                // that close never reaches onClosed and no retry is scheduled from this path.
                WebsocketHandler.clientDisconnect(this.clientID);
                Log.d(TAG,"JSON exception in onReceived not established");
                this.callbacks.onError();
                return;
            }

            // We've got a WAMP session now
            this.established = true;
            // A good welcome resets the retry count, so each new session gets the full number of
            // reconnects.
            this.autoReconnectNumRetries = 0;
            this.callbacks.onOpen();
            return;
        }

        // Normal operation, starting with an opcode
        try {
            JSONArray j = new JSONArray(message);

            int type = j.getInt(0);
            switch (type) {
                // CALL RESULT
                case 3:
                    String callID = j.getString(1);
                    if (callID != null) {
                        WampCall c = this.calls.remove(callID);
                        if (c != null) {
                            // Cancel the response timer
                            c.callTimer.cancel();

                            // Call the callback
                            c.callbacks.onResult(j.get(2));
                        }
                    }
                    break;
                // CALL ERROR
                case 4:
                    Log.d(TAG,"Call Error");
                    callID = j.getString(1);
                    if (callID != null) {
                        WampCall c = this.calls.remove(callID);
                        if (c != null) {
                            // Cancel the response timer
                            c.callTimer.cancel();

                            // Call the callback
                            c.callbacks.onError(j.getString(3));
                        }
                    }
                    break;
                // EVENT
                case 8:
                    String topicUri = j.getString(1);
                    if (topicUri != null) {
                        // Events for topics with no registered callbacks are dropped.
                        WampSubscribeCallbacks c = this.subscribes.get(topicUri);
                        if (c != null) {
                            c.onEvent(topicUri, j.get(2));
                        }
                    }
                    break;
                default:
                    // Any other code, including a second welcome, counts as a protocol error.
                    throw new JSONException("Unexpected message type");
            }

        } catch (JSONException e) {
            Log.d(TAG,"JSON exception in onReceived message: " + message,e);
            // Pending calls stay in the map and later fail through their own timeouts.
            WebsocketHandler.clientDisconnect(this.clientID);
            this.callbacks.onError();
            return;
        }
    }

    public void call(String procUri, WampCallCallbacks callbacks, Object... args) {

        String uuid = UUID.randomUUID().toString();
        // The entry and its timeout exist before the send, so a fast reply always finds them. If
        // clientSend rejects an unknown clientID, the caller still gets the timeout error after 10
        // seconds.
        this.calls.put(uuid, new WampCall(uuid,callbacks));

        JSONArray j = new JSONArray();
        j.put(2); // Message type
        j.put(uuid); // UUID
        j.put(procUri); // Procedure URI

        // Add on the arguments
        for (Object arg : args) {
            // Each argument becomes one trailing element; for example, call("p", cb, 1, "x") sends
            // [2, uuid, "p", 1, "x"].
            j.put(arg);
        }

        // Send the JSON
        WebsocketHandler.clientSend(this.clientID, j.toString());
    }

    public void subscribe(String topicUri, WampSubscribeCallbacks callbacks) {

        // The callbacks are registered even if the send is not queued.
        this.subscribes.put(topicUri, callbacks);

        JSONArray j = new JSONArray();
        j.put(5); // Message type
        j.put(topicUri);

        // Send the JSON
        WebsocketHandler.clientSend(this.clientID, j.toString());
    }

    public void unsubscribe(String topicUri) {
        // The local entry goes first, so events that arrive before the server processes the
        // unsubscribe are already ignored.
        this.subscribes.remove(topicUri);

        JSONArray j = new JSONArray();
        j.put(6); // Message type
        j.put(topicUri);

        // Send the JSON
        WebsocketHandler.clientSend(this.clientID, j.toString());
    }

    public void publish(String topicUri, Object event, boolean excludeMe) {

        JSONArray j = new JSONArray();
        j.put(7); // Message type
        j.put(topicUri);
        j.put(event);
        // With excludeMe the message is [7, topic, event, true]; without it only three elements
        // are sent.
        if (excludeMe) {
            j.put(true);
        }

        // Send the JSON
        WebsocketHandler.clientSend(this.clientID, j.toString());
    }

    public void disconnect() {
        // Timer.cancel() is final: this instance's reconnection timer cannot schedule again
        // afterwards, so a close that arrives later must not try to.
        this.shouldAutoReconnect = false;
        this.reconnectionTimer.cancel();
        // Since the handler forgets the client before the socket closes, this disconnect produces
        // no onClosed, and pending calls end through their timeouts.
        WebsocketHandler.clientDisconnect(this.clientID);
    }

    public void setShouldAutoReconnect(boolean shouldAutoReconnect) {
        this.shouldAutoReconnect = shouldAutoReconnect;
    }

    /**
     * Read each time a reconnect is scheduled, so a change applies to the next close.
     */
    public void setAutoReconnectDelayMillis(long autoReconnectDelayMillis) {
        this.autoReconnectDelayMillis = autoReconnectDelayMillis;
    }

    /**
     * Because the count is incremented before the comparison, a limit of n allows n-1 reconnects,
     * and 1 or less allows none.
     */
    public void setAutoReconnectMaxRetries(long autoReconnectMaxRetries) {
        this.autoReconnectMaxRetries = autoReconnectMaxRetries;
    }

}
