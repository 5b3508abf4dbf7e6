package com.quaroro.acisionsdk.impl;

public abstract class NetworkCallbacks {
	
	/**
	 * The location header from the REST response, or null if none present.
	 */
	protected String location = null;
	
	public abstract void onSendSuccess(Object data);
	
	public abstract void onSendError(String error, String reason);
	
	/**
	 * Called just before onSendSuccess on REST responses only. WAMP results leave location
	 * unchanged.
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	
}
