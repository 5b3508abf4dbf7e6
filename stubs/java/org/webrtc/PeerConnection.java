/*
 * Stand-in for the Android WebRTC Java API's PeerConnection (its native library runs only on
 * Android). Offers and answers are SDP text computed from the local streams, the constraints and the
 * remote offer: one m-line for each medium, with its direction. Setting the local description
 * gathers one host candidate on loopback; a remote description with media adds the remote stream
 * and connects ICE. Every observer call comes from the stand-in's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String[] KINDS = {"audio", "video"};

    private final Observer observer;
    private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final int port = ThreadLocalRandom.current().nextInt(10000, 60000);
    private int version;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String candidate;
    private boolean connected;
    private volatile boolean disposed;

    /**
     * The constraints are dropped here and have no effect, while the real library passes them on
     * to its native connection.
     */
    PeerConnection(MediaConstraints constraints, Observer observer) {
        this.observer = observer;
    }

    /**
     * No onRenegotiationNeeded follows when a stream is added or removed in this stub, unlike the
     * real library, which raises it when the local streams change.
     */
    public boolean addStream(MediaStream stream) {
        return !localStreams.contains(stream) && localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public DtmfSender createDtmfSender(AudioTrack track) {
        return new DtmfSender(this, track);
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        String[] receive = {"OfferToReceiveAudio", "OfferToReceiveVideo"};
        for (int i = 0; i < KINDS.length; i++) {
            boolean send = hasLocalTrack(KINDS[i]);
            boolean recv = constraints != null && constraints.isTrue(receive[i]);
            if (send || recv) media(sdp, KINDS[i], 9, direction(send, recv));
        }
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription remote = remoteDescription;
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("No remote offer to answer"));
            return;
        }
        StringBuilder sdp = header();
        for (String section : sections(remote.description)) {
            String kind = kind(section);
            String remoteDirection = direction(section);
            boolean rejected = port(section) == 0;
            boolean send = !rejected && hasLocalTrack(kind) && remoteDirection.matches("sendrecv|recvonly");
            boolean recv = !rejected && remoteDirection.matches("sendrecv|sendonly");
            media(sdp, kind, rejected ? 0 : 9, direction(send, recv));
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        // This stub takes any description without checking it, while the real library reports a
        // malformed one through onSetFailure.
        localDescription = sdp;
        post(() -> {
            sdpObserver.onSetSuccess();
            // A PRANSWER set here yields STABLE in this stub, whereas the real library moves to
            // HAVE_LOCAL_PRANSWER.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            if (candidate == null) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0";
                List<String> sections = sections(sdp.description);
                observer.onIceCandidate(new IceCandidate(sections.isEmpty() ? "" : kind(sections.get(0)), 0, candidate));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            post(() -> sdpObserver.onSetFailure("Invalid SDP"));
            return;
        }
        remoteDescription = sdp;
        post(() -> {
            sdpObserver.onSetSuccess();
            // A remote PRANSWER gives STABLE in this stub, where the real library moves to
            // HAVE_REMOTE_PRANSWER.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            List<String> sections = sections(sdp.description);
            if (connected || sections.isEmpty()) return;
            connected = true;
            MediaStream remote = new MediaStream("remote-" + sessionId);
            for (String section : sections) {
                if (!direction(section).matches("sendrecv|sendonly") || port(section) == 0) continue;
                if (kind(section).equals("audio")) remote.addTrack(new AudioTrack("remote-audio"));
                else remote.addTrack(new VideoTrack("remote-video", 640, 480));
            }
            observer.onAddStream(remote);
            // ICE is reported CHECKING and then CONNECTED at once, with no connectivity check,
            // whereas the real library reports CONNECTED only after its checks succeed.
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    /** The local description, with the gathered candidate in each m-line once there is one. */
    public SessionDescription getLocalDescription() {
        SessionDescription local = localDescription;
        if (local == null || candidate == null) return local;
        String withCandidates = local.description.replaceAll("(a=(sendrecv|sendonly|recvonly|inactive)\r\n)", "$1a=" + candidate + "\r\n");
        return new SessionDescription(local.type, withCandidates);
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void dispose() {
        disposed = true;
        localStreams.clear();
    }

    boolean sendsAudio() {
        if (localDescription == null || remoteDescription == null) return false;
        for (String section : sections(localDescription.description)) {
            if (kind(section).equals("audio") && direction(section).matches("sendrecv|sendonly")) return true;
        }
        return false;
    }

    private void post(Runnable r) {
        PeerConnectionFactory.post(() -> {
            if (!disposed) r.run();
        });
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) return true;
        }
        return false;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void media(StringBuilder sdp, String kind, int port, String direction) {
        boolean audio = kind.equals("audio");
        sdp.append("m=").append(kind).append(' ').append(port).append(" UDP/TLS/RTP/SAVPF ")
                .append(audio ? "111 126" : "100").append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(kind).append("\r\n")
                .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=rtpmap:126 telephone-event/8000\r\n" : "a=rtpmap:100 VP8/90000\r\n")
                .append("a=").append(direction).append("\r\n");
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    /** The m-line sections of an SDP, each from its m= line to the next. */
    static List<String> sections(String sdp) {
        List<String> sections = new ArrayList<String>();
        for (String part : sdp.split("(?m)^(?=m=)")) {
            if (part.startsWith("m=")) sections.add(part);
        }
        return sections;
    }

    private static String kind(String section) {
        return section.substring(2, section.indexOf(' '));
    }

    private static int port(String section) {
        return Integer.parseInt(section.split(" ")[1]);
    }

    private static String direction(String section) {
        for (String line : section.split("\r?\n")) {
            if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) return line.substring(2);
        }
        return "sendrecv";
    }
}
