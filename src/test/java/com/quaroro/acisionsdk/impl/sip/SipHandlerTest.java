/*
 * Tests the static SDP helpers of SipHandler. Before each test the native interface version is
 * checked and WebsocketHandler is initialised with a Robolectric activity; after each test it is
 * closed. OFFER is a minimal two-media SDP in which audio is marked sendrecv and video has no
 * direction line.
 */
package com.quaroro.acisionsdk.impl.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaroro.acisionsdk.impl.NDK;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipHandlerTest {

    /**
     * Every line ends with CRLF, as SDP requires, so the expected text can be built with plain
     * string replacements.
     */
    private static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\n";

    @Before
    public void start() {
        NDK.checkInterfaceVersion();
        assertTrue(WebsocketHandler.initialise(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @After
    public void stop() {
        WebsocketHandler.close();
    }

    @Test
    public void eachMediumGetsTheDirectionOfTheLocalWishes() {
        // With the flags true, false, false, true the audio a=sendrecv line is dropped, a=sendonly
        // is inserted right after the audio m-line, and a=recvonly right after the video m-line;
        // everything else stays byte for byte.
        String sdp = SipHandler.sdpModifyStreamConfig(OFFER, true, false, false, true);
        assertEquals(OFFER.replace("a=sendrecv\r\n", "").replace("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n", "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\n")
                .replace("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n", "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=recvonly\r\n"), sdp);
        // With false, false, true, true the video section gets a=inactive directly after its
        // m-line.
        assertTrue(SipHandler.sdpModifyStreamConfig(OFFER, false, false, true, true).contains("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=inactive\r\n"));
    }

    @Test
    public void aMissingDescriptionHasNoMedia() {
        WebrtcStreamConfiguration config = new WebrtcStreamConfiguration();
        // A description handle of 0 leaves all four media flags false.
        SipHandler.sdpStreamConfig(0, config);
        assertFalse(config.getAudioIn() || config.getAudioOut() || config.getVideoIn() || config.getVideoOut());
    }
}
