package com.quaroro.acisionsdk.impl;

/**
 * Interface used for a component to notify its parent that it is either connected
 * or has failed to connect.
 */
public interface InterfaceCallbacks {
	
	/**
	 * Called once the component is connected and usable.
	 */
	public void onReady();
	
	/**
	 * Called when connecting or authenticating fails.
	 */
	public void onError();
	
}
