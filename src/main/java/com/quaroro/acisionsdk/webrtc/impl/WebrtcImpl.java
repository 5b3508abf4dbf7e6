/*
 * Manages one process-wide WebRTC service over a websocket SIP transport. It reads the webrtc
 * section of a server JSON configuration and starts or stops the WebRTC library and transport
 * depending on whether WebRTC is enabled, the network is usable and the app is in the foreground.
 * Starting creates a PeerConnectionFactory on a dedicated single-thread executor, opens the
 * transport and polls SIP events every second. Stopping disconnects sessions, ends registration
 * and disposes the factory on that same executor. Registration happens only when the application's
 * callbacks override onIncomingSession. Sessions report their creation and end back here, and
 * share a reference-counted video source.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.impl.sip.SipTransportCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.Webrtc;
import com.quaroro.acisionsdk.webrtc.WebrtcCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * One instance serves the process, kept in the static instance field. configure resets the
 * per-configuration state. running, the executor, the factory, the timers and the registration
 * context change only when the service starts or stops.
 */
public class WebrtcImpl implements QuaroroSdkInterface, SipTransportCallbacks, Webrtc  {

    private static final String TAG = "ASDK-Webrtc";

    /**
     * Last enabled value passed to startOrStopService. It is set from readConfiguration by
     * configure and updateCredentials, and forced to false by disconnect.
     */
    private boolean enabled;
    private String wsUrl;
    private String credUsername;
    private String credPassword;
    private String defaultDomain;
    private String primaryAddress;
    private List<PeerConnection.IceServer> iceServers;
    /**
     * Parsed from the webrtc interface's sessionTimerExpiry string, falling back to
     * SESSION_TIMER_EXPIRY_DEFAULT when absent.
     */
    private int sessionTimerExpiry;
    private static final int SESSION_TIMER_EXPIRY_DEFAULT = 1800;
    private boolean sessionTimerAlwaysUse;
    private WebrtcCallbacks callbacks;
    private QuaroroSdkConfiguration configuration;
    private UUID deviceUuid;
    private QuaroroSdk.NetworkStatus networkStatus;
    private InterfaceCallbacks interfaceCallbacks;
    /**
     * True once maybeRegister has issued a registration. Only configure clears it, so onConnect
     * and onReconnect re-register after the service restarts.
     */
    private boolean registered;
    /**
     * True between a successful start and a stop; connectTo refuses new sessions while it is
     * false.
     */
    private boolean running;
    /**
     * Set once the transport has either connected or failed to connect.
     */
    private boolean ready;
    private boolean inBackground;
    /**
     * One-shot timer armed while the app is in the background; see setBackgroundRefreshTimer.
     */
    private Timer backgroundRefreshTimer;
    /**
     * Set by receivedPushNotification and cleared by the next registration result, which keeps the
     * stack up in the background until then.
     */
    private boolean pendingPushNotification;
    private String regId;
    private String appArn;
    private VideoSource videoSource;
    /**
     * Reference count for videoSource, maintained only by createVideoSource and
     * releaseVideoSource.
     */
    private int videoSourceConsumers = 0;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * The single thread on which all factory and video source work runs; it exists only while the
     * service runs.
     */
    private ExecutorService factoryExecutorService;
    /**
     * Polls SIP events once a second while the transport is open.
     */
    private Timer timer;
    /**
     * Live sessions, added and removed by the sessions themselves. Every access locks the list,
     * and iteration always works on a copy.
     */
    private List<WebrtcSessionImpl> sessions;
    private Recording recording;

    /**
     * Maps a dialog id to its native invite handle for the whole process. The synchronized wrapper
     * serialises single calls, and unregisterInviteDialog locks the map for its two-step check and
     * removal.
     */
    static Map<String, Long> inviteDialogs = Collections.synchronizedMap(new HashMap<String, Long>());

    private Long regc; // Registration context
    private String contact;

    private static final int SIP_SERVICE_UNAVAILABLE = 503;

    static WebrtcImpl instance = null;

    /**
     * The first call builds the singleton. Later calls reuse it and re-apply the new
     * configuration.
     */
    public static WebrtcImpl getInstance(QuaroroSdkConfiguration configuration, JSONObject serverConfiguration,
                                         QuaroroSdk.NetworkStatus networkStatus, UUID deviceUUID, String gcmRegId, Recording recording,
                                         InterfaceCallbacks callbacks) {
        if (instance == null) {
            instance = new WebrtcImpl(configuration, serverConfiguration, networkStatus, deviceUUID, gcmRegId, recording, callbacks);
        } else {
            Log.d(TAG, "Re-initialising Webrtc module");
            // Force-stops first so the old transport, sessions and factory are torn down before
            // the new configuration is applied. configure then restarts the service if the new
            // configuration enables it.
            instance.startOrStopService(false, true, false);
            instance.configure(configuration, serverConfiguration, networkStatus, deviceUUID, gcmRegId, recording, callbacks);

        }
        return instance;
    }

    /**
     * Returns null until the configuring overload has run once.
     */
    public static WebrtcImpl getInstance() {
        return instance;
    }

    private WebrtcImpl(QuaroroSdkConfiguration configuration, JSONObject serverConfiguration,
                       QuaroroSdk.NetworkStatus status, UUID deviceUUID, String gcmRegId, Recording recording,
                       InterfaceCallbacks callbacks) {
        // The list must exist before configure, which clears it under its lock.
        sessions = new ArrayList<>();
        configure(configuration, serverConfiguration, status, deviceUUID, gcmRegId, recording, callbacks);
    }

    private void configure(QuaroroSdkConfiguration configuration, JSONObject serverConfiguration,
                           QuaroroSdk.NetworkStatus status, UUID deviceUUID, String gcmRegId, Recording recording, InterfaceCallbacks callbacks) {
        this.interfaceCallbacks = callbacks;
        this.configuration = configuration;
        this.networkStatus = status;
        this.deviceUuid = deviceUUID;
        this.regId = gcmRegId;
        this.recording = recording;
        synchronized (sessions) {
            sessions.clear();
        }
        // ready and inBackground restart from false, so isReady waits for the new transport's
        // outcome.
        this.ready = false;
        this.inBackground = false;
        // A new QuaroroSdk starts unregistered and without the previous one's callbacks.
        this.registered = false;
        this.callbacks = null;
        // appArn comes from the top level of the server configuration, not the webrtc section; opt
        // yields null when it is absent.
        this.appArn = (String) serverConfiguration.opt("googleApplicationArn");
        // The service is enabled only if the webrtc section parses. Sessions were just cleared, so
        // a resulting stop is not blocked by connected sessions.
        startOrStopService(readConfiguration(serverConfiguration), false, false);
    }

    private void setContact() {
        contact = String.format("<sip:%s@%s.invalid;transport=ws;ob>", randomStringWithLength(8), randomStringWithLength(8));
    }

    /**
     * Each of the len characters is drawn uniformly from the 62 letters and digits; len 0 gives an
     * empty string.
     */
    String randomStringWithLength(int len) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer random = new StringBuffer();
        Random rand = new Random();
        for (int i=0; i<len; i++) {
            int rnd = rand.nextInt(letters.length());
            random.append(letters.charAt(rnd));
        }
        return random.toString();
    }

    /**
     * Returns true only when interfaces.webrtc.wsEndpoints yields a URL for interface version 1.3.
     * Any earlier return leaves wsUrl, the ICE servers and the credentials at their previous
     * values.
     */
    private boolean readConfiguration(JSONObject config) {
        JSONObject interfacesList = (JSONObject)config.opt("interfaces");
        if (interfacesList == null) return false;
        JSONObject interfaces = (JSONObject)interfacesList.opt("webrtc");
        if (interfaces == null) return false;
        JSONObject wsEndpoints = (JSONObject)interfaces.opt("wsEndpoints");
        if (wsEndpoints == null) {
            Log.d(TAG, "WebRTC enabled but no endpoints defined - disabling");
            return false;
        }
        String urlString;
        String interfaceVersion = "1.3";
        // The version entry may be an array of URLs or a single string. With three URLs,
        // nextInt(3) picks index 0, 1 or 2.
        if (wsEndpoints.opt(interfaceVersion) instanceof JSONArray) {
            JSONArray endpoints = (JSONArray)wsEndpoints.opt(interfaceVersion);
            int count = endpoints.length();
            if (count == 0) {
                Log.d(TAG, "WebRTC enabled but no endpoints defined - disabling");
                return false;
            }
            // Select a random endpoint
            Random rand = new Random();
            int rnd = rand.nextInt(count);
            urlString = (String) endpoints.opt(rnd);
        } else {
            urlString = (String) wsEndpoints.opt(interfaceVersion);
        }
        // This also covers a missing version key, since opt returns null.
        if (urlString == null) return false;
        wsUrl = urlString;
        readICEServerListFromConfig(config);
        JSONObject creds = (JSONObject)interfaces.opt("credentials");
        // Credentials are optional; when they are absent, the previous username and password stay.
        if (creds != null) {
            credUsername = (String) creds.opt("username");
            credPassword = (String) creds.opt("password");
        }
        defaultDomain = (String)config.opt("defaultDomain");
        primaryAddress = (String)config.opt("primaryAddress");
        // The expiry arrives as a string, e.g. "900" gives 900. When it is absent,
        // SESSION_TIMER_EXPIRY_DEFAULT (1800) is used.
        String sessionTimerExpiryStr = (String)interfaces.opt("sessionTimerExpiry");
        if (sessionTimerExpiryStr == null) {
            sessionTimerExpiry = SESSION_TIMER_EXPIRY_DEFAULT;
        } else {
            sessionTimerExpiry = Integer.parseInt(sessionTimerExpiryStr);
        }
        Boolean timer = (Boolean)interfaces.opt("sessionTimerAlwaysUse");
        // Only an explicit true enables the flag; a missing value or false gives false.
        if ((timer != null) && (timer)) {
            sessionTimerAlwaysUse = timer;
        } else {
            sessionTimerAlwaysUse = false;
        }
        return true;
    }

    /**
     * Rebuilds the list from the top-level iceServers array on each call, so servers missing from
     * a new configuration are dropped. A missing array leaves the list empty.
     */
    void readICEServerListFromConfig(JSONObject config) {
        String username;
        String password;
        iceServers = new ArrayList<>();
        JSONArray serverNames = (JSONArray)config.opt("iceServers");
        // Read server details from configuration
        if (serverNames != null) {
            for (int i = 0; i < serverNames.length(); i++) {
                JSONObject entry = (JSONObject)serverNames.opt(i);
                if (entry != null) {
                    username = (String) entry.opt("username");
                    if (username == null) username = "";
                    password = (String) entry.opt("credential");
                    if (password == null) password = "";
                    // There can be 1 or more URLs associated with the same credentials
                    if (entry.opt("urls") instanceof JSONArray) {
                        JSONArray urls = (JSONArray)entry.opt("urls");
                        for (int j = 0; j < urls.length(); j++) {
                            String url = (String) urls.opt(j);
                            PeerConnection.IceServer server = new PeerConnection.IceServer(url, username, password);
                            iceServers.add(server);
                        }
                    } else {
                        String url = (String) entry.opt("urls");
                        PeerConnection.IceServer server = new PeerConnection.IceServer(url, username, password);
                        iceServers.add(server);
                    }
                }
            }
        }
    }

    @Override
    public void updateCredentials(JSONObject configuration) {
        startOrStopService(readConfiguration(configuration), false, false);
        SipHandler.transportUpdateURL(wsUrl);
        if (regc != null) SipHandler.updateRegistrationCredentials(regc, credUsername, credPassword );
        List<WebrtcSessionImpl> sessionsToUpdate;
        synchronized (sessions) {
            // Copied under the lock and iterated outside it, so the lock is not held during
            // session calls and removals during the loop cannot disturb the iteration.
            sessionsToUpdate = new ArrayList<>(sessions);
        }
        for (WebrtcSessionImpl session : sessionsToUpdate) {
            session.updateCredentials(credUsername, credPassword);
        }
    }

    /**
     * True when WebRTC is enabled but the configuration does not keep it running in the
     * background.
     */
    public boolean pushNotificationsRequired() {
        return (enabled && !configuration.getPersistentInBackground());
    }

    /**
     * Returns false only when this call actually stopped the service. It returns true when the
     * service is running, was started or failed to start, or a stop was refused because sessions
     * are still connected.
     * All PeerConnectionFactory and VideoSource work runs on the single-thread
     * factoryExecutorService and is waited on with get(), so create, use and dispose share one
     * thread.
     */
    boolean startOrStopService(boolean enabled, boolean forceStop, boolean forceStartInBackground) {
        // enabled is stored even when nothing starts or stops, because later calls pass the field
        // back in.
        this.enabled = enabled;
        boolean run = webRtcAllowedToRun(forceStartInBackground);
        // Starts only on the change from stopped to allowed; repeated calls while running do
        // nothing here.
        if (run  &&  !running) {
            // A fresh Contact must exist before sipConnect, because register builds its own
            // Contact from it.
            setContact();

            factoryExecutorService = Executors.newSingleThreadExecutor();
            try {
                // get() blocks the caller until initialisation ends, so the factory exists before
                // sipConnect and before any session asks for it.
                factoryExecutorService.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        Object context = WebsocketHandler.getActivity();
                        boolean vp8HwAcceleration = configuration.isVP8HardwareAccelerationEnabled();
                        PeerConnectionFactory.initializeAndroidGlobals(
                                context,  // Android context
                                true,  // Audio Enabled
                                true,  // Video Enabled
                                vp8HwAcceleration,
                                null);       // Render EGL Context

                        peerConnectionFactory = new PeerConnectionFactory();
                        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT), Logging.Severity.LS_WARNING);
                        return null;
                    }
                }).get();
            } catch (CancellationException|RejectedExecutionException|ExecutionException|InterruptedException e) {
                Log.e(TAG, "Exception creating PeerConnectionFactory", e);
                // Without a factory no session can run: the service stays stopped and the start
                // fails as a failed transport does.
                factoryExecutorService.shutdown();
                factoryExecutorService = null;
                onFailToConnect();
                // running stays false, so the next call that finds the service allowed tries the
                // start again.
                return true;
            }

            // running is set only after sipConnect returns, so the maybeRegister inside sipConnect
            // finds it false. A first registration comes from setCallbacks while running, and a
            // restart re-registers from onConnect because registered is still true.
            sipConnect();
            running = true;
        }
        if (!run  &&  running) {
            ArrayList<WebrtcSessionImpl> sessionsToStop;
            synchronized (sessions) {
                sessionsToStop = new ArrayList<>(sessions);
                // A non-forced stop is refused while any session exists. notifySessionEnded
                // re-runs this check as sessions end.
                if (sessionsToStop.size() != 0  &&  !forceStop) {
                    Log.d(TAG, "Not stopping webRTC service as sessions connected");
                    return true;
                }
                // Cleared inside the lock together with taking the snapshot, so no session can be
                // added between the check and the stop decision through this list.
                running = false;
            }
            Log.d(TAG, "Stopping webRTC service");
            // Disconnect the sessions first so they are tidied up cleanly
            for (WebrtcSessionImpl session : sessionsToStop) {
                Log.d(TAG, "Closing session");
                session.disconnect();
            }
            Log.d(TAG, "Calling Webrtc disconnect");
            // Registration and transport are closed only after every session has been
            // disconnected.
            disconnectInternal();
            // Tear down webrtc stack
            Log.d(TAG, "Shutting down WebRTC library");
            // A forced release destroys the shared video source whatever its count, while the
            // executor still exists to run the disposal.
            releaseVideoSource(true);
            try {
                // The factory is disposed on the same thread that created it, and only after the
                // video source it made is gone.
                factoryExecutorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        peerConnectionFactory.dispose();
                        peerConnectionFactory = null;
                        return null;
                    }
                }).get();
            } catch (CancellationException|RejectedExecutionException|ExecutionException|InterruptedException e) {
                Log.e(TAG, "Exception disposing PeerConnectionFactory", e);
            }
            factoryExecutorService.shutdown();
            factoryExecutorService = null;
            Log.d(TAG, "Webrtc disconnected");
            return false;
        }
        return true;
    }

    /**
     * Checks in order that WebRTC is enabled, that the network is usable, and that the app is in
     * the foreground unless background persistence is configured. forceStartInBackground bypasses
     * only the last check.
     */
    private boolean webRtcAllowedToRun(boolean forceStartInBackground) {
        if (!enabled) {
            Log.d(TAG, "Webrtc not enabled");
            return false;
        }
        if (!usableInternetConnection()) {
            Log.d(TAG, "Disabling webrtc as no usable internet connection");
            return false;
        }
        if (inBackground  &&  !configuration.getPersistentInBackground() && !forceStartInBackground) {
            Log.d(TAG, "Disabling webrtc as in background");
            return false;
        }
        return true;
    }

    @Override
    public boolean networkStatusChange(QuaroroSdk.NetworkStatus status) {
        networkStatus = status;
        return startOrStopService(enabled, true, false);
    }

    /**
     * NONE is never usable. MOBILE_DATA needs both the general and the WebRTC-specific mobile data
     * permission. Every other status is usable.
     */
    boolean usableInternetConnection() {
        if (networkStatus == QuaroroSdk.NetworkStatus.NONE) return false;
        if ((networkStatus == QuaroroSdk.NetworkStatus.MOBILE_DATA)
                && (!configuration.getAllowMobileData() || !configuration.getAllowMobileDataForWebrtc())) return false;
        return true;
    }

    /**
     * Also true when the service cannot run, so a caller waiting for readiness is not held up by a
     * service that will never connect.
     */
    public boolean isReady() {
        return (ready || !enabled || !usableInternetConnection());
    }

    /**
     * The refresh timer is cancelled first so it cannot start the stack again. Passing false then
     * force-stops the service and keeps later calls from restarting it until configure or
     * updateCredentials enables it again.
     */
    public void disconnect() {
        if (backgroundRefreshTimer != null) {
            backgroundRefreshTimer.cancel();
            backgroundRefreshTimer = null;
        }
        startOrStopService(false, true, false);
    }

    /**
     * Stops the service unless sessions are connected or background persistence is configured,
     * then arms the refresh timer. The return is false only if this call stopped the service.
     */
    public boolean applicationWentBackground() {
        inBackground = true;
        boolean retVal = startOrStopService(enabled, false, false);
        setBackgroundRefreshTimer();
        return retVal;
    }

    /**
     * Restarts the service if it is allowed, then drops the background refresh timer.
     */
    public void applicationWentForeground() {
        inBackground = false;
        startOrStopService(enabled, false, false);
        if (backgroundRefreshTimer != null) {
            backgroundRefreshTimer.cancel();
            backgroundRefreshTimer = null;
        }
    }

    /**
     * Runs once, 10 minutes after being armed, and nothing is armed while a timer is already set.
     * If the app is still in the background with no registration context, the task force-starts
     * the stack so it registers again, then re-arms itself. registeredHandler then stops the stack
     * again unless a push is pending. Otherwise, if the app is in the background with no pending
     * push, the task only retries the stop.
     */
    private void setBackgroundRefreshTimer() {
        if (backgroundRefreshTimer == null) {
            backgroundRefreshTimer = new Timer("Background refresh timer");
            backgroundRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (inBackground  &&  regc == null) {
                        Log.d(TAG, "Starting up stack in b/g to force re-registration");
                        startOrStopService(enabled, false, true);
                        // Cleared before re-arming, because setBackgroundRefreshTimer does nothing
                        // while the field is set.
                        backgroundRefreshTimer = null;
                        setBackgroundRefreshTimer();
                    } else if (inBackground && !pendingPushNotification) {
                        // In this branch the field stays set, so no further refresh is armed until
                        // going to the foreground or disconnect clears it.
                        startOrStopService(enabled, false, false);
                    }
                }
            }, TimeUnit.MINUTES.toMillis(10));
        }
    }

    /**
     * Stops polling, then ends the registration while the transport is still up, then closes the
     * transport. regc becomes null, which the background refresh reads as a lost registration.
     */
    public void disconnectInternal() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (regc != null) {
            SipHandler.endRegisterSession(regc);
            regc = null;
        }
        // Stop the SIP transport
        SipHandler.transportDisconnect();
    }

    /**
     * Sets up the SIP stack, attempts registration, and opens the websocket transport with this
     * object receiving its callbacks. It then starts polling.
     */
    void sipConnect() {
        Log.d(TAG, String.format( "Opening websocket SIP transport to %s", wsUrl ));

        Log.d(TAG, "SIP Initialising" );

        SipHandler.setup("ACSMobileSDK");


        maybeRegister();

        // A false return reports failure through onFailToConnect at once, but polling is still
        // started below.
        if (!SipHandler.transportInitialise(wsUrl, this)) {
            Log.w(TAG, "Initialisation failed");
            onFailToConnect();
        }

        // Any previous poller is cancelled so only one exists. The new daemon timer calls
        // handleEvents immediately and then every 1000 ms.
        if (timer != null) timer.cancel();
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                SipHandler.handleEvents(0, 0);
            }
        }, 0, 1000);
    }

    /**
     * Registers at most once per configuration, and only while running with a callbacks object
     * that overrides onIncomingSession. getMethod resolves the public method on the runtime class,
     * and its declaring class is WebrtcCallbacks itself when the method is not overridden. With no
     * callbacks object, or if the lookup fails, nothing registers.
     */
    void maybeRegister() {
        if (!registered  &&  running) {
            // Only register if a class is implementing the onIncomingSession callback
            try {
                if ((callbacks != null) &&  !callbacks.getClass().getMethod("onIncomingSession", WebrtcSession.class).getDeclaringClass().equals(WebrtcCallbacks.class)) {
                    register();
                    registered = true;
                }
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error finding out if class is re-implemented");
            }
        }
    }

    /**
     * regc holds the returned registration context until disconnectInternal ends it.
     */
    void register() {
        // The registration Contact carries a reg-id and the device instance id
        String regContact = String.format( "%s;reg-id=1;+sip.instance=\"<urn:uuid:%s>\"", contact, deviceUuid.toString().toLowerCase(Locale.US));
        String from = String.format("sip:%s", primaryAddress);
        // Extract the host part of the registration address to use as the domain part of the headers
        String[] hostList = primaryAddress.split("@");
        String host = hostList[hostList.length - 1];
        Log.d(TAG, String.format("Host Part of address for headers: %s", host));
        String to = from;
        String username = credUsername;
        String password = credPassword;
        String server_url = String.format("sip:%s;transport=ws", host);
        regc = SipHandler.setupIncoming( from, to, regContact, username, password, server_url, contact, !configuration.getPersistentInBackground(), regId, appArn );
    }

    /**
     * A second put for the same dialog id replaces the earlier invite.
     */
    void registerInviteDialog( String dialogId, Long invite ) {
        inviteDialogs.put( dialogId, invite );
    }

    void unregisterInviteDialog( String dialogId )
    {
        // Locking the synchronized map makes the check and the removal one step against other
        // users of the map.
        synchronized (inviteDialogs) {
            if (!inviteDialogs.containsKey(dialogId)) {
                Log.d(TAG, String.format("No registered dialog for id %s", dialogId));
                return;
            }
            inviteDialogs.remove(dialogId);
        }
    }

    /**
     * Returns null for an unknown dialog id.
     */
    Long inviteFromDialogId( String dialogId )
    {
        return inviteDialogs.get( dialogId );
    }

    public WebrtcSession connectTo(String destination, final WebrtcSessionCallbacks callbacks, WebrtcOptions options) {
        if (!running) {
            Log.d(TAG, "Not creating new webRTC session as not currently connected");
            return null;
        }
        String dest = destination;
        if (destination.indexOf("@") == -1) {
            dest = String.format("%s@%s", destination, defaultDomain);
        }
        return new WebrtcSessionImpl(dest, callbacks, options, this, 0);
    }

    @Override
    public void setCallbacks(WebrtcCallbacks callbacks) {
        // Setting callbacks while the service is running can trigger the first registration.
        this.callbacks = callbacks;
        maybeRegister();
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "Websocket SIP transport established");
        if (registered  &&  running) register();
        this.ready = true;
        interfaceCallbacks.onReady();
    }

    @Override
    public void onReconnect() {
        Log.d(TAG, "Websocket SIP transport re-connected");
        if (registered  &&  running) register();
    }

    @Override
    public void onFailToConnect() {
        Log.d(TAG, "Failed to connect websocket transport");
        this.ready = true;
        interfaceCallbacks.onError();
    }

    /**
     * Accepts an incoming INVITE only when the callbacks object overrides onIncomingSession, using
     * the same reflection test as maybeRegister; otherwise it answers 503. An accepted call
     * reaches the application only after setupInboundPeer reports that the remote SDP was applied.
     * On error the failure is only logged.
     */
    public void newInviteHandler( final long invite, final long rdata, final boolean referAllowed, final boolean tDialogSupported )
    {
        // Only accept the call if the application has registered a class for the webrtc callbacks
        try {
            if ((callbacks != null)  &&  !callbacks.getClass().getMethod("onIncomingSession", WebrtcSession.class).getDeclaringClass().equals(WebrtcCallbacks.class)) {
                Log.d(TAG, "Creating incoming session object");
                final WebrtcSessionImpl session = new WebrtcSessionImpl(invite, rdata, referAllowed, tDialogSupported, this);
                session.setupInboundPeer(new SetupInboundPeerResult() {
                    @Override
                    public void result(boolean error) {
                        if (error) {
                            Log.e(TAG, "Failed to set the remote SDP, abandoning incoming call.");
                        } else {
                            Log.d(TAG, "Set the remote SDP.");
                            Log.d(TAG, "Notifying the application of incoming call");
                            callbacks.onIncomingSession(session);
                        }
                    }
                });
            } else {
                Log.d(TAG, "Rejecting incoming call");
                SipHandler.inviteResponse( invite, rdata, SIP_SERVICE_UNAVAILABLE, null, null );
            }
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Error finding out if class is re-implemented");
        }

        // rdata is freed on every path: after setup has started, after the 503 is sent, or after a
        // failed lookup.
        SipHandler.freeRdata(rdata);
    }

    /**
     * In the background without a pending push, the result is not reported. The stack is stopped
     * again instead, which completes the background refresh cycle. Otherwise a failure calls
     * onRegistrationFailed, and a success stores the new contact and calls onRegistered, each only
     * if the method is overridden.
     */
    public void registeredHandler(boolean success, int status, String contact) {
        if (inBackground && !pendingPushNotification) {
            startOrStopService(enabled, false, false);
        } else if (!success) {
            Log.d(TAG, String.format("Registration failed with code: %d", status));
            // Tell the application that the registration has failed
            try {
                if ((callbacks != null) && !callbacks.getClass().getMethod("onRegistrationFailed").getDeclaringClass().equals(WebrtcCallbacks.class)) {
                    callbacks.onRegistrationFailed();
                } else {
                    Log.d(TAG, "onRegistrationFailed not overriden");
                }
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error finding out if class is re-implemented");
            }
        } else {
            this.contact = contact;
            Log.d(TAG, String.format("Contact is %s", contact));
            // Notify application that it is fully registered
            try {
                if ((callbacks != null) && !callbacks.getClass().getMethod("onRegistered").getDeclaringClass().equals(WebrtcCallbacks.class)) {
                    callbacks.onRegistered();
                } else {
                    Log.d(TAG, "onRegistered not overriden");
                }
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error finding out if class is re-implemented");
            }
        }
        // Cleared on every outcome, so a push keeps the stack up in the background only until the
        // next registration result.
        pendingPushNotification = false;
    }

    /**
     * The dialog id must be registered: a missing entry gives null, which cannot be unboxed to the
     * long return.
     */
    public long ood_refer_handler( String dialogId )
    {
        return inviteFromDialogId( dialogId );
    }

    public String getPrimaryAddress() {
        return primaryAddress;
    }

    public String getContact() {
        return contact;
    }

    public String getCredUsername() {
        return credUsername;
    }

    public String getCredPassword() {
        return credPassword;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    /**
     * Returns the live list, which the next readICEServerListFromConfig replaces with a new one.
     */
    List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public boolean getSessionTimerAlwaysUse() {
        return sessionTimerAlwaysUse;
    }

    public int getSessionTimerExpiry() {
        return sessionTimerExpiry;
    }

    public Recording getRecording() {
        return recording;
    }

    public void notifySessionCreated(WebrtcSessionImpl session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    /**
     * After removal the service is re-checked without forcing. For example, in the background
     * without persistence, ending the last session stops the stack that the session had kept up.
     */
    public void notifySessionEnded(WebrtcSessionImpl session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
        startOrStopService(enabled, false, false);
    }

    /**
     * Force-starts the stack even in the background so it can register. The flag keeps it up until
     * registeredHandler runs.
     */
    public void receivedPushNotification() {
        pendingPushNotification = true;
        startOrStopService(enabled, false, true);
    }

    /**
     * Tries device names for camera index 0 and 1 in each of four orientations, eight names per
     * facing, and returns the first capturer VideoCapturer.create gives. If none is found and
     * direction is optional, it retries once with the other facing and direction made mandatory,
     * so the recursion stops after one level. A front request with only a back camera returns the
     * back camera.
     */
    private VideoCapturer cameraUsingRear(boolean useRearCamera, boolean directionMandatory) {
        String facing;
        if (useRearCamera) {
            facing = "back";
        } else {
            facing = "front";
        }
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {0, 90, 180, 270};
        for (int index : cameraIndex) {
            for (int orientation : cameraOrientation) {
                String name = "Camera " + index +", Facing " + facing + ", Orientation " + orientation;
                VideoCapturer capturer = VideoCapturer.create(name);
                if (capturer != null) {
                    Log.d(TAG, "Using camera: " + name);
                    return capturer;
                }
            }
        }
        if (!directionMandatory) {
            return cameraUsingRear(!useRearCamera, true);
        }
        return null;
    }

    /**
     * Shares one video source among sessions with a reference count. The first caller creates it
     * and sets the count to 1; later callers get the same source, their useRearCamera and
     * constraints are ignored, and the count increases. If no capturer is found, it returns null
     * and the count is unchanged.
     */
    synchronized VideoSource createVideoSource(final boolean useRearCamera, final MediaConstraints videoConstraints) {
        if(videoSource == null) {
            Log.d(TAG, "Creating new video source");
            VideoCapturer capturer = null;
            try {
                capturer = factoryExecutorService.submit(new Callable<VideoCapturer>() {
                    @Override
                    public VideoCapturer call() throws Exception {
                        return cameraUsingRear(useRearCamera, false);
                    }
                }).get();
            } catch (CancellationException|RejectedExecutionException|ExecutionException|InterruptedException e) {
                Log.e(TAG, "Exception creating VideoCapturer", e);
            }
            if (capturer == null) {
                Log.w(TAG, "Failed to create video capturer");
                return null;
            }
            videoSource = peerConnectionFactory.createVideoSource(capturer, videoConstraints);
            videoSourceConsumers = 1;
        } else {
            videoSourceConsumers++;
            Log.d( TAG, String.format("Re-using existing video source, num consumers now %d", videoSourceConsumers) );
        }
        return videoSource;
    }

    /**
     * Each release decrements the count. With two consumers, the first release leaves 1 and keeps
     * the source; the second reaches 0 and disposes it. force disposes the source whatever the
     * count, as the service stop does, and releasing with no source only logs.
     */
    synchronized void releaseVideoSource(boolean force) {
        if (videoSource == null) {
            Log.w(TAG, "Attempted to release null video source");
            return;
        }
        videoSourceConsumers--;
        Log.d( TAG, String.format("Video source released, num consumers now %d", videoSourceConsumers) );
        if (videoSourceConsumers <= 0  ||  force) {
            Log.d(TAG, "Destroying unused video source");
            try {
                // stop and dispose run on the factory thread, and get() waits for them, so
                // videoSource is null before this synchronized method returns.
                factoryExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        videoSource.stop();
                        videoSource.dispose();
                        videoSource = null;
                    }
                }).get();
            } catch (CancellationException|RejectedExecutionException|ExecutionException|InterruptedException e) {
                Log.e(TAG, "Exception destroying VideoSource", e);
            }
        }
    }
}
