package com.quaroro.acisionsdk.messaging.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampSubscribeCallbacks;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingFileSendDetails;
import com.quaroro.acisionsdk.messaging.MessagingFileUpload;
import com.quaroro.acisionsdk.messaging.MessagingGenericCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedFileTransfersCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedMessageCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedMessagesCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingOptions;
import com.quaroro.acisionsdk.messaging.MessagingOptions.DeliveryModes;
import com.quaroro.acisionsdk.messaging.MessagingRecallCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceiveCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceivedArchivedFileTransfer;
import com.quaroro.acisionsdk.messaging.MessagingReceivedArchivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingReceivedFileDetails;
import com.quaroro.acisionsdk.messaging.MessagingReceivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatMessageSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.impl.GroupChatImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messaging interface. Outgoing requests go to REST paths. Incoming messages arrive on a WAMP
 * subscription when the connection is persistent. They also arrive by polling getMessages after a
 * push notification, or on foregrounding when not persistent. File transfers run a handshake keyed
 * by the server-issued serverId: allocateFile, an accept event, an HTTP PUT, sendFile, a ready
 * event, an HTTP GET, receivedFile, then a downloaded event.
 */
public class MessagingImpl extends NetworkInterface implements Messaging {

    /// string IDs to log from this class
    private final static String TAG = "ASDK-Messaging";

    /// Content type for a file transfer
    private final static String FILE_TRANSFER_CONTENT_TYPE = "application/x-quaroro-sdk-file-transfer";

    /// Content type for a chat room event
    private final static String GROUP_CHAT_ROOM_EVENT_CONTENT_TYPE = "application/x-quaroro-sdk-chat-room-event";

    /// string for messaging WAMP base URI
    private final String wampBaseUri = "http://sdk.quaroro.com/messaging/v1.3/";

    /// string for interface version
    private final String interfaceVersion = "1.3";

    /// reference to parent SDK
    private final QuaroroSdk sdk;

    /// the callbacks for messaging
    private MessagingReceiveCallbacks messagingCallbacks;

    ///default domain from user credential API
    private String defaultDomain;

    ///primary address from user's credential API
    private String primaryAddress;

    /// APP arn (push notification)
    private String appArn;

    /// push registration id or notification MSISDN
    private String regId;

    /// the default delivery mode(s)
    private MessagingOptions.DeliveryModes[] deliveryModes = { DeliveryModes.IMMEDIATE, DeliveryModes.PUSH, DeliveryModes.OFFLINE };

    /// max no. of pending file transfers
    private final static int MAX_PENDING_FILE_TRANSFERS = 10;

    /// device identification string
    private final String deviceUuid;

    /// subscribed for messages
    private boolean messagingSubscribed = false;

    /// Did we get a push notification before the API was ready to use?
    private boolean pendingPushNotification = false;

    /// Timer for refresh of conversation recordings
    private Timer recordingRefreshTimer;

    /// Timers for refresh of conversation recordings
    private final Map<String, TimerTask> recordingRefreshTasks = new HashMap<>();

    /// Pending file uploads -  max 'maxPendingFileTransfers' pending uploads - will remove oldest if you request more than this
    private Map<String, PendingFileUpload> pendingFileUploads =  Collections.synchronizedMap(new LinkedHashMap<String, PendingFileUpload>(){
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PendingFileUpload> eldest)
        {
            // The map keeps insertion order, and removeEldestEntry runs right after each put, so
            // this test already sees the new size. With ten uploads pending, an eleventh put makes
            // size() 11: the oldest sender hears FileTransferTimedOut and its entry is dropped,
            // leaving ten. The callback runs on the thread doing the put, while the synchronized
            // wrapper's lock is held.
            if (size() > MAX_PENDING_FILE_TRANSFERS) {
                if (null != eldest.getValue().callbacks) {
                    eldest.getValue().callbacks.onMessagingError(MessagingImpl.this,
                                                  "FileTransferTimedOut",
                                                  "The file transfer did not complete");
                }
            }
            // Returning true is what removes the entry. The callback above and this return must
            // use the same test, or an entry is reported as timed out but kept.
            return size() > MAX_PENDING_FILE_TRANSFERS;
        }
    });

    /// Pending file downloads - max 'maxPendingFileTransfers' pending downloads - will remove the
    /// oldest if you request more than this
    private Map<String, PendingFileDownload> pendingFileDownloads = Collections.synchronizedMap(new LinkedHashMap<String, PendingFileDownload>()
    {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PendingFileDownload> eldest)
        {
            // Downloads get the same bound of ten, counted apart from uploads. The eleventh
            // pending download evicts the oldest, whose receiver gets FileTransferTimedOut. A
            // later "ready" event for the evicted server ID then finds nothing and is dropped.
            if (size() > MAX_PENDING_FILE_TRANSFERS) {
                if (null != eldest.getValue().callbacks) {
                    eldest.getValue().callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                                          "FileTransferTimedOut",
                                                          "The file transfer did not complete");
                }
            }
            return size() > MAX_PENDING_FILE_TRANSFERS;
        }
    });

    ///
    /// Constructor.
    ///
    /// @param config the configuration
    /// @param serverConfiguration  server configuration
    /// @param networkStatus current network status
    /// @param uuid unique id
    /// @param registrationToken the registration token
    /// @param sdk reference to the SDK
    ///
    /// @param callbacks interface callbacks
    ///
    public MessagingImpl(QuaroroSdkConfiguration config,
                         JSONObject serverConfiguration,
                         QuaroroSdk.NetworkStatus networkStatus,
                         UUID uuid,
                         String registrationToken,
                         QuaroroSdk sdk,
                         InterfaceCallbacks callbacks) {
        this.sdk = sdk;
        // uuid must not be null. Its string form names both the subscription topic and the
        // getMessages path.
        deviceUuid = uuid.toString();
        setNetworkStatus(networkStatus);

        // The timer is a daemon, so refresh tasks never keep the process alive.
        this.recordingRefreshTimer = new Timer("Recording refresh timer", true);

        // defaults from credential/log in API
        defaultDomain = (String) serverConfiguration.opt("defaultDomain");
        primaryAddress = (String) serverConfiguration.opt("primaryAddress");

        // see if messaging endpoints are present
        JSONObject interfacesList = (JSONObject) serverConfiguration.opt("interfaces");

        // Any missing configuration section leaves the interface disabled. It returns before
        // configureNetworking, so no connection is set up, and setCallbacks later returns false.
        if (interfacesList == null) {
            enabled = false;
            return;
        }
        JSONObject interfaces = (JSONObject) interfacesList.opt("messaging");
        if (interfaces == null) {
            enabled = false;
            return;
        }
        JSONObject wsEndpoints = (JSONObject) interfaces.opt("wsEndpoints");
        // Both endpoint maps need an entry under interfaceVersion ("1.3"). A server that lists
        // only other versions disables messaging.
        if ((wsEndpoints == null) || (wsEndpoints.opt(interfaceVersion) == null)) {
            enabled = false;
            return;
        }
        JSONObject restEndpoints = (JSONObject) interfaces.opt("restEndpoints");
        if ((restEndpoints == null) || (restEndpoints.opt(interfaceVersion) == null)) {
            enabled = false;
            return;
        }

        // notification details are needed unless persistent in the background
        if (!config.getPersistent() || !config.getPersistentInBackground()) {
            // With SMS notification, regId holds the notification MSISDN and appArn is "sms:"
            // followed by the API key. Otherwise the push registration token and the server's
            // googleApplicationArn are used.
            if (config.getNotificationViaSMS()) {
                regId = config.getNotificationMsisdn();
                appArn = "sms:" + config.getApiKey();
            } else {
                regId = registrationToken;
                appArn = (String) serverConfiguration.opt("googleApplicationArn");
            }
            // If either value is missing, messaging is disabled. sendRegistrationIdToBackend would
            // otherwise skip the registration every time.
            if ((appArn == null) || (regId == null)) {
                enabled = false;
                return;
            }
        }

        Log.d(TAG, "configureNetworking");

        /// configure the network connections
        configureNetworking(config, serverConfiguration, wampBaseUri, true,
                wsEndpoints.opt(interfaceVersion),
                restEndpoints.opt(interfaceVersion),
                new NetworkInterfaceCallbacks() {
                    @Override
                    public void onWampConnected() {
                        // Only persistent connections use the WAMP subscription; non-persistent
                        // ones poll getMessages instead.
                        if (!enabled || !persistent) {
                            return;
                        }
                        WampConnection wamp = getWamp();
                        if (!ready || wamp == null) {
                            // not currently ready so don't attempt to do anything
                            // we'll refresh next time the network changes
                            Log.w(TAG,"API not ready");
                            return;
                        }

                        // Subscribe first, then drain any push that arrived before the API was
                        // ready.
                        subscribeForMessages();

                        if (pendingPushNotification && null != messagingCallbacks) {
                            pendingPushNotification = false;
                            getMessages();
                        }
                    }

                    @Override
                    public void onWampDisconnected() {
                        // will force a re-subscribe
                        messagingSubscribed = false;
                    }

                    @Override
                    public void onReady() {
                        callbacks.onReady();
                    }

                    @Override
                    public void onError() {
                        callbacks.onError();
                    }});
    }

    // subscribe to get new messages
    private void subscribeForMessages() {
        // The topic is the WAMP base URI plus "message?device=" and this device's UUID.
        String callbackAddress = String.format("%smessage?device=%s", wampBaseUri, deviceUuid);
        // All five conditions must hold. messagingSubscribed stops a second subscription on
        // repeated connects or setCallbacks calls, and a disconnect clears it. Nothing is
        // subscribed until callbacks are set.
        if (enabled && persistent && getWamp() != null && null != messagingCallbacks && !messagingSubscribed) {
            Log.d(TAG,"Subscribing for messages");
            getWamp().subscribe(callbackAddress, new WampSubscribeCallbacks() {
                @Override
                public void onEvent(String topicUri, Object event) {
                    handleMessageEvent(event);
                }});
            messagingSubscribed = true;
        }
    }

    ///
    /// Set options for Messaging.
    /// @param options details of the options.
    ///
    @Override
    public void setOptions(com.quaroro.acisionsdk.messaging.MessagingOptions options) {
        // remember the preferences for delivery modes
        deliveryModes = (null != options.getDeliveryModes()) ? options.getDeliveryModes() : new DeliveryModes[]{
            DeliveryModes.IMMEDIATE, DeliveryModes.PUSH, DeliveryModes.OFFLINE};
    }

    ///
    /// Update the user credentials for you device to talk
    /// to the back-end.
    /// @param credentials the credentials
    ///
    @Override
    public void updateCredentials(JSONObject credentials) {
        ///remember these for outgoing messages
        if ((null != credentials)) {
            // A null credentials object keeps the current domain and address, but networking is
            // still refreshed and registration re-sent. opt gives null for absent keys, so
            // credentials without these keys clear them.
            defaultDomain = (String) credentials.opt("defaultDomain");
            primaryAddress = (String) credentials.opt("primaryAddress");
        }

        // always call up via super class to refresh networking
        super.updateCredentials(credentials);

        //send the registration details to the backend
        sendRegistrationIdToBackend(regId, appArn);
    }

    ///
    /// Disconnect from the backend API
    ///
    @Override
    public void disconnect() {
        // set subscribe to messages back to false until connected again
        messagingSubscribed = false;
        // cancel any conversation recording refresh tasks
        cancelAllRecordingRefreshTasks();
        // disconnect
        super.disconnect();
    }

    ///
    /// Send a message to a destination.
    /// @param destination the destination.
    /// @param message the message to send.
    ///
    @Override
    public void sendToDestination(String destination, String message) {
        sendToDestination(destination, message, null);
    }

    ///
    /// Send a message to a destination with additional options.
    /// @param destination the destination.
    /// @param message the message to send.
    /// @param options the options for the messsage.
    ///
    @Override
    public void sendToDestination(String destination, String message, MessagingSendOptions options) {
        sendToDestination(destination, message, options, null);
    }

    ///
    /// Send a message to a destination with additional options.
    /// @param destination the destination.
    /// @param message the message to send.
    /// @param options the options for the message.
    /// @param callbacks the asynch callbacks for success/error of the
    ///  actual send operation (what options you get back depends on the delivery options/modes)
    ///
    @Override
    public void sendToDestination(String destination,
                                  String message,
                                  MessagingSendOptions options,
                                  MessagingSendCallbacks callbacks) {
        List<String> destinations = new ArrayList<String>();
        destinations.add(destination);

        sendToDestinations(destinations, message, options, callbacks);
    }

    ///
    /// Send a message to multiple destinations.
    /// @param destinations  the destinations to send to
    /// @param message the message to send.
    ///
    @Override
    public void sendToDestinations(List<String> destinations, String message) {
        sendToDestinations(destinations, message, null);
    }

    ///
    /// Send a message to multiple destinations.
    /// @param destinations  the destinations to send to
    /// @param message the message to send.
    /// @param options messaging send options
    ///
    @Override
    public void sendToDestinations(List<String> destinations, String message, MessagingSendOptions options) {
        sendToDestinations(destinations, message, options, null);
    }

    ///
    /// Multicast or broadcast a message.
    /// @param destinations  the destinations to send to
    /// @param message the message to send.
    /// @param options messaging send options
    /// @param callbacks callbacks for the eventual delivery of the message
    ///
    @Override
    public void sendToDestinations(List<String> destinations,
                                   String message,
                                   MessagingSendOptions options,
                                   MessagingSendCallbacks callbacks) {

        // Entries without "@" get the default domain appended, so "user1" becomes "user1@" plus
        // defaultDomain. Anything already holding "@" passes unchanged. A null entry throws
        // NullPointerException.
        ArrayList<String> finalDestinations  = new ArrayList<String>();
        for (String dest : destinations) {
            if (dest.indexOf("@") >= 0) {
                finalDestinations.add(dest);
            } else {
                finalDestinations.add(String.format("%s@%s", dest, defaultDomain));
            }
        }

        // Null options mean all defaults: the sender is primaryAddress and the delivery modes come
        // from setOptions.
        if (null == options) {
            options = new MessagingSendOptions();
        }

        String from = options.getFrom();
        if (null == from) {
            from = primaryAddress;
        }
        JSONObject msg = new JSONObject();
        try {
            // putOpt skips null values, so a null sender or message omits the key instead of
            // sending JSON null.
            msg.putOpt("from", from);
            msg.putOpt("to", new JSONArray(finalDestinations));
            msg.putOpt("content", message);
            if (null != options.getData()) {
                msg.put("data", new JSONObject(options.getData()));
            }
            // Per-message delivery modes replace the defaults from setOptions; the two are not
            // merged.
            DeliveryModes[] deliveryModesToUse = deliveryModes;
            if (null != options.getDeliveryModes()) {
                deliveryModesToUse = options.getDeliveryModes();
            }
            msg.putOpt("delivery_modes", new JSONArray(MessagingOptions.deliveryModeStrings(deliveryModesToUse)));
            msg.putOpt("ttl", options.getTTL());
            // Content types with the "application/x-quaroro" prefix are never forwarded.
            // FILE_TRANSFER_CONTENT_TYPE and GROUP_CHAT_ROOM_EVENT_CONTENT_TYPE share that prefix,
            // and handleMessageEvent routes on them.
            if (null != options.getContentType() && !options.getContentType().startsWith("application/x-quaroro")) {
                msg.putOpt("contentType", options.getContentType());
            }
            if (null != options.getSubject()) {
                msg.putOpt("subject", options.getSubject());
            }

        } catch (JSONException e2) {
            // A formatting failure returns without calling the callbacks, so the caller hears
            // nothing.
            Log.e(TAG, "Failed to format message");
            return;
        }
        sendRequestToPath("sendMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject)response;
                }
                Log.d(TAG, String.format("Message send succeeded - %s", output.toString()));
                String uuid = output.optString("msgid");
                // optString gives "" when msgid is absent. The local random UUID then ensures
                // callbacks always receive a non-empty ID.
                if (null == uuid || uuid.isEmpty()) {
                    Log.d(TAG, String.format("v1.0 compatibility: generating local message ID"));
                    uuid = UUID.randomUUID().toString();
                }
                if (null != callbacks) {
                    callbacks.onMessagingAcknowledged(MessagingImpl.this, uuid);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Message send failed");
                if (null != callbacks) {
                    callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group to send to
    /// @param message the message to send.
    ///
    @Override
    public void sendToGroup(String groupId, String message) {
        sendToGroup(groupId, message, null);
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group to send to
    /// @param message the message to send.
    /// @param options messaging send options
    ///
    @Override
    public void sendToGroup(String groupId, String message, MessagingSendOptions options) {
        sendToGroup(groupId, message, options, null);
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group to send to
    /// @param message the message to send.
    /// @param options messaging send options
    /// @param callbacks callbacks for the eventual delivery of the message
    ///
    @Override
    public void sendToGroup(String groupId,
                                   String message,
                                   MessagingSendOptions options,
                                   MessagingSendCallbacks callbacks) {

        // Group sends use "toGroup" with the ID as given. No default domain is added, and
        // options.getData() is not sent.
        ArrayList<String> finalDestinations  = new ArrayList<String>();
        finalDestinations.add(groupId);

        if (null == options) {
            options = new MessagingSendOptions();
        }

        String from = options.getFrom();
        if (null == from) {
            from = primaryAddress;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("from", from);
            msg.putOpt("toGroup", new JSONArray(finalDestinations));
            msg.putOpt("content", message);
            DeliveryModes[] deliveryModesToUse = deliveryModes;
            if (null != options.getDeliveryModes()) {
                deliveryModesToUse = options.getDeliveryModes();
            }
            msg.putOpt("delivery_modes", new JSONArray(MessagingOptions.deliveryModeStrings(deliveryModesToUse)));
            msg.putOpt("ttl", options.getTTL());
            if (null != options.getContentType() && !options.getContentType().startsWith("application/x-quaroro")) {
                msg.putOpt("contentType", options.getContentType());
            }
            if (null != options.getSubject()) {
                msg.putOpt("subject", options.getSubject());
            }

        } catch (JSONException e2) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        sendRequestToPath("sendMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject)response;
                }
                Log.d(TAG, String.format("Message send succeeded - %s", output.toString()));
                String uuid = output.optString("msgid");
                if (null == uuid || uuid.isEmpty()) {
                    Log.d(TAG, String.format("v1.0 compatibility: generating local message ID"));
                    uuid = UUID.randomUUID().toString();
                }
                if (null != callbacks) {
                    callbacks.onMessagingAcknowledged(MessagingImpl.this, uuid);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Message send failed");
                if (null != callbacks) {
                    callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group ID to send to
    /// @param message the message to send.
    ///
    @Override
    public void sendToGroupId(String groupId, String message) {
        sendToGroupId(groupId, message, null);
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group ID to send to
    /// @param message the message to send.
    /// @param options messaging send options
    ///
    @Override
    public void sendToGroupId(String groupId, String message, MessagingSendOptions options) {
        sendToGroupId(groupId, message, options, null);
    }

    ///
    /// Send a message to a group.
    /// @param groupId  the group ID to send to
    /// @param message the message to send.
    /// @param options messaging send options
    /// @param callbacks callbacks for the eventual delivery of the message
    ///
    @Override
    public void sendToGroupId(String groupId,
                            String message,
                            MessagingSendOptions options,
                            MessagingSendCallbacks callbacks) {

        ArrayList<String> finalDestinations  = new ArrayList<String>();
        finalDestinations.add(groupId);

        if (null == options) {
            options = new MessagingSendOptions();
        }

        String from = options.getFrom();
        if (null == from) {
            from = primaryAddress;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("from", from);
            // Same as sendToGroup except the key is "toGroupId".
            msg.putOpt("toGroupId", new JSONArray(finalDestinations));
            msg.putOpt("content", message);
            DeliveryModes[] deliveryModesToUse = deliveryModes;
            if (null != options.getDeliveryModes()) {
                deliveryModesToUse = options.getDeliveryModes();
            }
            msg.putOpt("delivery_modes", new JSONArray(MessagingOptions.deliveryModeStrings(deliveryModesToUse)));
            msg.putOpt("ttl", options.getTTL());
            if (null != options.getContentType() && !options.getContentType().startsWith("application/x-quaroro")) {
                msg.putOpt("contentType", options.getContentType());
            }
            if (null != options.getSubject()) {
                msg.putOpt("subject", options.getSubject());
            }

        } catch (JSONException e2) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        sendRequestToPath("sendMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject) response;
                }
                Log.d(TAG, String.format("Message send succeeded - %s", output.toString()));
                String uuid = output.optString("msgid");
                if (null == uuid || uuid.isEmpty()) {
                    Log.d(TAG, String.format("v1.0 compatibility: generating local message ID"));
                    uuid = UUID.randomUUID().toString();
                }
                if (null != callbacks) {
                    callbacks.onMessagingAcknowledged(MessagingImpl.this, uuid);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Message send failed");
                if (null != callbacks) {
                    callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    ///
    /// Send a message to a chat room.
    /// @param chatRoomId the chat room to send to
    /// @param destination  a single destination to send to
    /// @param message the message to send.
    /// @param options messaging send options
    /// @param callbacks callbacks for the eventual delivery of the message
    ///
    public void sendToChatRoom(String chatRoomId,
                                   String destination,
                                   String message,
                                   GroupChatMessageSendOptions options,
                                   MessagingSendCallbacks callbacks) {

        if (null == options) {
            options = new GroupChatMessageSendOptions();
        }

        String from = options.getFrom();
        if (null == from) {
            from = primaryAddress;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("from", from);
            // With a destination, the message goes to that one member and carries "to" plus
            // "chatRoomId". Without one it goes to the whole room as "toChatRoomId". Incoming
            // messages with either key are routed to the group chat interface. Subject and data
            // are not sent.
            if (null != destination) {
                List<String> destinations = new ArrayList<String>();
                destinations.add(destination);
                msg.putOpt("to", new JSONArray(destinations));
                msg.putOpt("chatRoomId", chatRoomId);
            } else {
                msg.putOpt("toChatRoomId", chatRoomId);
            }
            msg.putOpt("content", message);
            DeliveryModes[] deliveryModesToUse = deliveryModes;
            if (null != options.getDeliveryModes()) {
                deliveryModesToUse = options.getDeliveryModes();
            }
            msg.putOpt("delivery_modes", new JSONArray(MessagingOptions.deliveryModeStrings(deliveryModesToUse)));
            msg.putOpt("ttl", options.getTTL());
            if (null != options.getContentType() && !options.getContentType().startsWith("application/x-quaroro")) {
                msg.putOpt("contentType", options.getContentType());
            }

        } catch (JSONException e2) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        sendRequestToPath("sendMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject)response;
                }
                Log.d(TAG, String.format("Message send succeeded - %s", output.toString()));
                String uuid = output.optString("msgid");
                if (null == uuid || uuid.isEmpty()) {
                    Log.d(TAG, String.format("v1.0 compatibility: generating local message ID"));
                    uuid = UUID.randomUUID().toString();
                }
                if (null != callbacks) {
                    callbacks.onMessagingAcknowledged(MessagingImpl.this, uuid);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Message send failed");
                if (null != callbacks) {
                    callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    //=============================================================================================
    // file transfer
    //=============================================================================================

    ///
    /// send a file to a user
    /// @param recipient  name of a group or user
    /// @param details file transfer details for the transfer
    ///
    /// @return the transfer object for the current transfer
    ///
    @Override
    public MessagingFileUpload sendFileToDestination(String recipient, MessagingFileSendDetails details) {
        return sendFileToDestination(recipient, details, null);
    }

    ///
    /// send a file to a user
    /// @param recipient name of user
    /// @param details file transfer details for the transfer
    /// @param callbacks callbacks for result of send
    ///
    /// @return the transfer object for the current transfer
    ///
    @Override
    public MessagingFileUpload sendFileToDestination(String recipient,
                                                     MessagingFileSendDetails details,
                                                     MessagingSendCallbacks callbacks) {
        List<String> destinations = new ArrayList<String>();
        destinations.add(recipient);
        return sendFileInternal(destinations, false, details, callbacks);
    }

    // logic shared by file transfers to people and to groups.
    private MessagingFileUpload sendFileInternal(List<String> destinations,
                                                 boolean sendToGroup,
                                                 MessagingFileSendDetails details,
                                                 MessagingSendCallbacks callbacks) {

        // The upload object is returned even when validation fails. Its serverId stays null until
        // allocateFile answers, so an abort before then sends nothing.
        MessagingFileUploadImpl retVal = new MessagingFileUploadImpl(this);

        // Validation errors reach only the callbacks; with null callbacks the failure is silent.
        if (null == details.getContentType() || details.getContentType().length() == 0) {
            if (null != callbacks) {
                callbacks.onMessagingError(MessagingImpl.this, "MissingField", "You must specify contentType");
            }
            return retVal;
        }

        if (null == details.getMessage() || details.getMessage().length() == 0) {
            if (null != callbacks) {
                callbacks.onMessagingError(MessagingImpl.this, "MissingField", "You must specify a message");
            }
            return retVal;
        }

        // details.getFile() must not be null.
        if (!details.getFile().exists() || !details.getFile().canRead()) {
            if (null != callbacks) {
                callbacks.onMessagingError(MessagingImpl.this, "FileCannotBeRead",
                        "The file to be transferred cannot be read");
            }
            return retVal;
        }

        ArrayList<String> finalDestinations  = new ArrayList<String>();
        for (String dest : destinations) {
            if (dest.indexOf("@") >= 0) {
                finalDestinations.add(dest);
            } else {
                finalDestinations.add(String.format("%s@%s", dest, defaultDomain));
            }
        }

        JSONObject msg = new JSONObject();
        // The size is read once here. It is declared to the server and reused as the PUT's fixed
        // length, so the file must keep this size until the upload ends.
        final int contentLength = (int) details.getFile().length();
        try {
            // File transfers always go from primaryAddress; no per-call sender is used.
            msg.putOpt("from", primaryAddress);
            if (sendToGroup) {
                msg.putOpt("toGroup", new JSONArray(finalDestinations));
            } else {
                msg.putOpt("to", new JSONArray(finalDestinations));
            }
            msg.putOpt("contentType", details.getContentType());
            msg.putOpt("contentLength", contentLength);
            if (null != details.getContentDisposition()) {
                msg.putOpt("contentDisposition", details.getContentDisposition());
            }
            msg.putOpt("fileName", details.getFile().getName());
            msg.putOpt("message", details.getMessage());
            if (details.getSubject() != null) {
                msg.putOpt("subject", details.getSubject());
            }
        } catch (JSONException e) {
            if (null != callbacks) {
                callbacks.onMessagingError(MessagingImpl.this, "CouldntAllocateFile",
                        "Couldn't send the request to allocate the file");
            }
            return retVal;
        }

        sendRequestToPath("allocateFile", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                // A null response ends here with no callback.
                if (response != null) {
                    if (response instanceof JSONObject) {
                        JSONObject result = (JSONObject) response;
                        // we'd expect a "serverId" field
                        Log.d(TAG, String.format("Waiting for acceptance from peer user."));
                        // hold onto transfer in pending map until we know receiver likes idea
                        String serverId = (String) result.opt("serverId");
                        retVal.setServerId(serverId);
                        // The transfer waits under the server's ID until the peer's accept event.
                        // Storing it may evict the oldest pending upload once more than ten are
                        // waiting.
                        pendingFileUploads.put(serverId, new PendingFileUpload(details, callbacks, contentLength));
                    } else {
                        Log.w(TAG, "Didn't get Map result, got " + response.getClass());
                        if (null != callbacks) {
                            callbacks.onMessagingError(MessagingImpl.this, "UnexpectedData",
                                    "An unexpected response was received from the network");
                        }
                    }
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Allocate file failed");
                if (null != callbacks) {
                    callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
        return retVal;
    }

    //=============================================================================================
    // file download
    //=============================================================================================

    ///
    /// receiver side of file
    /// @param receivedDetails details of inbound transfer
    /// @param accept user says OK or not
    /// @param callbacks callbacks for result of send
    ///   @param destination where to store the downloaded file
    ///
    void acceptFile(final MessagingReceivedFileDetailsImpl receivedDetails,
                    Boolean accept,
                    MessagingFileDownloadCallbacks callbacks,
                    File destination) {

        // set the pending download in progress now
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("serverId", receivedDetails.getServerId());
            msg.putOpt("accept", accept);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        // The download is registered before acceptFile is sent, so a "ready" event that follows
        // finds it. Without callbacks or a destination no entry is made, and a later "ready" event
        // is dropped. accept must not be null, because it is unboxed here.
        if (accept && null != callbacks && null != destination) {
            pendingFileDownloads.put(receivedDetails.getServerId(),
                    new PendingFileDownload(receivedDetails, callbacks, destination));
        }

        // no point in being accurate about success/failure of this method since it's just acknowledgement
        sendRequestToPath("acceptFile", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                Log.d(TAG, "Successfully notified messaging service of file acceptance/refusal");
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Failed to notify messaging service of file acceptance/refusal");
            }
        });
    }

    //=============================================================================================
    // abort sending a file
    //=============================================================================================

    ///
    /// sender side of file
    /// @param sendDetails details of transfer
    ///
    void abortSendingFile(MessagingFileUploadImpl sendDetails) {
        Log.d(TAG, "Sender aborted file");
        String serverId = sendDetails.getServerId();
        // A null serverId means allocateFile has not answered yet. Nothing is removed and no abort
        // is sent.
        if (serverId != null) {
            // get pending
            PendingFileUpload pendingUpload = pendingFileUploads.remove(serverId);
            // Removing first means later accept or downloaded events for this ID find no pending
            // upload and are ignored. A running uploader stops before its next 256-byte chunk and
            // reports no error.
            if (null != pendingUpload) {
                // remove from pending in case we get the response from the receiver before the abort is returned
                MessagingFileUploader uploader = pendingUpload.getUploader();
                if (null != uploader) {
                    // abort the upload
                    uploader.abortUpload();
                }
            }
            // True tells the service that the sending side aborted; the receiver sees an aborted
            // event with senderInitiated true.
            JSONObject msg = new JSONObject();
            try {
                msg.putOpt("serverId", serverId);
                msg.putOpt("senderInitiated", true);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to format message");
                return;
            }

            // no point in being accurate about success/failure of this method since it's just acknowledgement
            sendRequestToPath("abortFile", msg, "POST", new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    Log.d(TAG, "Successfully informed messaging service of abort");
                }

                @Override
                public void onSendError(String errorCode, String errorDescription) {
                    Log.d(TAG, "Failed to inform messaging service of abort");
                }
            });
        }
    }

    //=============================================================================================
    // abort receiving a file
    //=============================================================================================

    ///
    /// receiver side of file
    /// @param receivedDetails details of transfer
    ///
    void abortReceivingFile(final MessagingReceivedFileDetailsImpl receivedDetails) {
        Log.d(TAG, "Receiver aborted file");
        String serverId = receivedDetails.getServerId();
        if (serverId != null) {
            // After removal, a later "ready" event for this ID is ignored. An active downloader
            // stops at its next chunk and deletes the partial file.
            PendingFileDownload pendingDownload = pendingFileDownloads.remove(serverId);
            if (null != pendingDownload) {
                // abort the download
                MessagingFileDownloader downloader = pendingDownload.getDownloader();
                if (null != downloader) {
                    downloader.abortDownload();
                }
            }
            JSONObject msg = new JSONObject();
            try {
                msg.putOpt("serverId", serverId);
                // False marks a receiver-side abort; the sender sees an aborted event with
                // senderInitiated false.
                msg.putOpt("senderInitiated", false);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to format message");
                return;
            }

            // no point in being accurate about success/failure of this method since it's just acknowledgement
            sendRequestToPath("abortFile", msg, "POST", new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    Log.d(TAG, "Successfully informed messaging service of abort");
                }

                @Override
                public void onSendError(String errorCode, String errorDescription) {
                    Log.d(TAG, "Failed to inform messaging service of abort");
                }
            });
        }
    }

    //=============================================================================================
    // recall a message
    //=============================================================================================

    ///
    /// recall a message (if possible)
    /// @param msgid id of message
    /// @param callbacks callbacks for result of recall attempt
    ///
    @Override
    public void recallMessage(String msgid, MessagingRecallCallbacks callbacks) {
        // Argument checks throw synchronously; network failures come back through
        // callbacks.onError.
        if (msgid == null) {
            throw new NullPointerException("Must specify the message to recall.");
        }
        if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to recall.");
        }

        JSONObject msg = new JSONObject();
        try {
            msg.put("msgid", msgid);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        sendRequestToPath("recallMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject)response;
                }
                Log.d(TAG, String.format("Message recall succeeded - %s", output.toString()));
                if (null != callbacks) {
                    // "unread" is false when the response lacks it or is not a JSON object.
                    callbacks.onResult(MessagingImpl.this, output.optBoolean("unread", false));
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Message recall failed");
                if (null != callbacks) {
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    //=============================================================================================
    // archiving related methods
    //=============================================================================================

    ///
    /// Set the tags for a message archived object
    /// @param msgid the message id for the archived object
    /// @param tags collection of tags to set
    /// @param callbacks callbacks for result of set operation
    ///
    @Override
    public void setArchivedMessageTags(String msgid, final String[] tags, final MessagingGenericCallbacks callbacks) {

        if (msgid == null) {
            throw new NullPointerException("Must specify the message to set tags on.");
        }
        if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to set tags on.");
        }

        // An empty array is accepted and sends an empty tag list.
        if (tags == null) {
            throw new NullPointerException("Must specify the tags to set.");
        }

        JSONObject msg = new JSONObject();
        try {
            msg.put("tags", new JSONArray(Arrays.asList(tags)));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message");
            return;
        }
        // msgid is appended to the path as given, so it must be usable as a path segment.
        sendRequestToPath("tagArchivedMessage/" + msgid, msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                Log.w(TAG, "setArchivedMessageTags succeeded");
                if (null != callbacks) {
                    callbacks.onSuccess(MessagingImpl.this);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.w(TAG, "setArchivedMessageTags failed " + errorCode + ":" + errorDescription);
                if (null != callbacks) {
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        }, true);
    }


    ///
    /// Get the archived object with the given message id
    /// @param msgid the message id for the archived object to retrieve
    /// @param callbacks callbacks for result of retrieval operation
    ///
    @Override
    public void getArchivedMessage(String msgid, final MessagingGetArchivedMessageCallbacks callbacks) {

        if (msgid == null) {
            throw new NullPointerException("Must specify the message to set tags on.");
        }
        if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to set tags on.");
        }

        sendRequestToPath("getArchivedMessage/" + msgid, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject result = new JSONObject();
                if (response instanceof JSONObject) {
                    result = (JSONObject)response;
                }
                Log.d(TAG, String.format("Get archived message succeeded - %s", result.toString()));
                // A non-object response is parsed as an empty object, which gives a message with
                // empty fields and timestamp 0.
                MessagingReceivedArchivedMessage message = parseArchivedMessageJSON(result);
                if (null != callbacks) {
                    callbacks.onSuccess(MessagingImpl.this, message);
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.w(TAG, "getArchivedMessage failed " + errorCode + ":" + errorDescription);
                if (null != callbacks) {
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        }, true);

    }

    ///
    /// Get all of the archived messages
    /// @param callbacks callbacks for result of get all operation
    ///
    @Override
    public void getArchivedMessages(final MessagingGetArchivedMessagesCallbacks callbacks) {
        getMessagesFromArchive("getArchivedMessages", callbacks);
    }

    private void getMessagesFromArchive(final String url, final MessagingGetArchivedMessagesCallbacks callbacks) {
        // Each query runs on its own thread. Later pages are requested from inside the network
        // callback, one after another.
        MessagingArchivedMessagesDownloader downloader = new MessagingArchivedMessagesDownloader(url, callbacks);
        Thread t = new Thread(downloader);
        t.start();
    }

    private MessagingReceivedArchivedMessage parseArchivedMessageJSON(JSONObject jsonMessage) {

        // parse tags - the tags array may or may not be present
        // take all the tags so we get tags added by other clients connecting to the same user
        String msgId = jsonMessage.optString("msgId");
        String toGroup = jsonMessage.optString("toGroup");
        String from = jsonMessage.optString("from");
        String status = jsonMessage.optString("status");
        // isNull guards against JSON null, which optString would render as the text "null". The
        // subject is read from the "message" key.
        String subject = jsonMessage.isNull("message") ? "" : jsonMessage.optString("message");
        String content = jsonMessage.isNull("content") ? "" : jsonMessage.optString("content");
        String contentType = jsonMessage.isNull("contentType") ? "" : jsonMessage.optString("contentType");
        // The timestamp is 0 when absent.
        long timestamp = jsonMessage.optLong("timestamp");
        List<String> tags = new ArrayList<String>();
        // A missing array makes optJSONArray return null. The NullPointerException is caught and
        // the list stays empty.
        try {
            JSONArray jsonTags = jsonMessage.optJSONArray("tags");
            int numTags = jsonTags.length();
            for (int i = 0; i < numTags; ++i) {
                tags.add(jsonTags.optString(i));
            }
        } catch (Exception e) { /* Not present or malformed */ }
        List<String> to = new ArrayList<String>();
        try {
            JSONArray jsonTo = jsonMessage.optJSONArray("to");
            int numTo = jsonTo.length();
            for (int i = 0; i < numTo; ++i) {
                to.add(jsonTo.optString(i));
            }
        } catch (Exception e) { /* Not present or malformed */ }

        MessagingReceivedArchivedMessage message = new MessagingReceivedArchivedMessage(msgId,
                to, toGroup, from, subject, content,
                contentType, status, tags, timestamp);
        return message;
    }

    ///
    /// Get all of the archived messages that have the given tag
    /// @param tag the tag for which archived messages should be retrieved
    /// @param callbacks callbacks for result of the retrieval operation
    ///
    @Override
    public void getArchivedMessagesByTag(String tag, final MessagingGetArchivedMessagesCallbacks callbacks) {
        if (tag == null) {
            throw new NullPointerException("Must specify tags.");
        }

        if (tag.isEmpty()) {
            throw new IllegalArgumentException("Must specify tags.");
        }

        getMessagesFromArchive("getArchivedMessagesByTag/" + tag, callbacks);
    }

    ///
    /// Get all of the archived messages that fall within the given date range
    /// @param start the date from which archived messages should be retrieved
    /// @param end the date to which archived messages should be retrieved
    /// @param callbacks callbacks for result of the retrieval operation
    ///
    @Override
    public void getArchivedMessagesByDate(Date start, Date end, final MessagingGetArchivedMessagesCallbacks callbacks) {
        if (start == null) {
            throw new NullPointerException("Must specify start date.");
        }

        if (end == null) {
            throw new NullPointerException("Must specify end date.");
        }

        // Dates become whole seconds since the epoch, joined by "-". For example, 1500000000500 ms
        // and 1500086400000 ms give "1500000000-1500086400". Division drops the milliseconds, and
        // a start after the end is not rejected.
        String dateRange = String.valueOf(start.getTime() / 1000) + "-" + String.valueOf(end.getTime() / 1000);
        getMessagesFromArchive("getArchivedMessagesByDate/" + dateRange, callbacks);
    }

    ///
    /// Get all of the archived messages to or from the given contact
    /// @param contact the contact for which messages should be retrieved
    /// @param callbacks callbacks for result of the retrieval operation
    ///
    @Override
    public void getArchivedMessagesByContact(String contact, final MessagingGetArchivedMessagesCallbacks callbacks) {
        if (contact == null) {
            throw new NullPointerException("Must specify contact.");
        }

        if (contact.isEmpty()) {
            throw new IllegalArgumentException("Must specify contact.");
        }

        getMessagesFromArchive("getArchivedMessagesByRecipient/" + contact, callbacks);
    }

    ///
    /// Get metadata for all of the archived file transfers
    /// @param callbacks callbacks for result of get all operation
    ///
    @Override
    public void getArchivedFileTransfers(final MessagingGetArchivedFileTransfersCallbacks callbacks) {
        MessagingArchivedTransfersDownloader downloader = new MessagingArchivedTransfersDownloader(
                "getArchivedFileTransfers", callbacks);
        Thread t = new Thread(downloader);
        t.start();
    }

    ///
    /// Get an archived file transfer
    /// @param ftid the file transfer id for which to download the file
    /// @param file the file to download to
    /// @param callbacks callbacks for result of retrieve operation
    ///
    @Override
    public void retrieveArchivedFile(String ftid, final File file, final MessagingFileDownloadCallbacks callbacks) {

        sendRequestToPath("retrieveArchivedFile/" + ftid, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject result = new JSONObject();
                if (response instanceof JSONObject) {
                    result = (JSONObject)response;
                }

                // The response must carry a "content" object. ftid doubles as the serverId of the
                // built details, and message and subject stay empty.
                JSONObject transferDetails = (JSONObject) result.opt("content");
                String to = result.optString("to");
                String from = result.optString("from");
                String contentType = transferDetails.optString("contentType");
                String contentDisposition = transferDetails.optString("contentDisposition");
                String fileName = transferDetails.optString("fileName");
                int fileSize = transferDetails.optInt("contentLength");
                String url = transferDetails.optString("url");
                String message = "";
                String subject = "";
                MessagingReceivedFileDetailsImpl transfer = new MessagingReceivedFileDetailsImpl(
                        ftid, from, to, contentType, contentDisposition, fileName, fileSize, message, subject);
                PendingFileDownload download = new PendingFileDownload(transfer, callbacks, file);
                // archived true skips the receivedFile notice. This download is never put in
                // pendingFileDownloads, so abortReceivingFile cannot reach it, and the final tidy
                // step only logs.
                MessagingFileDownloader downloader = new MessagingFileDownloader(url, download, true);
                download.setDownloader(downloader);
                Thread t = new Thread(downloader);
                t.start();
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.w(TAG, "retrieveArchivedFile failed " + errorCode + ":" + errorDescription);
                // callbacks must not be null; it is called here without a check.
                callbacks.onMessagingFileDownloadError(MessagingImpl.this, errorCode, errorDescription);
            }
        }, true);
    }

    ///
    /// Start recording a conversation
    /// @param otherParty the other party in the conversation to record
    /// @param subject the subject of the conversation to record - optional
    /// @param callbacks callbacks for the result of the request
    ///
    @Override
    public void startRecordingConversation(String otherParty, String subject, MessagingGenericCallbacks callbacks) {
        recordConversationInternal(true, otherParty, subject, callbacks);
    }

    ///
    /// Stop recording a conversation
    /// @param otherParty the other party in the conversation to stop recording
    /// @param subject the subject of the conversation to stop recording - optional
    /// @param callbacks callbacks for the result of the request
    ///
    @Override
    public void stopRecordingConversation(String otherParty, String subject, MessagingGenericCallbacks callbacks) {
        recordConversationInternal(false, otherParty, subject, callbacks);
    }

    ///
    /// Start or stop recording a conversation
    /// @param start whether to start or stop recording the conversation
    /// @param otherParty the other party in the conversation to record - must be provided
    /// @param subject the subject of the conversation to record - optional
    /// @param callbacks callbacks for the result of the request
    ///
    private void recordConversationInternal(boolean start, String otherParty, String subject, MessagingGenericCallbacks callbacks) {
        // Both null and empty raise NullPointerException.
        if (otherParty == null || otherParty.isEmpty()) {
            throw new NullPointerException("Must specify the other party of the conversation.");
        }

        JSONObject msg = new JSONObject();

        // If the other party has no domain, add the default domain
        String otherPartyWithDomain;
        if (otherParty.indexOf("@") >= 0) {
            otherPartyWithDomain = otherParty;
        } else {
            // This uses the same domain rule as messages. The refresh key, though, uses otherParty
            // as given, so "user1" and "user1@" plus defaultDomain are tracked as separate keys.
            otherPartyWithDomain = String.format("%s@%s", otherParty, defaultDomain);
        }

        try {
            msg.put("otherParty", otherPartyWithDomain);
            // An empty subject implies the default subject
            if (subject != null) {
                msg.put("subject", subject);
            } else {
                msg.put("subject", "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message");
            return;
        }

        // Determine whether we're starting or stopping the recording
        String path;
        if (start) {
            path = "startRecording";
        } else {
            // The local refresh is cancelled before the stop request is sent, whatever its
            // outcome.
            path = "stopRecording";
            // We're stopping the recording - cancel the repeating refresh task
            cancelRecordingRefreshTask(otherParty, subject);
        }

        sendRequestToPath(path, msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                JSONObject output = new JSONObject();
                if (response instanceof JSONObject) {
                    output = (JSONObject)response;
                }
                Log.d(TAG, String.format("Start / stop recording succeeded - %s", output.toString()));
                if (null != callbacks) {
                    callbacks.onSuccess(MessagingImpl.this);
                }
                // If we're starting the recording, schedule a recording refresh for the supplied
                // period (if provided in the response)
                if (start && output.has("refreshDelay") && output.optInt("refreshDelay") != 0) {
                    // The refresh task re-runs startRecordingConversation, whose success lands
                    // here again. The containsKey check in setRecordingRefreshTask keeps those
                    // runs from stacking tasks. A missing or zero refreshDelay schedules nothing.
                    setRecordingRefreshTask(otherParty, subject, output.optInt("refreshDelay"));
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.d(TAG, "Start / stop recording failed");
                if (null != callbacks) {
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }
        });
    }

    /**
     * Starts a repeating task to call startRecording on a conversation at a specified interval
     * @param otherParty the other party in the conversation to record
     * @param subject the subject of the conversation to record, or null for the default subject
     * @param delay the delay between each startRecordingCall, in seconds
     */
    private void setRecordingRefreshTask(final String otherParty, final String subject, int delay) {
        // Convert the delay period to milliseconds
        long delayInMs = delay * 1000L;
        // The map itself is the lock for every access to recordingRefreshTasks. Network callbacks,
        // timer runs and disconnect all reach it.
        synchronized (recordingRefreshTasks) {
            // Don't set up the task if it's already running
            String key = otherParty + ":" + subject;
            // The key is otherParty + ":" + subject with subject taken raw: a null subject gives
            // "user1:null", an empty one "user1:". Cancelling must pass the same form.
            if (!recordingRefreshTasks.containsKey(key)) {
                TimerTask refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        startRecordingConversation(otherParty, subject, null);
                    }
                };
                // The first run comes after one delay, then every delay. A refreshDelay of 300
                // gives 300000 ms; the long multiplication above keeps large delays from
                // overflowing int.
                recordingRefreshTimer.schedule(refreshTask, delayInMs, delayInMs);
                recordingRefreshTasks.put(key, refreshTask);
            }
        }
    }

    /**
     * Cancels a repeating task to call startRecording on a conversation
     * @param otherParty the other party in the conversation
     * @param subject the subject of the conversation, or null for the default subject
     */
    private void cancelRecordingRefreshTask(String otherParty, String subject) {
        synchronized (recordingRefreshTasks) {
            String key = otherParty + ":" + subject;
            TimerTask task = recordingRefreshTasks.remove(key);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Cancels all active conversation recording refresh tasks
     */
    private void cancelAllRecordingRefreshTasks() {
        synchronized (recordingRefreshTasks) {
            for (TimerTask task : recordingRefreshTasks.values()) {
                task.cancel();
            }
            recordingRefreshTasks.clear();
            // The shared timer is cancelled along with its tasks, which ends its thread. The
            // interface may connect and record again, so a new timer takes its place.
            recordingRefreshTimer.cancel();
            recordingRefreshTimer = new Timer("Recording refresh timer", true);
        }
    }

    //=============================================================================================
    // callbacks
    //=============================================================================================

    ///
    ///  add your callback. We store a single delegate. Only one callback set per interface
    ///
    /// @param callbacks The new callbacks to register
    /// @return true if successful, false otherwise.
    ///
    @Override
    public boolean setCallbacks(MessagingReceiveCallbacks callbacks) {
        // Disabled means the configuration lacked messaging endpoints or notification details.
        if (!enabled) {
            Log.w(TAG, "API is disabled");
            return false;
        }
        this.messagingCallbacks = callbacks;
        // Subscribing needs non-null callbacks. A persistent connection made before callbacks were
        // set subscribes here.
        subscribeForMessages();

        //send the details
        sendRegistrationIdToBackend(regId, appArn);

        // check if we have any pending push notifications
        if (pendingPushNotification && null != this.messagingCallbacks) {
            // A push received before callbacks existed is drained now.
            pendingPushNotification = false;
            getMessages();
        }
        return true;
    }

    //=============================================================================================
    // utility handlers
    //=============================================================================================

    // handle a message object
    private void handleMessageEvent(Object messageObject) {
        Log.d(TAG, String.format("Received message - %s", messageObject.toString()));

        // Without callbacks every event is dropped, including file transfer and chat room events.
        if (null == messagingCallbacks) {
            return;
        }

        JSONObject resultObject = null;
        // Non-object events are logged and ignored.
        if (messageObject instanceof JSONObject) {
            resultObject = (JSONObject)messageObject;
            String contentType = (String) resultObject.opt("contentType");
            String from = (String) resultObject.opt("from");
            String to = (String) resultObject.opt("to");
            String subject = (String) resultObject.opt("subject");
            String toChatRoomId = (String) resultObject.opt("toChatRoomId");
            String chatRoomId = (String) resultObject.opt("chatRoomId");
            // The content type is checked first, so file transfer and chat room events never reach
            // onMessageReceived. Only after that does a chat room ID send the message to group
            // chat.
            if (FILE_TRANSFER_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
                handleFileTransferEvent(resultObject, from, to, subject);
            } else if (GROUP_CHAT_ROOM_EVENT_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
                handleGroupChatRoomEvent(resultObject);
            } else if (toChatRoomId == null && chatRoomId == null) {
                // Both server chat rooms and app-defined chat rooms are
                // handled by the groupchat interface
                String content = (String) resultObject.opt("content");
                Log.d(TAG, String.format("Content - %s from %s", content, from));
                if (null != messagingCallbacks) {
                    messagingCallbacks.onMessageReceived(this, new MessagingReceivedMessage(content, from, contentType, subject));
                }
            } else {
                String content = (String) resultObject.opt("content");
                Log.d(TAG, String.format("Chat room %s. Content - %s from %s", toChatRoomId, content, from));
                // If the group chat interface is absent, the message is dropped.
                GroupChatImpl groupChat = ((GroupChatImpl)sdk.getGroupChat());
                if (groupChat != null) {
                    groupChat.handleChatRoomMessage(toChatRoomId, chatRoomId, from, content, contentType);
                }
            }
        }
    }

    // handle a chat room event object
    private void handleGroupChatRoomEvent(JSONObject resultObject) {
        GroupChatImpl groupChat = ((GroupChatImpl)sdk.getGroupChat());
        if (groupChat != null) {
            JSONObject eventDetails = (JSONObject) resultObject.opt("content");
            // content must be a JSON object; otherwise the event is dropped.
            if (eventDetails == null) {
                Log.w(TAG, "Chat room event content did not contain a Map");
                return;
            }

            groupChat.handleGroupChatRoomEvent(eventDetails);
        }
    }

    // handle file transfer event object
    private void handleFileTransferEvent(JSONObject resultObject, String from, String to, String subject) {
        // file transfer event. See if it is a new file transfer event or a state change one
        Log.d(TAG, "Received file transfer notification");
        JSONObject transferDetails = (JSONObject) resultObject.opt("content");
        if (transferDetails == null) {
            Log.w(TAG, "File transfer event content did not contain a Map");
            return;
        }
        String state = (String) transferDetails.opt("state");
        String serverId = (String) transferDetails.opt("serverId");
        // Events missing either state or serverId are dropped, since every branch below looks up
        // or reports by serverId.
        if (state == null || serverId == null) {
            Log.w(TAG, "Invalid state (" + state + ") or serverId (" + serverId + ")");
            return;
        }
        // Sender side: the peer accepted or refused one of our pending uploads.
        if (FileTransferState.accept.name().equalsIgnoreCase(state)) {
            //this is an accept of one of the pending uploads
            boolean accepted = (Boolean)transferDetails.opt("accept");
            PendingFileUpload upload = pendingFileUploads.get(serverId);
            if (null == upload) {
                Log.w(TAG, "Pending upload not present for ID " + serverId);
                return;
            }
            if (!accepted) {
                Log.d(TAG, "File transfer refused");
                // refused, so the upload is no longer pending
                pendingFileUploads.remove(serverId);
                if (null != upload.callbacks) {
                    upload.callbacks.onMessagingError(MessagingImpl.this,
                            "Refused",
                            "The user refused the file transfer");
                }
            } else {
                // schedule the HTTP PUT for the upload
                String url = transferDetails.opt("url").toString();
                // The upload goes to the URL the service returned, on its own thread. The entry
                // stays in pendingFileUploads until a downloaded or aborted event removes it.
                MessagingFileUploader uploader = new MessagingFileUploader(url, serverId, upload);
                upload.setUploader(uploader);
                Thread t = new Thread(uploader);
                t.start();
            }
        } else if (FileTransferState.request.name().equalsIgnoreCase(state)) {
            // request state means a brand new message from the sender
            String fileContentType = transferDetails.opt("contentType").toString();
            // Receiver side: a new offer is only handed to the app, which answers through
            // acceptFile. Nothing is stored here yet.
            Integer fileSize = (Integer) transferDetails.opt("contentLength");
            String contentDisposition = (String) transferDetails.opt("contentDisposition");
            String fileName = (String) transferDetails.opt("fileName");
            String message = (String) transferDetails.opt("message");
            MessagingReceivedFileDetails receivedDetails = new MessagingReceivedFileDetailsImpl(serverId,
                    from,
                    to,
                    fileContentType,
                    contentDisposition,
                    fileName,
                    fileSize,
                    message,
                    subject);
            if (null != messagingCallbacks) {

                messagingCallbacks.onFileAvailable(this, receivedDetails);
            }
        } else if (FileTransferState.ready.name().equalsIgnoreCase(state)) {
            // the sender said its HTTP PUT is now complete. We can now start the GET for receiving data
            String url = transferDetails.opt("url").toString();
            // Receiver side: the sender's PUT is complete. The entry is not removed here; the
            // downloader removes it when it finishes on any path.
            PendingFileDownload download = pendingFileDownloads.get(serverId);
            if (null == download) {
                Log.w(TAG, "Pending download not present for ID " + serverId);
                return;
            }
            MessagingFileDownloader downloader = new MessagingFileDownloader(url, download);
            download.setDownloader(downloader);
            Thread t = new Thread(downloader);
            t.start();
        } else if (FileTransferState.downloaded.name().equalsIgnoreCase(state)) {
            // we get the downloaded state from the receiver when they have actually achieved a GET of the data
            Log.d(TAG, "Peer downloaded file");
            // Sender side: success is reported only now, once the peer holds the data. The ID
            // passed is generated locally.
            PendingFileUpload upload = pendingFileUploads.remove(serverId);
            if (null == upload) {
                Log.w(TAG, "Pending upload not present for ID " + serverId);
                return;
            }
            if (null != upload.callbacks) {
                upload.callbacks.onMessagingAcknowledged(MessagingImpl.this, UUID.randomUUID().toString());
            }
        } else if (FileTransferState.aborted.name().equalsIgnoreCase(state)) {
            // senderInitiated tells which end aborted. False means the receiver aborted, so this
            // side is the sender and drops its upload. True means the sender aborted, so this side
            // is receiving and drops its download. The abortAckFile sent afterwards echoes the
            // same flag.
            boolean senderInitiated = (Boolean) transferDetails.opt("senderInitiated");
            if (!senderInitiated) {
                Log.d(TAG, "Receiver aborted file at remote end");
                // receiver aborts...
                PendingFileUpload pendingUpload = pendingFileUploads.remove(serverId);
                if (null != pendingUpload) {
                    // abort the upload
                    MessagingFileUploader uploader = pendingUpload.getUploader();
                    if (null != uploader) {
                        uploader.abortUpload();
                    }
                    if (null != pendingUpload.callbacks) {
                        pendingUpload.callbacks.onMessagingError(MessagingImpl.this,
                                "Aborted",
                                "The file transfer was aborted by the remote end");
                    }
                }

                // The ack goes out even when no pending entry matched this server ID.
                JSONObject msg = new JSONObject();
                try {
                    msg.putOpt("serverId", serverId);
                    msg.putOpt("senderInitiated", false);
                    sendRequestToPath("abortAckFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object response) {
                            Log.d(TAG, "Successfully sent abort ack");
                        }

                        @Override
                        public void onSendError(String errorCode, String errorDescription) {
                            Log.d(TAG, "Failed to send abort ack");
                        }
                    });
                } catch (JSONException e) {
                }
            } else {
                Log.d(TAG, "Sender aborted file at remote end");
                PendingFileDownload pendingDownload = pendingFileDownloads.remove(serverId);
                if (null != pendingDownload) {
                    // abort the download
                    MessagingFileDownloader downloader = pendingDownload.getDownloader();
                    if (null != downloader) {
                        downloader.abortDownload();
                    }
                    if (null != pendingDownload.callbacks) {
                        pendingDownload.callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                "Aborted",
                                "The file transfer was aborted by the remote end");
                    }
                }

                JSONObject msg = new JSONObject();
                try {
                    msg.putOpt("serverId", serverId);
                    msg.putOpt("senderInitiated", true);
                    sendRequestToPath("abortAckFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object response) {
                            Log.d(TAG, "Successfully sent abort ack");
                        }

                        @Override
                        public void onSendError(String errorCode, String errorDescription) {
                            Log.d(TAG, "Failed to send abort ack");
                        }
                    });
                } catch (JSONException e) {
                }
            }
        }
    }

    // remove a download from the pending map once it has finished or failed
    private void tidyPendingDownload(String serverId) {
        // Called on every downloader exit. A missing entry only logs: it may already have been
        // aborted, evicted, or belong to an archived retrieval that was never registered.
        PendingFileDownload download = pendingFileDownloads.remove(serverId);
        if (download == null) {
            Log.w(TAG, "Pending download not present for ID " + serverId);
            return;
        }
    }

    /**
     * Constant names are matched case-insensitively against the "state" values on the wire.
     * Renaming a constant stops that event from being recognised.
     */
    private enum FileTransferState  {
        accept,
        request,
        ready,
        downloaded,
        aborted
    };

    /**
     * Sender-side record that lives from allocateFile until the downloaded event or an abort.
     * fileSize is the length declared at allocation and later used as the PUT length.
     */
    private static class PendingFileUpload {
        final MessagingFileSendDetails details;
        final MessagingSendCallbacks callbacks;
        final int fileSize;
        MessagingFileUploader uploader;
        PendingFileUpload(MessagingFileSendDetails details,
                          MessagingSendCallbacks callbacks,
                          int fileSize) {
            this.details = details;
            this.callbacks = callbacks;
            this.fileSize = fileSize;
        }

        void setUploader(MessagingFileUploader uploader) {
            this.uploader = uploader;
        }

        MessagingFileUploader getUploader() {
            return this.uploader;
        }
    };

    /**
     * Receiver-side record that lives from acceptFile until the downloader ends. file is the
     * destination to create.
     */
    private static class PendingFileDownload {
        final MessagingReceivedFileDetailsImpl details;
        final MessagingFileDownloadCallbacks callbacks;
        final File file;
        MessagingFileDownloader downloader;
        public PendingFileDownload(MessagingReceivedFileDetailsImpl details,
                                   MessagingFileDownloadCallbacks callbacks,
                                   File file) {
            this.details = details;
            this.callbacks = callbacks;
            this.file = file;
        }

        void setDownloader(MessagingFileDownloader downloader) {
            this.downloader = downloader;
        }

        MessagingFileDownloader getDownloader() {
            return this.downloader;
        }
    }

    //=============================================================================================
    // messaging tasks
    //=============================================================================================

    // fetches archived messages page by page using the continuation token
    private class MessagingArchivedMessagesDownloader implements Runnable {
        private final String url;
        private final MessagingGetArchivedMessagesCallbacks callbacks;

        MessagingArchivedMessagesDownloader(String url, MessagingGetArchivedMessagesCallbacks callbacks) {
            this.url = url;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            getMessages(null);
        }

        /**
         * Pages chain through the token: each response's token is sent as "?token=" on the next
         * request. A response without a token ends the run, and its onResult carries done true,
         * possibly with an empty list.
         */
        public void getMessages(final String token) {

            String tokenQuery = "";
            if (token != null) {
                tokenQuery = "?token=" + token;
            }

            sendRequestToPath(url + tokenQuery, null, "GET", new NetworkCallbacks() {

                @Override
                public void onSendSuccess(Object response) {
                    final JSONObject result;

                    if (response instanceof JSONObject) {
                        result = (JSONObject)response;
                    } else {
                        result = new JSONObject();
                    }

                    String newToken = null;
                    JSONArray jsonMessages = null;
                    int numMessages = 0;
                    try {
                        // A token that is not a string is ignored, which ends paging.
                        newToken = (String) result.opt("token");
                    } catch (ClassCastException e) { /* Not present or malformed */ }
                    try {
                        jsonMessages = (JSONArray) result.opt("messages");
                        numMessages = jsonMessages.length();
                    } catch (Exception e) { /* Not present or malformed */ }

                    List<MessagingReceivedArchivedMessage> messages = new ArrayList<MessagingReceivedArchivedMessage>();
                    for (int i = 0; i < numMessages; ++i) {
                        JSONObject jsonMessage = (JSONObject) jsonMessages.opt(i);
                        messages.add(parseArchivedMessageJSON(jsonMessage));
                    }

                    Log.d(TAG, String.format("Get archived messages succeeded - %s, received %d messages.", url, numMessages));
                    if (callbacks != null) {
                        // We'll pass true for done if this is the final result set
                        callbacks.onResult(MessagingImpl.this, messages, newToken == null);
                    }

                    if (newToken != null) {
                        // Let's be nice to the server and sleep for a bit before getting the next page
                        try {
                            // The 250 ms pause runs on the thread delivering the response.
                            Thread.sleep(250);
                        } catch (InterruptedException e) { }

                        // Get the next page of messages
                        getMessages(newToken);
                    }
                }

                @Override
                public void onSendError(String errorCode, String errorDescription) {
                    Log.w(TAG, "getArchivedMessages failed " + errorCode + ":" + errorDescription);
                    // callbacks must not be null here; unlike onResult it is called without a
                    // check.
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }, true);
        }
    }

    // fetches archived file transfers page by page using the continuation token
    private class MessagingArchivedTransfersDownloader implements Runnable {
        private final String url;
        private final MessagingGetArchivedFileTransfersCallbacks callbacks;

        MessagingArchivedTransfersDownloader(String url, MessagingGetArchivedFileTransfersCallbacks callbacks) {
            this.url = url;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            getTransfers(null);
        }

        /**
         * Same paging scheme as the archived message downloader, reading "transfers" instead of
         * "messages".
         */
        public void getTransfers(final String token) {

            String tokenQuery = "";
            if (token != null) {
                tokenQuery = "?token=" + token;
            }

            sendRequestToPath(url + tokenQuery, null, "GET", new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    final JSONObject result;

                    if (response instanceof JSONObject) {
                        result = (JSONObject)response;
                    } else {
                        result = new JSONObject();
                    }

                    String newToken = null;
                    JSONArray jsonTransfers = null;
                    int numTransfers = 0;
                    try {
                        newToken = (String) result.opt("token");
                    } catch (ClassCastException e) { /* Not present or malformed */ }
                    try {
                        jsonTransfers = (JSONArray) result.opt("transfers");
                        numTransfers = jsonTransfers.length();
                    } catch (Exception e) { /* Not present or malformed */ }

                    List<MessagingReceivedArchivedFileTransfer> transfers = new ArrayList<MessagingReceivedArchivedFileTransfer>();
                    for (int i = 0; i < numTransfers; ++i) {
                        JSONObject jsonTransfer = (JSONObject) jsonTransfers.opt(i);
                        String ftId = jsonTransfer.optString("ftId");
                        String to = jsonTransfer.optString("to");
                        String from = jsonTransfer.optString("from");
                        String fileName = jsonTransfer.optString("fileName");
                        // Archived transfers report their size under "fileSize", not
                        // "contentLength" as live transfers do.
                        int fileSize = jsonTransfer.optInt("fileSize");
                        String contentType = jsonTransfer.optString("contentType");
                        String contentDisposition = jsonTransfer.optString("contentDisposition");
                        String status = jsonTransfer.optString("status");
                        long timestamp = jsonTransfer.optLong("timestamp");

                        MessagingReceivedArchivedFileTransfer transfer = new MessagingReceivedArchivedFileTransfer(
                                ftId, to, from, fileName, fileSize, contentType,
                                contentDisposition, status, timestamp);
                        transfers.add(transfer);
                    }

                    Log.d(TAG, String.format("Get archived file transfers succeeded - received %d transfers.", numTransfers));
                    if (callbacks != null) {
                        // We'll pass true for done if this is the final result set
                        callbacks.onResult(MessagingImpl.this, transfers, newToken == null);
                    }

                    if (newToken != null) {
                        // Let's be nice to the server and sleep for a bit before getting the next page
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) { }

                        // Get the next page of file transfer
                        getTransfers(newToken);
                    }
                }

                @Override
                public void onSendError(String errorCode, String errorDescription) {
                    Log.w(TAG, "getArchivedFileTransfers failed " + errorCode + ":" + errorDescription);
                    callbacks.onError(MessagingImpl.this, errorCode, errorDescription);
                }
            }, true);
        }
    }

    /**
     * Performs the HTTP PUT for an accepted upload on its own thread.
     */
    private class MessagingFileUploader implements Runnable {
        private final String url;
        private final String serverId;
        private final MessagingFileSendDetails details;
        private final MessagingSendCallbacks callbacks;
        private final int fileSize;
        private volatile boolean aborted;

        MessagingFileUploader(String url,
                              String serverId,
                              PendingFileUpload upload) {
            this.url = url;
            this.serverId = serverId;
            this.details = upload.details;
            this.callbacks = upload.callbacks;
            this.fileSize = upload.fileSize;
            aborted = false;
        }

        public void abortUpload() {
            aborted = true;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream fis = null;
            try {
                conn = (HttpURLConnection)(new URL(url).openConnection());
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", details.getContentType());
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Length", Integer.toString(fileSize));
                conn.setRequestProperty("x-amz-meta-filename", details.getFile().getName());
                if (null != details.getContentDisposition()) {
                    conn.setRequestProperty("Content-Disposition", details.getContentDisposition());
                }
                // Fixed-length streaming sends exactly fileSize bytes without buffering the whole
                // body. HttpURLConnection throws if the file yields more or fewer bytes than
                // declared.
                conn.setFixedLengthStreamingMode(fileSize);

                OutputStream outputStream = conn.getOutputStream();
                byte[] buffer = new byte[256];
                int bytesRead;
                int totalBytesWritten = 0;
                fis = new FileInputStream(details.getFile());
                // Progress goes out once at 0, at most once every 50 ms while writing, and once at
                // the end.
                if (null != callbacks) callbacks.onMessagingFileUploadProgress(MessagingImpl.this, fileSize, totalBytesWritten);
                long lastProgressCallback = System.nanoTime();
                while((bytesRead = fis.read(buffer)) != -1) {
                    // Abort is checked before each 256-byte chunk. An aborted upload returns with
                    // no callback, and exceptions raised after the abort are not reported.
                    if (aborted) {
                        outputStream.close();
                        return;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesWritten += bytesRead;
                    if (System.nanoTime() - lastProgressCallback >= TimeUnit.MILLISECONDS.toNanos(50)) {
                        if (null != callbacks) callbacks.onMessagingFileUploadProgress(MessagingImpl.this, fileSize, totalBytesWritten);
                        lastProgressCallback = System.nanoTime();
                    }
                }
                if (null != callbacks) callbacks.onMessagingFileUploadProgress(MessagingImpl.this, fileSize, totalBytesWritten);
                outputStream.close();

                // Only a 2xx status counts. sendFile then tells the service the data is stored,
                // which gives the peer its ready event. Sender success still waits for the
                // downloaded event.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.format("File upload response - %s", responseCode));
                if (responseCode >= 200 && responseCode < 300) {
                    Log.d(TAG, "File upload succeeded");
                    // only get here if network stuff all ok and acknowledged
                    JSONObject msg = new JSONObject();
                    msg.putOpt("serverId", serverId);
                    sendRequestToPath("sendFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object response) {
                            Log.d(TAG, "Successfully notified messaging service of file upload");
                        }

                        @Override
                        public void onSendError(String errorCode, String errorDescription) {
                            Log.d(TAG, "Failed to notify messaging service of file upload");
                            if (null != callbacks) {
                                callbacks.onMessagingError(MessagingImpl.this, errorCode, errorDescription);
                            }
                        }
                    });
                } else {
                    Log.w(TAG, "File upload failed, http response code " + responseCode);
                    if (null != callbacks) {
                        callbacks.onMessagingError(MessagingImpl.this,
                                "HttpError",
                                String.format("Not a successful response - %d", responseCode));
                    }
                }
            } catch (Exception e) {
                if (!aborted) {
                    Log.w(TAG, "File upload exception", e);
                    if (null != callbacks) {
                        callbacks.onMessagingError(MessagingImpl.this,
                                "ProtocolError",
                                "Client protocol problem");
                    }
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.i(TAG, "Failed to close file upload input stream", e);
                    }
                }
            }
        }
    }

    private class MessagingFileDownloader implements Runnable {
        private final String url;
        private final MessagingReceivedFileDetailsImpl details;
        private final MessagingFileDownloadCallbacks callbacks;
        private final File file;
        private volatile boolean aborted;
        private boolean archived;

        /**
         * archived is set after delegating to the other constructor, which is why it cannot be
         * final.
         */
        MessagingFileDownloader(String url,
                              PendingFileDownload download,
                                boolean archived) {

            this(url, download);
            this.archived = archived;
        }

        MessagingFileDownloader(String url,
                              PendingFileDownload download) {
            this.url = url;
            this.details = download.details;
            this.callbacks = download.callbacks;
            this.file = download.file;
            aborted = false;
            archived = false;
        }

        public void abortDownload() {
            aborted = true;
        }

        @Override
        public void run() {

            try {
                // createNewFile returns false for an existing file, so a download never overwrites
                // one. Every early exit below removes the pending entry.
                if (!file.createNewFile()) {
                    Log.d(TAG, "File " + file + " already exists");
                    if (null != callbacks) {
                        callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                "FileExists",
                                "The specified file already exists");
                    }
                    tidyPendingDownload(details.getServerId());
                    return;
                }
            } catch (IOException e) {
                Log.d(TAG, "Failed to create file to receive download", e);
                if (null != callbacks) {
                    callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                        "FileCouldNotBeCreated",
                                        "The specified file could not be created");
                }
                tidyPendingDownload(details.getServerId());
                return;
            }
            if (!file.canWrite()) {
                Log.d(TAG, "File " + file + " not writeable");
                if (null != callbacks) {
                    callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                        "FileNotWriteable",
                                        "The specified file cannot be written");
                }
                tidyPendingDownload(details.getServerId());
                return;
            }
            HttpURLConnection conn = null;
            OutputStream fos = null;
            try {
                conn = (HttpURLConnection)(new URL(url).openConnection());
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setDoInput(true);

                int responseCode = conn.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    // it all worked
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[256];
                    int bytesRead;
                    int totalBytesRead = 0;
                    InputStream is = conn.getInputStream();
                    // A negative content length means the size is unknown; progress then reports a
                    // null total.
                    final Integer fileSize = (conn.getContentLength() < 0) ? null : conn.getContentLength();
                    callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, totalBytesRead);
                    long lastProgressCallback = System.nanoTime();
                    while ((bytesRead = is.read(buffer)) != -1) {
                        // On abort the partial file is deleted and no callback fires. The finally
                        // block still removes the pending entry.
                        if (aborted) {
                            // clean up
                            file.delete();
                            return;
                        }
                        fos.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        if (System.nanoTime() - lastProgressCallback >= TimeUnit.MILLISECONDS.toNanos(50)) {
                            callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, totalBytesRead);
                            lastProgressCallback = System.nanoTime();
                        }
                    }
                    callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, totalBytesRead);
                    Log.d(TAG, "File downloaded successfully");
                    JSONObject msg = new JSONObject();
                    msg.putOpt("serverId", details.getServerId());
                    // Archived retrievals skip receivedFile. For live transfers that notice gives
                    // the sender its downloaded event.
                    if (!archived) {
                        sendRequestToPath("receivedFile", msg, "POST", new NetworkCallbacks() {
                            @Override
                            public void onSendSuccess(Object response) {
                                Log.d(TAG, "Successfully notified messaging service of file download");
                            }

                            @Override
                            public void onSendError(String errorCode, String errorDescription) {
                                Log.d(TAG, "Failed to notify messaging service of file download");
                            }
                        });
                    }

                    if (null != callbacks) {
                        callbacks.onMessagingFileDownloaded(MessagingImpl.this, details, file);
                    }
                } else {
                    if (null != callbacks) {
                        // clean up
                        file.delete();
                        callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                "HttpError",
                                String.format("Not a successful response - %d", responseCode));
                    }
                }

            } catch (Exception e) {
                // clean up
                file.delete();
                if (!aborted) {
                    Log.w(TAG, "File download exception", e);
                    if (null != callbacks) {
                        callbacks.onMessagingFileDownloadError(MessagingImpl.this,
                                "ProtocolError",
                                "Client protocol problem");
                    }
                }
            } finally {
                // This runs on every path, so the pending entry never outlives the downloader.
                tidyPendingDownload(details.getServerId());
                if (null != conn) {
                    conn.disconnect();
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to close downloaded file", e);
                    }
                }
            }
        }
    }

    //=============================================================================================
    // messaging related subscriptions
    //=============================================================================================

    /// send the push notification registration ID (or notification MSISDN) to the backend
    private void sendRegistrationIdToBackend(String regId, String appArn) {
        // Same rule as the constructor: register only when not persistent in the background. Null
        // values skip the request, so a credentials refresh never sends a half-filled
        // registration.
        if (enabled && ((!persistent) || (!persistentInBackground))) {
            // iff there is a push notification ID then we'll send it up. Otherwise there might be an update
            // of the user credentials (which is sent up irrespective of the push ID) so lets not send a bad one
            if (null == appArn || null == regId) {
                return;
            }

            JSONObject msg = new JSONObject();
            try {
                msg.putOpt("token", regId);
                msg.putOpt("appARN", appArn);
                msg.putOpt("device", deviceUuid);
                msg.putOpt("notificationMessage", "New message");
            } catch (JSONException e2) {
                Log.e(TAG, "Failed to format message");
                return;
            }

            sendRequestToPath("requestMessageNotification", msg, "POST", new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    if (null != response) {
                        Log.w(TAG,"requestMessageNotification success " + response.toString());
                    } else {
                        Log.w(TAG,"requestMessageNotification success no data");
                    }
                }

                @Override
                public void onSendError(String errorCode, String errorDescription) {
                    Log.w(TAG,"requestMessageNotification failed " + errorCode + ":" + errorDescription);

                }
            }, true);
        }
    }

    /// received a push notification, lets try to fetch any messages
    public void receivedPushNotification() {
        // If the interface is not ready, the push is remembered. setCallbacks drains it, or the
        // WAMP connect handler does on persistent connections.
        if (enabled && ready && null != messagingCallbacks) {
            getMessages();
        } else {
            pendingPushNotification = true;
        }
    }

    /// called when device comes on, message arrives etc
    private void getMessages() {
        // Fetches this device's queued push and offline messages.
        sendRequestToPath("getMessages/" +  deviceUuid + "?types=push,offline", null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                if (null != response) {
                    // A non-null response must be a JSON array.
                    JSONArray list = (JSONArray)response;
                    Log.w(TAG,"getMessages success " + response.getClass());
                    // Each non-empty batch triggers another fetch, so draining stops only on an
                    // empty array; two batches cost three requests.
                    if (list.length() > 0) {
                        for (int i = 0 ; i < list.length() ; ++i) {
                            handleMessageEvent(list.opt(i));
                        }

                        // call again since we got some just then
                        getMessages();
                    }
                } else {
                    Log.w(TAG,"getMessages success no data");
                }
            }

            @Override
            public void onSendError(String errorCode, String errorDescription) {
                Log.w(TAG,"getMessages failed " + errorCode + ":" + errorDescription);

            }
        }, true);
}

    @Override
    public void applicationWentForeground() {
        // Only non-persistent clients poll on foreground; persistent ones receive through the
        // subscription.
        if (enabled && ready && !persistent && null != messagingCallbacks) {
            getMessages();
        }
        super.applicationWentForeground();
    }
}
