/*
 * Mutable holder for outgoing invite settings handed to native calls; customHeaders starts as
 * sixteen null slots, and customHeaderCount is a separate field not tied to the array length.
 */
package com.quaroro.acisionsdk.impl.sip;

import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

public class SipInviteDetails {
    public static final int MAX_CUSTOM_HEADERS = 16;

    public String localContact;
    public String localUri;
    public String destUri;
    public String target;
    public String proxy;
    public String username;
    public String password;
    public String sdp;
    public boolean tdialogSupported;
    public boolean referAllowed;
    public boolean alwaysUseSessionTimer;
    public int sessionTimerExpiry;
    public int customHeaderCount;
    public SipCustomHeader[] customHeaders = new SipCustomHeader[MAX_CUSTOM_HEADERS];
    public WebrtcSessionImpl info;
}
