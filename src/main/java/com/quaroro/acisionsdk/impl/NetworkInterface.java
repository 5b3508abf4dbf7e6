package com.quaroro.acisionsdk.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.websocket.WampCallCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampConnectionCallbacks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkInterface implements QuaroroSdkInterface {

	/** Log tag */
	private static final String TAG = "ASDK-NetworkInterface";
	
	/** Interface callbacks */
	private NetworkInterfaceCallbacks callbacks;
	
	/**
	 * Internet connection status
	 */
	private QuaroroSdk.NetworkStatus networkStatus;
	private boolean allowMobileData;
	
	/**
	 * Extensible connection. Setting to false can disable the entire SDK and set to true 
	 * will connect. <b>Do not</b> alter this flag unless you either wish to disable the SDK 
	 * or enable it in situations where it would normally be disabled.
	 */
	public Boolean enabled;

	/**
	 * Add-on to the connection status. Requires the SDK to connect to obtain
	 * a list of services endpoints. The device must also be online and must permit mobile 
	 * data if trying connect on this network type before connecting is automatically 
	 * attempted. Reconnections and network status changes are also monitored if set to true. 
	 * <br>
	 * If set to false then you will need to <code>connect</code> the SDK after using 
	 * <code>configure</code>.
	 */
	public Boolean persistent = false;
	
	/**
	 * Setting this to true indicates that we should stay connected even when the app is in 
	 * the background. Setting to false means disconnect when the app is in the background.
	 */
	public Boolean persistentInBackground = true;
	
	/** Indicates full connection sequence is complete */
	public Boolean ready;
	
	/** Internal state flags */
	private boolean running;
	private Boolean initialised;
	
	/** Management stream URLs */
	private String restUrl;
	private String wampUrl;
	private String wampBaseUri;
	/**
	 * Called right after every WAMP open, passing the access token, before the connection counts
	 * as ready.
	 */
	private final String wampTokenUri = "http://sdk.quaroro.com/auth/v1.3/setAccessToken";
	
	/** Used to connect to the server */
	private String accessToken;
	
	/** Used to send and receive JSON objects over Websocket */
	private WampConnection wamp;
	
	/** Used to configure the interface. */
	public void configureNetworking(QuaroroSdkConfiguration configuration, JSONObject dict, String wampBaseUri, boolean enabled, Object wsEndpoints, Object restEndpoints, NetworkInterfaceCallbacks callbacks) {
		this.callbacks = callbacks;

		/* Sort out configuration parameters */
		allowMobileData = configuration.getAllowMobileData();
		persistent = configuration.getPersistent();
		persistentInBackground = configuration.getPersistentInBackground();
		
		/* Work out whether we're going to be enabled */
		this.enabled = enabled;
		// Flags are reset before any early return, so every exit leaves a consistent state.
		this.ready = false;
		running = false;
		initialised = false;
		
		/* Work out whether we send/receive JSON over Websocket */
		accessToken = (String) dict.opt("accessToken");
		this.wampBaseUri = wampBaseUri;
	
		/* If we're not enabled then we're done */
		if (!enabled) {
			// ready stays false here, but isReady still returns true because enabled is false.
			Log.d(TAG, "configureNetworking - not enabled");
			return;
		}

		/* Configure the REST interface */
		if(restEndpoints instanceof JSONArray){
			JSONArray endpoints = (JSONArray)restEndpoints;
			int count = endpoints.length();
			// Checked first because nextInt(0) throws IllegalArgumentException.
			if (count == 0) {
				Log.d(TAG, "configureNetworking - REST endpoint array empty");
				this.enabled = false;
				return;
			}
			Random rand = new Random();
			// Picks one endpoint uniformly. With 3 endpoints the index is 0, 1 or 2.
			int rnd = rand.nextInt(count);
			restUrl = (String) endpoints.opt(rnd);
		}
		else
			restUrl = (String)restEndpoints;
		// If REST endpoint is no good then we're not enabled
		if (restUrl == null) {
			Log.d(TAG, "configureNetworking - REST endpoint URL is null");
			this.enabled = false;
			return;
		}
		if (!restUrl.endsWith("/"))
			restUrl += "/";

		/* Configure the persistent interface */
		if (wampBaseUri == null || wsEndpoints == null || !persistent) {
			// Without a WAMP base URI, WS endpoints or persistence, all requests go over REST.
			// This path sets ready and initialised directly and makes no callback.
			Log.d(TAG, "configureNetworking - Ready (REST only)");
			this.ready = true;
			initialised = true;
			return;
		}
		
		// Configure Websocket interface
		if(wsEndpoints instanceof JSONArray){
			JSONArray endpoints = (JSONArray)wsEndpoints;
			int count = endpoints.length();
			if (count == 0) {
				Log.d(TAG, "configureNetworking - WS endpoint array empty");
				this.enabled = false;
				return;
			}
			Random rand = new Random();
			int rnd = rand.nextInt(count);
			wampUrl = (String) endpoints.opt(rnd);
		}
		else
			wampUrl = (String)wsEndpoints;

		/* If WAMP endpoint is no good then we're not enabled */
		if (wampUrl == null) {
			Log.d(TAG, "configureNetworking - WAMP URL is null");
			this.enabled = false;
			return;
		}

		// Becomes true only when token authentication succeeds in updateCredentials.
		ready = false;

		/* Perform WAMP connection if we have a usable connection */
		if (usableInternetConnection()) {
			Log.d(TAG, "configureNetworking - connecting WAMP");
			connectWamp();
		} else {
			/* Configuring is complete, it's just WAMP we can't connect at the moment */
			Log.d(TAG, "configureNetworking - WAMP connection deferred");
			// Configuration is done and the connection is deferred. networkStatusChange or
			// applicationWentForeground connects later.
			ready = true;
			initialised = true;
			callbacks.onReady();
		}
	}
	
	/* package-protected */
	boolean usableInternetConnection() {
		// A null status, before any status is set, counts as usable.
		if (this.networkStatus == QuaroroSdk.NetworkStatus.NONE)
			return false;
		if (this.networkStatus == QuaroroSdk.NetworkStatus.MOBILE_DATA && !this.allowMobileData)
			return false;
		return true;
	}

	/** Used to connect to the server. */
	private void connectWamp() {
		
		// An earlier connection that is still retrying is closed first, and the new one is not
		// ready until its token is set.
		if (wamp != null) {
			wamp.disconnect();
		}
		ready = false;

		// Establish Websocket connection
		wamp = new WampConnection();
		wamp.setShouldAutoReconnect(true);
		// 720 retries at 5 s each is 3600 s, one hour.
		wamp.setAutoReconnectMaxRetries(720); // Try to reconnect for an hour
		wamp.setAutoReconnectDelayMillis(TimeUnit.SECONDS.toMillis(5)); // Wait 5 seconds between retries
		Log.d(TAG, "Full url - " + wampUrl);
		wamp.connect(wampUrl, new WampConnectionCallbacks() {
			
			@Override
			public void onOpen() {
				onConnectionOpen();
			}
			
			@Override
			public void onClose() {
				// The codes 0 and 1 only appear in the log line.
				onConnectionClose(0, "Connection closed normally");
			}
			
			@Override
			public void onError() {
				onConnectionClose(1, "Connection closed with an error");
			}
			
		});
		
	}

	private void onConnectionOpen() {
		Log.d(TAG, "Wamp open");
		
		onConnect();
	}
	
	private void onConnectionClose(int code, String reason) {
		Log.d(TAG, String.format("Connection close - code: %d reason: %s", code, reason));
		
		// A close before authentication completes is not reported.
		if (ready) {
			/* We've been running already. */
			callbacks.onWampDisconnected();
		}
		
		ready = false;
		running = false;
	}

	public boolean isReady() {
		// A disabled interface always reports ready, and its requests fail with DisabledError.
		if (!enabled)
			return true;
		
		return ready;
	}
	
	private void onConnect() {
		Log.d(TAG, "Connected");
		running = true;

		// A null argument keeps the current access token.
		updateCredentials(null);
	}
	
	public void updateCredentials(JSONObject dict) {
		
		if (dict != null) {
			accessToken = (String) dict.opt("accessToken");
		}
		
		// Without a running socket, the token is only stored for REST Authorization headers and
		// the next connect.
		if (wamp != null && running) {
			wamp.call(wampTokenUri, new WampCallCallbacks() {
				
				@Override
				public void onResult(Object result) {
					Log.d(TAG, "Authentication successful");
					// Repeats on every reconnect. onReady fires only on the first success.
					if (!ready) {
						ready = true;
						callbacks.onWampConnected();
					}
					if (!initialised) {
						callbacks.onReady();
						initialised = true;
					}
				}
				
				@Override
				public void onError(String error) {
					Log.d(TAG, String.format("Authentication failed for %s: %s", wampUrl, error));
					callbacks.onError();
				}
				
			}, this.accessToken);
		}
	}
	
	public void disconnect() {
		if(wamp != null) {
			// Auto-reconnect is switched off first so this close is not retried.
			wamp.setShouldAutoReconnect(false);
			wamp.disconnect();
			running = false;
			ready = false;
		}
	}

	public void sendRequestToPath(String relativePath, Object data, String method, final NetworkCallbacks callbacksIn) {
		sendRequestToPath(relativePath, data, method, callbacksIn, false);
	}
	
	/* This is the main entry point to use the interface. */
	public void sendRequestToPath(String relativePath, Object data, String method, final NetworkCallbacks callbacksIn, boolean restOnly) {
		
		if (!enabled) {
			// Interface is currently disabled
			Log.d(TAG, "API is disabled");
			callbacksIn.onSendError("DisabledError", "Interface is currently disabled");
			return;
		}

		if (!usableInternetConnection()) {
			Log.d(TAG, "No usable network connection");
			callbacksIn.onSendError("NetworkConnectionError","No usable network connection");
			return;
		}
		
		// REST is used when there is no socket, it is not open, or restOnly is set. An open but
		// unauthenticated socket takes the WAMP branch and fails with NotReady.
		if (wamp == null || !running || restOnly) {
			/* Without websocket the intent is purely REST */
			/* This is the REST interface */
			
			final String queryString = String.format("%s%s", restUrl, relativePath);
			Log.d(TAG, String.format("Sending request over HTTP (%s) - %s", method, queryString));
			Log.v(TAG, (data != null) ? data.toString() : "null");
			
			String j = null;
			if (data != null) {
				if (data instanceof String) {
					// A String body is sent as a JSON string literal, so abc becomes "abc" with
					// quotes. Other objects are sent via toString.
					j = JSONObject.quote((String) data);
				}
				else {
					j = data.toString();
				}
			}
			
			final String json = j;
			
			// The request runs on a new thread, and callbacksIn is invoked on that thread.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					
					HttpURLConnection conn = null;
					String response = "";
					int responseCode;
					String location = null;
					
					try {
						URL url = new URL(queryString);  
						
						conn = (HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.setRequestMethod(method);
						conn.setRequestProperty("Accept", "application/json");
						conn.setRequestProperty("Content-Type", "application/json");
						conn.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
						conn.setUseCaches(false);
						
						/* Optionally add a json string */
						if (json != null) {
							conn.setDoOutput(true);
							// Content-Length is the UTF-8 byte count, not the character count: "é"
							// is 1 char but 2 bytes.
							conn.setRequestProperty("Content-Length", Integer.toString(json.toString().getBytes("UTF-8").length));
							OutputStream out = conn.getOutputStream();
							out.write(json.toString().getBytes("UTF-8"));
							out.close();
						}
						
						/* Get response */
						
						InputStream is = null;
						BufferedReader rd = null;
						// HttpURLConnection throws IOException here for error statuses, so the
						// body is treated as empty and responseCode decides the outcome. A 2xx
						// body that fails to read is a protocol error.
						try {
							is = conn.getInputStream();
							rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							StringBuffer responseBuffer = new StringBuffer();
							String line;
							while((line = rd.readLine()) != null) {
								responseBuffer.append(line);
								// Line terminators are replaced by '\r', which JSON parsing treats
								// as whitespace.
								responseBuffer.append('\r');
							}
							response = responseBuffer.toString();
						} catch (IOException ex) {
							if (conn.getResponseCode() / 100 == 2) throw ex;
							// There was no response - so that's OK
							response = "";
						}

						responseCode = conn.getResponseCode();
						location = conn.getHeaderField("Location");
						
					} catch (Exception e) {
						Log.w(TAG, "Client protocol problem", e);
						callbacksIn.onSendError("ProtocolError", "Client protocol problem");
						return;
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
					
					Log.d(TAG, String.format("Rest Response - %s", responseCode));
					// 404 gets its own error code. Any other non-2xx status, such as 500, is a
					// RestError.
					if (responseCode == 404) {
						Log.d(TAG, "Resource not found");
						callbacksIn.onSendError("ResourceNotFound", "Resource not found response - 404");
					}
					else if (responseCode < 200 || responseCode >= 300) {
						// Not success
						Log.w(TAG, String.format("Didn't get a successful response - %s", responseCode));
						callbacksIn.onSendError("RestError", String.format("Not a successful response - %d", responseCode));
					}
					else {
						Object result = null;
						// An empty body or invalid JSON still reports success, with a null result.
						if (!response.isEmpty()) {
							Log.v(TAG, response);
							try {
								result = new JSONTokener(response).nextValue();
							} catch (JSONException e) {
								// Invalid JSON is returned as null
								result = null;
							}
						}
						else {
							Log.v(TAG, "(empty response)");
						}
						
						// Set before onSendSuccess so the handler can read the Location header.
						callbacksIn.setLocation(location);
						
						callbacksIn.onSendSuccess(result);
					}
				}
				
			};
			
			Thread t = new Thread(r);
			t.start();
		}
		else {
			/* If connected and WAMP endpoint known then we send over WAMP */
			if (!ready) {
				// WAMP sends require token authentication to have completed.
				Log.d(TAG, "API not ready - did you wait for the onConnected event?");
				callbacksIn.onSendError("NotReady", "The API is not ready to send");
				return;
			}
			
			String sendAddress = String.format("%s%s", wampBaseUri, relativePath);
			Log.d(TAG, String.format("sending request over wamp - %s", sendAddress));
			Log.v(TAG, (data != null) ? data.toString() : "null");
			
			wamp.call(sendAddress, new WampCallCallbacks() {
				
				@Override
				public void onResult(Object result) {
					callbacksIn.onSendSuccess(result);
				}
				
				@Override
				public void onError(String error) {
					Log.w(TAG, "Failed to send request");
					callbacksIn.onSendError("NetworkError", "A network error was encountered");
				}
			}, data);
		}
	}
	
	/**
	 * Get the Websocket interface
	 * @return {@link WampConnection WampConnection}
	 */
	public WampConnection getWamp() {
		return wamp;
	}

	public void setNetworkStatus(QuaroroSdk.NetworkStatus s) {
		this.networkStatus = s;
	}
	
	@Override
	public boolean networkStatusChange(QuaroroSdk.NetworkStatus newStatus) {
		networkStatus = newStatus;
		// The running check prevents opening a second connection when one is already open.
		if (enabled && wampUrl != null && usableInternetConnection() && persistent && !running) {
			// Want to connect
			Log.d(TAG, "Connecting as there's now a usable network connection");
			connectWamp();
			return true;
		}
		else if (running && !usableInternetConnection()) {
			// No usable connection, so disconnect
			Log.d(TAG, "No usable network connection so disconnecting");
			// Returns false so the caller stops further processing while offline.
			disconnect();
			return false;
		}
		
		// Fall-through.  No processing should be required.
		return true;
	}

	@Override
	public boolean applicationWentBackground() {
		// Disconnects only for a persistent connection configured not to stay connected in the
		// background.
		if (persistent && !persistentInBackground && running) {
			// requires disconnect
			Log.d(TAG, "Went background so disconnecting");
			disconnect();
			return false;
		}
		
		// Fall-through.  No processing should be required.
		return true;
	}

	@Override
	public void applicationWentForeground() {
		// Uses the same conditions as networkStatusChange for reconnecting.
		if (enabled && wampUrl != null && usableInternetConnection() && persistent && !running) {
				// Want to connect
				Log.d(TAG, "Went foreground so connecting");
				connectWamp();
		}

	}
	
}
