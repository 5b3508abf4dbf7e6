/*
 * Base listener whose methods do nothing by default, so a subclass overrides only the events it
 * cares about; every method receives the QuaroroSdk instance that raised the event.
 */
package com.quaroro.acisionsdk;

import android.os.Bundle;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;

public class QuaroroSdkCallbacks {
    public void onAuthenticationFailure(QuaroroSdk object, AuthenticationFailureData channel)
    {

    }

    public void onNoUsableInternet(QuaroroSdk object)
    {

    }

    public void onConnected(QuaroroSdk object)
    {

    }

    public void onDisconnected(QuaroroSdk object)
    {

    }

    public void onNetworkStatusChange(QuaroroSdk object, QuaroroSdk.NetworkStatus newStatus)
    {

    }

    public boolean onNotification(QuaroroSdk object, Bundle data)
    {
        // By default every notification bundle is answered with true; override to return false.
        return true;
    }

}
