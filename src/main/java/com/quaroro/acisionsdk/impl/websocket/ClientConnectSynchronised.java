/*
 * Performs the native connect with the stored settings, registers a WebsocketClient in the shared
 * clients map when the returned id is nonzero, then wakes a thread waiting on this instance, which
 * can read tempClientID afterwards.
 */
package com.quaroro.acisionsdk.impl.websocket;

//This class runs the native connect call and notifies the waiting thread once it has finished
class ClientConnectSynchronised implements Runnable {
	private String address;
	private int port;
	private int ssl;
	private String path;
	private String host;
	private String origin;
	private String protocol;
	private WebsocketCallbacks callbacks;
	
	long tempClientID;
	
	public ClientConnectSynchronised(String address, int port, int ssl,
			String path, String host, String origin, String protocol,
			WebsocketCallbacks callbacks) {
		this.address = address;
		this.port = port;
		this.ssl = ssl;
		this.path = path;
		this.host = host;
		this.origin = origin;
		this.protocol = protocol;
		this.callbacks = callbacks;
	}

	@Override
	public void run() {
		tempClientID = WebsocketHandler.clientConnectNDK(address,
				port, ssl, path, host, origin, protocol);

		// A zero id means no connection was made, so nothing is registered and tempClientID stays
		// 0 for the waiter.
		if (tempClientID != 0) {
			WebsocketHandler.clients.put(tempClientID, new WebsocketClient(
					tempClientID, callbacks));
		}

		
		synchronized (this) {
			this.notify();
		}
	}
}
