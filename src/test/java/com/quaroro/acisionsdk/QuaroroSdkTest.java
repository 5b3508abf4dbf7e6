/*
 * Runs the SDK's connect flow against a stub backend under Robolectric and checks, through
 * recorded callbacks, which events arrive and in what order. It covers a normal sign-in, failures
 * from a wrong password, a wrong API key or an unreachable server, missing or disallowed networks,
 * anonymous and OAuth sign-in, and token refresh. Most tests share one backend from
 * StubBackend.shared(); those that need different server behaviour start their own with
 * command-line style flags and close it through try-with-resources. One test drives a
 * NetworkInterface directly to cover going online after being configured offline.
 */
package com.quaroro.acisionsdk;

import static com.quaroro.acisionsdk.StubBackend.idleFor;
import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaroro.acisionsdk.impl.NDK;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connect job: sign-in, bootstrap, interfaces, and what the SDK reports on the way. */
@RunWith(RobolectricTestRunner.class)
public class QuaroroSdkTest {

    private Activity activity;
    private StubBackend backend;
    /**
     * Kept in a field so stop can disconnect whatever a test left connected.
     */
    private QuaroroSdk sdk;
    /**
     * Starts empty for every test, since JUnit creates a new test instance per method.
     */
    private final RecordingCallbacks callbacks = new RecordingCallbacks();

    @Before
    public void start() throws Exception {
        // A fully set-up activity gives a Context whose system services, ConnectivityManager
        // included, Robolectric shadows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        backend = StubBackend.shared();
    }

    @After
    public void stop() {
        // Null when a test never assigns an instance; disconnecting here keeps a connection from
        // outliving its test.
        if (sdk != null) sdk.disconnect();
    }

    private QuaroroSdk connect(QuaroroSdkConfiguration configuration) {
        sdk = new QuaroroSdk(configuration, callbacks);
        // Returns after the first callback of any kind, so a test that expects a second event must
        // wait again.
        waitFor(() -> !callbacks.events.isEmpty());
        return sdk;
    }

    /**
     * Replaces the shadowed network info for one type, so the SDK sees the given state the next
     * time it queries ConnectivityManager.
     */
    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void connectsWithEveryInterfaceThenDisconnectsOnce() {
        connect(backend.configuration(activity, "alice", "alice-pw"));
        // Only "connected" so far; sign-in has also filled in the address and the app config from
        // the backend.
        assertEquals(Collections.singletonList("connected"), callbacks.events);
        assertEquals("alice@quaroro.test", sdk.getAddress());
        assertEquals("{\"theme\":\"plain\"}", sdk.getAppConfig());
        assertNotNull(sdk.getMessaging());
        assertNotNull(sdk.getPresence());
        assertNotNull(sdk.getContacts());
        assertNotNull(sdk.getGroupChat());
        assertNotNull(sdk.getWebrtc());
        // Disconnecting twice must still give a single "disconnected", and idleFor leaves time for
        // a second one to show up if it were sent.
        sdk.disconnect();
        sdk.disconnect();
        idleFor(200);
        assertEquals(Arrays.asList("connected", "disconnected"), callbacks.events);
    }

    @Test
    public void aNonPersistentConnectHasEveryInterfaceWhenConnectedFires() {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        configuration.setPersistent(false);
        List<Object> seen = new CopyOnWriteArrayList<>();
        // The interfaces are read inside onConnected itself, so the test checks that they already
        // exist when that callback fires.
        sdk = StubBackend.connect(configuration, new RecordingCallbacks() {
            @Override public void onConnected(QuaroroSdk connected) {
                seen.addAll(Arrays.asList(connected.getMessaging(), connected.getPresence(), connected.getContacts(),
                        connected.getGroupChat(), connected.getWebrtc()));
                super.onConnected(connected);
            }
        });
        assertEquals(5, seen.size());
        assertFalse(seen.contains(null));
    }

    @Test
    public void aWrongPasswordFailsAndDisconnects() {
        connect(backend.configuration(activity, "alice", "wrong"));
        waitFor(() -> callbacks.events.size() == 2);
        assertEquals(Arrays.asList("authenticationFailure", "disconnected"), callbacks.events);
        // A password failure carries no interactive URL, unlike the OAuth failure tested at the
        // end.
        assertNull(callbacks.failure.getInteractiveUrl());
        assertNull(sdk.getAddress());
    }

    @Test
    public void aWrongApiKeyFails() {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        configuration.setApiKey("other");
        connect(configuration);
        waitFor(() -> callbacks.events.size() == 2);
        // An API key the backend rejects fails the same way a wrong password does.
        assertEquals(Arrays.asList("authenticationFailure", "disconnected"), callbacks.events);
    }

    @Test
    public void anInstanceThatNeverStartedHasNoInterfacesAndStillDisconnects() {
        // The third argument false builds an instance that never starts connecting; its disconnect
        // is asserted with no wait, so it reports at once.
        sdk = new QuaroroSdk(backend.configuration(activity, "alice", "alice-pw"), callbacks, false);
        assertNull(sdk.getMessaging());
        assertNull(sdk.getGroupChat());
        assertNull(sdk.getContacts());
        assertNull(sdk.getWebrtc());
        assertNull(sdk.getPresence());
        sdk.disconnect();
        assertEquals(Collections.singletonList("disconnected"), callbacks.events);
    }

    @Test
    public void aServerThatCannotBeReachedFailsAndDisconnects() throws Exception {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        // Port 0 gets a free port from the system, and closing the socket before connecting leaves
        // nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            configuration.setBaseUrl("ws://127.0.0.1:" + closed.getLocalPort());
        }
        connect(configuration);
        waitFor(() -> callbacks.events.size() == 2);
        // Waits further to show that no event follows the disconnect.
        idleFor(200);
        assertEquals(Arrays.asList("authenticationFailure", "disconnected"), callbacks.events);
    }

    @Test
    public void anInterfaceConfiguredOfflineConnectsOnceTheNetworkReturns() throws Exception {
        // Run before any NetworkInterface is built; WebsocketHandler.close at the end undoes the
        // initialise.
        NDK.checkInterfaceVersion();
        WebsocketHandler.initialise(activity);
        List<String> seen = new CopyOnWriteArrayList<>();
        NetworkInterface messaging = new NetworkInterface();
        // Status NONE keeps configureNetworking from opening the socket; only the change to WIFI
        // below connects it.
        messaging.setNetworkStatus(QuaroroSdk.NetworkStatus.NONE);
        // A second sign-in over raw WAMP supplies the access token for the interface's
        // configuration.
        String token = new ServerUser(backend, "bob", "bob-pw").accessToken;
        messaging.configureNetworking(backend.configuration(activity, "bob", "bob-pw"), new JSONObject().put("accessToken", token),
                "http://sdk.quaroro.com/messaging/v1.3/", true, backend.baseUrl() + "/messaging",
                "http://127.0.0.1:" + backend.port + "/messaging", new NetworkInterfaceCallbacks() {
                    @Override public void onWampConnected() { seen.add("connected"); }
                    @Override public void onWampDisconnected() { seen.add("disconnected"); }
                    @Override public void onReady() { seen.add("ready"); }
                    @Override public void onError() { seen.add("error"); }
                });
        messaging.networkStatusChange(QuaroroSdk.NetworkStatus.WIFI);
        waitFor(() -> seen.contains("connected"));
        idleFor(200);
        // Ready comes before connected, and idleFor shows that nothing else follows.
        assertEquals(Arrays.asList("ready", "connected"), seen);

        // A request without a body goes over the connected socket as well.
        messaging.sendRequestToPath("getMessages", null, "GET", new NetworkCallbacks() {
            // Success and error both record "answered": the test checks only that a reply comes
            // back.
            @Override public void onSendSuccess(Object result) { seen.add("answered"); }
            @Override public void onSendError(String code, String description) { seen.add("answered"); }
        });
        waitFor(() -> seen.contains("answered"));
        messaging.disconnect();

        // An interface with a base URI but no socket endpoints stays on REST when the network changes.
        NetworkInterface restOnly = new NetworkInterface();
        // A null socket endpoint and null callbacks leave only the REST base URI.
        restOnly.configureNetworking(backend.configuration(activity, "bob", "bob-pw"), new JSONObject(),
                "http://sdk.quaroro.com/messaging/v1.3/", true, null, "http://127.0.0.1:" + backend.port + "/messaging", null);
        // The change still reports true, yet no WAMP connection is created.
        assertTrue(restOnly.networkStatusChange(QuaroroSdk.NetworkStatus.WIFI));
        assertNull(restOnly.getWamp());
        WebsocketHandler.close();
    }

    @Test
    public void noUsableNetworkIsReportedThenDisconnects() {
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        connect(backend.configuration(activity, "alice", "alice-pw"));
        assertEquals(Arrays.asList("noUsableInternet", "disconnected"), callbacks.events);
    }

    @Test
    public void mobileDataThatIsNotAllowedIsNoUsableNetwork() {
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        // Only mobile is up, and disallowing mobile data gives the same outcome as no network at
        // all.
        configuration.setAllowMobileData(false);
        connect(configuration);
        assertEquals(Arrays.asList("noUsableInternet", "disconnected"), callbacks.events);
    }

    @Test
    public void aNetworkChangeReachesTheApp() {
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        connect(backend.configuration(activity, "alice", "alice-pw"));
        // Wi-Fi comes up only after connecting over mobile; the broadcast is what makes the SDK
        // check the network again.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        activity.getApplicationContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> callbacks.status == QuaroroSdk.NetworkStatus.WIFI);
        assertEquals(QuaroroSdk.NetworkStatus.WIFI, sdk.getNetworkStatus());
    }

    @Test
    public void anonymousSignInGetsAFreshAddress() {
        // Anonymous sign-in takes no user name or password; the backend assigns a numbered
        // address.
        QuaroroSdkConfiguration configuration = backend.configuration(activity, null, null);
        configuration.setAnonymous(true);
        connect(configuration);
        assertEquals(Collections.singletonList("connected"), callbacks.events);
        assertTrue(sdk.getAddress(), sdk.getAddress().matches("anonymous-\\d+@quaroro.test"));
    }

    @Test
    public void afterTheTtlEveryInterfaceTakesTheRefreshedToken() throws Exception {
        // A separate backend started with "--ttl 1" makes tokens expire during the test, and its
        // log shows each interface being given the refreshed token.
        try (StubBackend shortLived = new StubBackend("--ttl", "1")) {
            connect(shortLived.configuration(activity, "bob", "bob-pw"));
            assertEquals(Collections.singletonList("connected"), callbacks.events);
            waitFor(() -> shortLived.log.contains("setAccessToken /messaging bob@quaroro.test refreshed")
                    && shortLived.log.contains("setAccessToken /presence bob@quaroro.test refreshed"));
            idleFor(300);
            // A refresh must not reach the app as another connect or as a disconnect.
            assertEquals(Collections.singletonList("connected"), callbacks.events);
            sdk.disconnect();
        }
    }

    @Test
    public void oauthSignsInThroughTheImmediateUrl() throws Exception {
        // Offering only X-QUARORO-OAUTH forces the OAuth path, so no password is configured.
        try (StubBackend oauthOnly = new StubBackend("--mechanisms", "X-QUARORO-OAUTH")) {
            connect(oauthOnly.configuration(activity, "carol", null));
            assertEquals(Collections.singletonList("connected"), callbacks.events);
            assertEquals("carol@quaroro.test", sdk.getAddress());
            sdk.disconnect();
        }
    }

    @Test
    public void oauthForAnUnknownUserFailsWithTheInteractiveUrl() throws Exception {
        try (StubBackend oauthOnly = new StubBackend("--mechanisms", "X-QUARORO-OAUTH")) {
            connect(oauthOnly.configuration(activity, "mallory", null));
            waitFor(() -> callbacks.events.size() == 2);
            assertEquals(Arrays.asList("authenticationFailure", "disconnected"), callbacks.events);
            // The failure hands the app the backend's interactive login URL for the user it did
            // not know.
            assertEquals("http://127.0.0.1:" + oauthOnly.port + "/oauth/login?user=mallory", callbacks.failure.getInteractiveUrl());
        }
    }
}
