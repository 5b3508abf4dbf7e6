/*
 * Stand-in for the Android WebRTC Java API's DtmfSender (its native library runs only on Android).
 * Tones are played out one by one, each reported through onToneChange after its duration and gap,
 * and then "" once the queue is empty.
 */
package org.webrtc;

public class DtmfSender {
    public interface Observer {
        void onToneChange(String tone);
    }

    private final PeerConnection connection;
    private final AudioTrack track;
    private Observer observer;

    DtmfSender(PeerConnection connection, AudioTrack track) {
        this.connection = connection;
        this.track = track;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /** DTMF goes out only once both descriptions are set and the remote side takes audio. */
    public boolean canInsertDtmf() {
        return connection.sendsAudio() && track.enabled();
    }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || duration < 40 || duration > 6000 || interToneGap < 30) return false;
        long at = 0;
        for (char tone : tones.toCharArray()) {
            final String t = String.valueOf(tone);
            PeerConnectionFactory.postDelayed(() -> tell(t), at);
            at += duration + interToneGap;
        }
        PeerConnectionFactory.postDelayed(() -> tell(""), at);
        return true;
    }

    private void tell(String tone) {
        Observer o = observer;
        if (o != null) o.onToneChange(tone);
    }

    public void dispose() {
        observer = null;
    }
}
