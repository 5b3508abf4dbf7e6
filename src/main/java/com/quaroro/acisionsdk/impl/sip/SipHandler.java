/*
 * Bridges Java callers to native SIP methods and turns transport, registration and invite events
 * into calls on the UI thread or on session objects. Every public wrapper except
 * deleteSessionGlobalReference submits its native call to the executor returned by
 * WebsocketHandler.getExecutor, so native code is entered from that executor's threads, not the
 * caller's. Wrappers that return a value, plus transportDisconnect and sdpStreamConfig, block on
 * Future.get. They log any failure and turn it into false, null or 0. The rest return at once and
 * log only a rejected submission. The transport listener lives in the static callbacks field set
 * by transportInitialise and is only ever invoked on the UI thread.
 */
package com.quaroro.acisionsdk.impl.sip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class SipHandler {
    private static final String TAG = "ASDK-SipHandler";
    private static String retString;
    /**
     * Carries the result of onOodReferHandler from the main-thread task back to the waiting
     * thread; being static, it is one slot shared by every such call.
     */
    private static long retLong;
    private static boolean retBool;
    private static String[] retStringArray;
    /**
     * Transport listener set by transportInitialise and read on the UI thread by the three
     * transport event methods; while it is null those events are only logged.
     */
    private static SipTransportCallbacks callbacks;

    // Sip Transport - Public

    public static boolean setup(final String endpointName) {
        // Runs setupNDK with the endpoint name on the executor and blocks until it returns; a
        // rejected submission, an interruption, a cancellation or an exception from the native
        // call is logged and yields false.
        boolean res = false;
        try {
            Future<Boolean> task = WebsocketHandler.getExecutor().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return setupNDK(endpointName);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during setup", e);
        }
        return res;
    }

    public static boolean transportInitialise(final String url, SipTransportCallbacks callbacks) {
        boolean res = false;
        // Stored before the native initialisation is submitted, so the listener is already in
        // place for any transport event posted while transportInitialiseNDK runs.
        SipHandler.callbacks = callbacks;
        try {
            Future<Boolean> task = WebsocketHandler.getExecutor().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return transportInitialiseNDK(url);
                }
            });
            // Blocks the caller until the native initialisation finishes and returns its boolean,
            // or false if submission, waiting or the native call fails.
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during transportInitialise", e);
        }
        return res;
    }

    public static void transportDisconnect() {
        // Waits for transportDisconnectNDK through a Callable<Void>, so the caller resumes only
        // after the disconnect has run; failures are logged and otherwise swallowed, and the
        // caller gets no signal of them.
        try {
            Future<Void> task = WebsocketHandler.getExecutor().submit(new Callable<Void>() {
                @Override
                public Void call() {
                    transportDisconnectNDK();
                    return null;
                }
            });
            task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during transportDisconnect", e);
        }
    }

    // Sip Transport - Native

    private static native boolean setupNDK(String endpointName);
    /**
     * Private natives reached only through the executor tasks of the transport wrappers;
     * transportUpdateURLNDK's boolean result is discarded by its wrapper.
     */
    private static native boolean transportInitialiseNDK(String url);
    private static native boolean transportUpdateURLNDK(String url);
    private static native void transportDisconnectNDK();

    // Sip Transport - Private

    private static void onTransportFailedToConnect() {
        // Logs on the calling thread, then hands the listener call to the activity's UI thread;
        // the null check runs there at execution time, so a listener replaced by null in between
        // is skipped.
        Log.d(TAG, "Transport failed to connect.");
        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) callbacks.onFailToConnect();
            }
        });
    }

    private static void onTransportConnected() {
        // Same UI-thread hand-off as the failure event, ending in onConnect.
        Log.d(TAG, "Transport connected.");
        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) callbacks.onConnect();
            }
        });
    }


    private static void onTransportReconnected() {
        // Same UI-thread hand-off as the failure event, ending in onReconnect.
        Log.d(TAG, "Transport reconnected.");
        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) callbacks.onReconnect();
            }
        });
    }


    // Manager Connect - Public

    public static Long setupIncoming(final String from, final String to, final String regContact, final String username, final String password, final String serverUrl, final String contactForInviteReplies, final boolean supportsVoipPushNotifications, final String regId, final String appArn) {
        // Returns a boxed Long: the native result on success, but null, not 0, when submission,
        // waiting or the native call fails, so callers must check for null before unboxing.
        long res = 0;
        try {
            Future<Long> task = WebsocketHandler.getExecutor().submit(new Callable<Long>() {
                @Override
                public Long call() {
                    return setupIncomingNDK(from, to, regContact, username, password, serverUrl, contactForInviteReplies, supportsVoipPushNotifications, regId, appArn);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during setupIncoming", e);
            return null;
        }
        return res;
    }

    // Sip Handler - Public

    public static void endRegisterSession(final long regc) {
        // Submits endRegisterSessionNDK and returns at once without waiting; the native long
        // result and any exception thrown inside the task never reach the caller, and only a
        // rejected submission is logged.
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    endRegisterSessionNDK(regc);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during endRegisterSession", e);
        }

    }

    /**
     * Queues one handleEventsNDK run with the given seconds and milliseconds and returns without
     * waiting, so the caller is never held for the timeout itself.
     */
    public static void handleEvents(final long timeout_sec_in, final long timeout_msec_in) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    handleEventsNDK(timeout_sec_in, timeout_msec_in);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during handleEvents", e);
        }

    }

    /**
     * Queues freeRdataNDK for the given rdata and returns immediately; since the free is not
     * awaited, the caller cannot tell when it has run.
     */
    public static void freeRdata(final long rdata) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    freeRdataNDK(rdata);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during freeRdata", e);
        }

    }

    /**
     * Queues the new username and password for the regc handle and returns without waiting for the
     * native update.
     */
    public static void updateRegistrationCredentials(final long regc, final String username, final String password) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    updateRegistrationCredentialsNDK(regc, username, password);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during updateRegistrationCredentials", e);
        }

    }

    /**
     * Fire-and-forget: the boolean returned by transportUpdateURLNDK is dropped, so the caller
     * learns nothing about whether the URL was accepted.
     */
    public static void transportUpdateURL(final String url) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    transportUpdateURLNDK(url);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during transportUpdateURL", e);
        }

    }


    /**
     * Same queued, unawaited pattern as updateRegistrationCredentials, but keyed by an invite
     * handle.
     */
    public static void updateInviteRegistrationCredentials(final long invite, final String username, final String password) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    updateInviteRegistrationCredentialsNDK(invite, username, password);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during updateInviteRegistrationCredentials", e);
        }

    }

    // Sip Handler - Native

    private static native void updateRegistrationCredentialsNDK(long regc, String username, String password);
    /**
     * Private natives reached only through the executor tasks of the wrappers in this section.
     */
    private static native void updateInviteRegistrationCredentialsNDK(long invite, String username, String password);
    private static native void handleEventsNDK(long timeout_sec_in, long timeout_msec_in);
    private static native void freeRdataNDK(long rdata);
    private static native long setupIncomingNDK(String from, String to, String regContact, String username, String password, String serverUrl, String contactForInviteReplies, boolean supportsVoipPushNotifications, String regId, String appArn);
    private static native long endRegisterSessionNDK(long regc);

    // Sip Handler - Private

    private static void onNewInviteHandler(final long invite, final long rdata, final boolean referAllowed, final boolean tDialogSupported) {
        // Logs the two flags on the calling thread and forwards invite, rdata and both flags
        // unchanged to WebrtcImpl's singleton on the UI thread; this method returns before that
        // runs.
        Log.d(TAG, String.format("Java New Invite %b %b", referAllowed, tDialogSupported));

        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebrtcImpl.getInstance().newInviteHandler(invite, rdata, referAllowed, tDialogSupported);
            }
        });
    }

    private static void onRegisteredHandler(final boolean success, final int status, final String contact) {
        // Logs success, status and contact, then forwards them unchanged to WebrtcImpl's singleton
        // on the UI thread without waiting.
        Log.d(TAG, String.format("Java Registered Handler. %b %d %s", success, status, contact));

        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebrtcImpl.getInstance().registeredHandler(success, status, contact);
            }
        });
    }

    /**
     * Unlike the other event methods this one needs a result back, so it runs ood_refer_handler on
     * the main looper and blocks until it finishes. The calling thread holds the runnable's
     * monitor while posting and releases it only inside wait, so the runnable's notify, which
     * locks the same object through this, cannot fire before the wait starts. It must not be
     * called on the main thread, which would wait for a task queued behind itself.
     */
    private static long onOodReferHandler(final String dialogId) {
        Log.d(TAG, String.format("Java Ood Refer Handler. %s", dialogId));

        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Written before notify; the waiter reads it only after reacquiring the same
                // monitor, so the value set here is visible when it is returned.
                retLong = WebrtcImpl.getInstance().ood_refer_handler(dialogId);
                synchronized (this) {
                    notify();
                }
            }
        };
        synchronized (run) {
            new Handler(Looper.getMainLooper()).post(run);
            try {
                run.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return retLong;
    }



    // InviteInfo - Public

    public static void inviteResponse(final long invite, final long rdata, final int status, final String sdp, final SipCustomHeader[] customHeaders) {
        // Queues the response with its status, SDP text and header array and returns at once; the
        // array is handed over by reference, not copied.
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    inviteResponseNDK(invite, rdata, status, sdp, customHeaders);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during inviteResponse", e);
        }

    }

    /**
     * Blocks for the long from getRemoteSdpNDK; 0 is returned both when anything fails and when
     * the native call itself yields 0.
     */
    public static long getRemoteSdp(final long rdata) {
        long res = 0;
        try {
            Future<Long> task = WebsocketHandler.getExecutor().submit(new Callable<Long>() {
                @Override
                public Long call() {
                    return getRemoteSdpNDK(rdata);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during getRemoteSdp", e);
            return 0;
        }
        return res;
    }

    /**
     * Blocks for the native string; null means either a failure here or a null from native code.
     */
    public static String rDataFrom(final long rdata) {
        String res = null;
        try {
            Future<String> task = WebsocketHandler.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return rDataFromNDK(rdata);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during rDataFrom", e);
        }
        return res;
    }

    /**
     * Converts the native sdp handle to text on the executor and blocks for it; null on any
     * failure.
     */
    public static String sdpGet(final long sdp) {
        String res = null;
        try {
            Future<String> task = WebsocketHandler.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return sdpGetNDK(sdp);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during sdpGet", e);
        }
        return res;
    }

    /**
     * Returns the native string array as given, with no parsing here; null on any failure.
     */
    public static String[] getCustomHeaders(final long rdata) {
        String[] res = null;
        try {
            Future<String[]> task = WebsocketHandler.getExecutor().submit(new Callable<String[]>() {
                @Override
                public String[] call() {
                    return getCustomHeadersNDK(rdata);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during getCustomHeaders", e);
        }
        return res;
    }

    /**
     * Same blocking pattern as getCustomHeaders, returning the native contact parameter array or
     * null.
     */
    public static String[] getContactParams(final long rdata) {
        String[] res = null;
        try {
            Future<String[]> task = WebsocketHandler.getExecutor().submit(new Callable<String[]>() {
                @Override
                public String[] call() {
                    return getContactParamsNDK(rdata);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during getContactParams", e);
        }
        return res;
    }

    /**
     * Blocks for the call id string of the invite handle; null on failure or if native code
     * returns null.
     */
    public static String getCallId(final long invite) {
        String res = null;
        try {
            Future<String> task = WebsocketHandler.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return getCallIdNDK(invite);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during getCallId", e);
        }
        return res;
    }

    /**
     * Same blocking pattern as getCustomHeaders; the array is passed back untouched, or null on
     * failure.
     */
    public static String[] rDataFeatureTags(final long rdata) {
        String[] res = null;
        try {
            Future<String[]> task = WebsocketHandler.getExecutor().submit(new Callable<String[]>() {
                @Override
                public String[] call() {
                    return rDataFeatureTagsNDK(rdata);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during rDataFeatureTags", e);
        }
        return res;
    }

    /**
     * Queues storage of the details object for the invite and returns at once; the object is
     * passed by reference.
     */
    public static void storeInviteDetails(final long invite, final SipInviteDetails invite_details_in) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    storeInviteDetailsNDK(invite, invite_details_in);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during storeInviteDetails", e);
        }

    }

    // InviteInfo - Native

    public static native void inviteResponseNDK(long invite, long rdata, int status, String sdp, SipCustomHeader[] customHeaders);
    public static native long getRemoteSdpNDK(long rdata);
    public static native String rDataFromNDK(long rdata);
    public static native String sdpGetNDK(long sdp);
    public static native String[] getCustomHeadersNDK(long rdata);
    public static native String[] getContactParamsNDK(long rdata);
    public static native String getCallIdNDK(long invite);
    public static native String[] rDataFeatureTagsNDK(long rdata);
    public static native void storeInviteDetailsNDK(long invite, SipInviteDetails invite_details_in);

    // InviteInfo - Public

    public static long inviteCreate(final SipInviteDetails invite_details_in) {
        // Blocks until inviteCreateNDK returns its long; any failure gives 0.
        long res = 0;
        try {
            Future<Long> task = WebsocketHandler.getExecutor().submit(new Callable<Long>() {
                @Override
                public Long call() {
                    return inviteCreateNDK(invite_details_in);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during inviteCreate", e);
            return 0;
        }
        return res;
    }

    /**
     * Passes the input SDP text and four direction flags to native code and returns the string it
     * produces, or null on failure; the input string itself is unchanged, as Java strings are
     * immutable.
     */
    public static String sdpModifyStreamConfig(final String input, final boolean videoIn, final boolean videoOut, final boolean audioIn, final boolean audioOut) {
        String res = null;
        try {
            Future<String> task = WebsocketHandler.getExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return sdpModifyStreamConfigNDK(input, videoIn, videoOut, audioIn, audioOut);
                }
            });
            res = task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during sdpModifyStreamConfig", e);
        }
        return res;
    }

    /**
     * Waits through Callable<Void> like transportDisconnect, so sdpStreamConfigNDK has returned
     * before this method does; failures are only logged.
     */
    public static void sdpStreamConfig(final long sdp, final WebrtcStreamConfiguration config) {
        try {
            Future<Void> task = WebsocketHandler.getExecutor().submit(new Callable<Void>() {
                @Override
                public Void call() {
                    sdpStreamConfigNDK(sdp, config);
                    return null;
                }
            });
            task.get();
        } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
            Log.e(TAG, "Exception during sdpStreamConfig", e);
        }
    }

    /**
     * Queues the end request with its code and text and returns without waiting.
     */
    public static void inviteEnd(final long invite, final int code, final String text) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    inviteEndNDK(invite, code, text);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during inviteEnd", e);
        }

    }

    // InviteInfo - Native

    public static native long inviteCreateNDK(SipInviteDetails invite_details_in);
    public static native String sdpModifyStreamConfigNDK(String input, boolean videoIn, boolean videoOut, boolean audioIn, boolean audioOut);
    public static native void sdpStreamConfigNDK(long sdp, WebrtcStreamConfiguration config);
    public static native void inviteEndNDK(long invite, int code, String text);

    // InviteInfo - Callbacks

    public static void onConnecting(final WebrtcSessionImpl session, final long inv) {
        // These session callbacks run on whatever thread calls them and forward straight to the
        // session, with no executor or UI-thread hop; a null session throws NullPointerException.
        Log.d(TAG, "SipHandler got onConnecting");
        session.onSipConnecting(inv);
    }

    public static void onProvisional(final WebrtcSessionImpl session, final long inv) {
        Log.d(TAG, "SipHandler got onProvisional");
        session.onSipProvisional(inv);
    }

    public static void onConnected(final WebrtcSessionImpl session, final long inv, final long rdata, final String dialogId) {
        Log.d(TAG, "SipHandler got onConnected");
        session.onSipConnected(inv,  rdata, dialogId);
    }

    public static void onDisconnected(final WebrtcSessionImpl session, final long inv, final int cause, final String dialogId) {
        Log.d(TAG, "SipHandler got onDisconnected");
        session.onSipDisconnected(inv, cause, dialogId);
    }

    public static void onMediaUpdate(final WebrtcSessionImpl session, final long inv, final boolean success, final long local, final long remote) {
        Log.d(TAG, "SipHandler got onMediaUpdate");
        session.onSipMediaUpdate(inv, success, local, remote);
    }

    public static void onRxReinvite(final WebrtcSessionImpl session, final long inv, final long offer, final long rdata) {
        Log.d(TAG, "SipHandler got onRxReinvite");
        session.onSipRxReinvite(inv, offer, rdata);
    }

    public static void onReinviteResult(final WebrtcSessionImpl session, final long inv, final int status) {
        Log.d(TAG, "SipHandler got onReinviteResult");
        session.onSipReinviteResult(inv, status);
    }

    public static void  onTransferRequest(final WebrtcSessionImpl session, final long evSub, final String transferTo) {
        Log.d(TAG, "SipHandler got onTransferRequest");
        session.onSipTransferRequest(evSub,transferTo);
    }

    public static void onTransferAccepted(final WebrtcSessionImpl session) {
        // Transfer outcome callbacks carry no data beyond the session and only forward to the
        // matching session method.
        Log.d(TAG, "SipHandler got onTransferAccepted");
        session.onSipTransferAccepted();
    }

    public static void onTransferRejected(final WebrtcSessionImpl session) {
        Log.d(TAG, "SipHandler got onTransferRejected");
        session.onSipTransferRejected();
    }

    public static void onTransferFailed(final WebrtcSessionImpl session) {
        Log.d(TAG, "SipHandler got onTransferFailed");
        session.onSipTransferFailed();
    }

    public static void onTransferSuccess(final WebrtcSessionImpl session) {
        Log.d(TAG, "SipHandler got onTransferSuccess");
        session.onSipTransferSuccess();
    }

    public static void onTransferAttemptEnded(final WebrtcSessionImpl session) {
        Log.d(TAG, "SipHandler got onTransferAttemptEnded");
        session.onSipTransferAttemptEnded();
    }


    /**
     * Public natives for mid-call operations; the wrappers below reach them through the executor,
     * though being public they can also be called directly.
     */
    public static native void reinviteNDK(long invite, SipInviteDetails invite_details_in);
    public static native void initiateCallTransferNDK(long invite, String dest, SipInviteDetails invite_details_in);
    public static native void transferProgressNDK(long ev_sub, int status);
    public static native void transferSuccessNDK(long ev_sub, int status);
    public static native void transferFailedNDK(long ev_sub, int status);

    public static native void deleteSessionGlobalReferenceNDK(long invite);

    /**
     * Queues reinviteNDK with the invite and the new details and returns at once.
     */
    public static void reinvite(final long invite, final SipInviteDetails invite_details_in) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    reinviteNDK(invite, invite_details_in);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during reinvite", e);
        }

    }
    /**
     * Queues the transfer of the invite to dest with the given details, returning without waiting.
     */
    public static void initiateCallTransfer(final long invite, final String dest, final SipInviteDetails invite_details_in) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    initiateCallTransferNDK(invite, dest, invite_details_in);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during initiateCallTransfer", e);
        }

    }
    /**
     * Queues a transfer progress status for ev_sub and returns without waiting.
     */
    public static void transferProgress(final long ev_sub, final int status) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    transferProgressNDK(ev_sub, status);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during transferProgress", e);
        }

    }
    /**
     * Queues the success status for ev_sub and returns without waiting.
     */
    public static void transferSuccess(final long ev_sub, final int status) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    transferSuccessNDK(ev_sub, status);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during transferSuccess", e);
        }

    }
    /**
     * Queues the failure status for ev_sub and returns without waiting.
     */
    public static void transferFailed(final long ev_sub, final int status) {
        try {
            Future task = WebsocketHandler.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    transferFailedNDK(ev_sub, status);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during transferFailed", e);
        }

    }

    public static void deleteSessionGlobalReference(final long invite) {
        // Calls the native method directly on the caller's thread, unlike every other wrapper
        // here, and blocks until it returns.
        deleteSessionGlobalReferenceNDK(invite);
    }
}
