/*
 * SASL ANONYMOUS client: at construction it asks the CallbackHandler for a trace string through a
 * NameCallback and keeps it. The first evaluateChallenge call returns that string as UTF-8, or an
 * empty array when the handler left it null, and ignores the challenge bytes. A second call
 * throws, so the exchange is a single step. No security layer is offered, so wrap and unwrap
 * always throw, and getNegotiatedProperty works only after completion.
 */
package com.quaroro.acisionsdk.authentication.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.harmony.javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

public class AnonymousSaslClient implements SaslClient
{

    private CallbackHandler cbh;
    /**
     * Set by the first evaluateChallenge call and never cleared, so each instance authenticates
     * only once.
     */
    private boolean completed = false;
    private String trace;

    /**
     * Constructs an AnonymousClient instance.
     *
     * @param cbh CallbackHandler
     *            the callback handler through which the SASL provider gets
     *            the trace info sent as the initial response.
     * @throws SaslException if the trace info cannot be obtained
     */
    public AnonymousSaslClient(CallbackHandler cbh) throws SaslException
    {
        this.cbh = cbh;
        // The callback runs during construction, so the trace is fixed for the client's lifetime
        // and a handler failure surfaces from the constructor.
        Object[] userInfo = getUserInfo();
        this.trace = (String)userInfo[0];
    }

    public byte[] evaluateChallenge(byte[] challenge) throws SaslException
    {

        if (completed)
        {
            throw new IllegalStateException("ANONYMOUS: authentication already completed");
        }
        // The flag is set before encoding, so even if the UTF-8 lookup fails, a retry throws
        // IllegalStateException instead of sending again.
        completed = true;

        try
        {
            // For example, trace "guest" yields a 5-byte response, while a null trace yields a
            // zero-length one.
            return trace == null ? new byte[0] : trace.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SaslException("ANONYMOUS: Cannot get UTF-8 encoding of ids", e);
        }
    }

    public String getMechanismName()
    {
        return "ANONYMOUS";
    }

    public boolean hasInitialResponse()
    {
        // True because the response needs no server data, so a caller can send evaluateChallenge's
        // result with its initial request.
        return true;
    }

    public boolean isComplete()
    {
        return completed;
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException
    {
        // Throws in every state; only the message says whether authentication has finished.
        if (completed)
        {
            throw new IllegalStateException("ANONYMOUS: this mechanism supports neither integrity nor privacy");
        }
        else
        {
            throw new IllegalStateException("ANONYMOUS: authentication not completed");
        }
    }

    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException
    {
        if (completed)
        {
            throw new IllegalStateException("ANONYMOUS: this mechanism supports neither integrity nor privacy");
        }
        else
        {
            throw new IllegalStateException("ANONYMOUS: authentication not completed");
        }
    }

    public Object getNegotiatedProperty(String propName)
    {
        if (completed)
        {
            // Only the QOP property has a value, "auth", meaning authentication alone; any other
            // name gives null, and a null propName throws NullPointerException.
            return propName.equals("javax.security.sasl.qop") ? "auth" : null;
        }
        else
        {
            throw new IllegalStateException("ANONYMOUS: authentication not completed");
        }
    }

    /**
     * Disposes of any resources used.
     */
    public void dispose() throws SaslException
    {
    }

    private Object[] getUserInfo() throws SaslException
    {
        try
        {
            String traceMsg = "ANONYMOUS trace info (email or other text): ";
            NameCallback ncb = new NameCallback(traceMsg);
            // The handler must fill in the NameCallback; a handler that rejects it with
            // UnsupportedCallbackException or fails with IOException ends in a SaslException.
            cbh.handle(new Callback[]{ncb});
            String trace = ncb.getName();
            // Wrapped in an array whose element 0 the constructor casts to String.
            return new Object[]{trace};
        } catch (IOException e)
        {
            throw new SaslException("Cannot get trace info", e);
        } catch (UnsupportedCallbackException e)
        {
            throw new SaslException("Cannot get trace info", e);
        }
    }
}
