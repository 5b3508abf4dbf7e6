/*
 * Recording REST client: the constructor looks up the "recording" interface's endpoints for
 * version "1.3" in the server configuration and sets up networking, or else leaves the interface
 * disabled. Each request method encodes a JSON body, sends it with the inherited
 * sendRequestToPath, and turns the reply into a call on its own callback interface. The session id
 * returned by createRecordingSession goes into the paths used by updateSessionEndpoint,
 * updateSessionMetadata and stopSession, so a session must be created before it can be updated or
 * stopped.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief A Recording interface.  The Recording interface is used to configure call recording sessions.
 * @exclude
 */
public class Recording extends NetworkInterface {
    private final static String TAG = "ASDK-Recording";
    private final static String interfaceVersion = "1.3";

    /**
     * @brief Constructor.  Reads the recording REST endpoints from the server configuration and configures networking with the ready/error callbacks.
     */
    public Recording(QuaroroSdkConfiguration config,  JSONObject interfaceConfig, QuaroroSdk.NetworkStatus networkStatus, final InterfaceCallbacks callbacks) {
        setNetworkStatus(QuaroroSdk.NetworkStatus.UNKNOWN);
        // If "interfaces", "recording" or the versioned endpoints are missing, the constructor
        // returns with enabled false and never calls configureNetworking, so neither onReady nor
        // onError ever reaches the caller.
        JSONObject interfaceList = (JSONObject)interfaceConfig.opt("interfaces");
        if(interfaceList == null) {
            enabled = false;
            Log.d(TAG, "interfaceList is null");
            return;
        }
        JSONObject recInterface = (JSONObject)interfaceList.opt("recording");
        if(recInterface == null) {
            enabled = false;
            Log.d(TAG, "interfaceList does not contain recording");
            return;
        }
        JSONObject restEndpoints = (JSONObject)recInterface.opt("restEndpoints");
        // The endpoints object is keyed by version string, e.g. {"1.3": ...}; only the entry under
        // interfaceVersion is used, and other versions are ignored.
        if(restEndpoints != null && restEndpoints.opt(interfaceVersion) != null) {
            Log.d(TAG, "configureNetworking");
            // Only ready and error are passed on to the caller's InterfaceCallbacks; WAMP connect
            // and disconnect events are dropped.
            configureNetworking(config, interfaceConfig, null, true, null, restEndpoints.opt(interfaceVersion), new NetworkInterfaceCallbacks() {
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
        } else {
            enabled = false;
            Log.d(TAG, "interfaceList does not contain REST endpoints for interface version " + interfaceVersion);
            return;
        }
    }

    /**
     * On success the caller gets the session id for later requests and the bridge SDP to apply to
     * its peer connection.
     */
    interface CreateSessionCallback {
        void onSuccess(String sessionId, String bridgeSdp);
        void onError(String reason, String description);
    }

    /**
     * The booleans become strings: endpointSdpSource true gives "local" and false gives "remote";
     * endpointSdpType true gives "offer" and false gives "answer". putOpt leaves callid and
     * timeout out of the body when they are null.
     */
    void createRecordingSession(String sessionAddress, String endpointAddress, boolean endpointSdpSource, boolean endpointSdpType, String endpointSdp, final String callid, Integer timeout, final CreateSessionCallback callbacks) {
        JSONObject data = new JSONObject();
        try {
            data.put("localAddress", sessionAddress);
            data.put("remoteAddress", endpointAddress);
            data.put("sdpSource", endpointSdpSource ? "local" : "remote");
            data.put("endpointSdp", endpointSdp);
            data.put("sdpType", endpointSdpType ? "offer" : "answer");
            data.putOpt("callid", callid);
            data.putOpt("timeout", timeout);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to encode recording request data", e);
            callbacks.onError("InternalError", "Failed to encode recording request data");
            return;
        }
        // The request body is POSTed to the "sessions" path; the reply is read from the inherited
        // location field and the response data.
        sendRequestToPath("sessions", data, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "createRecordingSession succeeded");
                String sessionId = null;
                // The session id is the text after the last slash of location, e.g.
                // ".../sessions/abc123" gives "abc123"; with no slash, lastIndexOf returns -1 and
                // the whole string is used.
                if (location != null) {
                    sessionId = location.substring(location.lastIndexOf('/') + 1);
                }
                String bridgeSdp = null;
                if (data instanceof JSONObject) {
                    JSONObject dataJSON = (JSONObject) data;
                    try {
                        // getString throws when "bridgeSdp" is absent; the exception is only
                        // logged and bridgeSdp stays null, which is handled below.
                        bridgeSdp = dataJSON.getString("bridgeSdp");
                    } catch (JSONException e) {
                        Log.d(TAG, "Failed to decode createRecordingSession response", e);
                    }
                }
                if (callbacks != null) {
                    // Both values are needed. If either is missing, the caller gets an
                    // InternalError even though the request itself succeeded.
                    if (sessionId != null && bridgeSdp != null) {
                        callbacks.onSuccess(sessionId, bridgeSdp);
                    } else {
                        callbacks.onError("InternalError", "Failed to decode response");
                    }
                }
            }

            @Override
            public void onSendError(String reason, String description) {
                Log.d(TAG, "createRecordingSession failed");
                if (callbacks != null) {
                    callbacks.onError(reason, description);
                }
            }
        });
    }

    interface UpdateEndpointCallback {
        void onSuccess(String bridgeSdp);
        void onError(String reason, String description);
    }

    /**
     * endpointAddress only goes into the path and not the body, e.g. session "abc" with address
     * "bob" gives "sessions/abc/addresses/bob". The values are inserted as they are, without
     * escaping.
     */
    void updateSessionEndpoint(String sessionId, String endpointAddress, boolean endpointSdpType, String endpointSdp, final UpdateEndpointCallback callbacks) {
        JSONObject data = new JSONObject();
        try {
            data.put("endpointSdp", endpointSdp);
            data.put("sdpType", endpointSdpType ? "offer" : "answer");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to encode recording request data", e);
            callbacks.onError("InternalError", "Failed to encode recording request data");
            return;
        }
        sendRequestToPath(String.format("sessions/%s/addresses/%s", sessionId, endpointAddress), data, "PUT", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "updateSessionEndpoint succeeded");
                String bridgeSdp = null;
                if (data instanceof JSONObject) {
                    JSONObject dataJSON = (JSONObject) data;
                    try {
                        bridgeSdp = dataJSON.getString("bridgeSdp");
                    } catch (JSONException e) {
                        Log.d(TAG, "Failed to decode updateSessionEndpoint response", e);
                    }
                }
                if (callbacks != null) {
                    // A reply without "bridgeSdp" counts as a failure, just as in
                    // createRecordingSession.
                    if (bridgeSdp != null) {
                        callbacks.onSuccess(bridgeSdp);
                    } else {
                        callbacks.onError("InternalError", "Failed to decode response");
                    }
                }
            }

            @Override
            public void onSendError(String reason, String description) {
                Log.d(TAG, "updateSessionEndpoint failed");
                if (callbacks != null) {
                    callbacks.onError(reason, description);
                }
            }
        });
    }

    interface UpdateMetadataCallback {
        void onSuccess();
        void onError(String reason, String description);
    }

    /**
     * Sends only the call id, as a PUT to the session's metadata path.
     */
    void updateSessionMetadata(String sessionId, String callid, final UpdateMetadataCallback callbacks) {
        JSONObject data = new JSONObject();
        try {
            data.put("callid", callid);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to encode recording request data", e);
            callbacks.onError("InternalError", "Failed to encode recording request data");
            return;
        }
        sendRequestToPath(String.format("sessions/%s/metadata", sessionId), data, "PUT", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                // The response body is ignored; any successful reply counts as success.
                Log.d(TAG, "updateSessionMetadata succeeded");
                if (callbacks != null) {
                    callbacks.onSuccess();
                }
            }

            @Override
            public void onSendError(String reason, String description) {
                Log.d(TAG, "updateSessionMetadata failed");
                if (callbacks != null) {
                    callbacks.onError(reason, description);
                }
            }
        });
    }

    interface StopSessionCallback {
        void onSuccess();
        void onError(String reason, String description);
    }

    void stopSession(String sessionId, final StopSessionCallback callbacks) {
        // DELETE carries no body; the session is named only by the id in the path.
        sendRequestToPath(String.format("sessions/%s", sessionId), null, "DELETE", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "stopSession succeeded");
                if (callbacks != null) {
                    callbacks.onSuccess();
                }
            }

            @Override
            public void onSendError(String reason, String description) {
                Log.d(TAG, "stopSession failed");
                if (callbacks != null) {
                    callbacks.onError(reason, description);
                }
            }
        });
    }
}
