/*
 * Holds an incoming transfer to a target address together with the session being transferred and a
 * subscription handle. Accepting creates a new WebrtcSessionImpl to that address; rejecting
 * reports the transfer as failed through SipHandler.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferRequest;

public class WebrtcTransferRequestImpl implements WebrtcTransferRequest{

    private String address;
    private WebrtcSessionImpl transferringSession;
    private long event_subscription;
    private WebrtcImpl sdkwebrtc;

    public WebrtcTransferRequestImpl(String address,WebrtcSessionImpl session,long event_subscription,WebrtcImpl sdkwebrtc){
        this.address=address;
        this.transferringSession=session;
        this.event_subscription=event_subscription;
        this.sdkwebrtc = sdkwebrtc;
    }
    public String getAddress() {
        return address;
    }

    public WebrtcSession accept(WebrtcSessionCallbacks cb) {
        // create a WebRTC options object with the same stream configuration as the current session
        WebrtcOptions options = new WebrtcOptions();


        // Copies the transferring session's stream configuration so the new call keeps the same
        // audio and video directions.
        options.setStreamConfiguration(transferringSession.getStreamConfiguration());

        // make the call
        return accept(cb,options);
    }

    /**
     * Starts a new session to the transfer address with the caller's options and callbacks, and
     * passes the subscription handle along.
     */
    public WebrtcSession accept(WebrtcSessionCallbacks cb, WebrtcOptions options) {
        WebrtcSession newSession;
        // create the new WebrtcSession instance with the information passed in
        newSession = new WebrtcSessionImpl(address, cb, options, sdkwebrtc,event_subscription);


        return newSession;
    }

    public void reject() {
        // 603 is the SIP "Decline" status, reported against this transfer's subscription.
        SipHandler.transferFailed(event_subscription,603);
    }
}
