/*
 * Runs one SIP-signalled WebRTC call on Android, inbound or outbound, and ties a PeerConnection's
 * offer/answer exchange to the INVITE, reINVITE, response and transfer calls made through
 * SipHandler. An outbound session builds its peer connection, local stream and offer in the
 * constructor. An inbound session applies the remote offer in setupInboundPeer or accept and then
 * answers. In both cases the SDP goes out from sendInviteOrResponse, but only after the local
 * description is set and ICE gathering has completed or a 10-second timer has fired.
 * Renegotiation, started locally by renegotiate, hold or resume or remotely by onSipRxReinvite, is
 * tracked in reInviteState and may stage a replacement PeerConnection that is later committed or
 * rolled back. Each SDP passes through a maybeReplace step that can route it through the SDK's
 * recording service. Most WebRTC and SIP callbacks hop onto the UI thread before they touch
 * session state, and app callbacks fire only when the app's class overrides them.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.impl.sip.SipCustomHeader;
import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.impl.sip.SipInviteDetails;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcRenegotiateRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferFeedbackCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A WebRTC media session enabling you to make or receive calls with or from other WebRTC capable devices.
 */
public class WebrtcSessionImpl implements WebrtcSession, PeerConnection.Observer, DtmfSender.Observer
{

  /**
   * Owning SDK object: supplies the peer connection factory, ICE servers, addresses, credentials
   * and the recording service, and is told when this session is created and when it ends.
   */
  private WebrtcImpl sdkwebrtc;
  /**
   * Native handle of the SIP invite session. It stays 0 for an outbound call until sendInvite
   * creates the INVITE, and updateCredentials and close test for that 0.
   */
  private long invite;
  private String destination;
  /**
   * Remote party as user@domain with any sip: or sips: scheme removed; for an outbound call it is
   * the destination exactly as given.
   */
  private String address;
  private String displayName;
  private boolean isInbound;
  /**
   * Set by the first accept() so that later calls return early.
   */
  private boolean accepted;
  private WebrtcOptions options;
  /**
   * X- headers exposed to the app, keyed without the "X-" prefix; replaced by the renegotiation
   * headers after a successful renegotiation.
   */
  private Map<String, String> customHeaders;
  /**
   * Which side started the renegotiation in progress. It selects the branch in
   * sendInviteOrResponse and onSipMediaUpdate, and it blocks a second renegotiation or a hold
   * until renegotiateComplete resets it.
   */
  private ReInviteState reInviteState;
  /**
   * Transfer event subscription handle for a session created as a transfer target (outbound
   * constructor only). Progress, success or failure is reported on it once, then it is zeroed; 0
   * means there is no subscription.
   */
  private long transfer_uas_ev_sub;
  private String localUri;

  /**
   * Reused parameter block for the SIP layer. Each INVITE or reINVITE rewrites the SDP and the
   * custom headers, while the other fields persist from earlier sends.
   */
  SipInviteDetails inviteDetails = new SipInviteDetails();

  private WebrtcSessionCallbacks callbacks;
  /**
   * These four sizes stay 0 until VideoSizeChanged reports a size for the matching view.
   */
  private float remoteVideoWidth;
  private float remoteVideoHeight;
  private float localVideoWidth;
  private float localVideoHeight;

  private PeerConnection peerConnection;
  /**
   * During a renegotiation that swaps peer connections, the previous connection and its stream,
   * DTMF sender and audio source wait in the old* fields. Commit disposes them and rollback
   * restores them; outside that window they are null.
   */
  private PeerConnection oldPeerConnection;
  private MediaStream localStream;
  private MediaStream oldLocalStream;
  private MediaStream remoteStream;
  private DtmfSender dtmfSender;
  private DtmfSender oldDtmfSender;
  private AudioSource audioSource;
  private AudioSource oldAudioSource;
  /**
   * Requests both audio and video receive plus DTLS-SRTP key agreement. The same object is used
   * for the offers and the answers.
   */
  private MediaConstraints constraints;
  /**
   * Text of the most recent remote offer, applied later by setupInboundPeer, accept or
   * acceptReinvite.
   */
  private String remoteSdp;
  /**
   * Every custom header of the last parsed SIP message, keyed by the name as received, including
   * the headers that getHeadersFrom hides from the app. Only the recording header is read from it.
   */
  private Map<String, String> lastHeaders;
  private WebrtcVideoView localView;
  private WebrtcVideoView remoteView;
  /**
   * Together with haveAllICECandidates this gates sending. Whichever of the two becomes true
   * second triggers sendInviteOrResponse, so the SDP that goes out already carries the gathered
   * candidates.
   */
  private boolean haveSetLocalSessionDescription;
  /**
   * Contact URI parameter appended to our Contact and looked for in the remote Contact. It marks
   * support for changing the DTLS fingerprint mid-call, which checkRemoteFeature reports as
   * TOGGLE_RECORDING.
   */
  public static final String CAP_CHANGE_FINGERPRINT = "+changefp";
  /**
   * Standard SIP status codes: 180 Ringing, 183 Session Progress, 200 OK, 488 Not Acceptable Here
   * and 480 Temporarily Unavailable.
   */
  public static final int SIP_RINGING = 180;
  public static final int SIP_PROGRESS = 183;
  public static final int SIP_OK = 200;
  public static final int SIP_NOT_ACCEPTABLE = 488;
  public static final int SIP_TEMP_UNAVAILABLE = 480;
  /**
   * Session timer expiry used when this side created the recording session and when a recording
   * session is created.
   */
  private static final int RECORDING_SESSION_TIMER_EXPIRY = 90;
  /**
   * SIP header that carries the recording session id between the two ends; getHeadersFrom keeps it
   * out of the app-visible headers.
   */
  private static final String RECORDING_HEADER_FULL = "X-QuaroroSDK-RecordingSession";

  private WebrtcSession.VideoScaling  localVideoScaling;
  private WebrtcSession.VideoScaling  remoteVideoScaling;

  /**
   * Fallback timer that treats ICE gathering as finished if the PeerConnection has not reported
   * completion within 10 seconds.
   */
  private Timer candidateGatheringTimer;
  /**
   * Set once iceGatheringComplete has run for the current gathering round, so that ICE completion
   * and the timer cannot both send; startCandidateGatheringTimer clears it.
   */
  private boolean candidateGatheringComplete;
  private boolean haveAllICECandidates;

  /**
   * Set when the inbound 200 OK is sent, so that the first answer goes out only once.
   */
  private boolean inboundResponseSent;

  public enum ReInviteState 
  { 
    none,    // No renegotiation in progress.
    local,   // Renegotiation requested by local user.
    remote   // Renegotiation requested by remote user.
  } 

  private static final String TAG = "ASDK-WebrtcSession";

  private boolean localHold;
  private boolean remoteHold;
  /**
   * Stream configuration being negotiated. It is null outside a renegotiation because
   * renegotiateComplete clears it.
   */
  private WebrtcStreamConfiguration renegotiateConfig;
  /**
   * Holds the directions a hold removed so they can be restored: hold() saves our receive flags
   * here, and maybeApplyRemoteHold saves our send flags.
   */
  private WebrtcStreamConfiguration resumeConfig;
  private Map<String, String> renegotiateCustomHeaders;
  /**
   * True from the arrival of a remote reINVITE until acceptReinvite or a rejection consumes it, so
   * the request is answered at most once.
   */
  private boolean incomingRenegotiatePending;

  /**
   * Non-null while a transfer started by transferTo is in progress. A second transferTo fails
   * during that time, and the terminal transfer events clear it.
   */
  private WebrtcTransferFeedbackCallbacks transferCallbacks;
  /**
   * Set once the session is ending. Most public operations then return early, and close() becomes
   * a no-op.
   */
  private boolean disconnect;
  /**
   * Set only when the remote side ended the call. It lets onSipTransferAttemptEnded free the
   * native reference that onSipDisconnected kept for a pending transfer.
   */
  private boolean disconnected;
  /**
   * Remote Contact parameters mapped to their values (null when there is no '='). For example, a
   * parameter "+changefp" is stored as key "+changefp" with a null value.
   */
  private HashMap<String, String> remoteCapabilities = new HashMap<String, String>();

  /**
   * Recording session id, either created here or taken from the remote recording header; null when
   * the call is not recorded.
   */
  private String recordingSessionId = null;
  /**
   * True when this side created the recording session in a maybeReplace step. Only then is SDP
   * routed through endpoint updates, metadata set and the session stopped on a normal close.
   */
  private boolean recordingInitiator = false;
  public enum RenegotiateRecordingState {
    none,
    enabling,
    disabling
  }
  /**
   * Recording change carried by the current renegotiation. doRenegotiate or rxReinviteWithOffer
   * sets it, and renegotiateRecordingCommit or renegotiateRecordingRollback resets it to none.
   */
  private RenegotiateRecordingState renegotiateRecording = RenegotiateRecordingState.none;

  /**
   * Outbound constructor: registers with the SDK, copies the options and then, in this order,
   * creates the peer connection, adds the local stream to it and starts the offer. The INVITE
   * itself is sent later from sendInviteOrResponse. opts must not be null, because it is cloned.
   */
  WebrtcSessionImpl( String dest, WebrtcSessionCallbacks call, WebrtcOptions opts, WebrtcImpl sdk, long event_sub )
  {
    Log.d( TAG, "Creating WebrtcSessionImpl for outbound call" );

    sdkwebrtc = sdk;
    sdkwebrtc.notifySessionCreated(this);

    this.destination = dest;

    this.localUri = String.format( "sip:%s", sdkwebrtc.getPrimaryAddress() );

    this.address = dest;
    this.displayName = null;
    this.callbacks = call;
    // Cloned so that later changes by the caller do not reach the session.
    this.options = opts.clone();
    this.customHeaders = options.getCustomHeaders();
    this.isInbound = false;
    this.reInviteState = WebrtcSessionImpl.ReInviteState.none;
    this.remoteVideoWidth = 0;
    this.remoteVideoHeight = 0;
    this.localVideoWidth = 0;
    this.localVideoHeight = 0;

    this.inboundResponseSent = false;

    transfer_uas_ev_sub = event_sub;

    disconnect = false;
    disconnected = false;

    resumeConfig = new WebrtcStreamConfiguration();

    candidateGatheringComplete = false;

    // peerConnection is still null here, so the render calls return early. Local video is attached
    // when createStream adds a track, and remote video when onAddStream fires.
    setRemoteView( options.getRemoteView() );
    setLocalView( options.getLocalView() );

    localVideoScaling=  WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO;
    remoteVideoScaling=  WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO;
    
    // SDP requirements
    constraints = new MediaConstraints();
    // Both constructors build the same constraints, and createRenegotiateOffer rebuilds them with
    // the same values.
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    constraints.optional.add(
        new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

    // Create the PeerConnection object to represent the session
    initialisePeerConnection();

    // Create a stream for the session
    createStream( options.getStreamConfiguration() );

    // Now we have set up a stream we can create an offer
    createOffer();
  }

  /**
   * Inbound constructor: stores the invite details, decodes the From address and headers, reads
   * the remote capabilities, answers 180 Ringing and keeps the remote offer. It creates an empty
   * peer connection; the offer is applied only in setupInboundPeer or accept.
   */
  WebrtcSessionImpl( long inv, long rData, boolean referAllowed, boolean tDialogSupported, WebrtcImpl sdk )
  {
    Log.d( TAG, "Creating WebrtcSessionImpl for inbound call" );

    sdkwebrtc = sdk;
    sdkwebrtc.notifySessionCreated(this);

    this.invite = inv;

    this.localUri = String.format( "sip:%s", sdkwebrtc.getPrimaryAddress() );

    this.isInbound = true;
    this.accepted = false;
    this.options = new WebrtcOptions();
    this.reInviteState = WebrtcSessionImpl.ReInviteState.none;
    this.remoteVideoWidth = 0;
    this.remoteVideoHeight = 0;
    this.localVideoWidth = 0;
    this.localVideoHeight = 0;

    this.inboundResponseSent = false;

    transfer_uas_ev_sub = 0;

    disconnect = false;
    disconnected = false;

    resumeConfig = new WebrtcStreamConfiguration();

    localVideoScaling=  WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO;
    remoteVideoScaling=  WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO;

    inviteDetails.info = this;
    inviteDetails.localUri = this.localUri;
    /* Proxy is not used with webrtc. However, this field is required in 
     * SipInviteDetails. Please specify a dummy value.
     */
    inviteDetails.proxy = "sip:127.0.0.1;transport=ws";

    inviteDetails.referAllowed = referAllowed;
    inviteDetails.tdialogSupported = tDialogSupported;

    candidateGatheringComplete = false;

    // Our Contact advertises fingerprint-change support; when the SDK has no contact, none is
    // sent.
    if (sdkwebrtc.getContact() != null) inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
    else inviteDetails.localContact = null;

    // The details are stored before any response is sent for this invite.
    SipHandler.storeInviteDetails( this.invite, inviteDetails );
    // Also fills customHeaders and lastHeaders, which setupInboundPeer reads afterwards for the
    // recording id.
    getIncomingCallDataFrom( rData );

    updateRemoteCapabilities(rData);

    // Ringing goes out as soon as the session object exists, before the app has seen the call.
    SipHandler.inviteResponse( this.invite, rData, SIP_RINGING, null, null );

    long sdp = SipHandler.getRemoteSdp(rData);
    // The directions in the remote offer become the default configuration that accept() uses when
    // the app supplies none.
    options.setStreamConfiguration( getStreamConfigFromSdp(sdp) );
    remoteSdp = SipHandler.sdpGet(sdp);

    // SDP requirements
    constraints = new MediaConstraints();
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    constraints.optional.add(
        new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

    // Create the PeerConnection object to represent the session
    initialisePeerConnection();
  }

  /**
   * Replaces peerConnection without disposing the current one, so callers must first move it to
   * oldPeerConnection or dispose it.
   */
  private void initialisePeerConnection()
  {
    peerConnection = sdkwebrtc.getPeerConnectionFactory().
        createPeerConnection(sdkwebrtc.getIceServers(), constraints, this);
  }

  private void renegotiatePeerConnectionPrepare()
  {
    // A fresh connection is used only when the remote side supports fingerprint change and the
    // call is either unrecorded or changing its recording state. Otherwise renegotiation reuses
    // the existing connection.
    if (checkRemoteFeature(Feature.TOGGLE_RECORDING) &&
        (recordingSessionId == null || renegotiateRecording != RenegotiateRecordingState.none))
    {
      Log.d(TAG, "Remote supports fingerprint change, replacing peer connection");

      // The current resources move to old* so they stay alive until commit or rollback; the new
      // connection starts with no stream.
      oldPeerConnection = peerConnection;
      oldLocalStream = localStream;
      oldDtmfSender = dtmfSender;
      oldAudioSource = audioSource;

      localStream = null;
      dtmfSender = null;
      audioSource = null;

      initialisePeerConnection();
    }
  }

  private void renegotiatePeerConnectionUpdateStreams()
  {
    // This condition is the exact negation of the one in renegotiatePeerConnectionPrepare. The old
    // stream is removed only when the connection was kept, because after a swap the old stream
    // belongs to oldPeerConnection and localStream is already null.
    if (!checkRemoteFeature(Feature.TOGGLE_RECORDING) ||
        (recordingSessionId != null && renegotiateRecording == RenegotiateRecordingState.none))
    {
      Log.d(TAG, "Call is being recorded or remote does not support fingerprint change, removing existing stream");
      peerConnection.removeStream(localStream);
    }
    createStream(renegotiateConfig);
  }

  private void renegotiatePeerConnectionRollback()
  {
    Log.d(TAG, "Rolling back to old peer connection");
    // With no staged connection there is nothing to restore, and the kept connection keeps
    // whatever stream it now has.
    if( oldPeerConnection == null )
    {
      Log.w(TAG, "No old peer connection available!");
      return;
    }

    // The replacement connection and its new stream are torn down before the saved ones are
    // restored into the live fields.
    if( localStream != null ) peerConnection.removeStream(localStream);
    peerConnection.dispose();
    destroyStream();

    peerConnection = oldPeerConnection;
    localStream = oldLocalStream;
    dtmfSender = oldDtmfSender;
    audioSource = oldAudioSource;

    oldPeerConnection = null;
    oldLocalStream = null;
    oldDtmfSender = null;
    oldAudioSource = null;

    // The video track may have changed
    renderToLocalView();
  }

  /**
   * Frees the resources staged by renegotiatePeerConnectionPrepare once they are no longer needed.
   * It does nothing when nothing was staged, which is why closePeerConnection and onSipMediaUpdate
   * can call it unconditionally.
   */
  private void renegotiatePeerConnectionCommit() 
  {
    boolean freeResources = false;
    if (oldPeerConnection != null)
    {
      Log.d(TAG, "Closing old peer connection");
      if (oldLocalStream != null) oldPeerConnection.removeStream(oldLocalStream);
      oldPeerConnection.dispose();
      oldPeerConnection = null;
    }
    if (oldDtmfSender != null)
    {
      oldDtmfSender.dispose();
      oldDtmfSender = null;
    }
    if (oldLocalStream != null)
    {
      freeResources = !oldLocalStream.videoTracks.isEmpty();
      oldLocalStream.dispose();
      oldLocalStream = null;
    }
    if (oldAudioSource != null)
    {
      oldAudioSource.dispose();
      oldAudioSource = null;
    }
    // The camera source is released only when the disposed stream carried video, mirroring
    // destroyStream.
    if (freeResources) sdkwebrtc.releaseVideoSource(false); 
  }

  /**
   * Disposes the DTMF sender, then the stream, then the audio source, and releases the camera
   * source only if the stream held a video track.
   */
  private void destroyStream()
  {
    boolean freeResources = false;
    if(dtmfSender != null)
    {
      dtmfSender.dispose();
      dtmfSender = null;
    }
    if(localStream != null)
    {
      freeResources = !localStream.videoTracks.isEmpty();
      localStream.dispose();
      localStream = null;
    }
    if(audioSource != null)
    {
      audioSource.dispose();
      audioSource = null;
    }
    if (freeResources) sdkwebrtc.releaseVideoSource(false);
  }

  /**
   * Replaces the local stream with one built from config. Video is added when videoOut is set and
   * the SDK returns a source, and audio when audioOut is set. The stream is then attached to
   * peerConnection, which must be non-null.
   */
  private void createStream( WebrtcStreamConfiguration config )
  {
    // Destroying first keeps at most one local stream per session and returns the camera before a
    // new source is requested.
    destroyStream();

    // The stream id and each track id are fresh random lower-case UUIDs.
    String streamId = UUID.randomUUID().toString().toLowerCase(Locale.US);
    Log.d(TAG, String.format("New stream UUID = %s", streamId));
    localStream = sdkwebrtc.getPeerConnectionFactory().
        createLocalMediaStream(streamId);

    if (config.getVideoOut())
    {
      // Create a video source
      MediaConstraints videoConstraints = new MediaConstraints();
      if (config.getMandatoryVideoConstraints() != null)
      {
        for (Map.Entry<String,String> entry : config.getMandatoryVideoConstraints().entrySet())
        {
          videoConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair(entry.getKey(), entry.getValue()));
        }
      }

      if (config.getOptionalVideoConstraints() != null)
      {
        for (Map.Entry<String,String> entry : config.getOptionalVideoConstraints().entrySet())
        {
          videoConstraints.optional.add(
              new MediaConstraints.KeyValuePair(entry.getKey(), entry.getValue()));
        }
      }
      // When the SDK returns no video source, the stream is built without video and nothing is
      // reported.
      VideoSource videoSource = sdkwebrtc.createVideoSource(options.getUseRearCamera(), videoConstraints);
      if (videoSource != null)
      {
        Log.d(TAG, "Creating track using source");
        // Create a track using the source
        String id = UUID.randomUUID().toString().toLowerCase(Locale.US);
        VideoTrack localVideoTrack = sdkwebrtc.getPeerConnectionFactory().createVideoTrack(
            id,
            videoSource);
        localStream.addTrack(localVideoTrack);

        // Since we have a track, render it
        renderToLocalView();
      }
    }

    AudioTrack audioTrack = null;
    if (config.getAudioOut())
    {
      MediaConstraints audioConstraints = new MediaConstraints();
      String id = UUID.randomUUID().toString().toLowerCase(Locale.US);
      audioSource = sdkwebrtc.getPeerConnectionFactory().createAudioSource(audioConstraints);
      audioTrack = sdkwebrtc.getPeerConnectionFactory().createAudioTrack(
          id,
          audioSource);
      localStream.addTrack(audioTrack);
    }

    peerConnection.addStream(localStream);

    // A DTMF sender exists only when an audio track was added, so canSendDTMF and sendDTMF return
    // false for calls with no outgoing audio.
    if (audioTrack != null)
    {
      dtmfSender = peerConnection.createDtmfSender(audioTrack);
      dtmfSender.registerObserver(this);
    }
  }

  /**
   * Both WebRTC results hop to the UI thread and funnel into offerCreatedWithSDP with either a
   * description or an error string.
   */
  private void createOffer()
  {
    peerConnection.
        createOffer( new SdpObserver()
        {
          @Override
          public void onCreateSuccess( final SessionDescription sessionDescription )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              offerCreatedWithSDP( sessionDescription, null );
            }
          });
          }

          @Override
          public void onCreateFailure( final String s )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              offerCreatedWithSDP( null, s );
            }
          });
          }

          @Override public void onSetSuccess(){}

          @Override public void onSetFailure(String s){}
        }, constraints);
  }

  private void offerCreatedWithSDP( SessionDescription sessionDescription, String s )
  {
    // An error string means creation failed; the description is null in that case.
    if ( s != null )
    {
      reportError( "Create local offer failed" );
      return;
    }

    // Media directions are rewritten to match the configured stream before the description is
    // applied locally.
    sessionDescription = tweakSDP(sessionDescription, options.getStreamConfiguration() );
    peerConnection.
        setLocalDescription( new SdpObserver() {
          @Override
          public void onCreateSuccess(SessionDescription sessionDescription) {}

          @Override
          public void onSetSuccess()
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              localSDPSetWithError( null );
            }
          });

          }

          @Override
          public void onCreateFailure(String s){}

          @Override
          public void onSetFailure( final String s )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              localSDPSetWithError( s );
            }
          });
          }
        }, sessionDescription);
  }

  /**
   * Returns a new description of the same type whose text has been rewritten by SipHandler from
   * the four direction flags in config.
   */
  private SessionDescription tweakSDP( SessionDescription in, WebrtcStreamConfiguration config )
  {
    String instr = in.description;
    SessionDescription.Type type = in.type;
    String sdp = SipHandler.sdpModifyStreamConfig( instr, config.getVideoIn(), config.getVideoOut(), config.getAudioIn(), config.getAudioOut() );
    return new SessionDescription( type, sdp );
  }

  /**
   * The initial outbound path continues here once the local offer is set. If ICE already finished,
   * the INVITE goes now; otherwise the timer starts and iceGatheringComplete sends it later.
   */
  private void localSDPSetWithError( String s )
  {
    if ( s != null )
    {
      reportError( "Setting local session description failed" );
      return;
    }
    haveSetLocalSessionDescription = true;
    if( haveAllICECandidates ) sendInviteOrResponse();
    else startCandidateGatheringTimer();
  }

  /**
   * Fills inviteDetails for the initial INVITE and creates it; the returned handle becomes invite.
   */
  private void sendInvite( String localOffer )
  {
    inviteDetails.sdp = localOffer;
    inviteDetails.localUri = localUri;
    if (sdkwebrtc.getContact() != null) inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
    else inviteDetails.localContact = null;
    // For example, a destination "user@domain" becomes "sip:user@domain;transport=ws".
    inviteDetails.destUri = String.format( "sip:%s;transport=ws", destination);
    /* Target is not used with WebRTC.
     */
    inviteDetails.target = null;
    int numCustomHeaders = 0;
    // When this side created a recording session, the session timer is forced on with the
    // recording expiry; otherwise the SDK's own settings are used.
    if (recordingInitiator)
    {
      inviteDetails.alwaysUseSessionTimer = true;
      inviteDetails.sessionTimerExpiry = RECORDING_SESSION_TIMER_EXPIRY;
    }
    else
    {
      inviteDetails.alwaysUseSessionTimer = sdkwebrtc.getSessionTimerAlwaysUse();
      inviteDetails.sessionTimerExpiry = sdkwebrtc.getSessionTimerExpiry();
    }
    // Each app header gains an "X-" prefix, so {"Foo": "bar"} is sent as "X-Foo: bar".
    if (options.getCustomHeaders() != null)
    {
      for (Map.Entry<String,String> entry : options.getCustomHeaders().entrySet())
      {
        inviteDetails.customHeaders[numCustomHeaders] =
            new SipCustomHeader(String.format("X-%s", entry.getKey()), entry.getValue());
        numCustomHeaders++;
      }
    }
    // The recording header follows the app headers, so a session with one app header and recording
    // sends a count of 2.
    if (recordingInitiator)
    {
      inviteDetails.customHeaders[numCustomHeaders] =
          new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId);
      numCustomHeaders++;
    }
    inviteDetails.customHeaderCount = numCustomHeaders;
    inviteDetails.username = sdkwebrtc.getCredUsername();
    inviteDetails.password = sdkwebrtc.getCredPassword();
    /* Proxy is not used with webrtc. However, this field is required in SipInviteDetails.
     * Please specify a dummy value.
     */
    inviteDetails.proxy = "sip:127.0.0.1;transport=ws";
    inviteDetails.tdialogSupported = false;
    inviteDetails.referAllowed = false;
    inviteDetails.info = this;

    Log.d(TAG, "Sending invite");
    // Once this assignment is done, close() ends the call through SIP instead of tearing it down
    // locally.
    invite = SipHandler.inviteCreate( inviteDetails );
  }

  /**
   * Runs on the UI thread: stops the gathering timer, detaches and disposes the connection,
   * destroys the local stream and frees any connection staged by an unfinished renegotiation.
   */
  private void closePeerConnection()
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run( )
      {
        stopCandidateGatheringTimer();
        if(peerConnection != null)
        {
          if(localStream != null )
          {
            peerConnection.removeStream(localStream);
          }
          peerConnection.dispose();
          // The null connection is what renderToLocalView, renderToRemoteView,
          // iceGatheringComplete and the timer test for, to detect a closed session.
          peerConnection = null;
        }
        destroyStream();

        renegotiatePeerConnectionCommit();
      }
    });
  }

  /**
   * Called by the SDK to end the call from this side: answers 480 if an invite exists, tears down
   * media, reports onClose(480), tells the SDK and stops recording.
   */
  void disconnect()
  {
    // Send a hangup
    if(invite != 0)
    {
      Log.d(TAG, "inviteEnd in disconnect");
      SipHandler.inviteEnd( this.invite, SIP_TEMP_UNAVAILABLE, null);
    }

    closePeerConnection();

    disconnect = true;

    // Report the closure back to the developer,
    // conditionally to avoid a NPE for the user if
    // the event fires after the delegate has been
    // removed. Check that we have implemented this
    // method to prevent an empty log message alerting
    // the developer to it not being implemented.
    try {
      // This reflection check calls the app only when its callbacks class declares its own
      // onClose. If the method is inherited from WebrtcSessionCallbacks itself, the call is
      // skipped and only logged; the same pattern guards every app callback in this class.
      if ( (callbacks != null) &&
           !callbacks.getClass().getMethod("onClose", int.class).
           getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
        callbacks.onClose(SIP_TEMP_UNAVAILABLE);
      } else {
        Log.d(TAG, "onClose not overriden");
      }
    } catch (NoSuchMethodException e) {
      // unreachable point
      Log.d(TAG, "Error finding out if class is re-implemented");
    }

    sdkwebrtc.notifySessionEnded(this);
    // Passing true also stops a recording session the remote side created.
    recordingStop(true);
  }

  private void getIncomingCallDataFrom( long rData )
  {
    // The From value is expected in angle brackets: the first and last characters are dropped,
    // then the scheme. For example, "<sip:user@domain>" becomes "user@domain".
    String remote = SipHandler.rDataFrom( rData );
    Log.v(TAG, "Deciding from address " + remote);

    // Get rid of < and >
    remote = remote.substring(1, remote.length() - 1);

    // Remove proto field
    if(remote.startsWith("sip:"))
    {
      remote = remote.substring(4);
    }
    else if(remote.startsWith("sips:"))
    {
      remote = remote.substring( 5 );
    }

    address = remote;
    Log.d(TAG, "Decoded from address "+remote);

    customHeaders = getHeadersFrom( rData );
  }

  /**
   * Rebuilds remoteCapabilities from the Contact parameters of rData. When the SIP layer returns
   * no parameters, the previous map is kept.
   */
  private void updateRemoteCapabilities( long rData )
  {
    Pattern paramSplitter = Pattern.compile("=");
    // This contains URI parameters. Split this into the remote
    // capabilities map.
    String[] params = SipHandler.getContactParams( rData );
    if( params != null )
    {
      remoteCapabilities = new HashMap<>( params.length );
      for( String param : params )
      {
        Log.v(TAG, "Considering contact parameter " + param );
        // The value is split at the first '=' only, so "a=b=c" gives name "a" and value "b=c"; a
        // parameter with no '=' gets a null value.
        String[] paramParts = paramSplitter.split( param, 2 );
        if( paramParts[0].isEmpty() ) continue;
        String paramValue = paramParts.length > 1 ? paramParts[ 1 ] : null;
        Log.d( TAG, "Added remote capability " + paramParts[0] + "=" + paramValue);
        remoteCapabilities.put( paramParts[ 0 ], paramValue );
      }
    }
  }

  /**
   * Besides returning the app-visible X- headers, this call rebuilds lastHeaders from the same
   * message, so callers that ignore the return value still refresh lastHeaders.
   */
  Map<String, String> getHeadersFrom( long rData )
  {
    Pattern splitter = Pattern.compile( ": +" );
    // Only X- headers are exposed to the app, with the "X-" stripped, and the pattern's excluded
    // prefix (which covers RECORDING_HEADER_FULL) is left out. For example, "X-Foo: bar" gives
    // {"Foo": "bar"}, while "X-QuaroroSDK-RecordingSession: 1" goes only into lastHeaders.
    Pattern pattern = Pattern.compile( "X-(?!QuaroroSDK-)(.*)", Pattern.CASE_INSENSITIVE );

    String[] headers = SipHandler.getCustomHeaders(rData);
    lastHeaders = new HashMap<>( headers.length );
    Map<String, String> custHeaders = new HashMap<>();

    for( String header : headers )
    {
      Log.v( TAG, "Considering custom header " + header );

      // Each header is split at the first run of ": ", so "X-Foo:  bar" gives the name "X-Foo" and
      // the value "bar".
      String headerParts[] = splitter.split(header, 2);
      lastHeaders.put(headerParts[0], headerParts[1]);

      Matcher matcher = pattern.matcher(headerParts[0]);
      if (matcher.matches())
      {
        Log.d( TAG, "Added custom header " + matcher.group(1) + ":" + headerParts[1] );
        custHeaders.put(matcher.group(1), headerParts[1]);
      }
    }

    return custHeaders;
  }

  /**
   * Returns a fresh configuration whose flags SipHandler fills from the SDP handle.
   */
  private WebrtcStreamConfiguration getStreamConfigFromSdp( long sdp )
  {
    WebrtcStreamConfiguration config = new WebrtcStreamConfiguration();
    SipHandler.sdpStreamConfig(sdp, config);
    return config;
  }

  /**
   * Applies the stored remote offer for an inbound call and reports back through done. The result
   * is false when the offer was applied or deliberately deferred, and true only when setting the
   * remote description failed.
   */
  void setupInboundPeer( final SetupInboundPeerResult done )
  {
    if(!isInbound)
    {
      Log.d(TAG, "setupInboundPeer called for outbound call!");
      return;
    }

    // When the INVITE carries a recording header, this session joins that recording session
    // instead of creating one.
    recordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
    // While the call is unrecorded and recording is available, the offer is not applied here, so
    // accept() finds no remote description and applies it then, possibly creating a recording
    // session from the app's options.
    if (recordingSessionId == null && sdkwebrtc.getRecording().enabled)
    {
      Log.d(TAG, "Handling remote initial INVITE: Recording avilable and not yet enabled - deferring SDP processing");
      WebsocketHandler.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          done.result(false);
        }
      });
      return;
    }

    Log.d(TAG, "Handling remote initial INVITE: Recording unavailable or already enabled - processing remote offer");
    // The offer may be replaced by the recording service's version before WebRTC sees it.
    maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult()
    {
      @Override
      public void success(String sdp)
      {
        peerConnection.
            setRemoteDescription( new SdpObserver()
            {
              @Override
              public void onCreateSuccess( SessionDescription sessionDescription ) {}

              @Override
              public void onSetSuccess()
              {
                WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run( )
                  {
                    done.result(false);
                  }
                });
              }

              @Override
              public void onCreateFailure( String s ){}

              @Override
              public void onSetFailure( String s )
              {
                WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run( )
                  {
                    done.result(true);
                  }
                });
              }
            }, new SessionDescription( SessionDescription.Type.OFFER, sdp ) );
      }

      @Override
      public void error(String s)
      {
        reportError(s);
      }
    });
  }

  /**
   * Builds the local stream from the accepted options, creates and tweaks an answer, and sets it
   * locally. The 200 OK then goes out from iceGatheringComplete, when ICE completes or the timer
   * fires.
   */
  private void handleAccept()
  {
    createStream(options.getStreamConfiguration());
    peerConnection.createAnswer(new SdpObserver()
    {
      @Override
      public void onCreateSuccess(final SessionDescription sessionDescription)
      {
        // The answer is tweaked on the WebRTC callback thread, before the hop to the UI thread.
        final SessionDescription tweaked = tweakSDP(sessionDescription, options.getStreamConfiguration());

        WebsocketHandler.getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // The session may have closed while the answer was being created.
            if(peerConnection == null) return;
            peerConnection.
                setLocalDescription(new SdpObserver()
                {
                  @Override
                  public void onCreateSuccess(SessionDescription sessionDescription) {}

                  @Override
                  public void onSetSuccess()
                  {
                    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        haveSetLocalSessionDescription = true;
                        Log.d(TAG, "Have set local description");
                        startCandidateGatheringTimer();
                      }
                    });

                  }

                  @Override
                  public void onCreateFailure(String s) {}

                  @Override
                  public void onSetFailure(String s)
                  {
                    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        reportError("Setting local session description failed");
                      }
                    });
                  }
                }, tweaked);
          }
        });
      }

      @Override
      public void onSetSuccess() {}

      @Override
      public void onCreateFailure(String s)
      {
        WebsocketHandler.getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            reportError("Create answer failed");
          }
        });
      }

      @Override
      public void onSetFailure(String s) {}
    }, constraints);
  }


  /**
   * Starts the offer for a locally started renegotiation or hold; both results funnel into
   * renegotiateOfferCreatedWithSDP with an error flag.
   */
  private void createRenegotiateOffer()
  {
    constraints = new MediaConstraints();
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    constraints.optional.add(
        new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

    peerConnection.
        createOffer( new SdpObserver()
        {
          @Override
          public void onCreateSuccess( final SessionDescription sessionDescription )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              renegotiateOfferCreatedWithSDP( sessionDescription, false );
            }
          });
          }

          @Override
          public void onCreateFailure( final String s )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              renegotiateOfferCreatedWithSDP( null, true );
            }
          });
          }

          @Override public void onSetSuccess(){}

          @Override public void onSetFailure(String s){}
        }, constraints);
  }

  private void renegotiateOfferCreatedWithSDP( SessionDescription sessionDescription, boolean err ){

    if ( err )
    {
      renegotiateLocalFailed( "Create local offer for renegotiation failed" );
      return;
    }

    // The offer is shaped by the configuration being negotiated, not by the current options.
    sessionDescription = tweakSDP( sessionDescription, renegotiateConfig );
    peerConnection.
        setLocalDescription( new SdpObserver() {
          @Override
          public void onCreateSuccess(SessionDescription sessionDescription) {}

          @Override
          public void onSetSuccess()
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              renegotiateLocalSDPSetWithError( false );
            }
          });

          }

          @Override
          public void onCreateFailure(String s){}

          @Override
          public void onSetFailure( final String s )
          {WebsocketHandler.getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run( )
            {
              renegotiateLocalSDPSetWithError( true );
            }
          });
          }
        }, sessionDescription);
  }


  /**
   * The same gating as the initial offer: the reINVITE goes out now if ICE already completed,
   * otherwise after gathering or the timer.
   */
  void renegotiateLocalSDPSetWithError( boolean err )
  {
    if ( err )
    {
      renegotiateLocalFailed( "Setting local session description for renegotiation failed" );
      return;
    }
    haveSetLocalSessionDescription = true;
    if(haveAllICECandidates)
    {
      sendInviteOrResponse();
    }
    else
    {
      startCandidateGatheringTimer();
    }
  }

  /**
   * Sends a reINVITE reusing inviteDetails. Only the SDP, the custom headers and info are
   * rewritten; the addresses, credentials and timers stay from the initial INVITE.
   */
  private void sendReinvite( String localOffer )
  {
    inviteDetails.sdp = localOffer;
    int numCustomHeaders = 0;

    // The recording header is kept on every reINVITE of a recorded call, except the one that turns
    // recording off.
    if (recordingSessionId != null && renegotiateRecording != RenegotiateRecordingState.disabling)
    {
      Log.d(TAG, "Adding recording header to reINVITE");
      inviteDetails.customHeaders[numCustomHeaders] =
          new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId);
      numCustomHeaders++;
    }
    // When the renegotiation does not name headers, doRenegotiate falls back to the session's
    // current headers, so they are sent again here.
    if (renegotiateCustomHeaders != null)
    {
      for (Map.Entry<String,String> entry : renegotiateCustomHeaders.entrySet())
      {
        inviteDetails.customHeaders[numCustomHeaders] =
            new SipCustomHeader(String.format("X-%s", entry.getKey()), entry.getValue());
        numCustomHeaders++;
      }
    }
    inviteDetails.customHeaderCount = numCustomHeaders;
    inviteDetails.info = this;

    Log.d( TAG, "Sending reinvite" );

    SipHandler.reinvite( this.invite, inviteDetails );
  }

  /**
   * Handles an incoming reINVITE offer, checking in this order: a concurrent renegotiation, a
   * remote hold being lifted, a new remote hold, a local hold, and a recording change. Only then
   * does it ask the app or decide by default.
   */
  private void rxReinviteWithOffer( long offer, long rdata )
  {
    Log.i(TAG, "Renegotiation requested by remote user" );

    // If a renegotiation request is already in progress,
    // reject this attempt
    if (reInviteState != ReInviteState.none)
    {
      Log.w(TAG, "Reinvite received when a renegotiation is already in progress, rejecting");
      // Answered with 488 directly instead of through renegotiateRemoteRejected, so the
      // renegotiation already in progress keeps its state.
      SipHandler.inviteResponse( this.invite, 0, SIP_NOT_ACCEPTABLE, null, null );
      return;
    }

    reInviteState = WebrtcSessionImpl.ReInviteState.remote;
    incomingRenegotiatePending = true;
    // The offer, its configuration and headers are stored before any decision, because
    // removeRemoteHold, maybeApplyRemoteHold and acceptReinvite all read them.
    remoteSdp = SipHandler.sdpGet( offer );
    renegotiateConfig = getStreamConfigFromSdp(offer);
    renegotiateCustomHeaders = getHeadersFrom(rdata);

    // Do we need to take our remote hold off?
    if (remoteHold)
    {
      // While on remote hold, any reINVITE is treated as an attempt to resume: it is accepted or
      // rejected there without asking the app.
      removeRemoteHold();
      return;
    }

    // Do we need to apply a remote hold or are we already
    // on hold?
    if (maybeApplyRemoteHold()) return;

    // Check we're not currently on hold, if we are... the
    // app probably isn't ready for this yet.
    if (localHold)
    {
      // Rejecting here also rolls back recording and connection state and completes the
      // renegotiation.
      Log.w(TAG, "Attempt to renegotiate while on local hold, rejecting");
      renegotiateRemoteRejected(null);
      return;
    }

    // Assume the remote user does not change their recording state
    boolean remoteRecording = false;

    // lastHeaders was just rebuilt from this reINVITE. A header with no local recording means
    // enabling; the same id means continue; a different id is rejected. No header while we record
    // means disabling if the remote supports fingerprint change, and otherwise the call stays
    // recorded.
    String remoteRecordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
    if (remoteRecordingSessionId != null)
    {
      remoteRecording = true;
      if (recordingSessionId == null)
      {
        // Remote is enabling recording, we're not recording
        Log.d(TAG, "Recording inactive, remote wants to start recording");
        recordingSessionId = remoteRecordingSessionId;
        renegotiateRecording = RenegotiateRecordingState.enabling;
      }
      else if (!remoteRecordingSessionId.equals(recordingSessionId))
      {
        // Remote changed recording session ID. We don't support this
        Log.w(TAG, "Recording active, remote has sent different session ID!");
        renegotiateRemoteRejected(null);
        return;
      }
      // Remote is staying in recording, we're recording
      else Log.d(TAG, "Recording active, remote wants to continue recording");
    }
    else if (recordingSessionId != null)
    {
      // Remote is not in a recording session, we are.
      if (remoteCapabilities.containsKey(CAP_CHANGE_FINGERPRINT))
      {
        // Remote supports changing fingerprint which is required
        // to change recording state.
        Log.d(TAG, "Recording active, remote wants to stop recording");
        renegotiateRecording = RenegotiateRecordingState.disabling;
      }
      else
      {
        // We are in recording, remote is remaining in recording
        // for the duration.
        Log.d(TAG, "Recording active, remote doesn't support changing recording");
        remoteRecording = true;
      }
    }
    else Log.d(TAG, "Recording inactive, remote not changing recording");

    // Notify the user of the renegotiation request.
    WebrtcRenegotiateRequest req =
        new WebrtcRenegotiateRequestImpl( this,
        renegotiateCustomHeaders,
        renegotiateConfig,
        remoteRecording );
    // If no handler is implemented, the request is accepted when it is
    // safe and rejected otherwise.
    try {
        // With a handler, the decision is left to the app through the request object; without one,
        // isSafe() chooses between acceptReinvite and rejectReinvite.
        if ( (callbacks != null) &&
             !callbacks.getClass().getMethod("onRenegotiateRequest", WebrtcRenegotiateRequest.class).
              getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
          Log.d(TAG, "Detected onRenegotiateRequest handler");
          callbacks.onRenegotiateRequest( req );
        }
        else if( req.isSafe() )
        {
          Log.i(TAG, "Renegotiation is safe accept" );
          acceptReinvite();
        }
        else
        {
          Log.i(TAG, "Renegotiation is not safe reject" );
          rejectReinvite();
        }
      } catch (NoSuchMethodException e) {
          Log.e(TAG, "Error finding out if class is re-implemented");
      }
  }

  /**
   * Lifts a remote hold only when the new offer restores exactly the send flags saved when the
   * hold began and keeps our receive flags unchanged. Any other offer is rejected with 488 and the
   * hold stays in place.
   */
  private void removeRemoteHold( )
  {
    WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration( );

    // For example, if the hold saved audioOut true and videoOut false, the resuming offer must
    // carry audioOut true, videoOut false and the current in flags.
    if( renegotiateConfig.getVideoOut() != resumeConfig.getVideoOut() ||
        renegotiateConfig.getAudioOut( ) != resumeConfig.getAudioOut( ) ||
        renegotiateConfig.getVideoIn( ) != streamConfiguration.getVideoIn( ) ||
        renegotiateConfig.getAudioIn( ) != streamConfiguration.getAudioIn( ) )
    {
      Log.e( TAG, "Receive invalid re-invite when on remote hold" );
      renegotiateRemoteRejected( null );
    }
    else
    {
      // acceptReinvite runs while remoteHold is still true, so it skips the stream rebuild; the
      // existing tracks are simply re-enabled below.
      acceptReinvite();
      if(localStream != null && !localStream.videoTracks.isEmpty()) localStream.videoTracks.get(0).setEnabled(true);
      if(localStream != null && !localStream.audioTracks.isEmpty()) localStream.audioTracks.get(0).setEnabled(true);

      remoteHold = false;

      try
      {
        if( ( callbacks != null ) &&
            !callbacks.getClass( ).getMethod( "onResume" )
                      .getDeclaringClass( ).equals( WebrtcSessionCallbacks.class ) )
        {
          callbacks.onResume();
        }
        else
        {
          Log.d( TAG, "onResume not overriden" );
        }
      }
      catch (NoSuchMethodException e)
      {
        Log.d(TAG, "Error finding out if class is re-implemented");
      }
    }
  }

  private boolean maybeApplyRemoteHold()
  {
    WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration( );
    // A remote hold is recognised when the offer turns off both of our send directions and leaves
    // both receive directions as they are.
    if ( !renegotiateConfig.getVideoOut( ) && !renegotiateConfig.getAudioOut( ) &&
        renegotiateConfig.getVideoIn( ) == streamConfiguration.getVideoIn( ) &&
        renegotiateConfig.getAudioIn( ) == streamConfiguration.getAudioIn( ) )
    {
      // The send flags are saved so that removeRemoteHold can check the resuming offer against
      // them.
      resumeConfig.setVideoOut( streamConfiguration.getVideoOut() );
      resumeConfig.setAudioOut( streamConfiguration.getAudioOut() );

      remoteHold = true;

      // Muting only the first track of each kind is enough, because createStream adds at most one
      // of each.
      if(localStream != null && !localStream.videoTracks.isEmpty()) localStream.videoTracks.get(0).setEnabled(false);
      if(localStream != null && !localStream.audioTracks.isEmpty()) localStream.audioTracks.get(0).setEnabled(false);

      try
      {
        if( ( callbacks != null ) &&
            !callbacks.getClass( ).getMethod( "onHold" )
                .getDeclaringClass( ).equals( WebrtcSessionCallbacks.class ) )
        {
          callbacks.onHold();
        }
        else
        {
          Log.d( TAG, "onHold not overriden" );
        }
      }
      catch (NoSuchMethodException e)
      {
        Log.d(TAG, "Error finding out if class is re-implemented");
      }

      // Accepted after remoteHold is set, so the answer is built without rebuilding the stream.
      acceptReinvite( );
      return true;
    }
    return false;
  }

  void acceptReinvite()
  {
    acceptReinvite( renegotiateConfig );
  }

  /**
   * Accepts the pending remote reINVITE with config. This may stage a fresh peer connection, then
   * applies the stored offer (after any recording replacement) to whichever connection is now
   * current.
   */
  void acceptReinvite( WebrtcStreamConfiguration config )
  {
    Log.i(TAG, "Accepting reinvite" );

    // Both the default path and the app's request may call this; only the first call after the
    // reINVITE has any effect.
    if( !incomingRenegotiatePending )
    {
      Log.w(TAG, "Attempt to accept re-invite when not pending" );
      return;
    }

    incomingRenegotiatePending = false;

    renegotiateConfig = config;

    renegotiatePeerConnectionPrepare();

    // The hold state is captured now, because removeRemoteHold clears remoteHold before the
    // asynchronous set completes.
    final boolean onRemoteHold = remoteHold;
    maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult()
    {
      @Override
      public void success(String sdp)
      {
        peerConnection.
            setRemoteDescription( new SdpObserver()
            {
              @Override
              public void onCreateSuccess( SessionDescription sessionDescription ) {}

              @Override
              public void onSetSuccess()
              {
                WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run( )
                  {
                    renegotiateRemoteSdpSetWithError( false, onRemoteHold );
                  }
                });
              }

              @Override
              public void onCreateFailure( String s ) {}

              @Override
              public void onSetFailure( String s )
              {
                WebsocketHandler.getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run( )
                  {
                    renegotiateRemoteSdpSetWithError( true, onRemoteHold );
                  }
                });
              }

            }, new SessionDescription( SessionDescription.Type.OFFER, sdp ) );

      }

      @Override
      public void error(String s)
      {
        reportError(s);
      }
    });
  }

  private void renegotiateRemoteSdpSetWithError( boolean err, boolean onHold )
  {
    if ( err )
    {
      renegotiateRemoteRejected( "Setting remote session description for renegotiation failed" );
      return;
    }

    // Streams are rebuilt only when no remote hold is involved, so holds and resumes keep the
    // existing tracks, which are just muted or unmuted.
    if (!onHold)
    {
      renegotiatePeerConnectionUpdateStreams();
    }

    // Now we've applied the remote SDP, we should generate an answer.
    peerConnection.createAnswer( new SdpObserver()
    {
      @Override
      public void onCreateSuccess( final SessionDescription sessionDescription )
      {
        WebsocketHandler.getActivity( ).runOnUiThread( new Runnable()
        {
          @Override
          public void run( )
          {
            renegotiateAnswerCreatedWithSdp( sessionDescription, false );
          }
        } );
      }

      @Override
      public void onSetSuccess( )
      {
      }

      @Override
      public void onCreateFailure( String s )
      {
        WebsocketHandler.getActivity( ).runOnUiThread( new Runnable()
        {
          @Override
          public void run( )
          {
            renegotiateAnswerCreatedWithSdp( null, true );
          }
        } );
      }

      @Override
      public void onSetFailure( String s )
      {
      }
    }, constraints );
  }

  private void renegotiateAnswerCreatedWithSdp( SessionDescription sessionDescription, boolean err )
  {
    if ( err )
    {
      renegotiateRemoteRejected( "Create answer for renegotiation failed" );
      return;
    }

    // The answer is shaped by the renegotiated configuration before it is set locally.
    sessionDescription = tweakSDP(sessionDescription, renegotiateConfig);

    peerConnection.setLocalDescription(new SdpObserver() {
      @Override
      public void onCreateSuccess(SessionDescription sessionDescription) {}

      @Override
      public void onSetSuccess()
      {
        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run( )
          {
            renegotiateLocalAnswerSDPSetWithError(false);
          }
        });

      }

      @Override
      public void onCreateFailure(String s){}

      @Override
      public void onSetFailure(String s)
      {
        WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run( )
          {
            renegotiateLocalAnswerSDPSetWithError(true);
          }
        });
      }
    }, sessionDescription);
  }

  private void renegotiateLocalAnswerSDPSetWithError(boolean err)
  {
    Log.d(TAG, "Renegotiate Local answer SDP");
    // A failure here rejects the reINVITE with 488 and rolls back the staged recording and
    // connection changes.
    if (err)
    {
      renegotiateRemoteRejected("Setting local session description for remote negotiation failed");
      return;
    }
    haveSetLocalSessionDescription = true;
    if (haveAllICECandidates)
    {
      // When candidates are already gathered, the 200 goes out now, through the same recording
      // replacement as after gathering.
      sendInviteOrResponse();
    }
    else  
    {
      startCandidateGatheringTimer();
    }
  }

  /**
   * Rejects the pending remote reINVITE with 488; it is ignored when none is pending.
   */
  void rejectReinvite()
  {
    Log.i(TAG, "Rejecting reinvite" );

    if( !incomingRenegotiatePending )
    {
      Log.w(TAG, "Attempt to reject re-invite when not pending" );
      return;
    }

    renegotiateRemoteRejected( null );
  }

  /**
   * Reached from onSipMediaUpdate when a remote reINVITE completes. The new configuration and
   * headers are adopted, recording is committed before the connection swap, and then the
   * renegotiation is completed.
   */
  private void renegotiateRemoteSucceeded()
  {
    options.setStreamConfiguration(renegotiateConfig);
    customHeaders = renegotiateCustomHeaders;

    renegotiateRecordingCommit();
    renegotiatePeerConnectionCommit();
    renegotiateComplete();
  }

  private void renegotiateRemoteRejected( String err )
  {
    Log.i(TAG, "Renegotiation rejected" );
    // The pending flag is cleared first so that a later accept or reject of the same request is
    // ignored.
    incomingRenegotiatePending = false;

    if ( err != null ) reportError( err );

    SipHandler.inviteResponse( this.invite, 0, SIP_NOT_ACCEPTABLE, null, null );

    // Recording is rolled back before the connection, undoing a recording enable this
    // renegotiation staged.
    renegotiateRecordingRollback();
    renegotiatePeerConnectionRollback();

    renegotiateComplete( );
  }

  /**
   * Reached when our reINVITE gets a 200: adopts the negotiated configuration and headers, commits
   * recording and connection changes, then reports success to the app.
   */
  private void renegotiateLocalOK()
  {
    Log.i(TAG, "Renegotiation OK" );

    customHeaders = renegotiateCustomHeaders;
    options.setStreamConfiguration( renegotiateConfig );

    renegotiateRecordingCommit();
    renegotiatePeerConnectionCommit();

    // A callback exists for this object. Note, we don't need to make a default
    // if it is not implemented. We are going to report OK regardless, the
    // callback can just do nothing if it is not implemented, no silent handling of
    // events needed.
    try {
      if ( (callbacks != null) &&
          !callbacks.getClass().getMethod("onRenegotiateResponse", boolean.class).
          getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
        callbacks.onRenegotiateResponse( true );
      } else {
        Log.d(TAG, "onRenegotiateResponse not overriden");
      }
    } catch (NoSuchMethodException e) {
      // unreachable point
      Log.e(TAG, "Error finding out if class is re-implemented");
    }

    renegotiateComplete();
  }

  /**
   * Reached when our offer could not be built or set, when our reINVITE gets a non-200 final
   * response, or when the recording service refuses the offer; it undoes staged changes and
   * reports failure to the app.
   */
  private void renegotiateLocalFailed(String err)
  {
    Log.i(TAG, "Renegotiation failed" );

    if ( err != null )
    {
      reportError( err );
    }

    renegotiateRecordingRollback();
    renegotiatePeerConnectionRollback();

    // A callback exists for this object. Note, we don't need to make a default
    // if it is not implemented. If an implementation of this class is missing the
    // method, we will simply log that this callback isn't implemented. At the same time
    // we complete the renegotiation locally.
    try {
      if ( (callbacks != null) &&
          !callbacks.getClass().getMethod("onRenegotiateResponse", boolean.class).
          getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
        callbacks.onRenegotiateResponse( false );
      } else {
        Log.d(TAG, "onRenegotiateResponse not overriden");
      }
    } catch (NoSuchMethodException e) {
      // unreachable point
      Log.e(TAG, "Error finding out if class is re-implemented");
    }

    renegotiateComplete();
  }

  /**
   * Ends any renegotiation, successful or not. Once reInviteState is none, hold, renegotiate and
   * incoming reINVITEs are allowed again.
   */
  private void renegotiateComplete()
  {
    Log.i(TAG, "Renegotiation complete" );

    renegotiateCustomHeaders = null;
    renegotiateConfig = null;

    reInviteState = WebrtcSessionImpl.ReInviteState.none;

    // A callback exists for this object. Note, we don't need to make a default
    // if it is not implemented. This doesn't need to do anything when it occurs,
    // the dev can re-negotiate again at any time.
    try {
      if ( (callbacks != null) &&
          !callbacks.getClass().getMethod("onRenegotiateComplete").
          getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
        callbacks.onRenegotiateComplete();
      } else {
        Log.d(TAG, "onRenegotiateComplete not overriden");
      }
    } catch (NoSuchMethodException e) {
      // unreachable point
      Log.e(TAG, "Error finding out if class is re-implemented");
    }

  }

  /**
   * Attaches the first remote video track to the remote view and applies its scaling; it does
   * nothing once the connection is closed.
   */
  void renderToRemoteView()
  {
    if(peerConnection == null) return;
    if( remoteView != null)
    {
      if(remoteStream != null && !remoteStream.videoTracks.isEmpty()) remoteView.addRendererToTrack(remoteStream.videoTracks.get(0) );
      remoteView.setPreserveAspectRatio( remoteVideoScaling == WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO );
    }
  }

  /**
   * Same as renderToRemoteView for the first local video track.
   */
  void renderToLocalView()
  {
    if(peerConnection == null) return;
    if( localView != null)
    {
      if(localStream != null && !localStream.videoTracks.isEmpty()) localView.addRendererToTrack(localStream.videoTracks.get(0) );
      localView.setPreserveAspectRatio( localVideoScaling == WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO );
    }
  }

  /**
   * <p>Update authentication credentials for an invite</p>
   *
   * @param username the user name to update the credentials with
   * @param password the password to update the credentials with
   */
  public void updateCredentials( String username, String password )
  {
    // Ignored before an INVITE exists.
    if ( invite != 0 ) SipHandler.updateInviteRegistrationCredentials( this.invite, username, password );
  }

  /**
   * Close a session with a specified status code.
   * @param status
   */
  @Override
  public void close( int status )
  {
    // Ends the call with status. With an invite, SIP ends it and the later onSipDisconnected does
    // the teardown and reports onClose. Without one, the media is torn down here and status is
    // reported directly.
    if( disconnect ) return;

    if( invite != 0 )
    {
      Log.d(TAG, "inviteEnd in close");
      SipHandler.inviteEnd( this.invite, status, null);
    }
    else
    {
      closePeerConnection();

      // Report the closure back to the developer,
      // conditionally to avoid a NPE for the user if
      // the event fires after the delegate has been
      // removed. Check that we have implemented this
      // method to prevent an empty log message alerting
      // the developer to it not being implemented.
      try
      {
        if( ( callbacks != null ) &&
            !callbacks.getClass( ).getMethod( "onClose", int.class )
                .getDeclaringClass( ).equals( WebrtcSessionCallbacks.class ) )
        {
          callbacks.onClose( status );
        }
        else
        {
          Log.d( TAG, "onClose not overriden" );
        }
      }
      catch ( NoSuchMethodException e )
      {
        // unreachable point
        Log.d( TAG, "Error finding out if class is re-implemented" );
      }
    }

    // Stops only a recording session this side created.
    recordingStop(false);
    disconnect = true;
  }

  /**
   * Accept an incoming session
   *
   * @param options
   *     the options to use for the session; a copy is kept
   */
  @Override
  public void accept( WebrtcOptions options )
  {
    // The options are cloned, so later changes by the caller do not reach the session. Their views
    // are attached as the outgoing constructor attaches its options' views.
    this.options = options.clone();
    setRemoteView( this.options.getRemoteView() );
    setLocalView( this.options.getLocalView() );
    accept();
  }

  /**
   * Accept an incoming session with a specified configuration
   *
   * @param config
   */
  @Override
  public void accept( WebrtcStreamConfiguration config )
  {
    // A copy of the configuration is kept, so later changes by the caller do not reach the
    // session.
    options.setStreamConfiguration( config.clone() );
    accept();
  }

  /**
   * Accept an incoming session.
   */
  @Override
  public void accept()
  {
    // Ignored when the session is ending, outbound or already accepted.
    if(disconnect) return;

    if(!isInbound)
    {
      Log.d(TAG, "Attempt to accept outbound call");
      return;
    }

    if(accepted)
    {
      Log.d(TAG, "Session already accepted");
      return;
    }

    accepted = true;

    // Have we set the remote end up yet?
    if(peerConnection.getRemoteDescription() == null)
    {
      // The remote description is missing when setupInboundPeer deferred it for recording or was
      // never called; the offer is applied first, possibly creating a recording session from the
      // accepted options.
      maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult()
      {
        @Override
        public void success(String sdp)
        {
          peerConnection.
              setRemoteDescription( new SdpObserver()
              {
                @Override
                public void onCreateSuccess( SessionDescription sessionDescription ) {}

                @Override
                public void onSetSuccess()
                {
                  handleAccept();
                }

                @Override
                public void onCreateFailure( String s ) {}

                @Override
                public void onSetFailure( String s )
                {
                  reportError( s );
                }
              }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }

        @Override
        public void error(String s)
        {
          reportError(s);
        }
      });
    }
    else
    {
      handleAccept();
    }
  }

  /**
   * <p>Reject an incoming call with the specified status code.</p>
   *
   * @param status
   */
  @Override
  public void reject( int status )
  {
    if( disconnect ) return;
    // Answers the original INVITE with the given status; the session is not torn down here.
    SipHandler.inviteResponse( this.invite, 0, status, null, null );
  }

  /**
   * <p>Re-Negotiate the session to alter the media configuration</p>
   *
   * @param config
   * @return boolean renegotiation success
   */
  @Override
  public boolean renegotiate(WebrtcStreamConfiguration config, Map<String, String> customHeaders )
  {
    // A copy of the options carries the new configuration and headers, so the current options
    // change only when the renegotiation commits.
    WebrtcOptions options = this.options.clone();
    options.setStreamConfiguration(config);
    options.setCustomHeaders(customHeaders);
    return renegotiate(options);
  }

  /**
   * <p>Renegotiate using the specified webrtc options. Custom headers imply a negotiation</p>
   *
   * @param opts
   * @return boolean renegotiation success
   */
  @Override
  public boolean renegotiate(WebrtcOptions opts)
  {
    // Public renegotiation is refused during any hold; hold() and resume() call doRenegotiate
    // directly to get past this check.
    if (remoteHold || localHold)
    {
      // Renegotiation is not allowed while on hold.
      Log.d(TAG, "Attempt to renegotiate while on hold");
      return false;
    }
    return doRenegotiate(opts);
  }

  /**
   * Shared entry point for a renegotiation started locally. It returns false when the session is
   * ending, another renegotiation is active, or a recording change is unsupported; true means only
   * that the offer was started, and the result arrives through onRenegotiateResponse.
   */
  private boolean doRenegotiate(WebrtcOptions opts)
  {
    if(disconnect) return false;

    Log.i(TAG, "Renegotiation requested by local user" );

    //Only one renegotiate at a time
    if( reInviteState != WebrtcSessionImpl.ReInviteState.none )
    {
      Log.w(TAG, "Renegotiation already in process, rejecting" );
      return false;
    }

    reInviteState = WebrtcSessionImpl.ReInviteState.local;

    // The recording change is the difference between the current state and opts: an unrecorded
    // call asked to record gives enabling, and a recorded call asked not to record gives
    // disabling.
    renegotiateRecording = RenegotiateRecordingState.none;
    if (recordingSessionId == null && opts.getRecord())
    {
      renegotiateRecording = RenegotiateRecordingState.enabling;
    }
    else if (recordingSessionId != null && !opts.getRecord())
    {
      renegotiateRecording = RenegotiateRecordingState.disabling;
    }

    if (renegotiateRecording != RenegotiateRecordingState.none)
    {
      // Turning recording on or off needs a new DTLS fingerprint, so without the remote capability
      // the request fails and the state is reset.
      if (!checkRemoteFeature(Feature.TOGGLE_RECORDING))
      {
        Log.w(TAG, "Fingerprint change not supported, rejecting recording change");
        renegotiateRecording = RenegotiateRecordingState.none;
        reInviteState = WebrtcSessionImpl.ReInviteState.none;
        return false;
      }
    }

    // Allow for null configs (integrator might just want to renegotiate on the same config)
    renegotiateConfig = ( opts.getStreamConfiguration() == null ? this.options.getStreamConfiguration() : opts.getStreamConfiguration() );
    renegotiateCustomHeaders = opts.getCustomHeaders() == null ? customHeaders : opts.getCustomHeaders();

    // Cleared so that a completed ICE round cannot send the reINVITE before the new offer is set
    // locally.
    haveSetLocalSessionDescription = false;

    // Only change peer connections if we're not currently on hold,
    // otherwise the local DTMF functionality will stop working.
    if (!localHold)
    {
      renegotiatePeerConnectionPrepare();
      renegotiatePeerConnectionUpdateStreams();
    }
    createRenegotiateOffer();

    return true;
  }

  /**
   * <p>Adds the specified WebRTC video view to render video received from the remote participant</p>
   *
   * @param view
   *            a WebrtcVideoView to be used for rendering incoming video
   */
  @Override
  public void setRemoteView( WebrtcVideoView view )
  {
    // The renderer is detached from the old view's track before the view is replaced.
    if(remoteView != null && peerConnection != null)
    {
      if(remoteStream != null && !remoteStream.videoTracks.isEmpty()) remoteView.removeRendererFromTrack(remoteStream.videoTracks.get(0));
    }
    // Each new view is given this session.
    if(view != null)
    {
      view.setSession(this);
    }

    this.remoteView = view;
    renderToRemoteView();
  }

  /**
   * <p>Return the WebRTC video view to which any incoming video is being rendered</p>
   *
   * @return WebrtcVideoView -  the current WebrtcVideoView used for rendering
   * incoming video
   */
  @Override
  public WebrtcVideoView getRemoteView()
  {
    return remoteView;
  }

  /**
   * <p>Adds the specified WebRTC video view to render video captured locally</p>
   *
   * @param view
   */
  @Override
  public void setLocalView( WebrtcVideoView view )
  {
    if(localView != null && peerConnection != null)
    {
      if(localStream != null && !localStream.videoTracks.isEmpty()) localView.removeRendererFromTrack(localStream.videoTracks.get(0));
    }
    if(view != null)
    {
      view.setSession(this);
    }

    this.localView = view;
    renderToLocalView();
  }

  /**
   * Return the WebRTC video view to which any locally captured video is being rendered
   * @return
   */
  @Override
  public WebrtcVideoView getLocalView()
  {
    return localView;
  }

  /**
   * Transfer the session to the specified target
   * @param address - address of the transfer target
   * @param callbacks - the callbacks to deliver the result with
   */
  @Override
  public void transferTo( String address, WebrtcTransferFeedbackCallbacks callbacks )
  {
    // Starts a blind transfer of this call to address, reporting the outcome through callbacks;
    // only one transfer may run at a time.
    if( disconnect ) return;

    // Check there isn't a transfer already in progress for this session.
    if( transferCallbacks != null )
    {
      Log.d(TAG, "Concurrent transfer attempted");

      try {
        if ( (callbacks != null) &&
             !callbacks.getClass().getMethod("onTransferFailed").
                         getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
            callbacks.onTransferFailed();
        } else {
            Log.d(TAG, "onTransferFailed not overriden");
        }
      } catch (NoSuchMethodException e) {
          // unreachable point
          Log.d(TAG, "Error finding out if class is re-implemented");
      }
      return;
    }

    this.transferCallbacks = callbacks;

    String destAddress;

    /* If the address does not contain a @ char, append the
     * default domain.
     */

    if( address.indexOf("@") == -1 )
    {
      String defaultDomain = sdkwebrtc.getDefaultDomain();
      destAddress = String.format( "sip:%s@%s", address, defaultDomain );
    }
    else
    {
      destAddress = String.format( "sip:%s", address );
    }

    // Our Contact, with the fingerprint-change flag, is refreshed before the transfer request.
    if (sdkwebrtc.getContact() != null) inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
    else inviteDetails.localContact = null;

    SipHandler.initiateCallTransfer( this.invite, destAddress, inviteDetails );
  }

  /**
   * <p>Places the call on hold by re-negotiating as 'send-only' with the network gateway.</p>
   * <p>
   * Once the call is placed on hold, you can use the <code>WebrtcSession.resume</code> function to re-negotiate the
   * call back into audio/video 'send-receive' mode
   * </p>
   * @return
   */
  @Override
  public boolean hold()
  {
    // Can't switch to hold whilst renegotiating
    if (reInviteState != WebrtcSessionImpl.ReInviteState.none)
    {
      Log.d( TAG, "Attempt to hold while renegotiation in progress" );
      return false;
    }

    // Are we already on hold, then just return true, we will do nothing
    if( localHold )
    {
      Log.d( TAG, "Already on hold" );
      return true;
    }

    // Calculate the correct stream configuration
    WebrtcStreamConfiguration streamConfiguration = this.options.getStreamConfiguration( );

    WebrtcStreamConfiguration newConfig = new WebrtcStreamConfiguration( );
    newConfig.setAudioOut( streamConfiguration.getAudioOut( ) );
    newConfig.setVideoOut( streamConfiguration.getVideoOut( ) );
    newConfig.setAudioIn( false ); // Doesn't matter, just pick
    newConfig.setVideoIn( false ); // something really

    resumeConfig.setAudioIn( streamConfiguration.getAudioIn() );
    resumeConfig.setVideoIn( streamConfiguration.getVideoIn() );

    // Now we set locally that we are on hold, stopping
    // renegotiation in future from being allowed. There
    // is an imbalance here with resume, which must be
    // considered to be being initiated if called.
    localHold = true;

    // Now just call our generic renegotiate function with the new settings.
    WebrtcOptions newOpts = this.options.clone( );
    newOpts.setStreamConfiguration( newConfig );
    newOpts.setCustomHeaders( null );
    // Custom headers are set to null, so the hold reINVITE repeats the session's current headers.
    doRenegotiate( newOpts );

    // Outgoing tracks are muted locally as well as in the offer.
    if(localStream != null && !localStream.videoTracks.isEmpty()) localStream.videoTracks.get(0).setEnabled(false);
    if(localStream != null && !localStream.audioTracks.isEmpty()) localStream.audioTracks.get(0).setEnabled(false);

    return true;
  }

  /**
   * <p>Resumes an on-hold call by re-negotiating with the network gateway.</p>
   * <p>
   * If the session wasn't on hold, this function does nothing
   * </p>
   */
  @Override
  public void resume()
  {
    // We can't resume a session that isn't on hold!
    if( !localHold )
    {
      Log.d( TAG, "Attempt to resume when not on hold" );
      return;
    }

    if(localStream != null && !localStream.videoTracks.isEmpty()) localStream.videoTracks.get(0).setEnabled(true);
    if(localStream != null && !localStream.audioTracks.isEmpty()) localStream.audioTracks.get(0).setEnabled(true);

    // Calculate the correct stream configuration
    WebrtcStreamConfiguration streamConfiguration = this.options.getStreamConfiguration();

    WebrtcStreamConfiguration newConfig = new WebrtcStreamConfiguration( );
    newConfig.setAudioOut( streamConfiguration.getAudioOut() );
    newConfig.setVideoOut( streamConfiguration.getVideoOut() );
    newConfig.setAudioIn( resumeConfig.getAudioIn() );
    newConfig.setVideoIn( resumeConfig.getVideoIn() );

    // Now just call our generic renegotiate function with the new settings.
    WebrtcOptions newOpts = this.options.clone( );
    newOpts.setStreamConfiguration( newConfig );
    newOpts.setCustomHeaders( null );
    // Called while localHold is still true, so the current connection and stream are kept;
    // localHold is cleared afterwards so later renegotiations are allowed.
    doRenegotiate( newOpts );
    // Remove the local on hold state so that later renegotiations
    // are allowed.
    localHold = false;
  }

  // PeerConnection.Observer callbacks

  @Override
  public void onSignalingChange(PeerConnection.SignalingState stateChanged)
  {
    Log.d(TAG, String.format("Now in signalling state %s", stateChanged.toString()));
  }

  @Override
  public void onIceConnectionChange(final PeerConnection.IceConnectionState newState)
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Log.d(TAG, String.format("Now in ICE connection state %s", newState.toString()));
        // Only FAILED is acted on; every other ICE connection state is just logged.
        if( newState == PeerConnection.IceConnectionState.FAILED )
          reportError( "Failed to establish ICE connection" );
      }
    });
  }

  @Override
  public void onIceGatheringChange(final PeerConnection.IceGatheringState newState)
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Log.d(TAG, String.format("Now in ICE gathering state %s", newState.toString()));
        // Any state other than COMPLETE, such as gathering restarting for a new offer, clears
        // haveAllICECandidates so the next send waits for the new round.
        if( newState == PeerConnection.IceGatheringState.COMPLETE ) iceGatheringComplete();
        else haveAllICECandidates = false;
      }
    });
  }

  /* Runs on the UI thread, when ICE gathering completes or the
     candidate gathering timer fires. */
  private void iceGatheringComplete()
  {
    if(peerConnection == null) return;
    haveAllICECandidates = true;
    Log.d( TAG, "ICE Gathering complete" );
    // Runs at most once per gathering round, whether ICE completion or the timer arrives first.
    // When the local description is not set yet, nothing is sent now and localSDPSetWithError
    // sends as soon as it is set, because haveAllICECandidates is already true.
    if (!candidateGatheringComplete)
    {
      if (haveSetLocalSessionDescription)
      {
        sendInviteOrResponse();
      }
      candidateGatheringComplete = true;
    }
    stopCandidateGatheringTimer();
  }

  /**
   * Sends whatever the current state needs, using the local description as it now stands with the
   * gathered candidates: the inbound 200 OK, the initial INVITE, our reINVITE, or the 200 OK to a
   * remote reINVITE.
   */
  private void sendInviteOrResponse()
  {
      String sdpWithCandidates = peerConnection.getLocalDescription().description;
      switch (reInviteState)
      {
        case none:
        {
          if (isInbound)
          {
            // ICE can complete again after a later renegotiation; this flag keeps the initial 200
            // OK from being resent.
            if (!inboundResponseSent)
            {
              Log.d(TAG, "ICE Gathering complete, send the 200 OK");
              inboundResponseSent = true;
              maybeReplaceLocalAnswer(sdpWithCandidates, new MaybeReplaceResult()
              {
                @Override
                public void success(String localAnswer)
                {
                  SipCustomHeader[] customHeaders;
                  // The 200 OK carries the recording header only when this side created the
                  // recording session.
                  if (recordingInitiator)
                  {
                    customHeaders = new SipCustomHeader[]
                        {new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId)};
                  } 
                  else
                  {
                    customHeaders = new SipCustomHeader[0];
                  }
                  SipHandler.inviteResponse(invite, 0, SIP_OK, localAnswer, customHeaders);
                }

                @Override
                public void error(String s)
                {
                  reportError(s);
                }
              });
            }
          }
          else
          {
            maybeReplaceLocalOffer(sdpWithCandidates, new MaybeReplaceResult()
            {
              @Override
              public void success(String localOffer)
              {
                sendInvite(localOffer);
              }

              @Override
              public void error(String s)
              {
                reportError(s);
              }
            });
          }
          break;
        }
        case local:
        {
          // If the recording service refuses our new offer, the local renegotiation fails and is
          // rolled back.
          maybeReplaceLocalOffer(sdpWithCandidates, new MaybeReplaceResult()
          {
            @Override
            public void success(String localOffer)
            {
              sendReinvite(localOffer);
            }

            @Override
            public void error(String s)
            {
              renegotiateLocalFailed(s);
            }
          });
          break;
        }
        case remote:
        {
          // The 200 OK to a remote reINVITE carries no custom headers.
          maybeReplaceLocalAnswer(sdpWithCandidates, new MaybeReplaceResult()
          {
            @Override
            public void success(String localAnswer)
            {
              SipHandler.inviteResponse(invite, 0, SIP_OK, localAnswer, null);
            }

            @Override
            public void error(String s)
            {
              reportError(s);
            }
          });
          break;
        }
    }
  }

  @Override
  public void onIceCandidate(final IceCandidate candidate)
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( ) {
        // Candidates are only logged; they reach the other side inside the SDP sent after
        // gathering completes.
        Log.d(TAG, String.format("Got ICE candidate %s", candidate.toString()));
      }
    });
  }

  @Override
  public void onAddStream( final MediaStream mediaStream )
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        Log.d(TAG, String.format("Incoming stream added: %s", mediaStream.toString()));
        // The stream is kept even without video so that a video view set later can still render
        // it.
        remoteStream = mediaStream;

        if( remoteStream.videoTracks.size() >= 1 )
        {
          renderToRemoteView();
        }
      }
    });
  }

  @Override public void onRemoveStream(MediaStream mediaStream)
  {
    // Runs on the WebRTC callback thread, unlike most observer callbacks here.
    Log.d(TAG, String.format("Incoming stream removed: %s", mediaStream.toString()));
    // Our remote stream has disconnected!
    remoteStream = null;
  }

  /**
   * Ignored: renegotiation happens only through renegotiate, hold, resume or an incoming reINVITE.
   */
  @Override
  public void onRenegotiationNeeded()
  {

  }

  @Override
  public void onDataChannel(final DataChannel dataChannel)
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        Log.d(TAG, "Added data channel (not implemented)");
      }
    });
  }

  // SIP stack callbacks

  public void onSipConnecting( final long inv )
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        try {
          if ( (callbacks != null) &&
               !callbacks.getClass().getMethod("onConnecting").
                           getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
            callbacks.onConnecting();
          } else {
            Log.d(TAG, "onConnecting not overriden");
          }
        } catch (NoSuchMethodException e) {
            // unreachable point
            Log.d(TAG, "Error finding out if class is re-implemented");
        }
      }
    });
  }

  public void onSipProvisional( final long inv )
  {
    WebsocketHandler.getActivity( ).runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        // A session created as a transfer target reports ringing to the transferor's subscription.
        if( transfer_uas_ev_sub != 0 ) SipHandler.transferProgress( transfer_uas_ev_sub, SIP_RINGING );

        try {
          if ( (callbacks != null) &&
               !callbacks.getClass().getMethod("onProvisional").
                           getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
            callbacks.onProvisional();
          } else {
            Log.d(TAG, "onProvisional not overriden");
          }
        } catch (NoSuchMethodException e) {
            // unreachable point
            Log.d(TAG, "Error finding out if class is re-implemented");
        }
      }
    });
  }

  public void onSipConnected( final long inv, final long rdata, final String dialogId )
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // rdata may be 0. Then the headers, capabilities and recording id keep their earlier
        // values.
        if (rdata != 0)
        {
          // Retrieve the custom headers for this session
          getHeadersFrom(rdata);
          // The final response's Contact can now tell whether the remote supports fingerprint
          // change.
          updateRemoteCapabilities(rdata);

          // An id created here takes precedence; otherwise a recording session started by the
          // remote side is adopted.
          if (recordingSessionId == null)
          {
            recordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
          }
        }

        // From here on isRecording() reflects whether a recording session id exists.
        options.setRecord(recordingSessionId != null);

        // Register with sdk class
        sdkwebrtc.registerInviteDialog(dialogId, invite);

        // A transfer target reports 200 to the transferor and then drops the subscription so no
        // later result is sent.
        if (transfer_uas_ev_sub != 0) SipHandler.transferSuccess(transfer_uas_ev_sub, SIP_OK);

        transfer_uas_ev_sub = 0;

        onConnected();
      }
    });
  }

  private void onConnected()
  {
    // Connected events that arrive during a renegotiation are not reported to the app.
    if ( reInviteState == ReInviteState.none )
    {
      try
      {
        if ( ( callbacks != null ) &&
             !callbacks.getClass( ).getMethod( "onConnected" )
                         .getDeclaringClass( ).equals( WebrtcSessionCallbacks.class ) )
        {
          callbacks.onConnected();
        }
        else
        {
          Log.d( TAG, "onConnected not overriden" );
        }
      }
      catch (NoSuchMethodException e)
      {
        // unreachable point
        Log.d(TAG, "Error finding out if class is re-implemented");
      }

      // Records the SIP Call-ID on the recording session when this side created it.
      recordingSetMetadata();
    }
  }

  /**
   * Handles the end of the call from either side. Setting disconnect first turns a later close()
   * into a no-op, so no BYE or CANCEL is sent for a call that is already over.
   */
  public void onSipDisconnected( final long inv, final int cause, final String dialogId )
  {
    // If this invite isn't being used with a transfer
    // we no longer care about the pointer.
    if( transferCallbacks == null )
    {
      Log.d(TAG, "No transfer delegate, bridge transfer pointer");
      // With a transfer in progress, the native reference is kept until onSipTransferAttemptEnded
      // frees it.
      SipHandler.deleteSessionGlobalReference( inv );
    }

    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        sdkwebrtc.unregisterInviteDialog(dialogId);

        // Don't sent BYE or cancel in invite end as this has been
        // remotely disconnected
        disconnect = true;
        disconnected = true;
        sdkwebrtc.notifySessionEnded(WebrtcSessionImpl.this);

        // A transfer target that never connected reports the failure cause to the transferor.
        if( transfer_uas_ev_sub != 0 ) SipHandler.transferFailed( transfer_uas_ev_sub, cause );

        transfer_uas_ev_sub = 0;

        closePeerConnection();

        // Report the closure back to the developer,
        // conditionally to avoid a NPE for the user if
        // the event fires after the delegate has been
        // removed. Check that we have implemented this
        // method to prevent an empty log message alerting
        // the developer to it not being implemented.
        try {
          if ( (callbacks != null) &&
               !callbacks.getClass().
                          getMethod("onClose", int.class).
                          getDeclaringClass().equals(WebrtcSessionCallbacks.class)
             )
          {
            callbacks.onClose( cause );
          }
          else Log.d( TAG, "onClose not overriden" );
        }
        catch (NoSuchMethodException e)
        {
          // unreachable point
          Log.d(TAG, "Error finding out if class is re-implemented");
        }

        // 408 (request timeout) also stops a recording session this side did not create; any
        // other end stops only our own.
        if (cause == 408)
        {
          // Request timeout
          recordingStop(true); 
        }
        else
        {
          // Any cause other than 408 stops only a recording session this side created.
          recordingStop(false);
        }
      }
    });
  }

  public void onSipMediaUpdate( final long inv, final boolean okOrBad, long localSdp, long remoteSdp )
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run() 
      {
        // A failed media negotiation is only reported; the session stays open.
        if (!okOrBad)
        {
          reportError("Failed to negotiate media for connection");
          return;
        }

        // Our offer was answered, either the initial outbound INVITE or our own reINVITE. The
        // remote answer may be swapped by the recording service before it is applied, and any
        // staged connection swap is committed.
        if ((!isInbound && reInviteState == ReInviteState.none) ||
            (reInviteState == ReInviteState.local))
        {
          String sdp = SipHandler.sdpGet(remoteSdp);
          maybeReplaceRemoteAnswer(sdp, new MaybeReplaceResult()
          {
            @Override
            public void success(String remoteAnswer)
            {
              applyAnswer(remoteAnswer);
            }

            @Override
            public void error(String s)
            {
              reportError(s);
            }
          });
          options.setStreamConfiguration(getStreamConfigFromSdp(remoteSdp));

          renegotiatePeerConnectionCommit();
        }
        // The remote reINVITE has completed its offer/answer exchange.
        if (reInviteState == ReInviteState.remote)
        {
          renegotiateRemoteSucceeded();
        }
      }
    });
  }

  private void applyAnswer(String sdp)
  {
    // The answer is applied on the UI thread. A failure is only logged and does not end the call.
    SessionDescription sess = new SessionDescription( SessionDescription.Type.ANSWER, sdp );
    WebsocketHandler.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        peerConnection.
          setRemoteDescription( new SdpObserver()
          {
            @Override
            public void onCreateSuccess( SessionDescription sessionDescription ) {}

            @Override
            public void onSetSuccess()
            {
              Log.d(TAG, "Applied answer");
            }

            @Override
            public void onCreateFailure( String s ) {}

            @Override
            public void onSetFailure( String s )
            {
              Log.e(TAG, "Failed to apply answer: " + s );
            }
            }, sess );
      }
    });
  }

  public void onSipTransferRequest( final long evSub, final String transferTo )
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        /* Trim the protocol */
        String tDest = transferTo;
        // Only the scheme is removed; the remaining part of the target is passed on unchanged.
        if( tDest.startsWith("sip:") ){ tDest = tDest.substring(4); }
        else if(tDest.startsWith("sips:")){ tDest = tDest.substring(5); }

        try {
          // Without an onTransferRequest handler the incoming transfer request is only logged.
          if ( (callbacks != null) &&
               !callbacks.getClass().getMethod("onTransferRequest", WebrtcTransferRequest.class).
                           getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {

                WebrtcTransferRequest request = new WebrtcTransferRequestImpl(tDest, WebrtcSessionImpl.this, evSub, sdkwebrtc);
                callbacks.onTransferRequest(request);
          } else {
            Log.d(TAG, "onTransferRequest not overriden");
          }
        } catch (NoSuchMethodException e) {
            // unreachable point
            Log.d(TAG, "Error finding out if class is re-implemented");
        }
      }
    });
  }

  public void onSipTransferAccepted()
  {
    WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (transferCallbacks != null) {
          try {
            if ((transferCallbacks != null) &&
                !transferCallbacks.getClass().getMethod("onAccepted").
               getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
               transferCallbacks.onAccepted();
            } else {
              // Without an onAccepted handler the session closes itself with 200 once the transfer
              // is accepted.
              Log.d(TAG, "onAccepted not overriden");
              // Without a handler, close the session here
              close(SIP_OK);
            }
          } catch (NoSuchMethodException e) {
              // unreachable point
              Log.d(TAG, "Error finding out if class is re-implemented");
          }
        }
      }
    });
  }

  public void onSipTransferRejected()
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        if( transferCallbacks != null )
        {
          try {
            if ( (transferCallbacks != null) &&
                 !transferCallbacks.getClass().getMethod("onRejected").
                             getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
              transferCallbacks.onRejected();
            } else {
              Log.d( TAG, "onRejected not overriden" );
              // Without a handler, close the session here
              close( SIP_OK );
            }
          } catch (NoSuchMethodException e) {
              // unreachable point
              Log.d(TAG, "Error finding out if class is re-implemented");
          }
          // Each terminal transfer event clears transferCallbacks so that a new transferTo is
          // allowed.
          transferCallbacks = null;
        }
      }
    } );
  }


  public void onSipTransferFailed()
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        if( transferCallbacks != null )
        {
          try {
            if ( (transferCallbacks != null) &&
                 !transferCallbacks.getClass().getMethod("onTransferFailed").
                             getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
              transferCallbacks.onTransferFailed();
            } else {
              Log.d( TAG, "onTransferFailed not overriden" );
            }
          } catch (NoSuchMethodException e) {
              // unreachable point
              Log.d(TAG, "Error finding out if class is re-implemented");
          }
          transferCallbacks = null;
        }
      }
    } );
  }

  public void onSipTransferSuccess()
  {
    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        if( transferCallbacks != null )
        {
          try {
            if ( (transferCallbacks != null) &&
                 !transferCallbacks.getClass().getMethod("onTransferSucceeded").
                             getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
              transferCallbacks.onTransferSucceeded();
            } else {
              Log.d( TAG, "onTransferSuceeded not overriden" );
            }
          } catch (NoSuchMethodException e) {
              // unreachable point
              Log.d(TAG, "Error finding out if class is re-implemented");
          }
          transferCallbacks = null;
        }
      }
    } );
  }

  public void onSipTransferAttemptEnded()
  {
    // This frees the native reference that onSipDisconnected kept for the pending transfer.
    if( disconnected )
    {
      SipHandler.deleteSessionGlobalReference( invite );
      Log.d(TAG, "Session disconnected, free pointers");
    }

    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        if( transferCallbacks != null )
        {
          try {
            if ( (transferCallbacks != null) &&
                 !transferCallbacks.getClass().getMethod("onTransferResultUnknown").
                             getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
              transferCallbacks.onTransferResultUnknown();
            } else {
              Log.d( TAG, "onTransferResultUnknown not overriden" );
            }
          } catch (NoSuchMethodException e) {
              // unreachable point
              Log.d(TAG, "Error finding out if class is re-implemented");
          }
          transferCallbacks = null;
        }
      }
    } );
  }

  public void onSipRxReinvite( long inv, final long offer, final long rdata )
  {
    // 183 is sent right away on the calling thread; the offer itself is handled later on the UI
    // thread.
    SipHandler.inviteResponse( inv, rdata, SIP_PROGRESS, null, null );

    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        WebrtcSessionImpl.this.rxReinviteWithOffer( offer, rdata );
        // rdata is freed only after rxReinviteWithOffer has read its headers, since those reads
        // need it.
        SipHandler.freeRdata(rdata);
      }
    } );

  }

  public void onSipReinviteResult( final long inv, final int cause )
  {
    SipHandler.deleteSessionGlobalReference( inv );
    Log.d(TAG, String.format("Received reinvite response with cause %d", cause) );

    WebsocketHandler.getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run( )
      {
        // Only a 200 final response counts as success; any other cause fails the local
        // renegotiation and rolls it back.
        if( cause == SIP_OK )
        {
          WebrtcSessionImpl.this.renegotiateLocalOK();
        }
        else
        {
          WebrtcSessionImpl.this.renegotiateLocalFailed(null);
        }
      }
    } );
  }

  private void reportError( String err )
  {
    Log.w(TAG, err );

    try {
      // Errors are always logged and are passed to the app only when it overrides onError.
      if ( (callbacks != null) &&
          !callbacks.getClass().getMethod("onError", String.class).
          getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
        callbacks.onError( err );
      } else {
        Log.d(TAG, "onError not overriden");
      }
    } catch (NoSuchMethodException e) {
      // unreachable point
      Log.d(TAG, "Error finding out if class is re-implemented");
    }

  }

  public void VideoSizeChanged( WebrtcVideoView instance, float width, float height )
  {
    if( instance != null )
    {
      // Matches by object identity; a view that is neither the current local nor the current
      // remote view is ignored.
      if( instance == localView )
      {
        localVideoWidth = width;
        localVideoHeight = height;

        // A callback exists for this object. Note, we don't need to make a default
        // if it is not implemented. This doesn't need to do anything when it occurs,
        // the dev can just implement a resize of the view.
        try {
          if ( (callbacks != null) &&
              !callbacks.getClass().getMethod("onLocalVideoResize", float.class, float.class).
              getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
            callbacks.onLocalVideoResize( width,  height );
          } else {
            Log.d(TAG, "onLocalVideoResize not overriden");
          }
        } catch (NoSuchMethodException e) {
          // unreachable point
          Log.d(TAG, "Error finding out if class is re-implemented");
        }
      }
      else if( instance == remoteView )
      {
        remoteVideoWidth = width;
        remoteVideoHeight = height;

        // A callback exists for this object. Note, we don't need to make a default
        // if it is not implemented. This doesn't need to do anything when it occurs,
        // the dev can just implement a resize of the view.
        try {
          if ( (callbacks != null) &&
              !callbacks.getClass().getMethod("onRemoteVideoResize", float.class, float.class).
              getDeclaringClass().equals(WebrtcSessionCallbacks.class)) {
            callbacks.onRemoteVideoResize( width, height );
          } else {
            Log.d(TAG, "onRemoteVideoResize not overriden");
          }
        } catch (NoSuchMethodException e) {
          // unreachable point
          Log.d(TAG, "Error finding out if class is re-implemented");
        }
      }
    }
  }

  /**
   * Set the scale factor for the local WebrtcVideoView render
   * @param scaling - the scaling
   */
  @Override
  public void setLocalVideoScaling( WebrtcSession.VideoScaling scaling )
  {
    // The new scaling is applied now when a view exists; otherwise the render helpers apply it
    // when a view is set.
    this.localVideoScaling = scaling;
    if( this.localView != null ) this.localView.setPreserveAspectRatio( this.localVideoScaling == WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO );
  }

  /**
   * Return the current local scaling
   * @return the local scaling in use
   */
  @Override
  public WebrtcSession.VideoScaling getLocalVideoScaling()
  {
    return this.localVideoScaling;
  }

  /**
   * Set the scale factor for the remote WebrtcVideoView render
   * @param scaling - the scaling
   */
  @Override
  public void setRemoteVideoScaling( WebrtcSession.VideoScaling scaling )
  {
    this.remoteVideoScaling = scaling;
    if( this.remoteView != null ) this.remoteView.setPreserveAspectRatio( this.remoteVideoScaling == WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO );
  }

  /**
   * Return the current remote scaling
   * @return the remote scaling in use
   */
  @Override
  public WebrtcSession.VideoScaling getRemoteVideoScaling()
  {
    return this.remoteVideoScaling;
  }

  /**
   * Return a copy of the current stream configuration of the session
   * @return - stream configuration for the session
   */
  @Override
  public WebrtcStreamConfiguration getStreamConfiguration()
  {
    // Returned as a copy, so changes by the caller do not alter the session.
    return this.options.getStreamConfiguration().clone();
  }

  /**
   * Return a map of the current set of custom headers for the session
   *
   * @return Map-String->String of the current set of custom headers for the session
   */
  @Override
  public Map<String, String> getCustomHeaders()
  {
    // Returns the session's own map, not a copy.
    return customHeaders;
  }

  /**
   * Returns a clone of the current WebrtcOptions of the session
   *
   * @return clone of the session's options
   */
  @Override
  public WebrtcOptions getOptions()
  {
    return this.options.clone();
  }

  @Override
  public WebrtcSessionCallbacks getCallbacks()
  {
    return callbacks;
  }

  @Override
  public void setCallbacks(WebrtcSessionCallbacks callbacks)
  {
    this.callbacks = callbacks;
  }

  /**
   * Get the remote address this session is for as a String (eg. phone@domain)
   * @return the remote address this session is for in the format phone@domain
   */
  @Override
  public String getAddress()
  {
    return this.address;
  }

  /**
   * Returns the Display Name
   * @return the display name of the remote party
   */
  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Checks if the session was inbound (i.e. incoming)
   *
   * @return if the session was inbound (i.e. incoming), returns true
   */
  @Override
  public boolean isInbound()
  {
    return isInbound;
  }

  /**
   * Checks if the session is accepted
   *
   * @return true if the session is accepted
   */
  @Override
  public boolean isAccepted()
  {
    return accepted;
  }

  /**
   * Checks if the session is being recorded
   *
   * @return true if the session is recording
   */
  @Override
  public boolean isRecording()
  {
    // Mirrors options.record, which is updated on connect and when a recording change commits.
    return options.getRecord();
  }

  /**
   * <p>Return true if the remote participant supports the given feature.</p>
   * <p>For the list of possible features, see WebrtcSession.Feature.</p>
   *
   * @param feature
   * @return true if the remote party supports the feature
   */
  @Override
  public boolean checkRemoteFeature(Feature feature)
  {
    // Only TOGGLE_RECORDING can be reported as supported; every other feature gives false.
    switch (feature)
    {
      case TOGGLE_RECORDING:
        return remoteCapabilities.containsKey(CAP_CHANGE_FINGERPRINT);
      default:
        return false;
    }
  }

  /**
   * <p>Checks if the session is on hold by us</p>
   * <p/>
   * <p>For the remote hold, use <code>WebrtcSession.remoteHold()</code></p>
   *
   * @return true if the session is on hold. This implies we have sent a renegotiate to disable
   *         sending on our side.
   */
  @Override
  public boolean localHold()
  {
    return localHold;
  }

  /**
   * <p>Checks for holds from the remote party</p>
   * <p/>Remote holds are enforced until removed by the remote party</p>
   *
   * @return true whilst the remote party has put us on hold
   */
  @Override
  public boolean remoteHold()
  {
    return remoteHold;
  }

  /**
   * Get the remote video width
   * @return the remote video width
   */
  @Override
  public float getRemoteVideoWidth()
  {
    return remoteVideoWidth;
  }

  /**
   * Get the remote video height
   * @return the remote video height
   */
  @Override
  public float getRemoteVideoHeight()
  {
    return remoteVideoHeight;
  }

  /**
   * Get the local video width
   * @return local video width
   */
  @Override
  public float getLocalVideoWidth()
  {
    return localVideoWidth;
  }

  /**
   * Get the local video height
   * @return local video height
   */
  @Override
  public float getLocalVideoHeight()
  {
    return localVideoHeight;
  }

  // For camera switching...
  @Override
  public void setUseRearCamera(boolean useRearCamera)
  {
    // For switching cameras
    options.setUseRearCamera(useRearCamera);
  }

  /**
   * The rear-camera choice is read by createStream when it asks for a video source, so a change
   * affects only the next stream built, such as during a renegotiation.
   */
  @Override
  public boolean getUseRearCamera()
  {
    // For switching cameras
    return options.getUseRearCamera();
  }

  /**
   * Restarts the 10-second fallback. Clearing candidateGatheringComplete lets the next ICE
   * completion or timer expiry send again.
   */
  private void startCandidateGatheringTimer()
  {
    stopCandidateGatheringTimer();
    candidateGatheringComplete = false;
    candidateGatheringTimer = new Timer();
    candidateGatheringTimer.schedule(new TimerTask()
      {
        @Override
        public void run() 
        {
          WebsocketHandler.getActivity().runOnUiThread(new Runnable() 
          {
            public void run() 
            {
              Log.d(TAG, "Candidate gathering timer of 10 seconds has fired");
              // The timer thread hops to the UI thread and does nothing if the connection closed
              // in the meantime.
              if (peerConnection != null)
              {
                iceGatheringComplete();
              }
            }
          });
        }
      }, 10000L);
  }

  private void stopCandidateGatheringTimer()
  {
    if (candidateGatheringTimer != null)
    {
      candidateGatheringTimer.cancel();
      candidateGatheringTimer = null;
    }
  }

  /**
   * False once the session is ending or when no DTMF sender exists because the stream has no
   * audio.
   */
  @Override
  public boolean canSendDTMF()
  {
    if(disconnect) return false;
    Log.d(TAG, "Call to canSendDTMF");
    if (dtmfSender == null) return false;
    return dtmfSender.canInsertDtmf();
  }

  @Override
  public boolean sendDTMF(String tones)
  {
    if(disconnect) return false;
    // The shorter form uses the WebRTC values of 100 ms per tone and a 50 ms gap.
    Log.d(TAG, String.format("Call to sendDTMF: %s", tones));
    // Version which doesn't take a duration for the tones.
    return sendDTMF(tones, 100, 50);
  }

  @Override
  public boolean sendDTMF(String tones, int duration, int gap)
  {
    Log.d(TAG, String.format("Call to sendDTMF: %s %d %d", tones, duration, gap));
    if (dtmfSender == null) return false;
    // Returns false when the stream has no audio track and therefore no DTMF sender.
    return dtmfSender.insertDtmf(tones, duration, gap);
  }

  @Override
  public void onToneChange(String tones)
  {
    Log.d(TAG, String.format("Got onToneChange event: %s", tones));
    // An empty tone string is the end of the queued tones, which is reported as onDTMFComplete.
    if (tones.length() == 0)
    {
      WebsocketHandler.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try 
          {
            if ( (callbacks != null) &&
                !callbacks.getClass().getMethod("onDTMFComplete").
                getDeclaringClass().equals(WebrtcSessionCallbacks.class)) 
            {
              callbacks.onDTMFComplete();
            } 
            else 
            {
              Log.d(TAG, "onDTMFComplete not overriden");
            }
          } catch (NoSuchMethodException e) 
          {
            // unreachable point
            Log.d(TAG, "Error finding out if class is re-implemented");
          }
        }
      });
    }
  }

  /**
   * When this side created the recording session and is not turning it off, our answer is
   * registered as our endpoint with the recording service and its SDP is used instead. Otherwise
   * the answer passes through unchanged.
   */
  private void maybeReplaceLocalAnswer(String localAnswer, final MaybeReplaceResult result)
  {
    Log.v(TAG, String.format("=== Local SDP ===%n%s%n======", localAnswer));
    if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling)
    {
      Log.d(TAG, String.format("Processing local answer: Updating existing recording session %s",
                                recordingSessionId));
      sdkwebrtc.getRecording().updateSessionEndpoint(recordingSessionId,
          sdkwebrtc.getPrimaryAddress(), false, localAnswer,
          new Recording.UpdateEndpointCallback()
          {
            @Override
            public void onSuccess(String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing local answer: Updated existing recording " +
                                       "session %s", recordingSessionId));
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Updating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else
    {
      Log.d(TAG, "Processing local answer: Not recording initator or recording disabled");  
      result.success(localAnswer);
    }
  }

  /**
   * Picks one of three paths for our offer: create a recording session when the call should start
   * recording, update our endpoint in an existing session this side created, or pass the offer
   * through unchanged.
   */
  private void maybeReplaceLocalOffer(String localOffer, final MaybeReplaceResult result)
  {
    Log.v(TAG, String.format("=== Local SDP ===%n%s%n======", localOffer));
    if (recordingSessionId == null && (options.getRecord() || renegotiateRecording == RenegotiateRecordingState.enabling))
    {
      Log.d(TAG, "Processing local offer: Creating new recording session");
      // Set before the asynchronous result arrives, so later steps treat this side as the creator
      // even while creation is pending.
      recordingInitiator = true;
      sdkwebrtc.getRecording().createRecordingSession(sdkwebrtc.getPrimaryAddress(),
          address, true, true, localOffer, null, RECORDING_SESSION_TIMER_EXPIRY,
          new Recording.CreateSessionCallback()
          {
            @Override
            public void onSuccess(String sessionId, String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing local offer: Created recording session %s", sessionId));
              recordingSessionId = sessionId;
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Creating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling)
    {
      // Our endpoint is updated as the local primary address; the remote variants update the
      // remote address instead.
      Log.d(TAG, String.format("Processing local offer: Updating existing recording session %s", 
                                recordingSessionId));
      sdkwebrtc.getRecording().updateSessionEndpoint(recordingSessionId, 
          sdkwebrtc.getPrimaryAddress(), true, localOffer,
          new Recording.UpdateEndpointCallback()
          {
            @Override
            public void onSuccess(String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing local offer: Updated existing recording " +
                                       "session %s", recordingSessionId));
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Updating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else 
    {
      Log.d(TAG, "Processing local offer: Not recording initator or recording disabled");  
      result.success(localOffer);
    }
  }

  /**
   * The remote answer is registered under the remote address in a recording session this side
   * created, and the service's SDP is applied in its place.
   */
  private void maybeReplaceRemoteAnswer(String remoteAnswer, final MaybeReplaceResult result)
  {
    Log.v(TAG, String.format("=== Remote SDP ===%n%s%n======", remoteAnswer));
    if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling)
    {
      Log.d(TAG, String.format("Processing remote answer: Updating existing recording session %s",
                                recordingSessionId));
      sdkwebrtc.getRecording().updateSessionEndpoint(recordingSessionId,
          address, false, remoteAnswer,
          new Recording.UpdateEndpointCallback()
          {
            @Override
            public void onSuccess(String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing remote answer: Updated existing recording " +
                                       "session %s", recordingSessionId));
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Updating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else
    {
      Log.d(TAG, "Processing remote answer: Not recording initiator or recording disabled");
      result.success(remoteAnswer);
    }
  }

  /**
   * The counterpart of maybeReplaceLocalOffer for a remote offer. It creates the recording session
   * as receiver of the offer, or updates the remote endpoint, before WebRTC sees the SDP.
   */
  private void maybeReplaceRemoteOffer(String remoteOffer, final MaybeReplaceResult result)
  {
    Log.v(TAG, String.format("=== Remote SDP ===%n%s%n======", remoteOffer));
    if (recordingSessionId == null && (options.getRecord() || renegotiateRecording == RenegotiateRecordingState.enabling))
    {
      Log.d(TAG, "Processing remote offer: Creating new recording session");
      recordingInitiator = true;
      sdkwebrtc.getRecording().createRecordingSession(sdkwebrtc.getPrimaryAddress(),
          address, false, true, remoteOffer, null, RECORDING_SESSION_TIMER_EXPIRY, 
          new Recording.CreateSessionCallback()
          {
            @Override
            public void onSuccess(String sessionId, String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing remote offer: Created recording session %s", sessionId));
              recordingSessionId = sessionId;
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Creating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling)
    {
      Log.d(TAG, String.format("Processing remote offer: Updating existing recording session %s", 
                               recordingSessionId));
      sdkwebrtc.getRecording().updateSessionEndpoint(recordingSessionId, 
          address, true, remoteOffer, 
          new Recording.UpdateEndpointCallback()
          {
            @Override
            public void onSuccess(String sdp)
            {
              Log.v(TAG, String.format("=== Replacement SDP ===%n%s%n======", sdp));
              Log.d(TAG, String.format("Processing remote offer: Updated existing recording " +
                                       "session %s", recordingSessionId));
              result.success(sdp);
            }
            @Override
            public void onError(String code, String message)
            {
              result.error(String.format("Updating recording session failed (%s: %s)", code, message));
            }
          });
    }
    else 
    {
      Log.d(TAG, "Processing remote offer: Not recording initiator or recording disabled");
      result.success(remoteOffer);
    }
  }

  /**
   * Only the creator of the recording session links it to the SIP Call-ID. A failure is reported
   * to the app and does not affect the call.
   */
  private void recordingSetMetadata()
  {
    if (recordingInitiator)
    {
      String sipCallId = SipHandler.getCallId(invite);
      Log.d(TAG, String.format("Updating call-id %s for recording session %s", sipCallId, recordingSessionId));
      sdkwebrtc.getRecording().updateSessionMetadata(recordingSessionId,
          sipCallId, new Recording.UpdateMetadataCallback()
          {
            public void onSuccess()
            {
              Log.d(TAG, "Updated recording metadata");
            }
            public void onError(String code, String description)
            {
              reportError(String.format("Error updating recording metadata (%s: %s", code, description));
            }
          });
    }
  }

  /**
   * Stops the recording session if this side created it, or whenever includeScms is true. The stop
   * is asynchronous and its errors are only logged.
   */
  private void recordingStop(boolean includeScms)
  {
    if (recordingSessionId != null && (recordingInitiator || includeScms))
    {
      Log.d(TAG, String.format("Closing recording session %s (initiator %b force %b)",
                               recordingSessionId, recordingInitiator, includeScms));
      final String oldRecordingSessionId = recordingSessionId;
      sdkwebrtc.getRecording().stopSession(oldRecordingSessionId, 
          new Recording.StopSessionCallback()
          {
            @Override
            public void onSuccess()
            {
              Log.d(TAG, String.format("Stopped recording session %s", oldRecordingSessionId));
            }
            @Override
            public void onError(String code, String message)
            {
              Log.e(TAG, String.format("Could not stop recording session %s (%s: %s)", 
                                       oldRecordingSessionId, code, message));
            }
          });
    }
    // The local recording state is cleared even when no stop request was sent, for example for a
    // session the remote side created.
    recordingInitiator = false;
    recordingSessionId = null;
  }

  /**
   * Applies the staged recording change after a successful renegotiation: disabling stops our
   * session and clears options.record, and enabling records metadata and sets it.
   */
  private void renegotiateRecordingCommit()
  {
    Log.d(TAG, String.format("Committing change to recording session (change was %s)",
                             renegotiateRecording));
    switch (renegotiateRecording)
    {
      case disabling:
        recordingStop(false);
        options.setRecord(false);
        break;
      case enabling:
        recordingSetMetadata();
        options.setRecord(true);
        break;
    }
    renegotiateRecording = RenegotiateRecordingState.none;
    Log.d(TAG, "Comitted change to recording session");
  }

  /**
   * Undoes a staged enable by stopping a session this side created; for a remote-started enable
   * this still clears the adopted id. A staged disable needs no undo, because recording simply
   * continues.
   */
  private void renegotiateRecordingRollback()
  {
    Log.d(TAG, String.format("Rolling back change to recording session (change was %s)",
                             renegotiateRecording));
    switch (renegotiateRecording)
    {
      case enabling:
        recordingStop(false);
        break;
    }
    renegotiateRecording = RenegotiateRecordingState.none;
    Log.d(TAG, "Rolled back change to recording session");
  }
}
