package com.quaroro.acisionsdk.impl;

import com.quaroro.acisionsdk.QuaroroSdk;

import org.json.JSONObject;

/**
 * Interface used to notify child classes about significant SDK events 
 */
public interface QuaroroSdkInterface {
	
	/* Intent action for onMessageReceived */
	public static final String ACTION_RECV = "GCM_MESSAGE_RECEIVED";

	/**
	 * Indicates whether the interface implementation is ready
	 * @return boolean
	 */
	public boolean isReady();
	
	/**
	 * Used to disconnect the interface
	 */
	public void disconnect();
	
	/**
	 * Used to update the credentials used by this interface
	 * @param config JSONObject
	 */
	public void updateCredentials(JSONObject config);
	
	/**
	 * Used to notify an interface implementation of a network status change event
	 * @param status {@link QuaroroSdk.NetworkStatus NetworkStatus}
	 * @return Boolean - whether the event should be processed further. false will be returned if the
	 * update means that processing in the QuaroroSdkService may stop such as if the device is offline 
	 * or the app wants us to disconnect when the app is in the background
	 */
	public boolean networkStatusChange(QuaroroSdk.NetworkStatus status);
	
	/**
	 * Used to notify an interface implementation that the app has been moved to the background
	 * @return Boolean - whether the event should be processed further. false will be returned if the
	 * update means that processing in the QuaroroSdkService may stop such as if the device is offline 
	 * or the app wants us to disconnect when the app is in the background
	 */
	public boolean applicationWentBackground();
	
	/**
	 * Used to notify an interface implementation that the app has been moved to the foreground
	 */
	public void applicationWentForeground();
	
}
