package com.quaroro.acisionsdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.quaroro.acisionsdk.authentication.impl.Authenticate;
import com.quaroro.acisionsdk.authentication.impl.AuthenticationCallbacks;
import com.quaroro.acisionsdk.authentication.impl.AuthenticationFailureDataImpl;
import com.quaroro.acisionsdk.contacts.Contacts;
import com.quaroro.acisionsdk.contacts.impl.ContactsImpl;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NDK;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.impl.GroupChatImpl;
import com.quaroro.acisionsdk.messaging.impl.MessagingImpl;
import com.quaroro.acisionsdk.presence.Presence;
import com.quaroro.acisionsdk.presence.impl.PresenceImpl;
import com.quaroro.acisionsdk.webrtc.Webrtc;
import com.quaroro.acisionsdk.webrtc.impl.Recording;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles authentication and provides access to the different sub-SDKs.
 * <p>
 * To use the Quaroro SDK, you must first create an instance of QuaroroSdk and get hold of the implementations for the sub-SDKs you need.
 * <p>
 * The implementations are cached and so the same objects will be returned for a given type.
 * @see QuaroroSdkConfiguration
 * @see QuaroroSdkCallbacks
 */

public class QuaroroSdk {

    static private final String TAG = "ASDK-QuaroroSdk";
    static private final String VERSION = "1.3.7";
    static private final String PROPERTY_REG_ID = "registration_id";
    static private final String PROPERTY_APP_VERSION = "appVersion";
    static private final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Overall enum type for network status, based on either wifi or mobile data
     * @see QuaroroSdk#getNetworkStatus()
     * @see QuaroroSdkCallbacks#onNetworkStatusChange(QuaroroSdk, NetworkStatus)
     */
    public enum NetworkStatus {
        /**
         * The status before the first network check has run.
         */
        UNKNOWN,
        /** No connection is available */
        NONE,
        /** Connected on Wifi */
        WIFI,
        /** Connected on Mobile data */
        MOBILE_DATA
    }

    static private final HashSet<QuaroroSdk> QUARORO_SDKS = new HashSet<QuaroroSdk>();

    private QuaroroSdkCallbacks callbackHandlers;
    private QuaroroSdkConfiguration configuration;
    private Map<String, QuaroroSdkInterface> interfaces = new ConcurrentHashMap<String, QuaroroSdkInterface>();
    private JSONObject serverConfiguration;
    private Authenticate quaroroSdkAuthenticate;
    private Timer refreshTimer = null;
    private boolean allReady = false;
    private UUID deviceUuid;
    private ConnectionMonitor mConnectionReceiver = new ConnectionMonitor();
    private NetworkStatus networkStatus;
    /**
     * Written from timer and background threads, so it is volatile to keep its value visible on
     * the other threads.
     */
    volatile private boolean initialised = false;
    final private ApplicationStateNotifier appStateNotifier;
    final private Activity applicationActivity;

    private String gcmRegId = null;
    /** The push receiver registerForGcm sets up, unregistered again on disconnect. */
    private BroadcastReceiver gcmReceiver = null;

    /**
     * Once set, this instance cannot be reconnected. A new QuaroroSdk has to be created.
     */
    private boolean disconnected = false;

    public QuaroroSdk(QuaroroSdkConfiguration configuration, QuaroroSdkCallbacks callbacks) {
        this(configuration, callbacks, true);
    }

    /**
     * When startup is false, the constructor neither monitors connectivity nor authenticates. The
     * instance is still registered, and any earlier instance is still disconnected.
     */
    protected QuaroroSdk(QuaroroSdkConfiguration configuration, QuaroroSdkCallbacks callbacks, boolean startup) {
        NDK.checkInterfaceVersion();

        this.configuration = configuration;
        callbackHandlers = callbacks;
        serverConfiguration = new JSONObject();
        networkStatus = NetworkStatus.UNKNOWN;

        //We need an activity and context early on
        Activity activity = configuration.getApplicationActivity();
        // There is no fallback without an activity. Construction fails before any other SDK is
        // touched.
        if (activity == null) {
            Log.e(TAG, "Application activity not configured");
            throw new IllegalArgumentException("Application activity not provided");
        }
        Context c = activity.getApplicationContext();
        if (c == null) {
            Log.e(TAG, "Application context cannot be obtained");
        }


        // Creating an instance disconnects every earlier one, so at most one SDK stays registered.
        // The iterator removes each entry before disconnect() runs, so the remove() inside
        // doDisconnect finds nothing and the set is not changed while it is being iterated.
        synchronized (QUARORO_SDKS) {
            //Disconnect any other SDKs running
            Iterator<QuaroroSdk> it = QUARORO_SDKS.iterator();
            while (it.hasNext()) {
                QuaroroSdk oldSdk = it.next();
                it.remove();
                oldSdk.disconnect();
            }

            QUARORO_SDKS.add(this);
        }

        // The websocket handler is initialised before authentication, and the connectivity
        // receiver later reads its activity.
        WebsocketHandler.initialise(activity);
        this.deviceUuid = getDeviceUUID(activity);

        //Start authentication
        if (startup) {
            startMonitoringConnection(activity);
            authenticate();
        }

        applicationActivity = configuration.getApplicationActivity();
        if (!disconnected && applicationActivity != null && applicationActivity.getApplication() != null) {
            appStateNotifier = new ApplicationStateNotifier(applicationActivity.getApplication());
            appStateNotifier.registerForActivityLifecycleCallbacks();
        } else {
            appStateNotifier = null;
        }
    }

    /**
     * Current SDK version, as a String
     * @return SDK version
     */
    static public String getVersion() {
        return VERSION;
    }

    /**
     * Sets up push notification handling via GCM when the connection is not kept persistent in the
     * background, then continues with the interface initialisation.
     */
    private void registerForGcm() {
        // GCM is only set up when the connection is not kept open in the background. It needs both
        // the app ARN and the project ID from the server.
        if (!configuration.getPersistent() || !configuration.getPersistentInBackground()) {
            String appArn = (String) serverConfiguration.opt("googleApplicationArn");
            String projectId = (String) serverConfiguration.opt("googleProjectId");
            if (appArn != null && projectId != null) {
                if (checkPlayServices(applicationActivity)) {

                    Log.w(TAG, "Setting local broadcast listener");
                    IntentFilter filter = new IntentFilter("GCM_MESSAGE_RECEIVED");
                    LocalBroadcastManager.getInstance(applicationActivity).registerReceiver(gcmReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.i("messageReceiver", "Msg notification received");
                            if (callbackHandlers != null) {
                                // Returning false from onNotification keeps the SDK from passing
                                // the push on to Webrtc and Messaging.
                                if (!callbackHandlers.onNotification(QuaroroSdk.this, intent.getExtras())) {
                                    return;
                                }
                            }

                            // getWebrtc and getMessaging return null until their interface
                            // exists and is ready, so a push that arrives earlier is not
                            // forwarded.
                            Webrtc webRtc = getWebrtc();
                            if (webRtc != null && webRtc instanceof WebrtcImpl) {
                                WebrtcImpl webRtcImpl = (WebrtcImpl) webRtc;
                                webRtcImpl.receivedPushNotification();
                            }

                            Messaging messaging = getMessaging();
                            if (messaging != null && messaging instanceof MessagingImpl) {
                                MessagingImpl messagingImpl = (MessagingImpl) messaging;
                                messagingImpl.receivedPushNotification();
                            }
                        }
                    }, filter);

                    String storedGcmRegistrationId = getStoredGcmRegistrationId(applicationActivity);
                    // A missing ID and an ID stored under a different app version both come back
                    // as "", and each leads to a fresh registration.
                    if (storedGcmRegistrationId == null || storedGcmRegistrationId.isEmpty()) {
                        registerForGcmInBackground(applicationActivity, projectId, appArn);
                        // Returns here so that the background task or the timeout, not this
                        // method, continues start-up.
                        return;
                    } else {
                        gcmRegId = storedGcmRegistrationId;
                    }
                }
            } else {
                Log.w(TAG, "Non-persistent configuration without app arn or project ID");
            }
        }
        finishedRegisterForGcm();
    }

    private void registerForGcmInBackground(final Activity context, final String projectId, final String appArn) {

        //Timer to force the ASDK to carry on without GCM being registered
        Timer timer = new Timer("GCM Timout timer");
        // If GCM registration has not finished within 10 seconds, start-up carries on without it.
        // gcmRegId is then still null, so checkPersistentConnectionConfiguration turns on the
        // persistent background connection.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finishedRegisterForGcm();
            }
        }, TimeUnit.SECONDS.toMillis(10));

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(new String[] {projectId});

                    Log.w(TAG, "Device registered, registration ID=" + regid);

                    storeRegistrationId(context, regid);
                    gcmRegId = regid;
                } catch (IOException ex) {
                    Log.w(TAG, String.format("Failed to register for GCM (%s)", ex.getMessage()));

                } finally {
                    // Runs on success and on IOException alike, so start-up always continues once,
                    // and a late timer cannot fire after this.
                    timer.cancel();
                    finishedRegisterForGcm();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /******************************************************************************************
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *****************************************************************************************/
    private boolean checkPlayServices(Activity context) {

        // get the status code
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (status != ConnectionResult.SUCCESS) {

            // are the Play Services recoverable?
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(context, status);
            } else {
                Toast.makeText(context, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /******************************************************************************************
     * Method to display Google Play Services error dialog.
     */
    private void showErrorDialog(Activity context, int code) {
        GooglePlayServicesUtil.getErrorDialog(code, context, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }


    /**
     * Called once GCM registration has completed, failed or timed out. On the first call it
     * checks the persistent connection configuration and initialises the sub-SDK interfaces.
     */
    private synchronized void finishedRegisterForGcm() {

        // This can be reached twice, once from the 10 second timer and once from the background
        // registration's finally block, at about the same time. The flag, tested and set under
        // this method's lock, makes the interfaces get built only once, and a later successful
        // authentication is treated as a refresh. It is volatile because it is written on the
        // timer and AsyncTask threads and read on others.
        if (!initialised) {
            initialised = true;

            checkPersistentConnectionConfiguration();
                initialiseInterfaces();
        }
    }

    /**
     * Gets the registration id for the application stored with SharedPreferences.
     *
     * @param context Application's context.
     * @return Previously stored registration id or empty string if none found or if the
     *      application version has changed.
     */
    private String getStoredGcmRegistrationId(Activity context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (null == registrationId || registrationId.length() == 0) {
            return "";
        }
        // Check if app was updated; if so, it must clear registration id since the existing
        // regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        Log.w(TAG, "Found local reg " + registrationId);
        return registrationId;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * @see android.content.Context#getSharedPreferences(String, int)
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after the runtime class of the context passed in. The
        // registration ID is only found again through a context of that same class.
        return context.getSharedPreferences(context.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the current version number of the application.
     *
     * @return Version number
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * This method makes an authentication request and calls the appropriate listeners when the request completes.  The result of the request is stored for future use.
     */
    protected void authenticate() {

        if (!usableInternetConnection()) {
            Log.e(TAG, "Cannot authenticate as no usable internet connection");
            // Passes false so onDisconnected is not sent from here, and the failure callback
            // reaches the app before it.
            doDisconnect(false);
            if (callbackHandlers != null) {
                try {
                    // Uses reflection to see whether the supplied callbacks class overrides
                    // onNoUsableInternet. If it is still the QuaroroSdkCallbacks version, the
                    // condition is reported as an authentication failure with a null interactive
                    // URL instead. Either way onDisconnected follows.
                    if (!callbackHandlers.getClass().getMethod("onNoUsableInternet",
                            QuaroroSdk.class).getDeclaringClass().equals(QuaroroSdkCallbacks.class))
                        callbackHandlers.onNoUsableInternet(this);
                    else {
                        AuthenticationFailureDataImpl data = new AuthenticationFailureDataImpl(null);
                        callbackHandlers.onAuthenticationFailure(this, data);
                    }
                } catch (NoSuchMethodException e) {
                    Log.d(TAG, "Error finding out if class is re-implemented");
                }
                callbackHandlers.onDisconnected(this);
            }
            return;
        }

        // Whether a refresh token is already held decides how the callbacks are set up.
        boolean refreshToken = serverConfiguration.has("refreshToken");
        AuthenticationCallbacks c = new AuthenticationCallbacks(refreshToken) {

            @Override
            public void onSuccess(JSONObject bootstrap) {
                // Merges the bootstrap into the existing server configuration, replacing keys that
                // are already there. A key that fails to copy is skipped and the rest continue.
                Iterator<?> keys = bootstrap.keys();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    try {
                        serverConfiguration.put(key, bootstrap.get(key));
                    } catch (JSONException e) {
                    }
                }
                // "ttl" is in seconds. For example, a ttl of 3600 schedules re-authentication
                // after 3,600,000 ms. Any earlier timer is cancelled first, so only one refresh is
                // ever pending.
                Integer timeout = (Integer) serverConfiguration.opt("ttl");
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshTimerFired();
                    }
                }, timeout * 1000);


                // Before the first start-up finishes, success continues start-up through GCM
                // registration. After that, each success is a refresh and pushes the new
                // credentials to every interface.
                if (!initialised) {
                    if (serverConfiguration.has("refreshToken")) {
                        // Once a refresh token exists the password is dropped, so later
                        // authentications can only use the token.
                        configuration.setPassword(null);        //we have a refresh token and as such we no longer need the password, disable further authentication attempts
                    }
                    Log.d(TAG, "Authentication successful");
                    registerForGcm();
                } else {
                    Log.d(TAG, "Refresh successful");
                    updateCredentials();
                }
            }

            @Override
            public void onFailure(String interactiveUrl) {
                Log.d(TAG, "Authentication failure");
                doDisconnect(false);
                if (callbackHandlers != null) {
                    AuthenticationFailureDataImpl data = new AuthenticationFailureDataImpl(interactiveUrl);
                    callbackHandlers.onAuthenticationFailure(QuaroroSdk.this, data);
                    callbackHandlers.onDisconnected(QuaroroSdk.this);
                }
            }

        };

        quaroroSdkAuthenticate = makeAuthenticate(configuration, serverConfiguration, c);
    }

    private void checkPersistentConnectionConfiguration() {
        if (!configuration.getPersistentInBackground()) {
            try {
                // Background persistence stays off only if the server permits VoIP push and an
                // activity, app ARN and GCM registration ID are all present. getBoolean and
                // getString throw on a missing key, so an absent key also turns persistence on.
                if (serverConfiguration.getBoolean("voipPushNotificationPermitted")) {
                    if (configuration.getApplicationActivity() == null || serverConfiguration.getString("googleApplicationArn") == null || gcmRegId == null) {
                        configuration.setPersistentInBackground(true);
                    }
                } else {
                    configuration.setPersistentInBackground(true);
                }
            } catch (JSONException e) {
                configuration.setPersistentInBackground(true);
            }
        }
    }

    /**
     * Builds the Authenticate object. A subclass can override this to supply another one.
     */
    protected Authenticate makeAuthenticate(QuaroroSdkConfiguration configuration, JSONObject serverConfiguration, AuthenticationCallbacks c) {
        return new Authenticate(configuration, serverConfiguration, c);
    }

    /**
     * This method disconnects the SDK from the server.
     * Once disconnected, the SDK is no longer usable.
     */
    public void disconnect() {
        doDisconnect(true);
    }

    private void doDisconnect(boolean callOnDisconnected) {
        // Disconnecting is one-way and happens only once. Later calls return without sending
        // callbacks again.
        if (disconnected) {
            return;
        }
        disconnected = true;

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;

        stopMonitoringConnection(configuration.getApplicationActivity());
        if (gcmReceiver != null) {
            LocalBroadcastManager.getInstance(applicationActivity).unregisterReceiver(gcmReceiver);
        }

        if (appStateNotifier != null) {
            appStateNotifier.unregisterForActivityLifecycleCallbacks();
        }

        if (interfaces != null) {
            for(String key: interfaces.keySet()) {
                if (interfaces.get(key) != null) {
                    interfaces.get(key).disconnect();
                }
            }
        }

        // Closes the shared websocket handler that the constructor initialised.
        WebsocketHandler.close();

        synchronized (QUARORO_SDKS) {
            QUARORO_SDKS.remove(this);
        }
        if (callOnDisconnected && callbackHandlers != null) {
            callbackHandlers.onDisconnected(this);
        }
    }

    private void refreshTimerFired() {
        Log.d(TAG, "Refresh timer has fired.");
        authenticate();
    }

    /**
     * Recording is created first because Webrtc takes it. Every interface's onReady re-checks
     * overall readiness, and any interface error disconnects the whole SDK. It holds the lock that
     * checkInterfaces takes, so the map is not read while it is filled.
     */
    private synchronized void initialiseInterfaces() {
        Recording recording = new Recording(configuration, serverConfiguration, networkStatus, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("recording", recording);

        WebrtcImpl webrtc = WebrtcImpl.getInstance(configuration, serverConfiguration, networkStatus, deviceUuid, gcmRegId, recording, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("webrtc", webrtc);

        MessagingImpl messaging = new MessagingImpl(configuration, serverConfiguration, networkStatus, deviceUuid, gcmRegId, this, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("messaging", messaging);

        GroupChatImpl groupChat = new GroupChatImpl(configuration, serverConfiguration, networkStatus, new NetworkInterface(), this, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("groupchat", groupChat);

        ContactsImpl contacts = new ContactsImpl(configuration, serverConfiguration, networkStatus, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("contacts", contacts);

        PresenceImpl presence = new PresenceImpl(new NetworkInterface(), configuration, serverConfiguration, networkStatus, deviceUuid, new InterfaceCallbacks() {

            @Override
            public void onReady() {
                checkInterfaces();
            }

            @Override
            public void onError() {
                disconnect();
            }
        });
        interfaces.put("presence", presence);


        // Checks again after all six interfaces are in the map, so that interfaces that were
        // already ready when created are counted.
        checkInterfaces();
    }

    private synchronized void checkInterfaces() {
        // allReady makes onConnected fire only once. It stays false until all six interfaces are in
        // the map and each reports ready.
        if (allReady || interfaces.size() < 6) {
            return;
        }
        if (interfaces != null) {
            for(String key: interfaces.keySet()) {
                if (!interfaces.get(key).isReady()) {
                    return;
                }
            }
        }
        allReady = true;

        if (callbackHandlers != null) {
            callbackHandlers.onConnected(this);
        }
    }

    private void updateCredentials() {
        if (interfaces == null) {
            return;
        }
        for(String key: interfaces.keySet()) {
            interfaces.get(key).updateCredentials(serverConfiguration);
        }
    }

    /**
     * Returns an implementation of the Messaging sub-SDK.
     * @see Messaging
     * @return Messaging sub-SDK implementation object
     */
    public Messaging getMessaging() {
        // Returns null until the messaging interface exists and reports ready, even after start-up
        // has run.
        if (interfaces.get("messaging") == null || !interfaces.get("messaging").isReady()) {
            return null;
        }
        return (Messaging) interfaces.get("messaging");
    }

    /**
     * Returns an implementation of the GroupChat sub-SDK.
     * @see GroupChat
     * @return GroupChat sub-SDK implementation object
     */
    public GroupChat getGroupChat() {
        if (interfaces.get("groupchat") == null || !interfaces.get("groupchat").isReady()) {
            return null;
        }
        return (GroupChat) interfaces.get("groupchat");
    }

    /**
     * Returns an implementation of the Contacts sub-SDK.
     * @see Contacts
     * @return Contacts sub-SDK implementation object
     */
    public Contacts getContacts() {
        if (interfaces.get("contacts") == null || !interfaces.get("contacts").isReady()) {
            return null;
        }
        return (Contacts) interfaces.get("contacts");
    }

    /**
     * Returns an implementation of the Webrtc sub-SDK.
     * @see Webrtc
     * @return Webrtc sub-SDK implementation object
     */
    public Webrtc getWebrtc() {
        if (interfaces.get("webrtc") == null || !interfaces.get("webrtc").isReady()) {
            return null;
        }
        return (Webrtc) interfaces.get("webrtc");
    }

    /**
     * Returns the QuaroroSdk primary address
     * @return primary address interpreted from configuration
     */
    public String getAddress() {
        // Returns null until every interface is ready, even if the server configuration already
        // holds the value.
        if (!allReady) {
            return null;
        }
        return (String) serverConfiguration.opt("primaryAddress");
    }

    /**
     * Returns the application configuration
     * @return application configuration
     */
    public String getAppConfig() {
        if (!allReady) {
            return null;
        }
        return serverConfiguration.optString("appConfig", null);
    }

    private class ConnectionMonitor extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is handled on the main looper, so the status check and the change
            // callbacks always run on the main thread.
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    checkNetwork(WebsocketHandler.getActivity());
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(run);
        }
    };

    private void checkNetwork(Context context) {
        NetworkStatus oldStatus = networkStatus;
        checkNetworkStatus(context);
        // Interfaces and the app are told only when the status actually changes. Repeated
        // broadcasts with the same result do nothing.
        if (oldStatus != networkStatus) {
            if (interfaces != null) {
                for(String key: interfaces.keySet()) {
                    if (interfaces.get(key) != null) {
                        interfaces.get(key).networkStatusChange(networkStatus);
                    }
                }
            }

            if (callbackHandlers != null) {
                callbackHandlers.onNetworkStatusChange(QuaroroSdk.this, networkStatus);
            }
        }
    }

    private void checkNetworkStatus(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        // Wi-Fi wins when both Wi-Fi and mobile data report connected.
        NetworkInfo mWifi = connManager.getNetworkInfo(connManager.TYPE_WIFI);
        if(mWifi!= null && mWifi.isConnected()) {
            Log.d(TAG, "Wifi connected");
            networkStatus = NetworkStatus.WIFI;
            return;
        } else {
            NetworkInfo mMobile = connManager.getNetworkInfo(connManager.TYPE_MOBILE);
            if (mMobile != null && mMobile.isConnected()) {
                Log.d(TAG, "Mobile connected");
                networkStatus = NetworkStatus.MOBILE_DATA;
                return;
            }
            else {
                Log.d(TAG, "No connection");
                networkStatus = NetworkStatus.NONE;
            }
        }
    }

    /**
     * Reads the network state right away so that authenticate(), called next in the constructor,
     * sees a real status. UNKNOWN would count as usable.
     */
    synchronized private void startMonitoringConnection(Activity a) {
        checkNetwork(a);
        IntentFilter aFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        a.getApplicationContext().registerReceiver(mConnectionReceiver, aFilter);
    }

    synchronized private void stopMonitoringConnection(Activity a) {
        try {
            a.getApplicationContext().unregisterReceiver(mConnectionReceiver);
        } catch (IllegalArgumentException e) {
            // An instance built with startup false never registered the receiver.
        }
    }

    /**
     * Returns an overall Quaroro SDK network status
     * @return Quaroro SDK network status
     */
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    /**
     * UNKNOWN counts as usable. Mobile data counts only when the configuration allows it.
     */
    private boolean usableInternetConnection() {
        if (networkStatus == NetworkStatus.NONE) {
            return false;
        }
        if (networkStatus == NetworkStatus.MOBILE_DATA && !configuration.getAllowMobileData()) {
            return false;
        }
        return true;
    }

    /**
     * Returns an implementation of the Presence sub-SDK.
     * @see Presence
     * @return Presence sub-SDK implementation object
     */
    public Presence getPresence() {
        if (interfaces.get("presence") == null || !interfaces.get("presence").isReady()) {
            return null;
        }
        return (Presence) interfaces.get("presence");
    }

    private void applicationWentBackground() {
        for (QuaroroSdkInterface sdkInterface : interfaces.values()) {
            sdkInterface.applicationWentBackground();
        }
    }

    private void applicationWentForeground() {
        for (QuaroroSdkInterface sdkInterface : interfaces.values()) {
            sdkInterface.applicationWentForeground();
        }
    }

    private class ApplicationStateNotifier implements Application.ActivityLifecycleCallbacks {

        private static final String TAG = "ASDK-AppStateNotifier";

        /**
         * 250 ms. This is how long a pause must last, with no resume, before the app counts as
         * backgrounded.
         */
        private final long DELAY = TimeUnit.MILLISECONDS.toMillis(250);

        final private Application application;

        private Handler handler = null;
        /**
         * Starts out paused and not background, so the first resume sends no foreground event.
         */
        private boolean paused = true;
        private boolean background = false;

        private ApplicationStateNotifier(Application app) {
            application = app;
        }

        private void registerForActivityLifecycleCallbacks() {
            handler = new Handler(application.getApplicationContext().getMainLooper());
            application.registerActivityLifecycleCallbacks(this);
        }

        private void unregisterForActivityLifecycleCallbacks() {
            application.unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (this) {
                // A foreground event is sent only after a background event, so the two always come
                // in turn.
                boolean wasBackground = background;
                paused = false;
                background = false;
                if (wasBackground) {
                    Log.d(TAG, "Went background -> foreground");
                    applicationWentForeground();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (this) {
                paused = true;

                /**
                 * It may be that the activity we are pausing will be replaced by a new
                 * activity which is created shortly afterwards.  This means that background
                 * events may be triggered as the old activity pauses and the new one
                 * resumes.  Delaying the background even allows this to be filtered out.
                 * We have set the delay at 250ms as that should be a long enough delay
                 * to ensure another activity has been created.
                 */
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (this) {
                            // Runs only if no activity resumed within the delay. The background
                            // flag stops several pending runnables from each sending the event.
                            if (paused && !background) {
                                background = true;
                                Log.d(TAG, "Went foreground -> background");
                                applicationWentBackground();
                            }
                        }
                    }
                }, DELAY);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Returns a UUID for the device.  It uses SharedPreferences for storage.
     * @param activity	the activity from which the property is requested
     * @return The device specific UUID.
     */
    private UUID getDeviceUUID(Activity activity) {
        // Uses this activity's private preferences. The UUID therefore stays the same across
        // launches only if the same activity class is passed in.
        SharedPreferences settings = activity.getPreferences(0);
        UUID uuid = null;

        String uuidStr = settings.getString("QuaroroSDK-UUID", null);
        if (uuidStr != null) {
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                // A stored value that does not parse is replaced with a new random UUID.
                Log.w(TAG, "Stored UUID was invalid: " + uuidStr);
            }
        }

        if (uuid == null) {			//couldn't find a valid uuid
            uuid = UUID.randomUUID();

            /*
             * Having a uuid with uppercase characters was causing native code in some SDKs to hang so we now make the
             * uuid lowercase.
             */
            uuidStr = uuid.toString().toLowerCase(Locale.US);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("QuaroroSDK-UUID", uuidStr);
            editor.commit();
        }

        return uuid;
    }
}
