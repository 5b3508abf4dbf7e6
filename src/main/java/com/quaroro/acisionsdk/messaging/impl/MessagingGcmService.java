/*
 * Handles Intents forwarded by MessagingGcmReceiver on IntentService's worker thread, one at a
 * time. It asks GoogleCloudMessaging for the message type and logs send-error and deleted notices.
 * For ordinary messages it logs the extras and rebroadcasts them within the process under the
 * action GCM_MESSAGE_RECEIVED via LocalBroadcastManager. It then calls completeWakefulIntent to
 * release the receiver's wake lock.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MessagingGcmService extends IntentService {

	private static final String TAG = "ASDK-MessagingGcmSvc";
	
	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public MessagingGcmService() {
        // IntentService uses this name for its worker thread.
        super("MessagingGcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Log.i(TAG,"onHandleIntent " + intent.getAction() + ":" + intent.getDataString());
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
        Log.i(TAG,"messageType = " + messageType);

        // An empty Bundle skips all the type checks, but the wake lock is still released
        // afterwards.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; unknown message types are ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // For ordinary messages the extras go to the log twice, once through
                // sendNotification and once directly.
                sendNotification("Received: " + extras.toString());
                Log.i(TAG,"Received: " + extras.toString());
                
                // Send via local broadcast
                Intent messageReceivedIntent = new Intent("GCM_MESSAGE_RECEIVED");
                // The whole extras Bundle is copied, so local receivers see the same keys the
                // incoming message carried.
                messageReceivedIntent.putExtras(extras);
                // Local broadcasts stay inside this process; a consumer must register with
                // LocalBroadcastManager for "GCM_MESSAGE_RECEIVED" to see them.
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageReceivedIntent);
                

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MessagingGcmReceiver.completeWakefulIntent(intent);
    }

    // Logs the message.
    private void sendNotification(String msg) {
    	
    	// Despite the method's name, it only writes msg to the log at info level; no notification
    	// is posted.
    	Log.i(TAG,"Received message " + msg);
    }
}
