/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not served here):
 * Play services report themselves available, so no error is ever recoverable or shown.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int status) {
        return false;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
