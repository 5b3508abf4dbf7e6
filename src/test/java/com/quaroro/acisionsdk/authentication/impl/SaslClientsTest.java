/*
 * Unit tests for three SASL clients: the PLAIN client, the anonymous client and the XQuaroroOAuth
 * client. Each test drives a client through evaluateChallenge, checks the exact response bytes and
 * the completion state, and then checks that a completed client refuses any further challenge.
 * SaslCallbackHandler supplies the name and password to the first two clients.
 */
package com.quaroro.acisionsdk.authentication.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.qpid.management.common.sasl.PlainSaslClient;
import org.junit.Test;

public class SaslClientsTest {

    /**
     * Passes only when the client throws IllegalStateException. A normal return fails the test,
     * and a SaslException propagates out of the test method.
     */
    private static void assertRefusesSecondResponse(SaslClient client) throws SaslException {
        try {
            client.evaluateChallenge(new byte[]{1});
            fail("a completed exchange must refuse another challenge");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void plainSendsNulSeparatedNameAndPasswordOnce() throws Exception {
        // The non-ASCII password tests the UTF-8 encoding. The expected bytes are NUL, the name,
        // NUL, then the password.
        SaslClient client = new PlainSaslClient(null, new SaslCallbackHandler("alice", "pässword"));
        assertEquals("PLAIN", client.getMechanismName());
        assertTrue(client.hasInitialResponse());
        assertFalse(client.isComplete());
        assertArrayEquals("\0alice\0pässword".getBytes(StandardCharsets.UTF_8), client.evaluateChallenge(new byte[0]));
        assertTrue(client.isComplete());
        assertRefusesSecondResponse(client);
    }

    @Test(expected = SaslException.class)
    public void plainRefusesAMissingPassword() throws Exception {
        // The exception is expected from the constructor itself, before any challenge is
        // evaluated.
        new PlainSaslClient(null, new SaslCallbackHandler("alice", null));
    }

    @Test
    public void anonymousSendsItsTraceOrNothing() throws Exception {
        SaslClient client = new AnonymousSaslClient(new SaslCallbackHandler(null, null));
        // A handler without a name gives an empty response to a null challenge, and the exchange
        // is complete after that single step.
        assertEquals(0, client.evaluateChallenge(null).length);
        assertTrue(client.isComplete());
        assertRefusesSecondResponse(client);
        // A fresh client with a name returns exactly that string as UTF-8 bytes.
        assertArrayEquals("trace".getBytes(StandardCharsets.UTF_8),
                new AnonymousSaslClient(new SaslCallbackHandler("trace", null)).evaluateChallenge(null));
    }

    @Test
    public void theHandlerAnswersAStandardNameCallback() throws Exception {
        NameCallback name = new NameCallback("name: ");
        new SaslCallbackHandler("alice", "pw").handle(new Callback[]{name});
        assertEquals("alice", name.getName());
    }

    @Test
    public void oauthPassesCredentialsThenOneChallenge() throws Exception {
        SaslClient client = new XQuaroroOAuthSaslClient();
        byte[] credentials = "{\"username\":\"alice\",\"authCode\":\"c\"}".getBytes(StandardCharsets.UTF_8);
        byte[] challenge = "{\"immediateUrl\":\"http://127.0.0.1/\"}".getBytes(StandardCharsets.UTF_8);
        assertTrue(client.hasInitialResponse());
        // The first evaluation returns the credentials unchanged and leaves the exchange open. The
        // second returns the server's challenge bytes unchanged and completes it.
        assertArrayEquals(credentials, client.evaluateChallenge(credentials));
        assertFalse(client.isComplete());
        assertArrayEquals(challenge, client.evaluateChallenge(challenge));
        assertTrue(client.isComplete());
        assertRefusesSecondResponse(client);
    }

    @Test(expected = SaslException.class)
    public void oauthRefusesEmptyCredentials() throws Exception {
        // An empty array as the first input must raise a SaslException.
        new XQuaroroOAuthSaslClient().evaluateChallenge(new byte[0]);
    }
}
