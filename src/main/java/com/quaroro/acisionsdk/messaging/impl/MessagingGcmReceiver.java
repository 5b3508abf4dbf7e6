/*
 * Forwards each received broadcast Intent to MessagingGcmService in this app's package.
 * startWakefulService holds a wake lock until the service calls completeWakefulIntent on the same
 * Intent.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MessagingGcmReceiver extends WakefulBroadcastReceiver {
	
	private static final String TAG = "ASDK-MessagingGcmRx";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive " + intent.getAction() + ":" + intent.getDataString());
        // Setting the component on the incoming Intent keeps its action, data and extras while
        // retargeting it at the service.
        ComponentName comp = new 
                ComponentName(context.getPackageName(),
                    MessagingGcmService.class.getName());
            startWakefulService(context, intent.setComponent(comp));
            // Reports success back to the sender when the broadcast is ordered.
            setResultCode(Activity.RESULT_OK);
    }
}
