package com.quaroro.acisionsdk.impl;

/**
 * Interface used for a component to notify its parent that it is either connected
 * or has failed to connect.
 */
public interface NetworkInterfaceCallbacks extends InterfaceCallbacks {
	
	/**
	 * Fired each time WAMP authentication succeeds while ready was false.
	 */
	public void onWampConnected();
	
	/**
	 * Fired only when the connection closes after having become ready.
	 */
	public void onWampDisconnected();
	
}
