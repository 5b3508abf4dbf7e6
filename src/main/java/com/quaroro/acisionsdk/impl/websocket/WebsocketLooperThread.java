/*
 * Runs a Looper on its own thread with a Handler bound to it whose handleMessage ignores every
 * message; getHandler() returns null until run has assigned mHandler.
 */
package com.quaroro.acisionsdk.impl.websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class WebsocketLooperThread extends Thread {

	private static final String TAG = "com.quaroro.acisionsdk.WebsocketLooperThread";

	public Handler mHandler;

	@Override
	public void run() {

		Log.d(TAG, "Starting websocket looper thread");

		try {
			Looper.prepare();

			mHandler = new Handler() {
				public void handleMessage(Message msg) {
				}
			};

			// Notify only after mHandler is set, so a waiter woken here finds it ready; loop()
			// then blocks until the looper quits.
			synchronized (this) {
				this.notify();
			}

			Looper.loop();
		} catch (Exception e) {
			Log.e(TAG, "Problem creating websocket looper thread.", e);
			e.printStackTrace();
		}

		Log.d(TAG, "Finished websocket looper thread");
	}

	public Handler getHandler() {
		return mHandler;
	}
}
