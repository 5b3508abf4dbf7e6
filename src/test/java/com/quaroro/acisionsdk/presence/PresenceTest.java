/*
 * Robolectric tests that drive the SDK's presence API against a shared stub backend with two
 * server-side users: alice is signed in through the SDK, and bob's presentity is written through
 * plain REST calls. Each test connects alice with connect, issues asynchronous presence calls, and
 * reads each outcome with next, which takes queued callback results oldest first. Pushed
 * presentities from subscriptions land in events as "user status" strings. Backend log positions
 * are recorded before an action, so assertions only scan lines written after that point. The
 * @After hook disconnects whichever SDK the test opened.
 */
package com.quaroro.acisionsdk.presence;

import static com.quaroro.acisionsdk.StubBackend.idleFor;
import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.RecordingCallbacks;
import com.quaroro.acisionsdk.ServerUser;
import com.quaroro.acisionsdk.StubBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private StubBackend backend;
    private Activity activity;
    private QuaroroSdk sdk;
    private Presence presence;
    private ServerUser alice;
    private ServerUser bob;
    /**
     * Callbacks may append from another thread while the test thread polls and removes, so a
     * copy-on-write list is used for both result and event lists.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Queues "ok" on success or the error string on failure, so a test compares next() with "ok"
     * or with an error name such as "ResourceNotFound".
     */
    private final PresenceGenericCallbacks generic = new PresenceGenericCallbacks() {
        @Override public void onSuccess(Presence p) { results.add("ok"); }
        @Override public void onError(Presence p, String error, String body) { results.add(error); }
    };

    @Before
    public void start() throws Exception {
        backend = StubBackend.shared();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alice = new ServerUser(backend, "alice", "alice-pw");
        bob = new ServerUser(backend, "bob", "bob-pw");
    }

    @After
    public void stop() {
        // sdk stays null if a test fails before connect, and the guard keeps that failure from
        // being hidden by a NullPointerException.
        if (sdk != null) sdk.disconnect();
    }

    /**
     * The persistent flag must be set before connecting; with false,
     * subscriptionsNeedPersistenceAndArguments expects callbacks and subscriptions to throw
     * IllegalStateException.
     */
    private void connect(boolean persistent) {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        configuration.setPersistent(persistent);
        sdk = StubBackend.connect(configuration, new RecordingCallbacks());
        presence = sdk.getPresence();
    }

    /**
     * Blocks until some callback has queued a value, then removes the oldest, so each call pairs
     * with one earlier request in the order the callbacks arrived.
     */
    private Object next() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Creates a private group for alice, reads group_id from the reply and adds member to it; the
     * id lets tests address the group by label or by id.
     */
    private String group(String label, String member) throws Exception {
        String id = ((JSONObject) alice.rest("POST", "contacts/groups", new JSONObject().put("label", label).put("type", "private"))).getString("group_id");
        alice.rest("POST", "contacts/groups/" + id + "/addcontacts", new JSONArray().put(new JSONObject().put("address", member)));
        return id;
    }

    private void bobSets(String status) throws Exception {
        bob.rest("POST", "presence/setPresentity", new JSONObject().put("user", bob.address).put("device", "phone")
                .put("fields", new JSONObject().put("status", status)));
    }

    private final PresenceGetPresentitiesCallbacks found = new PresenceGetPresentitiesCallbacks() {
        @Override public void onSuccess(Presence p, List<Presentity> presentities) {
            List<String> out = new ArrayList<>();
            for (Presentity e : presentities) out.add(e.getUser() + " " + e.getDevice() + " " + e.getFields());
            results.add(out);
        }
        @Override public void onError(Presence p, String error, String body) { results.add(error); }
    };

    @Test
    public void theSixGettersFindPresentitiesByUserGroupAndGroupId() throws Exception {
        // The nanoTime suffix keeps the label unique because the backend is shared by all tests.
        String label = "watch-" + System.nanoTime();
        String id = group(label, "bob@quaroro.test");
        bobSets("busy");
        connect(true);
        String one = "[bob@quaroro.test null {status=busy}]";
        String perDevice = "[bob@quaroro.test bob@quaroro.test;device=phone {status=busy}]";
        presence.getPresentities(List.of("bob"), List.of("status"), found);
        assertEquals(one, next().toString());
        presence.getPresentitiesForGroups(List.of(label), null, found);
        assertEquals(one, next().toString());
        presence.getPresentitiesForGroupIds(List.of(id), null, found);
        assertEquals(one, next().toString());
        presence.getAllPresentities(List.of("bob@quaroro.test"), null, found);
        assertEquals(perDevice, next().toString());
        presence.getAllPresentitiesForGroups(List.of(label), null, found);
        assertEquals(perDevice, next().toString());
        presence.getAllPresentitiesForGroupIds(List.of(id), null, found);
        assertEquals(perDevice, next().toString());
        // Asking only for a field bob never set still returns his entry, with an empty field map.
        presence.getPresentities(List.of("bob"), List.of("location"), found);
        assertEquals("[bob@quaroro.test null {}]", next().toString());
    }

    /**
     * Reads alice's fields as bob sees them over REST, independent of the SDK being tested.
     */
    private String seenByBob() throws Exception {
        JSONArray got = (JSONArray) bob.rest("POST", "presence/getPresentities", new JSONObject().put("users", new JSONArray().put("alice")));
        return got.getJSONObject(0).getJSONObject("fields").toString();
    }

    @Test
    public void theOwnPresentityIsSetRefreshedAutomaticallyAndDeleted() throws Exception {
        connect(true);
        int from = backend.log.size();
        presence.setOwnPresentity(Map.of("status", "online"), null, generic);
        assertEquals("ok", next());
        assertEquals("{\"status\":\"online\"}", seenByBob());
        // Waits for at least two refreshPresentity lines for alice after the set, so the SDK is
        // refreshing on its own.
        waitFor(() -> backend.log.stream().skip(from).filter(l -> l.startsWith("refreshPresentity alice@quaroro.test")).count() >= 2);
        presence.refreshOwnPresentity(Map.of("mood", "calm"), new PresenceSetOptions(60, true), generic);
        assertEquals("ok", next());
        // The refresh merges mood into the stored fields; status from the earlier set is kept.
        assertEquals("{\"mood\":\"calm\",\"status\":\"online\"}", seenByBob());
        presence.deleteOwnPresentity(generic);
        assertEquals("ok", next());
        assertEquals("{}", seenByBob());
        int after = backend.log.size();
        // After deletion, 1.5 s of idling must add no refresh line, so deleting stops the
        // automatic refresh.
        idleFor(1500);
        assertEquals(0, backend.log.stream().skip(after).filter(l -> l.startsWith("refreshPresentity alice@quaroro.test")).count());
    }

    private void watch() {
        // Records each pushed presentity as "user status"; the subscription tests wait on these
        // strings.
        presence.setCallbacks(new PresenceCallbacks() {
            @Override public void onPresentity(Presence p, List<Presentity> presentities) {
                for (Presentity e : presentities) events.add(e.getUser() + " " + e.getFields().get("status"));
            }
        });
    }

    @Test
    public void subscriptionsDeliverChangesUntilUnsubscribed() throws Exception {
        String label = "subs-" + System.nanoTime();
        String id = group(label, "bob@quaroro.test");
        connect(true);
        watch();
        presence.subscribe(List.of("bob"), null, generic);
        assertEquals("ok", next());
        // Bob changes status only after the subscribe result has arrived, so the change falls
        // inside the subscription.
        bobSets("away");
        waitFor(() -> events.contains("bob@quaroro.test away"));
        presence.unsubscribe(List.of("bob"), generic);
        assertEquals("ok", next());
        presence.subscribeToGroups(List.of(label), List.of("status"), generic);
        assertEquals("ok", next());
        bobSets("lunch");
        waitFor(() -> events.contains("bob@quaroro.test lunch"));
        presence.unsubscribeFromGroups(List.of(label), generic);
        assertEquals("ok", next());
        presence.subscribeToGroupIds(List.of(id), null, generic);
        assertEquals("ok", next());
        bobSets("back");
        waitFor(() -> events.contains("bob@quaroro.test back"));
        presence.unsubscribeFromGroupIds(List.of(id), generic);
        assertEquals("ok", next());
        // After the last unsubscribe, events is emptied and 500 ms pass with a new status; any
        // event would show a subscription still active.
        events.clear();
        bobSets("gone");
        idleFor(500);
        assertEquals(List.of(), events);
    }

    /**
     * Sets the shadowed Wi-Fi state, removes mobile, and broadcasts a connectivity change so the
     * SDK sees the network drop or return.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.getApplicationContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Test
    public void groupIdSubscriptionsAreReplayedAfterAReconnect() throws Exception {
        String id = group("replay-" + System.nanoTime(), "bob@quaroro.test");
        connect(true);
        watch();
        presence.subscribeToGroupIds(List.of(id), null, generic);
        assertEquals("ok", next());
        int from = backend.log.size();
        network(false);
        idleFor(300);
        network(true);
        // A fresh "subscribed" line for alice after the network returns shows the group-id
        // subscription was sent again without a new call.
        backend.waitForLogFrom(from, "subscribed alice@quaroro.test http://sdk.quaroro.com/presence");
        idleFor(300);
        bobSets("replayed");
        waitFor(() -> events.contains("bob@quaroro.test replayed"));
    }

    @Test
    public void recordingMarksWhatIsSetAndDeleted() throws Exception {
        connect(true);
        // With recording on, the backend logs the set fields and later the deletion; the second
        // wait starts from a new offset so the first line can't match it.
        presence.setRecording(true);
        assertTrue(presence.isRecording());
        presence.setOwnPresentity(Map.of("status", "recorded"), new PresenceSetOptions(null, false), generic);
        assertEquals("ok", next());
        backend.waitForLog("presence recorded alice@quaroro.test {\"status\":\"recorded\"}");
        int from = backend.log.size();
        presence.deleteOwnPresentity(generic);
        assertEquals("ok", next());
        backend.waitForLogFrom(from, "presence recorded alice@quaroro.test deleted");
    }

    @Test
    public void subscriptionsNeedPersistenceAndArguments() {
        connect(false);
        try {
            presence.setCallbacks(new PresenceCallbacks());
            throw new AssertionError("callbacks need a persistent connection");
        } catch (IllegalStateException expected) {
        }
        try {
            presence.subscribe(List.of("bob"), null, generic);
            throw new AssertionError("subscriptions need a persistent connection");
        } catch (IllegalStateException expected) {
        }
        try {
            // An empty user list throws IllegalArgumentException at once, before any request is
            // sent.
            presence.getPresentities(List.of(), null, found);
            throw new AssertionError("an empty list is refused");
        } catch (IllegalArgumentException expected) {
        }
        // An unknown user is not an error: the reply holds its expanded address with no device and
        // empty fields.
        presence.getPresentities(List.of("nobody-known"), null, found);
        assertEquals("[nobody-known@quaroro.test null {}]", next().toString());
        // Deleting a presentity that was never set reports "ResourceNotFound" through onError.
        presence.deleteOwnPresentity(generic);
        assertEquals("ResourceNotFound", next());
    }
}
