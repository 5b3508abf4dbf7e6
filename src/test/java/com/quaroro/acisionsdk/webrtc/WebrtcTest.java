/*
 * Robolectric tests for the SDK's WebRTC calling API, in which alice, connected in start, calls
 * her own address so one SDK acts as both caller and callee. register installs WebrtcCallbacks
 * that attach calleeCallbacks to each incoming session, collect the session in incoming, and wait
 * for the first registration outcome. call and connected build on that to place a call and then
 * answer it. Every session callback appends "<name> <event>" to the shared events list, and tests
 * block with waitFor on those strings. Tests needing a different callee replace calleeCallbacks
 * before register, because it is read when each session arrives.
 */
package com.quaroro.acisionsdk.webrtc;

import static com.quaroro.acisionsdk.StubBackend.idleFor;
import static com.quaroro.acisionsdk.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.RecordingCallbacks;
import com.quaroro.acisionsdk.StubBackend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebrtcTest {

    private StubBackend backend;
    private Activity activity;
    private QuaroroSdk sdk;
    private Webrtc webrtc;
    /**
     * Gets "registered" or "failed" from the registration callbacks; tests check the first entry
     * or the full sequence.
     */
    private final List<String> registration = new CopyOnWriteArrayList<>();
    private final List<WebrtcSession> incoming = new CopyOnWriteArrayList<>();

    /** Records a session's events as "<name> <event>". */
    class Recorder extends WebrtcSessionCallbacks {
        final String name;
        final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        @Override public void onConnecting() { events.add(name + " connecting"); }
        @Override public void onProvisional() { events.add(name + " provisional"); }
        @Override public void onConnected() { events.add(name + " connected"); }
        @Override public void onClose(int status) { events.add(name + " close " + status); }
        @Override public void onError(String error) { events.add(name + " error " + error); }
        @Override public void onHold() { events.add(name + " hold"); }
        @Override public void onResume() { events.add(name + " resume"); }
        @Override public void onDTMFComplete() { events.add(name + " dtmf"); }
        @Override public void onRenegotiateResponse(boolean accepted) { events.add(name + " renegotiated " + accepted); }
        @Override public void onRenegotiateComplete() { events.add(name + " renegotiateComplete"); }
        /**
         * Sizes are cast to int before logging, so a 640.0 by 480.0 frame is recorded as "local
         * 640x480".
         */
        @Override public void onLocalVideoResize(float w, float h) { events.add(name + " local " + (int) w + "x" + (int) h); }
        @Override public void onRemoteVideoResize(float w, float h) { events.add(name + " remote " + (int) w + "x" + (int) h); }
    }

    /** A callee that answers renegotiation requests with the given action. */
    class Answering extends Recorder {
        /**
         * Answering writes to the test's shared events list, logs the request's headers and isSafe
         * flag, then hands the request to answer, which accepts, accepts with a stream
         * configuration, or rejects.
         */
        final java.util.function.Consumer<WebrtcRenegotiateRequest> answer;

        Answering(java.util.function.Consumer<WebrtcRenegotiateRequest> answer) {
            super("callee", WebrtcTest.this.events);
            this.answer = answer;
        }

        @Override public void onRenegotiateRequest(WebrtcRenegotiateRequest request) {
            events.add("callee request " + request.getCustomHeaders() + " safe=" + request.isSafe());
            answer.accept(request);
        }
    }

    /**
     * Field initializers run in textual order, so this list exists before the default Recorder is
     * built for calleeCallbacks below.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        backend = StubBackend.shared();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = StubBackend.connect(backend.configuration(activity, "alice", "alice-pw"), new RecordingCallbacks());
        webrtc = sdk.getWebrtc();
    }

    @After
    public void stop() {
        // Several tests reassign sdk, so this disconnects whichever connection is current.
        sdk.disconnect();
    }

    /**
     * Left non-final so tests can swap in a handler with renegotiation or transfer behaviour
     * before register.
     */
    private WebrtcSessionCallbacks calleeCallbacks = new Recorder("callee", events);

    private void register() {
        webrtc.setCallbacks(new WebrtcCallbacks() {
            @Override public void onIncomingSession(WebrtcSession session) {
                session.setCallbacks(calleeCallbacks);
                incoming.add(session);
            }
            @Override public void onRegistered() { registration.add("registered"); }
            @Override public void onRegistrationFailed() { registration.add("failed"); }
        });
        // Waits only for the first outcome and requires it to be a successful registration.
        waitFor(() -> !registration.isEmpty());
        assertEquals("registered", registration.get(0));
    }

    private WebrtcSession call(WebrtcOptions options) {
        // The size snapshot lets the wait detect this call's session rather than one left from an
        // earlier call in the same test.
        int before = incoming.size();
        WebrtcSession caller = webrtc.connectTo("alice", new Recorder("caller", events), options);
        waitFor(() -> incoming.size() > before);
        return caller;
    }

    private WebrtcSession connected(WebrtcOptions options) {
        WebrtcSession caller = call(options);
        // Answers the most recent incoming session, which is the one call just produced.
        incoming.get(incoming.size() - 1).accept();
        waitFor(() -> events.contains("caller connected") && events.contains("callee connected"));
        return caller;
    }

    /**
     * Turns both video directions off and keeps the default audio; the callee test checks that
     * audio in stays true.
     */
    private static WebrtcStreamConfiguration audioOnly() {
        WebrtcStreamConfiguration config = new WebrtcStreamConfiguration();
        config.setVideoIn(false);
        config.setVideoOut(false);
        return config;
    }

    @Test
    public void aCallIsPlacedAnsweredAndClosed() {
        register();
        WebrtcSession caller = call(new WebrtcOptions());
        WebrtcSession callee = incoming.get(0);
        assertTrue(callee.isInbound());
        assertEquals("alice@quaroro.test", callee.getAddress());
        waitFor(() -> events.contains("caller provisional"));
        callee.accept();
        waitFor(() -> events.contains("caller connected") && events.contains("callee connected"));
        caller.close(200);
        waitFor(() -> events.stream().filter(e -> e.contains(" close ")).count() == 2);
        // Only the first two events have a fixed order, both from the caller; later events from
        // the two sides may interleave.
        assertEquals(events.toString(), List.of("caller connecting", "caller provisional"), events.subList(0, 2));
    }

    @Test
    public void anonymousUsersCannotRegister() throws Exception {
        sdk.disconnect();
        // An anonymous configuration with null credentials must end in a single "failed"
        // registration outcome.
        com.quaroro.acisionsdk.QuaroroSdkConfiguration configuration = backend.configuration(activity, null, null);
        configuration.setAnonymous(true);
        sdk = StubBackend.connect(configuration, new RecordingCallbacks());
        webrtc = sdk.getWebrtc();
        webrtc.setCallbacks(new WebrtcCallbacks() {
            @Override public void onIncomingSession(WebrtcSession session) { }
            @Override public void onRegistered() { registration.add("registered"); }
            @Override public void onRegistrationFailed() { registration.add("failed"); }
        });
        waitFor(() -> !registration.isEmpty());
        assertEquals(List.of("failed"), registration);
    }

    @Test
    public void aCallToAnUnregisteredAddressEndsWith404() {
        // No one has registered bob, so the call ends with close status 404 instead of an error
        // callback.
        webrtc.connectTo("bob", new Recorder("caller", events), new WebrtcOptions());
        waitFor(() -> events.contains("caller close 404"));
    }

    @Test
    public void theCalleeChoosesItsStreamsOrRefusesTheCall() {
        register();
        WebrtcSession caller = call(new WebrtcOptions());
        // Accepting with audio only also turns off the caller's video in, which is why the test
        // waits on the caller's configuration.
        incoming.get(0).accept(audioOnly());
        waitFor(() -> events.contains("caller connected") && events.contains("callee connected"));
        waitFor(() -> !caller.getStreamConfiguration().getVideoIn());
        assertTrue(caller.getStreamConfiguration().getAudioIn());
        assertFalse(incoming.get(0).getStreamConfiguration().getVideoOut());
        incoming.get(0).close(200);
        waitFor(() -> events.contains("caller close 200") && events.contains("callee close 200"));

        events.clear();
        // These audio-only options are passed to accept, not to the call, so the callee's video in
        // is off; index 1 is used because incoming keeps the first session.
        WebrtcOptions options = new WebrtcOptions();
        options.setStreamConfiguration(audioOnly());
        call(new WebrtcOptions());
        incoming.get(1).accept(options);
        waitFor(() -> events.contains("caller connected"));
        assertFalse(incoming.get(1).getStreamConfiguration().getVideoIn());

        events.clear();
        call(new WebrtcOptions());
        // Rejecting with 486 closes the caller with that status, and the caller never reports
        // connected.
        incoming.get(2).reject(486);
        waitFor(() -> events.contains("caller close 486"));
        assertFalse(events.contains("caller connected"));
    }

    @Test
    public void aRenegotiationIsAcceptedOrRefusedByTheFarEnd() {
        // Set before register so the incoming session gets this accepting handler.
        calleeCallbacks = new Answering(request -> request.accept());
        register();
        WebrtcSession caller = connected(new WebrtcOptions());
        assertTrue(caller.renegotiate(audioOnly(), Map.of("Topic", "budget")));
        waitFor(() -> events.contains("caller renegotiated true"));
        // The far end sees the custom header, and this change of streams with a header arrives
        // with safe=false.
        assertTrue(events.toString(), events.contains("callee request {Topic=budget} safe=false"));
        waitFor(() -> !caller.getStreamConfiguration().getVideoOut());

        ((Answering) calleeCallbacks).events.clear();
        // With calleeCallbacks null, the live callee is given new handlers directly through
        // setCallbacks.
        calleeCallbacks = null;
        WebrtcSession callee = incoming.get(0);
        callee.setCallbacks(new Answering(request -> request.reject()));
        WebrtcStreamConfiguration full = new WebrtcStreamConfiguration();
        // renegotiate returns true when the request is sent; the refusal arrives later as
        // "renegotiated false".
        assertTrue(caller.renegotiate(full, null));
        waitFor(() -> events.contains("caller renegotiated false"));

        // Accepting with audio only answers the full request with less, so the callee ends with
        // video out off.
        callee.setCallbacks(new Answering(request -> request.accept(audioOnly())));
        assertTrue(caller.renegotiate(full, null));
        waitFor(() -> events.contains("caller renegotiated true"));
        waitFor(() -> !callee.getStreamConfiguration().getVideoOut());
    }

    @Test
    public void withoutAHandlerSafeChangesAreAcceptedAndUnsafeOnesRefused() {
        register();
        connected(new WebrtcOptions());
        WebrtcSession callee = incoming.get(0);
        WebrtcStreamConfiguration noVideoOut = new WebrtcStreamConfiguration();
        noVideoOut.setVideoOut(false);
        // The default Recorder has no renegotiation handler; dropping video out with no headers is
        // accepted, while a full configuration with a custom header is refused.
        assertTrue(callee.renegotiate(noVideoOut, null));
        waitFor(() -> events.contains("callee renegotiated true"));
        assertTrue(callee.renegotiate(new WebrtcStreamConfiguration(), Map.of("Secret", "1")));
        waitFor(() -> events.contains("callee renegotiated false"));
    }

    @Test
    public void holdAndResumeAreSeenAtTheFarEnd() {
        register();
        WebrtcSession caller = connected(new WebrtcOptions());
        // Hold runs as a renegotiation: the caller gets renegotiateComplete and the callee gets
        // hold, after which localHold and remoteHold are set.
        assertTrue(caller.hold());
        waitFor(() -> events.contains("callee hold") && events.contains("caller renegotiateComplete"));
        assertTrue(caller.localHold());
        assertTrue(incoming.get(0).remoteHold());
        caller.resume();
        waitFor(() -> events.contains("callee resume"));
        assertFalse(incoming.get(0).remoteHold());
    }

    @Test
    public void dtmfTonesArePlayedOut() {
        register();
        WebrtcSession caller = connected(new WebrtcOptions());
        assertTrue(caller.canSendDTMF());
        assertTrue(caller.sendDTMF("1#"));
        waitFor(() -> events.contains("caller dtmf"));
        // Returns true and plays like the first string; with the second argument 10 instead of
        // 200, sendDTMF returns false and nothing is sent.
        assertTrue(caller.sendDTMF("9", 200, 100));
        waitFor(() -> events.stream().filter("caller dtmf"::equals).count() == 2);
        assertFalse(caller.sendDTMF("9", 10, 100));
    }

    private final List<String> transfer = new CopyOnWriteArrayList<>();

    /**
     * Feedback entries are appended in arrival order, so tests can assert the whole sequence.
     */
    private final WebrtcTransferFeedbackCallbacks feedback = new WebrtcTransferFeedbackCallbacks() {
        @Override public void onAccepted() { transfer.add("accepted"); }
        @Override public void onRejected() { transfer.add("rejected"); }
        @Override public void onTransferFailed() { transfer.add("failed"); }
        @Override public void onTransferSucceeded() { transfer.add("succeeded"); }
    };

    @Test
    public void aTransferIsAcceptedAndSucceeds() {
        // The callee logs the transfer target and accepts, giving the new session its own
        // "transferred" recorder.
        calleeCallbacks = new Recorder("callee", events) {
            @Override public void onTransferRequest(WebrtcTransferRequest request) {
                events.add("callee transfer " + request.getAddress());
                request.accept(new Recorder("transferred", events));
            }
        };
        register();
        WebrtcSession caller = connected(new WebrtcOptions());
        // The target is alice again, so the transfer produces a second incoming session at index
        // 1, which must be accepted to finish.
        caller.transferTo("alice", feedback);
        waitFor(() -> incoming.size() == 2);
        assertTrue(events.contains("callee transfer alice@quaroro.test"));
        incoming.get(1).accept();
        waitFor(() -> events.contains("transferred connected"));
        waitFor(() -> transfer.contains("succeeded"));
        // The caller sees "accepted" when the callee takes the request, then "succeeded" once the
        // new call connects.
        assertEquals(List.of("accepted", "succeeded"), transfer);
    }

    @Test
    public void aRefusedTransferIsReported() {
        calleeCallbacks = new Recorder("callee", events) {
            // Rejecting yields only "rejected", with no success or failure entry afterwards.
            @Override public void onTransferRequest(WebrtcTransferRequest request) { request.reject(); }
        };
        register();
        WebrtcSession caller = connected(new WebrtcOptions());
        caller.transferTo("alice", feedback);
        waitFor(() -> transfer.contains("rejected"));
        assertEquals(List.of("rejected"), transfer);
    }

    @Test
    public void aRecordedCallUsesTheBridge() {
        register();
        WebrtcOptions options = new WebrtcOptions();
        options.setRecord(true);
        // Only log lines after this offset are scanned for the bridge's "recording rec-<digits>"
        // entries.
        int from = backend.log.size();
        WebrtcSession caller = connected(options);
        assertTrue(caller.isRecording());
        assertTrue(incoming.get(0).isRecording());
        assertTrue(incoming.get(0).checkRemoteFeature(WebrtcSession.Feature.TOGGLE_RECORDING));
        // The incoming recorded session carries no custom headers.
        assertEquals(Map.of(), incoming.get(0).getCustomHeaders());
        backend.waitForLogFrom(from, "recording rec-");
        waitFor(() -> backend.log.stream().skip(from).anyMatch(l -> l.matches("recording rec-\\d+ callid .*")));
        caller.close(200);
        waitFor(() -> backend.log.stream().skip(from).anyMatch(l -> l.matches("recording rec-\\d+ stopped")));
    }

    @Test
    public void theRecordingSideAnswersARenegotiationThroughTheBridge() {
        register();
        WebrtcOptions options = new WebrtcOptions();
        options.setRecord(true);
        int from = backend.log.size();
        connected(options);
        // Counts the bridge's endpoint answer lines: one is expected after setup, and the callee's
        // renegotiation must add a second.
        java.util.function.LongSupplier answers = () -> backend.log.stream().skip(from)
                .filter(l -> l.matches("recording rec-\\d+ endpoint .* answer")).count();
        waitFor(() -> answers.getAsLong() == 1 && backend.log.stream().skip(from).anyMatch(l -> l.matches("recording rec-\\d+ callid .*")));
        WebrtcStreamConfiguration noVideoOut = new WebrtcStreamConfiguration();
        noVideoOut.setVideoOut(false);
        assertTrue(incoming.get(0).renegotiate(noVideoOut, null));
        waitFor(() -> events.contains("callee renegotiated true"));
        waitFor(() -> answers.getAsLong() == 2);
    }

    @Test
    public void videoViewsReportTheFrameSizes() {
        register();
        WebrtcOptions options = new WebrtcOptions();
        options.setLocalView(new WebrtcVideoView(activity));
        options.setRemoteView(new WebrtcVideoView(activity));
        WebrtcSession caller = connected(options);
        // Both views report 640x480 frames through the resize callbacks, and the remote width
        // getter returns the same 640.
        waitFor(() -> events.contains("caller local 640x480") && events.contains("caller remote 640x480"));
        assertEquals(640f, caller.getRemoteVideoWidth(), 0);
        caller.setRemoteVideoScaling(WebrtcSession.VideoScaling.STRETCH_TO_FIT);
        assertEquals(WebrtcSession.VideoScaling.STRETCH_TO_FIT, caller.getRemoteVideoScaling());
    }

    @Test
    public void theCalleeAcceptsWithItsOwnVideoViews() {
        register();
        call(new WebrtcOptions());
        WebrtcOptions options = new WebrtcOptions();
        options.setLocalView(new WebrtcVideoView(activity));
        options.setRemoteView(new WebrtcVideoView(activity));
        incoming.get(0).accept(options);
        waitFor(() -> events.contains("callee local 640x480") && events.contains("callee remote 640x480"));
    }

    @Test
    public void aPushStartsTheStackInTheBackgroundAndRegistersAgain() {
        sdk.disconnect();
        org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        com.quaroro.acisionsdk.QuaroroSdkConfiguration configuration = backend.configuration(controller.get(), "alice", "alice-pw");
        // With persistence in background turned off, pausing the activity and idling the main
        // looper for 300 ms precede the push. The "GCM_MESSAGE_RECEIVED" broadcast must then bring
        // a second registration.
        configuration.setPersistentInBackground(false);
        sdk = StubBackend.connect(configuration, new RecordingCallbacks());
        webrtc = sdk.getWebrtc();
        register();
        controller.pause();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        android.support.v4.content.LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(new android.content.Intent("GCM_MESSAGE_RECEIVED").putExtra("alert", "call"));
        waitFor(() -> registration.size() == 2);
        assertEquals(List.of("registered", "registered"), registration);
    }
}
