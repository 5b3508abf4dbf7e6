/*
 * Gathers a name and password once, at construction, through a callback handler, then builds the
 * single PLAIN message from them on the first evaluateChallenge call. The constructor fails early
 * with SaslException if the handler errs or leaves either value null, so evaluateChallenge can
 * rely on both being set. After that one call the exchange counts as complete, and a second call
 * throws.
 */
package org.apache.qpid.management.common.sasl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.harmony.javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

/**
 * Single-step PLAIN SASL client (RFC 4616): the initial response is
 * authorizationId NUL username NUL password, in UTF-8.
 */
public class PlainSaslClient implements SaslClient
{

    /**
     * Set by the first evaluateChallenge; the only state that changes after construction.
     */
    private boolean completed = false;
    private final String authorizationId;
    private final String username;
    private final char[] password;

    /**
     * @param authorizationId the identity to act as, or null for the authenticated user itself
     * @param cbh the handler that gives the name and the password
     * @throws SaslException if the handler cannot give both
     */
    public PlainSaslClient(String authorizationId, CallbackHandler cbh) throws SaslException
    {
        this.authorizationId = authorizationId;
        NameCallback ncb = new NameCallback("PLAIN authentication id: ");
        PasswordCallback pcb = new PasswordCallback("PLAIN password: ", false);
        try
        {
            // Both callbacks go in one handle call, so the handler fills in the name and the
            // password together.
            cbh.handle(new Callback[]{ncb, pcb});
        }
        catch (IOException e)
        {
            throw new SaslException("Cannot get user name and password", e);
        }
        catch (UnsupportedCallbackException e)
        {
            throw new SaslException("Cannot get user name and password", e);
        }
        this.username = ncb.getName();
        this.password = pcb.getPassword();
        // Checked here rather than at send time, so a handler that ignores either callback fails
        // construction.
        if (username == null || password == null)
        {
            throw new SaslException("PLAIN: user name and password are required");
        }
    }

    public byte[] evaluateChallenge(byte[] challenge) throws SaslException
    {
        if (completed)
        {
            throw new IllegalStateException("PLAIN: authentication already completed");
        }
        // Marked before the bytes are built; the challenge argument itself is never read.
        completed = true;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null authorizationId leaves the first field empty: user "bob" with password "pw" gives
        // 0,'b','o','b',0,'p','w', seven bytes.
        if (authorizationId != null)
        {
            out.writeBytes(authorizationId.getBytes(StandardCharsets.UTF_8));
        }
        out.write(0);
        out.writeBytes(username.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.writeBytes(new String(password).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public String getMechanismName()
    {
        return "PLAIN";
    }

    public boolean hasInitialResponse()
    {
        return true;
    }

    public boolean isComplete()
    {
        return completed;
    }
}
