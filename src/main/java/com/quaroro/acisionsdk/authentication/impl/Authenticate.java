/*
 * Runs a SASL login against the authentication service over one WAMP websocket connection and,
 * once logged in, fetches the bootstrap configuration. The constructor builds the websocket URL
 * and connects. On open, a stored refresh token goes straight to getBootstrapConfig; otherwise
 * requestMechanisms feeds sendMechanisms, which picks a SaslClient and calls
 * requestAuthentication. Replies of type challenge go to onChallenge, which may answer through
 * sendResponse, and any other reply goes to onOutcome, which moves on to the bootstrap on success.
 * Each finish goes through closeWampSasl, which drops client, sets closed and disconnects, and
 * then either callbacks.onSuccess or callbacks.onFailure runs. The closed flag stops the close
 * that follows from being reported a second time.
 */
package com.quaroro.acisionsdk.authentication.impl;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.websocket.WampCallCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampConnectionCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.qpid.management.common.sasl.PlainSaslClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Authenticate {
	
	private static final String TAG = "ASDK-Authenticate";
	
	/**
	 * The one connection every procedure call goes through; closeWampSasl disconnects it and
	 * nothing here reconnects it.
	 */
	private final WampConnection wamp;
	/**
	 * Prefix for the procedure URIs passed to wamp.call, such as .../requestMechanisms; the socket
	 * address itself is fullUrlString.
	 */
	private String baseWampUri;
	private String fullUrlString;
	private String baseUrl;
	private String apiKey;
	private String username;
	private String password;
	private boolean anonymous;
	private boolean authAccessToken;
	/**
	 * Taken from serverConfig; when present it goes into the connect URL and onConnectionOpen
	 * skips the SASL exchange entirely.
	 */
	private String refreshToken;
	/**
	 * Chosen in sendMechanisms from the server's offer and read again by createCredentials and
	 * onChallenge; closeWampSasl sets it back to null.
	 */
	private SaslClient client;
	private AuthenticationCallbacks callbacks;
	/** Set once the connection is closed on purpose, so a close that follows is not a failure. */
	private boolean closed = false;
	
	/**
	 * Constructor, will throw an exception if the baseUrl is not set. 
	 * Also will cause the WampConnection to start.
	 * @param config - Configuration info.
	 */
	public Authenticate(QuaroroSdkConfiguration config, JSONObject serverConfig, AuthenticationCallbacks callbacks) {
		this.wamp = new WampConnection();
		this.client = null;
		this.callbacks = callbacks;
		
		this.baseWampUri = "http://sdk.quaroro.com/auth/v1.3";
		refreshToken = null;
		if (config != null) {
			if (config.getApiKey() != null) {
				apiKey = config.getApiKey();
			}
			if (config.getBaseUrl() != null) {
				baseUrl = config.getBaseUrl();
			}
			if (config.getUsername() != null) {
				username = config.getUsername();
			} 
			if (config.getPassword() != null) {
				password = config.getPassword();
			}
			
			if (serverConfig.has("refreshToken")) {
				refreshToken = (String) serverConfig.opt("refreshToken");
			}
			anonymous = config.getAnonymous();
			authAccessToken = config.getAuthenticationAccessToken();
		}

		if (baseUrl.matches("^wss?://.*")) {
			fullUrlString = String.format("%s/auth/v1.3?apiKey=%s", baseUrl, apiKey);
		} else {
			baseUrl = baseUrl.replaceFirst(".*://", "");
			fullUrlString = String.format("wss://%s/auth/v1.3?apiKey=%s", baseUrl, apiKey);
		}
		if (refreshToken != null) {
			// The token goes on as a second query parameter, giving for example
			// ...?apiKey=K&refreshToken=T.
			fullUrlString = String.format("%s&refreshToken=%s", fullUrlString, refreshToken);
		}

		// The refresh token is masked so it does not end up in the log
		Log.d(TAG, "Full Url - " + (refreshToken == null ? fullUrlString : fullUrlString.replace(refreshToken, "***")));
		// Connection events are routed into this object; whether the close and error hooks report
		// anything depends on closed.
		wamp.connect(fullUrlString, new WampConnectionCallbacks() {

			@Override
			public void onOpen() {
				onConnectionOpen();
			}

			// A close or an error before the exchange has finished reports a failure.
			@Override
			public void onClose() {
				onConnectionClose(0, "The connection closed normally");
			}

			@Override
			public void onError() {
				onConnectionClose(1, "The connection had an error");
			}
		});
	}
	
	/**
	 * Closes the connection.
	 */
	public void close() {
		Log.d(TAG, "Closing connection");
		closeWampSasl();
	}
	
	/**
	 * Entry point of the exchange once the socket is up; the constructor only connects and makes
	 * no procedure call before this.
	 */
	private void onConnectionOpen() {
		Log.d(TAG, "Wamp connection open");
		
		if (refreshToken != null) {
			Log.d(TAG, "Already authenticated, get bootstrap");
			getBootstrapConfig();
		} else {
			String fullUriString = String.format("%s/requestMechanisms", baseWampUri);
			Log.d(TAG, "Full Uri - " + fullUrlString);
			
			// requestMechanisms takes no arguments; its result is treated as a JSONArray of
			// mechanism names.
			wamp.call(fullUriString, new WampCallCallbacks() {
				
				@Override
				public void onResult(Object result) {
					JSONArray res = (JSONArray)result;
					sendMechanisms(res);
				}
				
				@Override
				public void onError(String details) {
					Log.w(TAG, "Error getting mechanisms - "+details);
					closeWampSaslAndSendError();
				}
			});
		}
	}
	
	/**
	 * code and reason only reach the log; the failure sent from here carries no interactive URL.
	 */
	private void onConnectionClose(int code, String reason) {
		Log.d(TAG, String.format("Connection close - code:%d reason: %s", code, reason));

		if (!closed) {
			closeWampSaslAndSendError();
		}
	}
	
	private void sendMechanisms(JSONArray mechanisms) {
		Log.d(TAG, String.format("Got mechanisms - %s", mechanisms.toString()));

		boolean containsAnonymous = false;
		boolean containsPlain = false;
		boolean containsXQuaroroOAUTH = false;
		try {
			// Null entries are skipped, and the three checks are independent, so the order of the
			// array and repeated names make no difference.
			for (int i = 0; i < mechanisms.length(); i++) {
				String mechanism = (String) mechanisms.opt(i);
				if (mechanism != null) {
					if (mechanism.equals("ANONYMOUS")) {
						containsAnonymous = true;
					}				
					if (mechanism.equals("PLAIN")) {
						containsPlain = true;
					}				
					if (mechanism.equals("X-QUARORO-OAUTH")) {
						containsXQuaroroOAUTH = true;
					}				
				}
			}
	
			// ANONYMOUS is used only when anonymous is configured, with no fallback if the server
			// lacks it. Otherwise PLAIN wins over X-QUARORO-OAUTH. Repeated entries change
			// nothing.
			if (anonymous) {
				if (containsAnonymous) {
					// Both credentials are null here, so the handler answers a name or password
					// request with null.
					client = new AnonymousSaslClient(new SaslCallbackHandler(null, null));
				} 
			} else if (containsPlain) {
				client = new PlainSaslClient(null, new SaslCallbackHandler(username, password));
			} else if (containsXQuaroroOAUTH) {
				client = new XQuaroroOAuthSaslClient();
			}
		} catch (SaslException e) {
			Log.w(TAG, "Issues initialising SaslClient");
			closeWampSaslAndSendError();
			return;
		}
		
		// Still null when no known mechanism is offered, or when anonymous is configured but
		// ANONYMOUS is not offered.
		if (client == null) {
			Log.w(TAG, "SaslClient failed to be created");
			closeWampSaslAndSendError();
			return;
		}
		
		String mechanism = client.getMechanismName();

		Log.d(TAG, "Using mechanism - " + mechanism);
		byte[] response = null;
		try {
			// Initial credentials come from createCredentials, which is empty for every mechanism
			// except X-QUARORO-OAUTH.
			if (client.hasInitialResponse() == true) {
				response = client.evaluateChallenge(createCredentials());
			}
		} catch (SaslException e) {
			Log.w(TAG, "Error evaluating challenge");
			closeWampSaslAndSendError();
			return;
		}
		
		JSONObject arguments = new JSONObject();
		try {
			arguments.putOpt("mechanism",  mechanism);
			if (response != null) {
				Log.d(TAG, "Sending response");
				// NO_WRAP keeps the Base64 text on one line with no trailing newline, so it goes
				// into the JSON argument as is.
				String encoded = Base64.encodeToString(response, Base64.NO_WRAP);
				arguments.put("response", encoded);
			}
		} catch (JSONException e1) {
			Log.w(TAG, "Failed to create arguments");
			closeWampSaslAndSendError();
			return;
		}
		
		String fullUriString = String.format("%s/requestAuthentication", baseWampUri);
		Log.d(TAG, "Full Uri - " + fullUriString);
		Log.d(TAG, String.format("Arguments: mechanism %s", mechanism));

		// The reply drives the rest: type challenge goes to onChallenge, and any other type, such
		// as success, goes to onOutcome.
		wamp.call(fullUriString, new WampCallCallbacks() {
			
			@Override
			public void onResult(Object result) {
				JSONObject res = (JSONObject)result;
				if (res == null) {
					Log.d(TAG, "Failed to interpret request authentication results");
					closeWampSaslAndSendError();
					return;
				}
				String type = (String) res.opt("type");
				
				Log.d(TAG, "Request Authentication result - "+result+" "+type);

				if (type.equals("challenge")) {
					onChallenge((String) res.opt("challenge"));
				} else {
					onOutcome(type);
				}
			}
			
			@Override
			public void onError(String details) {
				Log.w(TAG, "Error requesting authentication. - "+details);
				closeWampSaslAndSendError();
			}
		}, arguments);
	}
	
	
	/**
	 * Builds the initial SASL input. For X-QUARORO-OAUTH the password carries either an access
	 * token or an auth code, chosen by authAccessToken. A null password adds no authCode. Encoding
	 * failures return an empty array rather than an error.
	 */
	private byte[] createCredentials() {
		// Example: username u, password c and authAccessToken false give the UTF-8 bytes of
		// {"username":"u","authCode":"c"}; with authAccessToken true the same password goes under
		// the key authAccessToken instead.
		if (client.getMechanismName().equals("X-QUARORO-OAUTH")) {
			JSONObject j = new JSONObject();
			try {
				j.put("username", username);
				if (authAccessToken) {
					j.put("authAccessToken", password);
				} else {
					if (password != null) {
						j.put("authCode", password);					
					}
				}
				return j.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				Log.w(TAG, "Failed to fill in credentials");
				return new byte[]{};
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "Failed to convert to UTF-8");
				return new byte[]{};
			}
		}

		return new byte[]{};
	}

	/**
	 * Only X-QUARORO-OAUTH accepts challenges; any other mechanism fails. The evaluated challenge
	 * is JSON with optional immediateUrl and interactiveUrl.
	 */
	private void onChallenge(String challenge) {
		Log.d(TAG, "Got a challenge");
		if (client.getMechanismName().equals("X-QUARORO-OAUTH")) {
			if (challenge == null || client == null) {
				Log.w(TAG, "Bad challenge");
				closeWampSaslAndSendError();
				return;
			}
			
			// The challenge arrives Base64 encoded, matching the encoding used for the responses
			// sent back.
			byte[] chal = Base64.decode(challenge, Base64.DEFAULT);
			byte[] response = null;
			try {
				if (client.isComplete() == false) {
					response = client.evaluateChallenge(chal);
				}
			} catch (SaslException e) {
				Log.w(TAG, "Error evaluating challenge");
				closeWampSaslAndSendError();
				return;
			}
			
			String resp = null;
			try {
				resp = new String(response, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				Log.w(TAG, "Couldn't convert response");
				closeWampSaslAndSendError();
				return;
			}
			
			JSONObject j = null;
			try {
				j = new JSONObject(resp);
			} catch (JSONException e1) {
				Log.w(TAG, "Couldn't convert response to json");
				closeWampSaslAndSendError();
				return;
			}
			final String immediateUrl = (String) j.opt("immediateUrl");
			if (immediateUrl != null) {
				Log.d(TAG, "ImmediateUrl: " + immediateUrl);
			}
			
			final String interactiveUrl = (String) j.opt("interactiveUrl");
			if (interactiveUrl != null) {
				Log.d(TAG, "InteractiveUrl: " + interactiveUrl);
			}
			
			// The HTTP probe runs on a new thread, and each outcome is posted back with
			// runOnUiThread, so sendResponse and the failure callback run on the UI thread.
			if (immediateUrl != null) {
				Runnable r = new Runnable() {
					
					@Override 
					public void run() {
						try {
							URL url = new URL(immediateUrl);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							// Redirects are not followed, so the 3xx Location header, which
							// carries the code, can be read directly.
							con.setInstanceFollowRedirects(false);
							// Only the connect step is bounded, at 5000 ms; a timeout lands in the
							// SocketTimeoutException branch.
							con.setConnectTimeout(5000);
							con.connect();
							
							final int responseCode = con.getResponseCode();
							
							final String location = con.getHeaderField("Location");
							con.disconnect();
							
							// Example: a 302 whose Location query holds code=abc yields code abc
							// and sends {"authCode":"abc"} through sendResponse; a 3xx with no
							// code, or any status outside 300 to 399, fails with interactiveUrl.
							if ((responseCode >= 300) && (responseCode < 400)) {
								final Uri uri = Uri.parse(location);
								String code = uri.getQueryParameter("code");
								if (code == null) {
									Log.w(TAG, String.format("OAuth error: %s %s", interactiveUrl, location));
									WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											closeWampSaslAndSendError(interactiveUrl);
										}
									});
									return;
								}
								JSONObject out = new JSONObject();
								try {
									out.put("authCode", code);
								} catch (JSONException e) {
									Log.w(TAG, "Couldn't add authCode: " + interactiveUrl);
									WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											closeWampSaslAndSendError(interactiveUrl);
										}
									});
									return;
								}

								final JSONObject json = out;
								WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Log.d(TAG, String.format("Sending response to OAuth: %d %s", responseCode, interactiveUrl));
											sendResponse(json.toString().getBytes("UTF-8"));
										} catch (UnsupportedEncodingException e) {
											Log.d(TAG, "Couldn't encode string for response: " + interactiveUrl);
											closeWampSaslAndSendError(interactiveUrl);
											return;
										}
									}
								});
								return;
							} else {
								Log.w(TAG, "Interactive Url not redirected: " + interactiveUrl);
								WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										closeWampSaslAndSendError(interactiveUrl);
									}
								});
								return;
							}
						} catch (SocketTimeoutException e) {
							Log.w(TAG, "Timeout trying interactive connection: " + interactiveUrl);
							WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									closeWampSaslAndSendError(interactiveUrl);
								}
							});
							return;
						} catch (IOException e) {
							Log.w(TAG, "Error trying interactive connection: " + interactiveUrl);
							WebsocketHandler.getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									closeWampSaslAndSendError(interactiveUrl);
								}
							});
							return;
						}					
					}
				};
				
				Thread t = new Thread(r);
				t.start();
			} else {
				// Without an immediateUrl the exchange ends here, handing interactiveUrl, which
				// may be null, to onFailure.
				Log.d(TAG, "Interactive auth required: - " + interactiveUrl);
				closeWampSaslAndSendError(interactiveUrl);
			}
		} else {
			Log.w(TAG, "Unexpected challenge");
			closeWampSaslAndSendError();
		}	
	}

	/**
	 * Answers a challenge with the same result handling as the requestAuthentication call in
	 * sendMechanisms; a null response sends an empty argument object.
	 */
	public void sendResponse(byte[] response) {
		JSONObject arguments = new JSONObject();
		if (response != null) {
			String encoded = Base64.encodeToString(response, Base64.NO_WRAP);
			try {
				arguments.putOpt("response", encoded);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to create response");
				closeWampSaslAndSendError();
				return;
			}
		}
		
		String fullUriString = String.format("%s/SendResponse", baseWampUri);
		Log.d(TAG, "Full Uri - " + fullUriString);

		wamp.call(fullUriString, new WampCallCallbacks() {
			
			@Override
			public void onResult(Object result) {
				JSONObject res = (JSONObject)result;
				if (res == null) {
					Log.d(TAG, "Failed to interpret request authentication results");
					closeWampSaslAndSendError();
					return;
				}
				String type = (String) res.opt("type");
				
				Log.d(TAG, "Request Authentication result - "+result+" "+type);

				if (type.equals("challenge")) {
					onChallenge((String) res.opt("challenge"));
				} else {
					onOutcome(type);
				}
			}
			
			@Override
			public void onError(String details) {
				Log.w(TAG, "Error requesting authentication. - "+details);
				closeWampSaslAndSendError();
			}
		}, arguments);
	}
	
	/**
	 * Only the exact type success counts; any other outcome string is a failure.
	 */
	private void onOutcome(String type) {
		if (type.equals("success")) {
			Log.d(TAG, "Successful authentication, now get bootstrap");
			getBootstrapConfig();
		} else {
			Log.w(TAG, "Couldn't authenticate");
			closeWampSaslAndSendError();
		}
	}

	/**
	 * Reached either straight after open when a refresh token is held, or after a SASL success.
	 */
	private void getBootstrapConfig() {
		String fullUriString = String.format("%s/getBootstrapConfig", baseWampUri);
		Log.d(TAG, "Full Uri - " + fullUriString);

		wamp.call(fullUriString, new WampCallCallbacks() {
			
			@Override
			public void onResult(Object result) {
				JSONObject res = (JSONObject)result;
				if (res == null) {
					Log.w(TAG, "Failed to interpret get bootstrap results");
					closeWampSaslAndSendError();
					return;
				}
				
				Log.d(TAG, "Bootstrap received");
				
				// The connection is closed before onSuccess, so closed is already true when the
				// close event from the disconnect arrives, and no failure follows the success.
				closeWampSasl();

				callbacks.onSuccess(res);
			}
			
			@Override
			public void onError(String details) {
				Log.w(TAG, "Error requesting bootstrap - "+details);
				closeWampSaslAndSendError();
			}
		});
	}
	
	private void closeWampSaslAndSendError() {
		closeWampSaslAndSendError(null);
	}
	
	/**
	 * Teardown runs before onFailure, so closed is set and a later close event adds no second
	 * failure.
	 */
	private void closeWampSaslAndSendError(String interactiveUrl) {
		closeWampSasl();

		callbacks.onFailure(interactiveUrl);
	}
	
	/**
	 * Setting closed before disconnect makes the resulting onClose or onError a logged no-op
	 * instead of another failure. Repeat calls only set the flag and disconnect again.
	 */
	private void closeWampSasl() {
		if (client != null) {
			client = null;
		}
		closed = true;
		wamp.disconnect();
	}
}
