/*
 * Implements the group chat API on top of a network interface that reaches the chat REST endpoints
 * of one interface version, and on top of the SDK's messaging interface for sending chat text.
 * Room management and archive calls build a path and an optional JSON body, send it, and turn the
 * JSON reply into callback arguments. Starting and stopping recording run on one daemon timer
 * thread, and a shared lock flag lets only one recording request be outstanding at a time. After a
 * successful start, a periodic task per room resends the start request until a stop or disconnect
 * cancels it. Incoming room events and messages are passed to the callbacks set through
 * setCallbacks.
 */
package com.quaroro.acisionsdk.messaging.groupchat.impl;

import android.net.Uri;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomDetails;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomEvent;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomUpdate;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCreateRoomCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGenericCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomEventsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetRoomDetailsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatMessageSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatReceivedMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatSendCallbacks;
import com.quaroro.acisionsdk.messaging.impl.MessagingImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the GroupChat interface.
 */
public class GroupChatImpl implements GroupChat, QuaroroSdkInterface {
    
    private static final String TAG = "ASDK-GroupChat";
    /**
     * Longest time, in milliseconds, that recordingLock waits on recordingSync before it takes the
     * lock flag.
     */
    private static final int RECORDING_REQUEST_WAIT = 15000;
    
    /**
     * Event names in incoming room events; handleGroupChatRoomEvent compares them ignoring case,
     * so "AddedToChatRoom" also matches.
     */
    private static final String EVENT_ADDED_TO_CHAT_ROOM = "addedToChatRoom";
    private static final String EVENT_CHAT_ROOM_UPDATED = "chatRoomUpdated";
    /**
     * Key into the chat interface's restEndpoints in the server config; if the key is absent, the
     * constructor disables the network interface.
     */
    private static final String interfaceVersion = "1.3";

    /** The networking we use */
    private final NetworkInterface netIf;

    /**
     * Receives incoming room events and messages; while it is null, both handlers log a warning
     * and drop what arrived.
     */
    private GroupChatCallbacks groupChatCallbacks;

    /** The SDK that owns this instance */
    private final QuaroroSdk sdk;
    
    /**
     * Domain appended to member IDs that contain no "@" when rooms are created or updated.
     */
    private final String defaultDomain;
    
    /**
     * Monitor for recordingLocked; recordingLock waits on it and recordingUnlock notifies all
     * waiters on it.
     */
    final Object recordingSync;
    /**
     * True from the moment a recording start, stop or refresh request is sent until its network
     * callback releases it.
     */
    volatile boolean recordingLocked;
    
    /**
     * Daemon timer whose single thread runs the start and stop tasks and every periodic refresh
     * task; once disconnect cancels it, any further schedule call throws IllegalStateException.
     */
    Timer recordingRefreshTimer;
    /**
     * Maps a room ID to its periodic refresh task, with at most one task per room; every access
     * synchronizes on the map itself.
     */
    final Map<String,TimerTask> recordingRefreshTasks;
    
    /**
     * Sets up state, then walks serverConfig from interfaces to chat to restEndpoints to the entry
     * for interfaceVersion. If any step is missing, it marks the network interface disabled and
     * returns without calling configureNetworking, so the given callbacks then receive neither
     * onReady nor onError from here. Otherwise, readiness and errors from the network interface
     * are passed on to those callbacks, and the WAMP connect and disconnect events are ignored.
     */
    public GroupChatImpl(QuaroroSdkConfiguration config, JSONObject serverConfig, QuaroroSdk.NetworkStatus status, NetworkInterface netIf, QuaroroSdk sdk, final InterfaceCallbacks callbacks) {
        this.netIf = netIf;
        netIf.setNetworkStatus(status);
        this.sdk = sdk;

        // opt returns null when the key is absent, so defaultDomain can be null.
        this.defaultDomain = (String)serverConfig.opt("defaultDomain");
        this.recordingSync = new Object();
        this.recordingLocked = false;
        // The timer and the map are created before the config checks, so even a disabled instance
        // has them, and disconnect can cancel them.
        this.recordingRefreshTimer = new Timer("Group chat recording refresh timer", true);
        this.recordingRefreshTasks = new HashMap<>();

        // Each of the three lookups below must find a JSON object; a missing level stops set-up
        // with the interface disabled.
        final JSONObject interfaces = (JSONObject)serverConfig.opt("interfaces");
        if( interfaces == null ) { netIf.enabled = false; return; }

        final JSONObject chat = (JSONObject)interfaces.opt("chat");
        if( chat == null ) { netIf.enabled = false; return; }
        final JSONObject restEndpoints = (JSONObject)chat.opt("restEndpoints");
        // Both restEndpoints and its entry for this interface version must exist; that entry is
        // what configureNetworking receives.
        if( restEndpoints == null || restEndpoints.opt(interfaceVersion) == null ) {
            netIf.enabled = false;
            return;
        }

        Log.d(TAG, "configureNetworking");
        // Only onReady and onError are forwarded; the WAMP callbacks have empty bodies.
        netIf.configureNetworking(config, serverConfig, null, true, null, restEndpoints.opt(interfaceVersion), new NetworkInterfaceCallbacks() {
            @Override
            public void onWampConnected() {
            }

            @Override
            public void onWampDisconnected() {
            }

            @Override
            public void onReady() {
                callbacks.onReady();
            }

            @Override
            public void onError() {
                callbacks.onError();
            }
        });
    }

    /**
     * Checks the arguments here, so a null list or callback or an empty member list throws at once
     * instead of reaching the network.
     */
    @Override
    public void createAdHocChatRoom(String subject, List<String> members, final GroupChatCreateRoomCallbacks callbacks) {
        if (members == null || callbacks == null) {
            throw new NullPointerException("Members and callbacks may not be null.");
        } else if (members.isEmpty()) {
            throw new IllegalArgumentException("Members may not be empty.");
        }
        // Passes a null groupId so that createChatRoomInternal builds a members array.
        createChatRoomInternal(subject, null, members, callbacks);
    }
    
    /**
     * Needs a groupId but allows a null subject; passes null members so that the request carries
     * only groupId and an optional subject.
     */
    @Override
    public void createChatRoomForSharedGroup(String subject, String groupId, final GroupChatCreateRoomCallbacks callbacks) {
        if (groupId == null || callbacks == null) {
            throw new NullPointerException("GroupId and callbacks may not be null.");
        }
        createChatRoomInternal(subject, groupId, null, callbacks);
    }

    private void createChatRoomInternal(String subject, String groupId, List<String> members, final GroupChatCreateRoomCallbacks callbacks) {
        final JSONObject json = new JSONObject();
        try {
            if( subject != null ) json.put("subject", subject);
            if (groupId != null) {
                json.put("groupId", groupId);
            } else if (members != null) {
                List<String> finalMembers = new ArrayList<>();
                for (String member : members) {
                    if (member.indexOf("@") >= 0) {
                        finalMembers.add(member);
                    } else {
                        finalMembers.add(String.format("%s@%s", member, defaultDomain));
                    }
                }
                
                json.put("members", new JSONArray(finalMembers));
            }
        } catch (JSONException e) {
            // A formatting failure is reported as error "InvalidData" through the create callback,
            // and nothing is sent.
            Log.e(TAG, "createChatRoom failed to format message", e );
            callbacks.onGroupChatCreateRoomError(this, "InvalidData", e.getMessage());
            return;
        }

        // Runs the callbacks from whatever thread the network interface uses to report the result.
        netIf.sendRequestToPath("rooms/create", json, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                JSONObject output = new JSONObject();
                // A reply that is not a JSON object is handled as an empty object, so roomId below
                // becomes the empty string rather than null.
                if(data instanceof JSONObject) output = (JSONObject) data;
                Log.d(TAG, String.format("Create chat room success %s", output.toString()));
                
                // optString returns "" when roomId is absent, so callers may receive an empty room
                // ID on success.
                String roomId = output.optString("roomId");
                
                callbacks.onGroupChatRoomCreated(GroupChatImpl.this, roomId);
            }

            @Override
            public void onSendError(final String error, final String description) {
                Log.w(TAG, "Create chat room failed (" + error + ", " + description + ")");
                callbacks.onGroupChatCreateRoomError(GroupChatImpl.this, error, description );
            }
        });
    }
    
    /**
     * A null or empty roomId throws. With a null subject, additionalMembers must be non-null and
     * non-empty; with a subject, additionalMembers may be null or empty. callbacks may be null.
     */
    @Override
    public void updateAdHocChatRoom(String roomId, String subject, List<String> additionalMembers, final GroupChatGenericCallbacks callbacks) {
        if( roomId == null ) throw new NullPointerException("RoomId may not be null");
        else if( roomId.isEmpty() ) throw new IllegalArgumentException("RoomId may not be empty");
        if( subject == null ) {
            if( additionalMembers == null ) throw new NullPointerException("Subject and additionalMembers may not both be null");
            else if( additionalMembers.isEmpty() ) throw new IllegalArgumentException("AdditionalMembers may not be empty");
        }
        updateChatRoomInternal(roomId, subject, additionalMembers, callbacks);
    }
    
    @Override
    public void updateSharedGroupChatRoom(String roomId, String subject, final GroupChatGenericCallbacks callbacks) {
        if( roomId == null ) throw new NullPointerException("RoomId may not be null");
        else if( roomId.isEmpty() ) throw new IllegalArgumentException("RoomId may not be empty");
        if( subject == null ) {
            throw new NullPointerException("Subject may not be null");
        }
        // Shared-group rooms can only change their subject, so members are always null here.
        updateChatRoomInternal(roomId, subject, null, callbacks);
    }
    
    /**
     * Sends POST rooms/{roomId}/update with the subject and/or additionalMembers present. The
     * member IDs get the same domain completion as at creation. Every callback call is guarded, so
     * a null callbacks object makes the update fire-and-forget.
     */
    private void updateChatRoomInternal(String roomId, String subject, List<String> additionalMembers, final GroupChatGenericCallbacks callbacks) {
        final JSONObject json = new JSONObject();
        try {
            // Null fields are left out of the body instead of being sent as JSON null; a non-null
            // but empty additionalMembers list is sent as an empty array.
            if( subject != null ) json.put("subject", subject);
            if (additionalMembers != null) {
                List<String> finalMembers = new ArrayList<>();
                for (String member : additionalMembers) {
                    if (member.indexOf("@") >= 0) {
                        finalMembers.add(member);
                    } else {
                        finalMembers.add(String.format("%s@%s", member, defaultDomain));
                    }
                }
                
                json.put("additionalMembers", new JSONArray(finalMembers));
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateChatRoom failed to format message", e );
            if(callbacks != null) {
                callbacks.onError(this, "InvalidData", e.getMessage());
            }
            return;
        }

        // The roomId goes into the path as given, without URI encoding.
        netIf.sendRequestToPath(String.format("rooms/%s/update", roomId), json, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "Update chat room success");
                
                if(callbacks != null) {
                    callbacks.onSuccess(GroupChatImpl.this);
                }
            }

            @Override
            public void onSendError(final String error, final String description) {
                Log.w(TAG, "Update chat room failed (" + error + ", " + description + ")");
                if(callbacks != null) {
                    callbacks.onError(GroupChatImpl.this, error, description );
                }
            }
        });
    }
    
    /**
     * A null or empty roomId throws; otherwise this sends POST rooms/{roomId}/removeSelf with no
     * body and reports through callbacks when they are non-null.
     */
    @Override
    public void leaveAdHocChatRoom(String roomId, final GroupChatGenericCallbacks callbacks) {
        if( roomId == null ) {
            throw new NullPointerException("RoomId may not both be null");
        }
        else if( roomId.isEmpty() ) {
            throw new IllegalArgumentException("RoomId may not be empty");
        }
        netIf.sendRequestToPath(String.format("rooms/%s/removeSelf", roomId), null, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "Leave chat room success");
                
                if(callbacks != null) {
                    callbacks.onSuccess(GroupChatImpl.this);
                }
            }

            @Override
            public void onSendError(final String error, final String description) {
                Log.w(TAG, "Leave chat room failed (" + error + ", " + description + ")");
                if(callbacks != null) {
                    callbacks.onError(GroupChatImpl.this, error, description );
                }
            }
        });
    }
    
    /**
     * Fetches GET rooms/{roomId} and decodes the room. A non-null groupId makes the room a shared
     * group and leaves the member list null; otherwise the room is ad hoc and the member list is
     * never null, being empty when the reply has no members. Both roomId and callbacks are
     * required.
     */
    @Override
    public void getChatRoomDetails(final String roomId, final GroupChatGetRoomDetailsCallbacks callbacks) {
        if (roomId == null || callbacks == null) {
            throw new NullPointerException("RoomId and callbacks may not be null");
        }
        else if(roomId.isEmpty()) {
            throw new IllegalArgumentException("RoomId may not be empty");
        }

        netIf.sendRequestToPath(String.format("rooms/%s", roomId), null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                // As with creation, a reply that is not an object decodes as an empty object,
                // giving a null subject, a null groupId and an ad hoc room with no members.
                JSONObject output = new JSONObject();
                if(data instanceof JSONObject) output = (JSONObject) data;

                // isNull is true for both a missing key and JSON null, so either case yields Java
                // null instead of the text "null".
                String subject = output.isNull("subject")? null : output.optString("subject", null );
                JSONArray members = null;
                String groupId = output.isNull("groupId")? null : output.optString("groupId", null);
                
                List<String> membersList = null;
                GroupChat.ChatRoomType roomType;
                if (groupId != null) {
                    roomType = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
                } else {
                    roomType = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                    members = output.optJSONArray("members");
                    
                    // Non-string entries are converted by optString, so a numeric member 42
                    // becomes "42".
                    membersList = new ArrayList<>();
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            membersList.add(members.optString(i));
                        }
                    }
                }
                Log.d(TAG, String.format("Get chat room details success %s", output.toString()));
                
                callbacks.onGroupChatGetRoomDetailsSuccess(GroupChatImpl.this, roomId, subject, roomType, membersList, groupId);
            }

            @Override
            public void onSendError(final String error, final String description) {
                Log.w(TAG, "Get chat room details failed (" + error + ", " + description + ")");
                callbacks.onGroupChatGetRoomDetailsError(GroupChatImpl.this, error, description );
            }
        });
    }
    
    @Override
    public void setCallbacks(GroupChatCallbacks cbs) {
        this.groupChatCallbacks = cbs;
    }
    
    /**
     * The shorter overloads pass null options and then null callbacks down to the four-argument
     * form.
     */
    @Override
    public void sendToChatRoom(String roomId, String string) {
        sendToChatRoom(roomId, string, null);
    }
    
    @Override
    public void sendToChatRoom(String roomId, String string, GroupChatMessageSendOptions options) {
        sendToChatRoom(roomId, string, options, null);
    }

    /**
     * Sends room text through the SDK's messaging interface, which is cast to MessagingImpl, with
     * a null recipient. When messaging is null, this only logs and returns, and the callbacks are
     * never called. Callbacks may be null; acknowledgement and error are passed on with this
     * GroupChat in place of the Messaging instance.
     */
    @Override
    public void sendToChatRoom(String roomId, String string, GroupChatMessageSendOptions options, final GroupChatSendCallbacks callbacks) {
        final MessagingImpl messaging = (MessagingImpl)this.sdk.getMessaging();
        if (messaging == null) {
            Log.w(TAG, "Attempt to send group chat message with no messaging interface");
            return;
        } else {
            // The second argument is the private recipient; null here sends to the whole room.
            messaging.sendToChatRoom(roomId, null, string, options, new MessagingSendCallbacks() {
                @Override
                public void onMessagingAcknowledged(Messaging m, String msgid) {
                    if(callbacks != null) callbacks.onGroupChatMessageAcknowledged(GroupChatImpl.this, msgid );
                }
    
                @Override
                public void onMessagingError(Messaging m, String error, String description) {
                    if(callbacks != null) callbacks.onGroupChatMessageError(GroupChatImpl.this, error, description );
                }
            } );
        }
    }
    
    @Override
    public void sendPrivatelyToChatRoomMember(String roomId, String to, String string) {
        sendPrivatelyToChatRoomMember(roomId, to, string, null);
    }
    
    @Override
    public void sendPrivatelyToChatRoomMember(String roomId, String to, String string, GroupChatMessageSendOptions options) {
        sendPrivatelyToChatRoomMember(roomId, to, string, options, null);
    }

    /**
     * Same as sendToChatRoom except that `to` is passed as the recipient of the messaging call.
     */
    @Override
    public void sendPrivatelyToChatRoomMember(String roomId, String to, String string, GroupChatMessageSendOptions options, final GroupChatSendCallbacks callbacks) {
        final MessagingImpl messaging = (MessagingImpl)sdk.getMessaging();
        if (messaging == null) {
            Log.w(TAG, "Attempt to send group chat message with no messaging interface");
            return;
        } else {
            messaging.sendToChatRoom(roomId, to, string, options, new MessagingSendCallbacks() {
                @Override
                public void onMessagingAcknowledged(Messaging m, String msgid) {
                    if(callbacks != null) callbacks.onGroupChatMessageAcknowledged(GroupChatImpl.this, msgid );
                }
    
                @Override
                public void onMessagingError(Messaging m, String error, String description) {
                    if(callbacks != null) callbacks.onGroupChatMessageError(GroupChatImpl.this, error, description );
                }
            } );
        }
    }

    @Override
    public void replyToChatRoom(GroupChatReceivedMessage message, String string) {
        replyToChatRoom(message, string, null);
    }

    @Override
    public void replyToChatRoom(GroupChatReceivedMessage message, String string, GroupChatMessageSendOptions options) {
        replyToChatRoom(message, string, options, null);
    }

    /**
     * Replies to the room the received message came from, using its getRoomId.
     */
    @Override
    public void replyToChatRoom(GroupChatReceivedMessage message, String string, GroupChatMessageSendOptions options, final GroupChatSendCallbacks callbacks) {
        sendToChatRoom(message.getRoomId(), string, options, callbacks);
    }

    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String string) {
        replyPrivatelyToSender(message, string, null);
    }

    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String string, GroupChatMessageSendOptions options) {
        replyPrivatelyToSender(message, string, options, null);
    }

    /**
     * Sends to the received message's sender (getFrom) within the same room.
     */
    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String string, GroupChatMessageSendOptions options, final GroupChatSendCallbacks callbacks) {
        sendPrivatelyToChatRoomMember(message.getRoomId(), message.getFrom(), string, options, callbacks);
    }

    /**
     * Throws NullPointerException for both a null and an empty roomId. The work is scheduled at
     * once on the recording timer thread, so waiting for the recording lock never blocks the
     * caller. On success, the reply's refreshDelay starts a refresh task before onSuccess is
     * called.
     */
    @Override
    public void startRecordingChatRoom(final String roomId, final GroupChatGenericCallbacks callbacks) {
        if (roomId == null || roomId.isEmpty()) {
            throw new NullPointerException("Must specify the room ID.");
        }
        recordingRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ensure only a single recording command is in flight at a time.
                if (!recordingLock()) {
                    // recordingLock returns false only when the wait is interrupted; this is
                    // reported as error "InterruptedException" and no request is sent.
                    if(callbacks != null) callbacks.onError(GroupChatImpl.this, "InterruptedException", "Interrupted while waiting to send recording request");
                    return;
                }
                // Unlike the room management paths, recording paths URI-encode the room ID.
                netIf.sendRequestToPath(String.format("rooms/%s/startRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                    @Override
                    public void onSendSuccess(final Object data) {
                        try {
                            // A reply that is not an object is turned into a JSONException, so it
                            // follows the same error path as a missing or non-integer
                            // refreshDelay.
                            if (!(data instanceof JSONObject)) {
                                throw new JSONException("Response is not an object");
                            }
                            JSONObject output = (JSONObject) data;
                            // getInt throws when refreshDelay is missing; in that case no refresh
                            // task is made and onError is called in place of onSuccess.
                            startRecordingRefresh(roomId, output.getInt("refreshDelay"));
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("Recording room %s: error decoding response", roomId), e);
                            if(callbacks != null) callbacks.onError(GroupChatImpl.this, "JSONException", e.getMessage());
                            return;
                        } finally {
                            // The finally block releases the lock on the success and error paths
                            // alike, and before any callback runs, so a callback may start another
                            // recording request without waiting.
                            recordingUnlock();
                        }
                        Log.d(TAG, String.format("Recording room %s: started", roomId));
                        if(callbacks != null) callbacks.onSuccess(GroupChatImpl.this);
                    }
        
                    @Override
                    public void onSendError(final String error, final String description) {
                        // The lock is released before the error is reported, and no refresh task
                        // is created.
                        recordingUnlock();
                        if(callbacks != null) callbacks.onError(GroupChatImpl.this, error, description);
                    }
                });
            }
        }, 0);
    }

    /**
     * Sends POST rooms/{roomId}/stopRecording on the recording timer thread under the recording
     * lock. The room's refresh task is cancelled whether the server accepts or rejects the stop,
     * so a failed stop still ends the local refreshing.
     */
    @Override
    public void stopRecordingChatRoom(final String roomId, final GroupChatGenericCallbacks callbacks) {
        if (roomId == null || roomId.isEmpty()) {
            throw new NullPointerException("Must specify the room ID.");
        }
        recordingRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ensure only a single recording command is in flight at a time.
                if (!recordingLock()) {
                    if(callbacks != null) callbacks.onError(GroupChatImpl.this, "InterruptedException", "Interrupted while waiting to send recording request");
                    return;
                }
                netIf.sendRequestToPath(String.format("rooms/%s/stopRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                    @Override
                    public void onSendSuccess(final Object data) {
                        try {
                            // The task is cancelled before the lock is released, so a refresh run
                            // that is waiting for the lock sees its cancelled flag set once it
                            // gets the lock.
                            stopRecordingRefresh(roomId);
                        } finally {
                            recordingUnlock();
                        }
                        Log.d(TAG, String.format("Recording room %s: stopped", roomId));
                        if(callbacks != null) callbacks.onSuccess(GroupChatImpl.this);
                    }
        
                    @Override
                    public void onSendError(final String error, final String description) {
                        try {
                            // The same cleanup happens on failure: the refresh task is cancelled
                            // and the lock is released, in that order.
                            stopRecordingRefresh(roomId);
                        } finally {
                            recordingUnlock();
                        }
                        if(callbacks != null) callbacks.onError(GroupChatImpl.this, error, description);
                    }
                });
                
            }
        }, 0);
    }

    /**
     * Takes the recording lock flag. When the flag is already set, this waits once, for at most
     * RECORDING_REQUEST_WAIT ms or until notified, then sets the flag and returns true. It returns
     * false only when interrupted while waiting. Each true result must be paired with a
     * recordingUnlock, which all the shown callers do from their network callbacks.
     */
    boolean recordingLock() {
        synchronized (recordingSync) {
            if (recordingLocked) {
                Log.v(TAG, "Waiting for recording lock" );
                try {
                    // wait releases the recordingSync monitor while waiting, so recordingUnlock
                    // can enter and notify.
                    recordingSync.wait(RECORDING_REQUEST_WAIT);
                } catch (InterruptedException e) {
                    Log.v(TAG, "Interrupted waiting for recording lock" );
                    return false;
                }
            }
            recordingLocked = true;
            Log.v(TAG, "Obtained recording lock" );
            return true;
        }
    }
    
    /**
     * Clears the flag and wakes every thread waiting in recordingLock; it is called from network
     * callbacks, not from the thread that took the lock.
     */
    void recordingUnlock() {
        synchronized (recordingSync) {
            recordingLocked = false;
            Log.v(TAG, "Released recording lock" );
            recordingSync.notifyAll();
        }
    }

    /**
     * Creates the periodic refresh for one room unless one already exists, in which case nothing
     * changes. The task resends startRecording every refreshDelay seconds under the recording
     * lock. Its first run comes one period after scheduling, since the start request itself has
     * just been sent.
     */
    private void startRecordingRefresh(final String roomId, int refreshDelay) {
        // The server gives refreshDelay in seconds, and multiplying by 1000L does the sum in long;
        // for example, 30 gives 30000 ms as both the first delay and the period. Timer.schedule
        // rejects a period of zero or less.
        final long delay = refreshDelay * 1000L;
        synchronized (recordingRefreshTasks) {
            // A repeated successful start for the same room keeps the existing task and its
            // timing.
            if (recordingRefreshTasks.containsKey(roomId)) {
                Log.d(TAG, String.format("Recording room %s: refresh timer already exists", roomId));
                return;
            }
            TimerTask task = new TimerTask() {
                // TimerTask.cancel stops future runs but not a run that is already waiting for the
                // lock, so this flag, checked after the lock is taken, lets such a run stop
                // without sending.
                private volatile boolean cancelled = false;
                
                @Override
                public boolean cancel() {
                    this.cancelled = true;
                    return super.cancel();
                }
                
                @Override
                public void run() {
                    // If the wait is interrupted, this run is skipped quietly; later periods still
                    // run.
                    if (!recordingLock()) {
                        return;
                    }
                    // The lock was taken, so it must be released here before returning.
                    if (cancelled) {
                        Log.d(TAG, String.format("Recording room %s: refreshing cancelled", roomId));
                        recordingUnlock();
                        return;
                    }
                    Log.d(TAG, String.format("Recording room %s: refreshing...", roomId));
                    // A refresh reuses the startRecording request; its reply is not decoded, and
                    // refreshDelay changes are ignored.
                    netIf.sendRequestToPath(String.format("rooms/%s/startRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(final Object data) {
                            // Each result only releases the lock and logs; refresh failures are
                            // never passed to any callback, and the task keeps running.
                            recordingUnlock();
                            Log.d(TAG, String.format("Recording room %s: refresh succeeded", roomId));
                        }
            
                        @Override
                        public void onSendError(final String error, final String description) {
                            recordingUnlock();
                            Log.w(TAG, String.format("Recording room %s: refresh failed due to %s (%s)", roomId, error, description));
                        }
                    });
                }
            };
            // The task is scheduled before it is put in the map; both steps happen under the map's
            // monitor, so stopRecordingRefresh cannot see one without the other.
            recordingRefreshTimer.schedule(task, delay, delay);
            recordingRefreshTasks.put(roomId, task);
            Log.d(TAG, String.format("Recording room %s: enabled refresh timer with %sms period", roomId, delay));
        }
    }
    
    /**
     * Removes and cancels the room's refresh task; if the room has none, as after a failed start,
     * nothing happens.
     */
    void stopRecordingRefresh(final String roomId) {
        synchronized (recordingRefreshTasks) {
            TimerTask task = recordingRefreshTasks.remove(roomId);
            if (task != null) {
                Log.d(TAG, String.format("Recording room %s: cancelling refresh timer", roomId));
                task.cancel();
            }
        }
    }
    
    /**
     * Used by disconnect. Cancelling the Timer discards every scheduled task, start and stop tasks
     * as well as refresh tasks, and leaves the timer unable to schedule more, so recording calls
     * after disconnect throw IllegalStateException.
     */
    private void cancelAllRecordingRefreshTasks() {
        synchronized (recordingRefreshTasks) {
            recordingRefreshTasks.clear();
            recordingRefreshTimer.cancel();
        }
    }

    /**
     * Handle a group chat event.
     * 
     * @param content the JSON containing the event details.
     */
    public void handleGroupChatRoomEvent(JSONObject content) {
        // Events arriving while no callbacks are set are dropped before the event name is even
        // checked.
        String event = content.optString("event");
        
        if (groupChatCallbacks == null) {
            Log.w(TAG, "Received chat room event, but no callbacks set");
            return;
        }
        
        // Only the two known event names are decoded; any other name, including an empty or
        // missing one, is logged as unknown.
        if (EVENT_ADDED_TO_CHAT_ROOM.equalsIgnoreCase(event) || EVENT_CHAT_ROOM_UPDATED.equalsIgnoreCase(event)) {
            String roomId = content.optString("roomId");
            // optString gives "" for a missing roomId, so such events are discarded.
            if (roomId.isEmpty()) {
                Log.w(TAG, "Received invalid chat room event message");
                return;
            }
            // Missing and JSON-null values both become Java null.
            String subject = content.isNull("subject")? null : content.optString("subject", null);
            JSONArray members = content.optJSONArray("members");
            String groupId = content.isNull("groupId")? null : content.optString("groupId", null);
            
            List<String> membersList = null;
            GroupChat.ChatRoomType roomType;
            if (groupId != null) {
                roomType = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
            } else {
                roomType = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                
                // Unlike getChatRoomDetails, an ad hoc event without a members array reports a
                // null member list rather than an empty one.
                if (members != null) {
                    membersList = new ArrayList<>();
                    for( int i=0; i<members.length(); i++) {
                        membersList.add( members.optString(i) );
                    }
                }
            }
            
            // The name is checked again to choose which callback receives the decoded room.
            if (EVENT_ADDED_TO_CHAT_ROOM.equalsIgnoreCase(event)) {
                Log.d(TAG, "Added to chat room " + roomId + " (subject " + subject + ")");
                groupChatCallbacks.onAddedToChatRoom(this, roomId, subject, roomType, membersList, groupId);
            } else if (EVENT_CHAT_ROOM_UPDATED.equalsIgnoreCase(event)) {
                Log.d(TAG, "Chat room updated " + roomId + " (subject " + subject + ")");
                groupChatCallbacks.onChatRoomUpdated(this, roomId, subject, roomType, membersList, groupId);
            }
        } else {
            Log.w(TAG, "Received unknown chat room event - " + event);
        }
    }

    /**
     * Handle a group chat message.
     *
     * @param toChatRoomId the room ID the message was addressed to, or null.
     * @param chatRoomId the room ID used when toChatRoomId is null.
     * @param from the user who sent the message.
     * @param message the message text.
     * @param contentType MIME type of message, optional.
     */
    public void handleChatRoomMessage(String toChatRoomId, String chatRoomId, String from, String message, String contentType) {
        
        // Messages arriving while no callbacks are set are logged and dropped.
        if (groupChatCallbacks == null) {
            Log.w(TAG, "Received group chat message with no callbacks set");
            return;
        }
        
        // When toChatRoomId is null, the message is filed under chatRoomId and true is passed as
        // the last constructor argument; otherwise toChatRoomId is used and false is passed.
        if( toChatRoomId == null ) {

            GroupChatReceivedMessage msg = new GroupChatReceivedMessage(chatRoomId, message, from, contentType, true);
            groupChatCallbacks.onMessageReceived(this, chatRoomId, msg);

        } else {
            
            GroupChatReceivedMessage msg = new GroupChatReceivedMessage( toChatRoomId, message, from, contentType, false);
            groupChatCallbacks.onMessageReceived(this, toChatRoomId, msg);
        }
    }
    
    /**
     * Starts the paged archive search for ad hoc rooms; callbacks is required. A null start means
     * the current time. searchBackwards selects direction "before", otherwise "after". For
     * example, start at epoch 1000 ms searching backwards gives
     * archiveRooms?start=1000&direction=before.
     */
    @Override
    public void getArchivedAdHocRooms( Date start, boolean searchBackwards, final GroupChatGetArchivedRoomsCallbacks callbacks ) {
        if (callbacks == null) {
            throw new NullPointerException("callbacks may not be null.");
        }
        
        Date dateToUse;
        if( start == null ) {
            dateToUse = new Date();
        }
        else {
            dateToUse = start;
        }
        String direction;
        if( searchBackwards ) direction = "before";
        else direction = "after";
        // The start time is sent as epoch milliseconds from Date.getTime.
        final String url = "archiveRooms?start="+dateToUse.getTime() + "&direction=" + direction;
        getArchivedRoomsImpl( url, null, callbacks );
    }
    
    /**
     * Same as the ad hoc search but also requires groupId and appends &groupId= to the query; the
     * group ID is added without URL encoding.
     */
    @Override
    public void getArchivedSharedGroupRooms( String groupId, Date start, boolean searchBackwards, final GroupChatGetArchivedRoomsCallbacks callbacks ) {
        if (callbacks == null) {
            throw new NullPointerException("callbacks may not be null.");
        }
        else if( groupId == null ) {
            throw new NullPointerException("groupId may not be null.");
        }

        Date dateToUse;
        if( start == null ) {
            dateToUse = new Date();
        }
        else {
            dateToUse = start;
        }
        String direction;
        if( searchBackwards ) direction = "before";
        else direction = "after";
        final String url = "archiveRooms?start="+dateToUse.getTime() + "&direction=" + direction + "&groupId=" + groupId;

        getArchivedRoomsImpl( url, null, callbacks );
    }
    
    /**
     * Fetches one page of archived rooms, reports it, and, when the reply carries a token,
     * requests the next page with the same url plus &token=. Paging continues until a page has no
     * token, and each page is delivered to the callbacks as it arrives. An error ends the paging
     * after the earlier pages have already been delivered.
     */
    private void getArchivedRoomsImpl( final String url, String token, final GroupChatGetArchivedRoomsCallbacks callbacks ) {
        String extraQueryString = "";
        // url already contains "?", so the token is appended with "&"; for example, url +
        // "&token=abc".
        if( token != null ) extraQueryString = "&token=" + token;

        netIf.sendRequestToPath(url + extraQueryString, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                // A reply that is not a JSON object decodes as an empty page with no token, which
                // ends the paging.
                JSONObject result = new JSONObject();
                if(data instanceof JSONObject) {
                    result = (JSONObject) data;
                }

                String newToken = null;
                JSONArray jsonRooms = null;
                int numRooms = 0;

                // Missing and JSON-null tokens both mean this is the last page.
                if( !result.isNull("token") ) newToken = result.optString("token");
                jsonRooms = result.optJSONArray("rooms");
                if (jsonRooms != null) numRooms = jsonRooms.length();
                
                List<GroupChatArchivedRoomDetails> rooms = new ArrayList<>();
                for( int i=0; i<numRooms; i++ ) {
                    JSONObject jsonRoom = jsonRooms.optJSONObject(i);
                    String roomId = jsonRoom.optString("roomId");
                    long created = jsonRoom.optLong("created");
                    Date createdDate = new Date(created);
                    
                    String creator = jsonRoom.optString("creator");
                    // Each room follows the same rule as the room details call: a groupId makes it
                    // a shared group with null initial members, otherwise it is ad hoc with a list
                    // that is never null.
                    String initialSubject = jsonRoom.isNull("initialSubject")? null : jsonRoom.optString("initialSubject", null);
                    JSONArray initialMembersJson = jsonRoom.optJSONArray("initialMembers");
                    String groupId = jsonRoom.isNull("groupId")? null : jsonRoom.optString("groupId", null);
                    
                    List<String> initialMembers = null;
                    GroupChat.ChatRoomType roomType;
                    if (groupId != null) {
                        roomType = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
                    } else {
                        roomType = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                        
                        initialMembers = new ArrayList<>();
                        for (int j=0; initialMembersJson != null && j<initialMembersJson.length(); j++) {
                            initialMembers.add(initialMembersJson.optString(j));
                        }
                    }
                    
                    rooms.add(new GroupChatArchivedRoomDetails( roomId, createdDate, creator, initialSubject, roomType, initialMembers, groupId ));
                    
                }
                
                Log.d(TAG, String.format("Get archived chat rooms succeeded - %s, received %d messages.", url, numRooms));
                // The third argument is true only on the last page, that is, when no token came
                // back.
                callbacks.onGroupChatGetArchivedRoomsResult(GroupChatImpl.this, rooms, newToken == null);
                // if we have a token we need to get more...
                if( newToken != null ) {
                    // The next request is sent from inside this success callback, on the network
                    // interface's callback thread.
                    getArchivedRoomsImpl(url, newToken, callbacks);
                }
            }

            @Override
            public void onSendError(final String error, final String description) {
                Log.w( TAG, "Get archived chat rooms failed " + error + ":" + description );
                callbacks.onGroupChatGetArchivedRoomsError(GroupChatImpl.this, error, description);
            }
        }, true);
    }

    /**
     * Pages through one room's archived history on a new thread started for each call. Between
     * pages the thread sleeps 250 ms. Each page is decoded into update and message events and
     * reported to callbacks, with the last-page flag true when no token came back. Both roomId and
     * callbacks are required; a null start means now.
     */
    @Override
    public void getArchivedRoomEvents( final String roomId, Date start, boolean searchBackwards, final GroupChatGetArchivedRoomEventsCallbacks callbacks ) {

        if (roomId == null || callbacks == null) {
            throw new NullPointerException("roomID and callbacks may not be null.");
        }
        
        Date dateToUse;
        if( start == null ) {
            dateToUse = new Date();
        }
        else {
            dateToUse = start;
        }
        String direction;
        if( searchBackwards ) direction = "before";
        else direction = "after";
        // The roomId is added to the path without URL encoding; the query has the same start and
        // direction form as the room search, such as
        // archiveRooms/r1/history?start=1000&direction=after.
        final String url = "archiveRooms/"+roomId+"/history?start="+dateToUse.getTime() + "&direction=" + direction;

        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                // Paging begins without a token; each later page is requested from the previous
                // page's success callback.
                getArchivedChatRoomEvents(null);
            }

            private void getArchivedChatRoomEvents(String token) {
                String extraQueryString = "";
                if (token != null) extraQueryString = "&token=" + token;

                netIf.sendRequestToPath(url + extraQueryString, null, "GET", new NetworkCallbacks() {
                    @Override
                    public void onSendSuccess(final Object data) {
                        JSONObject result = new JSONObject();
                        if (data instanceof JSONObject) {
                            result = (JSONObject) data;
                        }

                        String newToken = null;
                        JSONArray jsonEvents = null;
                        int numEvents = 0;

                        // As with rooms, a missing or JSON-null token marks the last page.
                        if (!result.isNull("token")) newToken = result.optString("token");
                        jsonEvents = result.optJSONArray("events");
                        if (jsonEvents != null) numEvents = jsonEvents.length();

                        List<GroupChatArchivedRoomEvent> events = new ArrayList<>();
                        for (int i = 0; i < numEvents; i++) {
                            JSONObject jsonEvent = jsonEvents.optJSONObject(i);
                            long timestamp = jsonEvent.optLong("timestamp");
                            Date eventTime = new Date(timestamp);
                            JSONObject jsonUpdate = jsonEvent.optJSONObject("update");
                            JSONObject jsonMessage = jsonEvent.optJSONObject("message");

                            // When an event holds both update and message, only the update is
                            // used; an event with neither adds nothing to the list, though it
                            // still counts in numEvents in the log.
                            if (jsonUpdate != null) {
                                String user = jsonUpdate.optString("user");
                                String subject = jsonUpdate.isNull("subject") ? null : jsonUpdate.optString("subject", null);
                                List<String> added = null;
                                List<String> removed = null;
                                JSONArray jsonAdded = jsonUpdate.optJSONArray("added");
                                // An added or removed array that is missing or empty gives null
                                // rather than an empty list.
                                if (jsonAdded != null && jsonAdded.length() > 0) {
                                    added = new ArrayList<>();
                                    for (int j = 0; j < jsonAdded.length(); j++) {
                                        added.add(jsonAdded.optString(j));
                                    }
                                }
                                JSONArray jsonRemoved = jsonUpdate.optJSONArray("removed");
                                if (jsonRemoved != null && jsonRemoved.length() > 0) {
                                    removed = new ArrayList<>();
                                    for (int j = 0; j < jsonRemoved.length(); j++) {
                                        removed.add(jsonRemoved.optString(j));
                                    }
                                }

                                events.add(new GroupChatArchivedRoomUpdate(eventTime, user, subject, added, removed));
                            } else if (jsonMessage != null) {
                                String from = jsonMessage.optString("from");
                                // A missing or JSON-null recipient becomes null.
                                String to = jsonMessage.isNull("to") ? null : jsonMessage.optString("to", null);
                                String contentType = jsonMessage.isNull("contentType")? null : jsonMessage.optString("contentType", null);
                                String content = jsonMessage.optString("content");

                                // The third argument is true exactly when a recipient was present.
                                events.add(new GroupChatArchivedRoomMessage(eventTime, from, to != null, to, contentType, content));
                            }
                        }

                        Log.d(TAG, String.format("Get archived chat room event - %s, received %d events.", url, numEvents));
                        // Pages arrive one at a time; only the final one carries true.
                        callbacks.onGroupChatGetArchivedRoomEventsResult(GroupChatImpl.this, events, newToken == null);
                        // if we have a token we need to get more...
                        if (newToken != null) {
                            try {
                                // An interrupt during this pause is ignored, and the next page is
                                // still requested.
                                Thread.sleep(250);
                            } catch (InterruptedException ie) {
                            }
                            // This runs on the network callback thread, not on the thread started
                            // below, because that thread only sends the first request.
                            getArchivedChatRoomEvents(newToken);
                        }
                    }

                    @Override
                    public void onSendError(final String error, final String description) {
                        // An error ends the paging; pages already delivered stay delivered.
                        Log.w(TAG, "Get archived chat rooms failed " + error + ":" + description);
                        callbacks.onGroupChatGetArchivedRoomEventsError(GroupChatImpl.this, error, description);
                    }
                }, true);
            }
        });
        // The call returns at once; every callback comes back on other threads.
        t.start();
     }
     
    /**
     * Readiness is that of the network interface, which reports it through the onReady callback
     * given in the constructor.
     */
    @Override
    public boolean isReady() {
        return this.netIf.isReady();
    }

    /**
     * The recording timer is cancelled first, so no start, stop or refresh task runs after the
     * network interface is told to disconnect.
     */
    @Override
    public void disconnect() {
        cancelAllRecordingRefreshTasks();
        this.netIf.disconnect();
    }

    /**
     * Credential changes are passed straight to the network interface.
     */
    @Override
    public void updateCredentials( JSONObject credentials ) {
        netIf.updateCredentials(credentials);
    }

    /**
     * The boolean result comes from the network interface unchanged.
     */
    @Override
    public boolean networkStatusChange( QuaroroSdk.NetworkStatus netStatus ) {
        return netIf.networkStatusChange( netStatus );
    }

    /**
     * Lifecycle changes here and below are handled entirely by the network interface.
     */
    @Override
    public boolean applicationWentBackground() {
        return netIf.applicationWentBackground();
    }

    @Override
    public void applicationWentForeground() {
        netIf.applicationWentForeground();
    }
}
