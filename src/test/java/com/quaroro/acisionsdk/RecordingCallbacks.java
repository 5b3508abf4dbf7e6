/*
 * Records SDK callbacks for tests to assert on: each lifecycle callback appends its name to
 * events, while the failure data and the latest network status are kept in fields.
 */
package com.quaroro.acisionsdk;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** QuaroroSdkCallbacks that write down what reaches them, in order; network status changes apart. */
public class RecordingCallbacks extends QuaroroSdkCallbacks {
    /**
     * Copy-on-write because callbacks may arrive on other threads while the test thread reads the
     * list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile AuthenticationFailureData failure;
    public volatile QuaroroSdk.NetworkStatus status;

    @Override public void onAuthenticationFailure(QuaroroSdk sdk, AuthenticationFailureData data) {
        failure = data;
        events.add("authenticationFailure");
    }

    @Override public void onNoUsableInternet(QuaroroSdk sdk) {
        events.add("noUsableInternet");
    }

    @Override public void onConnected(QuaroroSdk sdk) {
        events.add("connected");
    }

    @Override public void onDisconnected(QuaroroSdk sdk) {
        events.add("disconnected");
    }

    @Override public void onNetworkStatusChange(QuaroroSdk sdk, QuaroroSdk.NetworkStatus newStatus) {
        // Kept out of events so network broadcasts cannot disturb the event order that tests
        // compare.
        status = newStatus;
    }
}
