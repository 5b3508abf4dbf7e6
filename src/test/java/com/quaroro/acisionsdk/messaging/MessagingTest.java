/*
 * Exercises the messaging API end to end against the stub backend under Robolectric. Alice
 * connects through the SDK, while a second account, bob, acts through direct REST and HTTP calls
 * and a polling inbox. Callback objects append their results to thread-safe lists, and helpers
 * such as lastAck and pollUntil block until the expected entry appears, so each test runs as a
 * strict sequence of act, wait, assert. The tests cover plain and group messages, recall, archive
 * queries, file transfers in both directions, conversation recording, network changes, push-driven
 * REST mode and a disabled interface.
 */
package com.quaroro.acisionsdk.messaging;

import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.RecordingCallbacks;
import com.quaroro.acisionsdk.ServerUser;
import com.quaroro.acisionsdk.StubBackend;
import com.quaroro.acisionsdk.messaging.impl.MessagingGcmReceiver;
import com.quaroro.acisionsdk.messaging.impl.MessagingGcmService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private StubBackend backend;
    private Activity activity;
    private QuaroroSdk sdk;
    private Messaging messaging;
    private ServerUser bob;
    /**
     * Send outcomes as strings such as "ack msg-3", "error Refused" or "progress 500/1000";
     * lastAck reads this list and clears it. A CopyOnWriteArrayList lets entries be appended while
     * the test thread streams over it without a ConcurrentModificationException.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Messages and file offers delivered to alice's receive callbacks, kept in arrival order.
     */
    private final List<MessagingReceivedMessage> received = new CopyOnWriteArrayList<>();
    private final List<MessagingReceivedFileDetails> offers = new CopyOnWriteArrayList<>();

    /**
     * Turns each send outcome into one log line. The ack line carries the message id, which tests
     * strip with substring(4) and then use to recall, tag or look up that message.
     */
    private final MessagingSendCallbacks sendCallbacks = new MessagingSendCallbacks() {
        @Override public void onMessagingAcknowledged(Messaging m, String msgId) { log.add("ack " + msgId); }
        @Override public void onMessagingError(Messaging m, String code, String message) { log.add("error " + code); }
        @Override public void onMessagingFileUploadProgress(Messaging m, Integer total, Integer sent) { log.add("progress " + sent + "/" + total); }
    };

    private final MessagingReceiveCallbacks receiveCallbacks = new MessagingReceiveCallbacks() {
        @Override public void onMessageReceived(Messaging m, MessagingReceivedMessage message) { received.add(message); }
        @Override public void onFileAvailable(Messaging m, MessagingReceivedFileDetails details) { offers.add(details); }
    };

    @Before
    public void start() throws Exception {
        // The backend comes from shared(). The tests treat its data as possibly left over from
        // other tests, so they use nanoTime suffixes and at-least counts.
        backend = StubBackend.shared();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bob = new ServerUser(backend, "bob", "bob-pw");
        // Polls bob once and ignores the result, so messages already waiting for him are not
        // counted by a later pollUntil.
        bob.poll();
    }

    @After
    public void stop() {
        // sdk stays null when a test fails before connecting, so the disconnect is skipped in that
        // case.
        if (sdk != null) sdk.disconnect();
    }

    private void connect(QuaroroSdkConfiguration configuration) {
        sdk = StubBackend.connect(configuration, new RecordingCallbacks());
        messaging = sdk.getMessaging();
    }

    private void connectAlice() {
        connect(backend.configuration(activity, "alice", "alice-pw"));
        // The log size is taken before setCallbacks, so waitForLogFrom only matches a subscription
        // line written by this connection and not one left by an earlier test.
        int from = backend.log.size();
        assertTrue(messaging.setCallbacks(receiveCallbacks));
        backend.waitForLogFrom(from, "subscribed alice@quaroro.test " + "http://sdk.quaroro.com/messaging/v1.3/message?device=");
    }

    /**
     * Blocks until at least one "ack " or "error " line exists, returns the latest such line and
     * clears the whole log, progress lines included, so the next call waits for a fresh outcome.
     * For example, the log ["progress 1000/1000", "ack msg-5"] returns "ack msg-5", and
     * substring(4) of that gives the id "msg-5".
     */
    private String lastAck() {
        waitFor(() -> log.stream().anyMatch(l -> l.startsWith("ack ") || l.startsWith("error ")));
        String last = log.stream().filter(l -> l.startsWith("ack ") || l.startsWith("error ")).reduce((a, b) -> b).get();
        log.clear();
        return last;
    }

    /**
     * Gathers bob's messages over repeated polls 20 ms apart for at most 10 seconds, then asserts
     * the exact count, with the collected JSON as the failure message. Too many messages fail just
     * as too few do. For example, pollUntil(3) stops after two polls that return 2 and then 1
     * item.
     */
    private JSONArray pollUntil(int count) throws Exception {
        JSONArray all = new JSONArray();
        long deadline = System.currentTimeMillis() + 10000;
        while (all.length() < count && System.currentTimeMillis() < deadline) {
            JSONArray page = bob.poll();
            for (int i = 0; i < page.length(); i++) all.put(page.get(i));
            StubBackend.idleFor(20);
        }
        assertEquals(all.toString(), count, all.length());
        return all;
    }

    /**
     * Bob sends through the REST endpoint rather than the SDK, asking for all three delivery
     * modes.
     */
    private JSONObject bobSends(String to, String content) throws Exception {
        return (JSONObject) bob.rest("POST", "messaging/sendMessage", new JSONObject().put("from", bob.address)
                .put("to", new JSONArray().put(to)).put("content", content).put("delivery_modes", new JSONArray().put("immediate").put("push").put("offline")));
    }

    @Test
    public void messagesTravelBothWaysWithTheirOptions() throws Exception {
        connectAlice();
        bobSends("alice@quaroro.test", "hi alice");
        waitFor(() -> received.size() == 1);
        assertEquals("hi alice", received.get(0).getContent());
        assertEquals("bob@quaroro.test", received.get(0).getFrom());

        // Subject, content type and data are read back from bob's copy of the message below; TTL
        // and delivery mode are only sent.
        MessagingSendOptions options = new MessagingSendOptions();
        options.setSubject("greeting");
        options.setContentType("text/x-test");
        options.setData(Collections.singletonMap("mood", "good"));
        options.setTTL(60);
        options.setDeliveryModes(new MessagingOptions.DeliveryModes[]{MessagingOptions.DeliveryModes.OFFLINE});
        messaging.sendToDestination("bob", "hi bob", options, sendCallbacks);
        assertTrue(lastAck().startsWith("ack msg-"));
        JSONObject got = pollUntil(1).getJSONObject(0);
        assertEquals("hi bob", got.getString("content"));
        assertEquals("greeting", got.getString("subject"));
        assertEquals("text/x-test", got.getString("contentType"));
        assertEquals("good", got.getJSONObject("data").getString("mood"));
        assertEquals("alice@quaroro.test", got.getString("from"));
    }

    @Test
    public void groupsAndGroupIdsReachTheirMembers() throws Exception {
        ServerUser alice = new ServerUser(backend, "alice", "alice-pw");
        // The nanoTime suffix keeps the label distinct on each run. sendToGroup takes the group's
        // name fetched from its details, while sendToGroupId takes the id.
        String groupId = ((JSONObject) alice.rest("POST", "contacts/groups", new JSONObject().put("label", "mates-" + System.nanoTime()).put("type", "private"))).getString("group_id");
        alice.rest("POST", "contacts/groups/" + groupId + "/addcontacts", new JSONArray().put(new JSONObject().put("address", "bob@quaroro.test")));
        String name = ((JSONObject) alice.rest("GET", "contacts/groups/" + groupId + "/details", null)).getString("name");
        connectAlice();
        messaging.sendToGroup(name, "to the group", null, sendCallbacks);
        assertTrue(lastAck().startsWith("ack "));
        messaging.sendToGroupId(groupId, "to the group id", null, sendCallbacks);
        assertTrue(lastAck().startsWith("ack "));
        // Carol also gets a copy, but this send adds only one message to bob's inbox, which makes
        // three in total.
        messaging.sendToDestinations(List.of("bob", "carol"), "to both", null, sendCallbacks);
        assertTrue(lastAck().startsWith("ack "));
        JSONArray got = pollUntil(3);
        // Index 1 holds the second send, so the assertion expects bob's messages in send order.
        assertEquals("to the group id", got.getJSONObject(1).getString("content"));
    }

    @Test
    public void anUnknownRecipientIsRefused() {
        connectAlice();
        messaging.sendToDestination("nobody", "hello?", null, sendCallbacks);
        // An unknown user and an unknown group both come back through onMessagingError with the
        // code NetworkError.
        assertEquals("error NetworkError", lastAck());
        messaging.sendToGroup("no-such-group", "hello?", null, sendCallbacks);
        assertEquals("error NetworkError", lastAck());
    }

    @Test
    public void recallTellsWhetherTheMessageWasRead() throws Exception {
        connectAlice();
        // A one-element array lets the anonymous callback store a result that the test thread
        // reads; null means no answer has arrived yet.
        final Boolean[] unread = new Boolean[1];
        MessagingRecallCallbacks recall = new MessagingRecallCallbacks() {
            @Override public void onResult(Messaging m, boolean wasUnread) { unread[0] = wasUnread; }
        };
        messaging.sendToDestination("bob", "take it back", null, sendCallbacks);
        String first = lastAck().substring(4);
        // The recall happens before bob polls, so it must report the message as unread, and his
        // inbox must then be empty.
        messaging.recallMessage(first, recall);
        waitFor(() -> unread[0] != null);
        assertTrue(unread[0]);
        assertEquals(0, bob.poll().length());

        messaging.sendToDestination("bob", "read this", null, sendCallbacks);
        String second = lastAck().substring(4);
        // Bob pulls the second message before the recall, so this recall must report it as read.
        pollUntil(1);
        // The slot is reset so that waitFor waits for the second recall's answer instead of seeing
        // the first.
        unread[0] = null;
        messaging.recallMessage(second, recall);
        waitFor(() -> unread[0] != null);
        assertFalse(unread[0]);
    }

    @Test
    public void theArchiveFindsMessagesByAllTagDateAndContactInPages() throws Exception {
        connectAlice();
        // The lower bound is one second in the past, so the date range covers all six sends.
        Date before = new Date(System.currentTimeMillis() - 1000);
        String contact = "dave";
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            messaging.sendToDestination(contact, "archived " + i, null, sendCallbacks);
            ids.add(lastAck().substring(4));
        }
        final List<Object> results = new CopyOnWriteArrayList<>();
        MessagingGenericCallbacks tagged = new MessagingGenericCallbacks() {
            @Override public void onSuccess(Messaging m) { results.add("tagged"); }
        };
        // Only the third message gets the tag "keep", so the tag query must return exactly that
        // message.
        messaging.setArchivedMessageTags(ids.get(2), new String[]{"keep"}, tagged);
        waitFor(() -> results.contains("tagged"));

        // Gathers every page and records each page's done flag; a query is finished once a true
        // flag appears.
        class Collect extends MessagingGetArchivedMessagesCallbacks {
            final List<MessagingReceivedArchivedMessage> messages = new CopyOnWriteArrayList<>();
            final List<Boolean> pages = new CopyOnWriteArrayList<>();
            @Override public void onResult(Messaging m, List<MessagingReceivedArchivedMessage> page, boolean done) {
                messages.addAll(page);
                pages.add(done);
            }
        }
        Collect byContact = new Collect();
        messaging.getArchivedMessagesByContact(contact, byContact);
        waitFor(() -> byContact.pages.contains(true));
        // The six messages to dave arrive as two pages, the first one not final, with the oldest
        // message first.
        assertEquals(List.of(false, true), byContact.pages);
        assertEquals(6, byContact.messages.size());
        assertEquals("archived 0", byContact.messages.get(0).getContent());

        Collect byTag = new Collect();
        messaging.getArchivedMessagesByTag("keep", byTag);
        waitFor(() -> byTag.pages.contains(true));
        assertEquals(1, byTag.messages.size());
        assertEquals(ids.get(2), byTag.messages.get(0).getMsgId());

        Collect byDate = new Collect();
        messaging.getArchivedMessagesByDate(before, new Date(System.currentTimeMillis() + 1000), byDate);
        waitFor(() -> byDate.pages.contains(true));
        // The check is at least six because the date window and the full archive may also hold
        // messages from other tests.
        assertTrue(byDate.messages.size() >= 6);

        Collect all = new Collect();
        messaging.getArchivedMessages(all);
        waitFor(() -> all.pages.contains(true));
        assertTrue(all.messages.size() >= 6);

        // Slot 0 receives a found message and slot 1 an error code.
        final Object[] one = new Object[2];
        MessagingGetArchivedMessageCallbacks single = new MessagingGetArchivedMessageCallbacks() {
            @Override public void onSuccess(Messaging m, MessagingReceivedArchivedMessage message) { one[0] = message; }
            @Override public void onError(Messaging m, String code, String message) { one[1] = code; }
        };
        messaging.getArchivedMessage(ids.get(2), single);
        waitFor(() -> one[0] != null);
        assertEquals(List.of("keep"), ((MessagingReceivedArchivedMessage) one[0]).getTags());
        // An id with no archived message must fail with ResourceNotFound.
        messaging.getArchivedMessage("msg-none", single);
        waitFor(() -> one[1] != null);
        assertEquals("ResourceNotFound", one[1]);
    }

    /**
     * Writes the text as UTF-8 to a file of the given name in the app cache directory.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Sends with content type text/plain and a note for the recipient; the third argument is null.
     */
    private MessagingFileSendDetails details(File f) {
        return new MessagingFileSendDetails(f, "text/plain", null, "a file for you");
    }

    /**
     * Transfer state changes reach bob as messages whose content is a JSON object with fields such
     * as state and serverId.
     */
    private JSONObject transferEvent(JSONArray messages, int i) throws Exception {
        return messages.getJSONObject(i).getJSONObject("content");
    }

    @Test
    public void aFileGoesToAnotherUserAndIsArchived() throws Exception {
        connectAlice();
        // Alice sends the file, bob receives a request event and accepts it, a ready event gives
        // him a download url, he fetches the bytes and then reports receivedFile.
        File f = file("report.txt", "x".repeat(1000));
        messaging.sendFileToDestination("bob", details(f), sendCallbacks);
        JSONObject request = transferEvent(pollUntil(1), 0);
        assertEquals("request", request.getString("state"));
        assertEquals("report.txt", request.getString("fileName"));
        String serverId = request.getString("serverId");
        bob.rest("POST", "messaging/acceptFile", new JSONObject().put("serverId", serverId).put("accept", true));
        JSONObject ready = transferEvent(pollUntil(1), 0);
        assertEquals("ready", ready.getString("state"));
        assertEquals("x".repeat(1000), new String(bob.http("GET", ready.getString("url"), null, false), StandardCharsets.UTF_8));
        bob.rest("POST", "messaging/receivedFile", new JSONObject().put("serverId", serverId));
        // lastAck is read only after the whole exchange; it drops any progress lines logged in the
        // meantime.
        assertTrue(lastAck().startsWith("ack "));

        final List<MessagingReceivedArchivedFileTransfer> transfers = new CopyOnWriteArrayList<>();
        messaging.getArchivedFileTransfers(new MessagingGetArchivedFileTransfersCallbacks() {
            @Override public void onResult(Messaging m, List<MessagingReceivedArchivedFileTransfer> page, boolean done) {
                transfers.addAll(page);
                // null is appended after the final page as an end marker; CopyOnWriteArrayList
                // accepts null, and the filter below skips it.
                if (done) transfers.add(null);
            }
        });
        waitFor(() -> transfers.contains(null));
        // The archived transfer id is the serverId from bob's request event.
        MessagingReceivedArchivedFileTransfer archived = transfers.stream().filter(t -> t != null && t.getFtId().equals(serverId)).findFirst().get();
        assertEquals("report.txt", archived.getFileName());
        // The nanoTime suffix gives a target name not used by an earlier run.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy-" + System.nanoTime());
        final File[] done = new File[1];
        messaging.retrieveArchivedFile(serverId, copy, new MessagingFileDownloadCallbacks() {
            @Override public void onMessagingFileDownloaded(Messaging m, MessagingReceivedFileDetails d, File file) { done[0] = file; }
        });
        waitFor(() -> done[0] != null);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aFileSentWithoutCallbacksStillGoes() throws Exception {
        connectAlice();
        // This overload takes no send callbacks, yet the request must still reach bob and the
        // transfer must reach the ready state.
        messaging.sendFileToDestination("bob", details(file("quiet.txt", "quiet")));
        String serverId = transferEvent(pollUntil(1), 0).getString("serverId");
        bob.rest("POST", "messaging/acceptFile", new JSONObject().put("serverId", serverId).put("accept", true));
        assertEquals("ready", transferEvent(pollUntil(1), 0).getString("state"));
    }

    @Test
    public void aRefusedFileIsReportedToTheSender() throws Exception {
        connectAlice();
        messaging.sendFileToDestination("bob", details(file("unwanted.txt", "no")), sendCallbacks);
        String serverId = transferEvent(pollUntil(1), 0).getString("serverId");
        bob.rest("POST", "messaging/acceptFile", new JSONObject().put("serverId", serverId).put("accept", false));
        // Bob's refusal reaches alice's onMessagingError with the code Refused.
        assertEquals("error Refused", lastAck());
    }

    /**
     * Bob allocates a transfer to alice over REST. The method returns its serverId once alice's
     * onFileAvailable has fired, so offers.get(0) is this offer.
     */
    private String bobOffers(String name, byte[] content) throws Exception {
        String serverId = ((JSONObject) bob.rest("POST", "messaging/allocateFile", new JSONObject().put("from", bob.address)
                .put("to", new JSONArray().put("alice@quaroro.test")).put("contentType", "text/plain").put("contentLength", content.length)
                .put("fileName", name).put("message", "take this"))).getString("serverId");
        waitFor(() -> !offers.isEmpty());
        return serverId;
    }

    @Test
    public void aFileFromAnotherUserIsAcceptedIntoADirectory() throws Exception {
        connectAlice();
        byte[] content = "downloaded bytes".getBytes(StandardCharsets.UTF_8);
        String serverId = bobOffers("notes-" + System.nanoTime() + ".txt", content);
        MessagingReceivedFileDetails offer = offers.get(0);
        assertEquals("take this", offer.getMessage());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "inbox-" + System.nanoTime());
        // mkdirs returns false if the directory already exists; the nanoTime suffix keeps the name
        // new.
        assertTrue(dir.mkdirs());
        final File[] got = new File[1];
        // Accepting sends bob an accept event with an upload url. Bob PUTs the bytes there and
        // calls sendFile, and alice then downloads the file into dir under the offered file name.
        offer.accept(messaging, dir, new MessagingFileDownloadCallbacks() {
            @Override public void onMessagingFileDownloaded(Messaging m, MessagingReceivedFileDetails d, File file) { got[0] = file; }
        });
        JSONObject accept = transferEvent(pollUntil(1), 0);
        assertTrue(accept.getBoolean("accept"));
        bob.http("PUT", accept.getString("url"), content, false);
        bob.rest("POST", "messaging/sendFile", new JSONObject().put("serverId", serverId));
        waitFor(() -> got[0] != null);
        assertEquals(new File(dir, offer.getFileName()), got[0]);
        assertArrayEquals(content, Files.readAllBytes(got[0].toPath()));
        // After the download, bob must see a downloaded state event.
        assertEquals("downloaded", transferEvent(pollUntil(1), 0).getString("state"));
        // The download has left no descriptor open on the file.
        Path path = got[0].toPath().toRealPath();
        // Each entry under /proc/self/fd is a symlink to a file this process holds open; none may
        // resolve to the downloaded file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between the listing and this read, which throws
                // IOException.
                assertFalse(Files.readSymbolicLink(fd.toPath()).equals(path));
            } catch (IOException closedMeanwhile) {
                // not a file this test looks for
            }
        }
    }

    @Test
    public void eitherSideMayAbortATransfer() throws Exception {
        connectAlice();
        bobOffers("aborted.txt", new byte[10]);
        // Alice, the receiver, aborts bob's offer, so the event bob gets has senderInitiated
        // false.
        offers.get(0).abort(messaging);
        JSONObject aborted = transferEvent(pollUntil(1), 0);
        assertEquals("aborted", aborted.getString("state"));
        assertFalse(aborted.getBoolean("senderInitiated"));

        messaging.sendFileToDestination("bob", details(file("abort-me.txt", "abc")), sendCallbacks);
        String serverId = transferEvent(pollUntil(1), 0).getString("serverId");
        // Bob, the receiver of alice's file, aborts with senderInitiated false; alice's send
        // callbacks must get the code Aborted.
        bob.rest("POST", "messaging/abortFile", new JSONObject().put("serverId", serverId).put("senderInitiated", false));
        assertEquals("error Aborted", lastAck());
    }

    @Test
    public void recordingAConversationRepeatsItsStartUntilStopped() {
        connectAlice();
        final List<String> results = new CopyOnWriteArrayList<>();
        MessagingGenericCallbacks callbacks = new MessagingGenericCallbacks() {
            @Override public void onSuccess(Messaging m) { results.add("ok"); }
            @Override public void onError(Messaging m, String code, String message) { results.add(code); }
        };
        // The backend logs this key for each start call. Counting before the start keeps entries
        // from earlier tests out of the threshold below.
        String key = "startRecording alice@quaroro.test|bob@quaroro.test|plans";
        int before = (int) backend.log.stream().filter(key::equals).count();
        messaging.startRecordingConversation("bob", "plans", callbacks);
        // At least three new start entries after one call mean the SDK repeats the start without
        // further calls.
        waitFor(() -> backend.log.stream().filter(key::equals).count() >= before + 3);
        messaging.stopRecordingConversation("bob", "plans", callbacks);
        backend.waitForLog("stopRecording alice@quaroro.test|bob@quaroro.test|plans");
        // A second stop after recording has ended is expected to fail. The first result must be ok
        // and the last NetworkError.
        messaging.stopRecordingConversation("bob", "plans", callbacks);
        waitFor(() -> results.size() >= 3);
        assertEquals("ok", results.get(0));
        assertEquals("NetworkError", results.get(results.size() - 1));
    }

    /**
     * Uses Robolectric shadows to mark mobile as disconnected and wifi as connected or not,
     * broadcasts a connectivity change, then waits until the SDK reports WIFI or NONE to match.
     */
    private void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        activity.getApplicationContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> sdk.getNetworkStatus() == (wifi ? QuaroroSdk.NetworkStatus.WIFI : QuaroroSdk.NetworkStatus.NONE));
    }

    @Test
    public void recordingRefreshesAgainAfterTheNetworkComesBack() {
        connectAlice();
        network(false);
        network(true);
        // The test keeps the messaging object from before the outage. Two start entries show that
        // the repeated start still runs after the network returns.
        waitFor(() -> sdk.getMessaging() != null);
        String key = "startRecording alice@quaroro.test|bob@quaroro.test|again";
        messaging.startRecordingConversation("bob", "again", null);
        waitFor(() -> backend.log.stream().filter(key::equals).count() >= 2);
        messaging.stopRecordingConversation("bob", "again", null);
    }

    @Test
    public void aPushBringsWaitingMessagesInRestMode() throws Exception {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        // With both persistence flags off, the test expects the SDK to register for GCM and to
        // fetch waiting messages only after a push.
        configuration.setPersistent(false);
        configuration.setPersistentInBackground(false);
        final List<Bundle> notifications = new CopyOnWriteArrayList<>();
        sdk = StubBackend.connect(configuration, new RecordingCallbacks() {
            @Override public boolean onNotification(QuaroroSdk s, Bundle data) {
                notifications.add(data);
                return true;
            }
        });
        messaging = sdk.getMessaging();
        assertTrue(messaging.setCallbacks(receiveCallbacks));
        backend.waitForLog("registered gcm-" + activity.getPackageName() + "-stub-project");
        bobSends("alice", "while you were away");
        backend.waitForLog("push gcm-" + activity.getPackageName() + "-stub-project New message");

        // Builds a GCM intent by hand and delivers it as an ordered broadcast to a
        // MessagingGcmReceiver registered here. Idling the main looper runs the receiver, which
        // must start MessagingGcmService.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm").putExtra("alert", "New message");
        activity.registerReceiver(new MessagingGcmReceiver(), new IntentFilter(gcm.getAction()));
        activity.sendOrderedBroadcast(gcm, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessagingGcmService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the service start, so the test builds the service and calls
        // onStart itself with start id 1.
        Robolectric.buildIntentService(MessagingGcmService.class, started).create().get().onStart(started, 1);
        waitFor(() -> received.size() == 1);
        assertEquals("New message", notifications.get(0).getString("alert"));
        assertEquals("while you were away", received.get(0).getContent());

        // A disconnected SDK hears no more pushes.
        sdk.disconnect();
        // After disconnect, this local broadcast must no longer reach onNotification, so the count
        // stays at one.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("GCM_MESSAGE_RECEIVED").putExtra("alert", "late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
    }

    @Test
    public void aDisabledInterfaceRefusesToSend() {
        QuaroroSdkConfiguration configuration = backend.configuration(activity, "alice", "alice-pw");
        configuration.setPersistent(false);
        // A non-persistent connection with SMS notification must refuse setCallbacks and fail
        // sends with DisabledError.
        configuration.setNotificationViaSMS(true);
        connect(configuration);
        assertFalse(messaging.setCallbacks(receiveCallbacks));
        messaging.sendToDestination("bob", "nope", null, sendCallbacks);
        assertEquals("error DisabledError", lastAck());
    }
}
