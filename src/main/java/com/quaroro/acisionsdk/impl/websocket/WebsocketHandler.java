package com.quaroro.acisionsdk.impl.websocket;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static bridge to the native websocket layer. Every native call is made on the single jniExecutor
 * thread, which also runs serviceNDK every 5 ms. Owner callbacks are posted to the Activity's UI
 * thread.
 */
public class WebsocketHandler {

    private static final String TAG = "ASDK-WebsocketHandler";

    /**
     * 7*24*60*60*1000 = 604,800,000 ms. This fits in an int, so the int arithmetic does not
     * overflow.
     */
    private static final long MAX_CERTIFICATES_FILE_AGE = 7 * 24 * 60 * 60 * 1000;  //default week

    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    private static Activity activity;
    private static ScheduledExecutorService jniExecutor;

    /**
     * Keyed by native client ID. 0 is never stored because it means the connect failed.
     */
    static Map<Long, WebsocketClient> clients = Collections.synchronizedMap(new HashMap<Long, WebsocketClient>());

    private static volatile boolean closed = false;  //indicates whether WebSockets is closed


    // Access to the executor for anyone outside of this class that wants it
    public static ExecutorService getExecutor() {
        // Null until initialise() has run.
        return jniExecutor;
    }

    public static boolean initialise(final Activity activity_in) {
        Log.d(TAG, String.format("Initialising websocket"));
        activity = activity_in;

        // A fresh executor is made after close(), because close() shuts the old one down.
        if (jniExecutor == null || jniExecutor.isShutdown()) {
            jniExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        boolean result = false;
        try {
            // Blocks the caller until native initialisation finishes on the executor thread.
            // Returns false if it fails or throws.
            result = jniExecutor.submit(new Callable<Boolean>(){
                @Override
                public Boolean call() {

                    Context ctx = activity.getApplicationContext();

                    // This may be null when the certificate file could not be written. It is
                    // passed on unchanged.
                    String certsFile = createRootCertificates(ctx);

                    // Initialise the NDK WebSocket implementation
                    if (!initialiseNDK(certsFile)) {
                        return false;
                    }

                    // Run a task executor to service the NDK
                    jniExecutor.scheduleAtFixedRate(new Runnable(){
                        @Override
                        public void run() {
                            serviceNDK(0);
                        }
                    }, 0, 5, TimeUnit.MILLISECONDS);

                    return true;
                }
            }).get();
        } catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
            Log.e(TAG, String.format("Exception during initialise"), e);
        }

        Log.d(TAG, String.format("Initialised websocket: %b", result));

        return result;
    }

    public static void close() {
        Log.d(TAG, String.format("Closing websocket"));

        // Blocks until the native side is closed. After this, tasks are rejected, so the calls
        // below log and return instead.
        try {
            jniExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    closed = true;
                    // Close the NDK WebSocket implementation
                    closeNDK();

                    // Kill the NDK servicing
                    jniExecutor.shutdownNow();
                }
            }).get();
        } catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
            Log.w(TAG, String.format("Exception during close"), e);
        }

        Log.d(TAG, String.format("Closed websocket"));
    }

    public static long clientConnect(final String address, final int port, final int ssl, final String path, final String host, final String origin, final String protocol, WebsocketCallbacks callbacks) {

        long tempClientID = 0;
        try {
            // Blocks the caller until the native connect returns. A returned 0 means nothing was
            // registered. The client is registered on the executor thread, before the service
            // loop can report its establishment.
            ClientConnectSynchronised connect = new ClientConnectSynchronised(address, port, ssl, path, host, origin, protocol, callbacks);
            jniExecutor.submit(connect).get();
            tempClientID = connect.tempClientID;
        } catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
            Log.e(TAG, "Exception during clientConnect", e);
        }

        return tempClientID;
    }

    public static void clientDisconnect(final long clientID) {
        try {
            // Asynchronous: this returns before the client is removed. Once it is removed,
            // onClientClosed and onClientError find nothing, so the owner gets no close callback.
            jniExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    // Try and get the client
                    WebsocketClient client = clients.remove(clientID);
                    // The client is unknown or already removed, so there is nothing to send or
                    // close.
                    if (client == null) {
                        return;
                    }

                    // We've removed it from our client list, so request a write so we get onClientWriteable
                    clientRequestWriteNDK(clientID);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during clientDisconnect", e);
        }
    }

    /**
     * Queue a message for sending to the given client.
     *
     * @param clientID ID of client to send the message to
     * @param message Data to transmit
     * @return True if the send was queued, false if we couldn't find the clientID or the handler
     *         is closed
     */
    public static boolean clientSend(final long clientID, final String message) {

        // Check that we have an entry
        final WebsocketClient client = clients.get(clientID);
        // The client is checked here and again inside the task, because it can be removed in
        // between.
        if (client == null) {
            return false;
        }

        try {
            jniExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    // Try and get the client
                    WebsocketClient client = clients.get(clientID);
                    if (client == null) {
                        return;
                    }

                    // Add it to the client's outgoing queue
                    client.send(message);

                    // Request a write so we get onClientWriteable
                    clientRequestWriteNDK(clientID);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception during clientSend", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the device CA store as PEM text to app-private storage and returns its path, or null
     * on any failure. The file is rebuilt only when missing or older than
     * MAX_CERTIFICATES_FILE_AGE.
     */
    protected static String createRootCertificates(Context ctx)
    {
        final String filename = "RootCerts.catemp";
        final String finalFilename = "RootCerts.ca";

        //Only do this if the file doesn't exist OR if it was last modified
        //more than MAX_CERTIFICATES_FILE_AGE (default one week) ago
        File finalFile = ctx.getFileStreamPath(finalFilename);

        long age = 0;
        boolean exists = finalFile.exists();
        if(exists) {
            Date d = new Date();
            age = d.getTime() - finalFile.lastModified();
            Log.d(TAG, "Certificates file age: " + age);
        }

        // For example, a file modified 8 days ago has an age of 691,200,000 ms, which is more than
        // 604,800,000, so it is rebuilt.
        if(!exists || age > MAX_CERTIFICATES_FILE_AGE)
        {
            Log.d(TAG, "Generating certificates file.");
            try {
                // The file is written under a temporary name and renamed afterwards, so the final
                // name only ever sees a finished file.
                FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                // AndroidCAStore is loaded with no stream and no password.
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    // Convert to PEM format
                    String certStr = convertToPem(cert);
                    // Append
                    fos.write(certStr.getBytes());
                }

                fos.close();

                // Move the temporary file into place
                File temp = ctx.getFileStreamPath(filename);
                temp.renameTo(finalFile);
                Log.d(TAG, "Certificate Filename: " + ctx.getFileStreamPath(finalFilename).getAbsolutePath());

            } catch (Exception e) {
                Log.d(TAG, "Got an exception creating certificates", e);
                return null;
            }
        }

        return ctx.getFileStreamPath(finalFilename).getAbsolutePath();
    }

    protected static String convertToPem(X509Certificate cert) throws CertificateEncodingException {

        String cert_begin = "-----BEGIN CERTIFICATE-----\n";
        String end_cert = "-----END CERTIFICATE-----\n";
        byte[] derCert = cert.getEncoded();
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the END line
        // starts on its own line.
        String pemCertPre = new String(Base64.encode(derCert, Base64.DEFAULT));
        String pemCert = cert_begin + pemCertPre + end_cert;
        return pemCert;

    }

    public static native boolean initialiseNDK(String certsFile);
    public static native void closeNDK();
    public static native int serviceNDK(int flags);
    public static native long clientConnectNDK(String address, int port, int ssl, String path, String host, String origin, String protocol);
    public static native int clientSendNDK(long clientID, byte[] data, long userData);
    public static native int clientRequestWriteNDK(long clientID);

    /**
     * Called when the client has established a connection.
     * @param clientID ID of the client which is now connected
     * @return 0 on success, -1 if the client is unknown
     */
    private static int onClientEstablished(long clientID) {
        // Try and get the client
        WebsocketClient client = clients.get(clientID);
        // -1 reports an unknown ID back to the native side.
        if (client == null) {
            return -1;
        }

        // Call the callback on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Try and get the client
                WebsocketClient client = clients.get(clientID);
                if (client == null) {
                    return;
                }

                client.callbacks.onEstablished();
            }
        });
        return 0;
    }

    private static int onClientError(long clientID) {
        Log.d(TAG, "Got an onClientError");

        // Removing the client here means a later close for the same ID finds nothing. The owner
        // gets error or close, never both.
        final WebsocketClient client = clients.remove(clientID);

        if (client == null) {
            // An unknown ID returns 0 here, unlike the -1 returned in the receive and write paths.
            return 0;
        }

        // Call the callback on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the captured client, since it was already removed from clients.
                client.callbacks.onError();
            }
        });

        return 0;
    }

    private static int onClientClosed(long clientID) {
        Log.d(TAG, "Got an onClientClosed");

        final WebsocketClient client = clients.remove(clientID);

        // If we've just called clientDisconnect, we won't have a client reference any more
        if (client == null) {
            return 0;
        }

        // Call the callback on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                client.callbacks.onClosed();
            }
        });

        return 0;
    }

    /**
     * Called when we can now write to the client socket.
     * @param clientID ID of client which can be written to
     * @param userData User data passed on with the send
     * @return 0 on success, -1 if the client is unknown
     */
    private static int onClientWriteable(long clientID, long userData) {
        // Try and get the client
        WebsocketClient client = clients.get(clientID);
        if (client == null) {
            return -1;
        }

        // Sends one message per writable notification. For example, 3 queued messages take 3
        // notifications, each one requesting the next.
        String message = client.sendRemoveFromFront();
        if (message != null) {
            Log.v(TAG, String.format("=== Websocket Tx ===\n%s\n======", message));
            clientSendNDK(clientID, message.getBytes(CHARSET_UTF8), userData);
        }

        if (client.sendQueueSize() > 0) {
            Log.v(TAG, "More messages to send");
            clientRequestWriteNDK(clientID);
        }
        return 0;
    }

    /**
     * Called when we receive data from the client socket.
     * @param buffer Data received.
     * @param clientID ID of client which has received the data.
     * @param remaining Number of bytes of data remaining for the current transfer.
     * @return 0 on success, -1 if the client is unknown
     */
    private static int onClientReceive(byte[] buffer, long clientID, int remaining) {
        Log.d(TAG, String.format("Received %d remaining %d bytes for client ID %d", buffer.length, remaining, clientID));

        final WebsocketClient client = clients.get(clientID);
        if (client == null) {
            Log.e(TAG, "Unknown client");
            return -1;
        }

        // Append the data to our partially received data
        client.receiveAdd(buffer);

        // remaining == 0 marks the last chunk. Earlier chunks only accumulate.
        if (remaining == 0) {

            // Decoded before posting, so clearing the buffer below does not affect the posted
            // message.
            final String messageComplete = client.receiveGet();
            Log.v(TAG, String.format("=== Websocket Rx ===\n%s\n======", messageComplete));

            // Call the callback on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Try and get the client
                    WebsocketClient client = clients.get(clientID);
                    if (client == null) {
                        return;
                    }
                    client.callbacks.onReceived(messageComplete);
                }
            });

            client.receiveClear();
        }

        return 0;
    }

    /**
     * Null until initialise() has run.
     */
    public static Activity getActivity() {
        return activity;
    }

}
