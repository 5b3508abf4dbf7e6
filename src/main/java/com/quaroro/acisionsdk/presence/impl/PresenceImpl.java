/*
 * Implements the presence API on top of a NetworkInterface. The constructor checks the server
 * configuration for version 1.3 presence endpoints, then either disables the interface or
 * configures networking with this object as the callback sink. Query methods build a JSON body,
 * POST it through sendRequestToPath and decode JSON array replies into Presentity lists with
 * decodePresentity. Subscribe calls are recorded so that onWampConnected can subscribe once to the
 * presentity topic and replay them through resubscribe. Setting or refreshing the own presentity
 * with refresh enabled merges the sent fields into refreshPresentity and keeps one timer task per
 * ttl in refreshTaskByTtl; that task resends the matching fields until none remain, the presentity
 * is deleted or disconnect cancels the timer.
 */
package com.quaroro.acisionsdk.presence.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampSubscribeCallbacks;
import com.quaroro.acisionsdk.presence.Presence;
import com.quaroro.acisionsdk.presence.PresenceCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGenericCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGetPresentitiesCallbacks;
import com.quaroro.acisionsdk.presence.PresenceSetOptions;
import com.quaroro.acisionsdk.presence.Presentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceImpl implements Presence, QuaroroSdkInterface, NetworkInterfaceCallbacks{
	
	private final static String TAG = "ASDK-Presence";
	/**
	 * Refresh period in seconds, used when a set or refresh reply carries no refreshDelay;
	 * startRefreshTask turns 300 into 300000 ms.
	 */
	private final static int DEFAULT_REFRESH_INTERVAL = 300;
	
	/**
	 * A subscription remembered for replay by resubscribe; kind is the request key ("users",
	 * "groups" or "groupIds") and the kind matched by removeFromSubscriptionsList.
	 */
	private class Subscription {
		public List<String> addresses;
		public List<String> fields;
		public String kind;
	}

    /**
     * One remembered field value with the ttl taken from the caller's options; a null ttl means
     * the options gave none, so a timed resend again falls back to defaultTTL.
     */
    private class FieldConfig {
        public String value;
        public Integer ttl;

        public FieldConfig(String value, Integer ttl) {
            this.value = value;
            this.ttl = ttl;
        }
    }

	/**
	 * Passed to configureNetworking and also used as the prefix of the WAMP topic, to which
	 * onWampConnected appends "presentity".
	 */
	private final String wampBaseUri = "http://sdk.quaroro.com/presence/v1.3/";
	/**
	 * Key that must be present in both wsEndpoints and restEndpoints; its entries are the
	 * endpoints handed to configureNetworking.
	 */
	private final String interfaceVersion = "1.3";

	/**
	 * True once the presentity topic has been subscribed on the current WAMP connection;
	 * disconnect, onWampDisconnected and false results from networkStatusChange or
	 * applicationWentBackground reset it, so the next onWampConnected subscribes and replays
	 * again.
	 */
	private boolean presenceSubscribed = false;
	/**
	 * Entries are appended before the subscribe request is sent and are only removed by the
	 * unsubscribe methods, so a subscription whose request failed is still replayed on the next
	 * connect.
	 */
	private List<Subscription> subscriptions;
	private NetworkInterface netIf;
	private InterfaceCallbacks callbacks;
	/**
	 * Stays null until setCallbacks is called; handlePresenceEvent drops every event while it is
	 * null.
	 */
	private PresenceCallbacks presenceCallbacks;
	
	private UUID uuid;
	/**
	 * Sent as "user" in set, delete and refresh requests; opt yields null when the server
	 * configuration has no such key.
	 */
	private String primaryAddress;
	/**
	 * Used as the request ttl only when the options give none; when it is also null, no "ttl" key
	 * is sent.
	 */
	private Integer defaultTTL;
    /**
     * Field name mapped to the last value and ttl sent with refresh enabled; it is read by the
     * timer thread while network callbacks merge into it, so it is a concurrent sorted map, and it
     * holds the fields that refresh tasks resend.
     */
    private ConcurrentSkipListMap<String, FieldConfig> refreshPresentity = new ConcurrentSkipListMap<String, FieldConfig>();
    /**
     * Created as a daemon timer, so it does not keep the process alive; every refresh task runs on
     * its single thread.
     */
    Timer refreshTimer;
    /**
     * Keyed by ttl, with -1 standing for a null ttl (ttl 60 is key 60, no ttl is key -1); it is
     * read and changed both from network callbacks and from the timer thread through
     * stopRefreshTask.
     */
    TreeMap<Integer, TimerTask> refreshTaskByTtl = new TreeMap<Integer, TimerTask>();
	
	/**
	 * Sent as "record" by setOwnPresentity and deleteOwnPresentity only; refresh requests carry no
	 * record flag.
	 */
	private boolean recording;

	/**
	 * The timer and the subscription list are created before the endpoint checks, so they exist
	 * even when one of the early returns leaves the interface disabled and unconfigured.
	 */
	public PresenceImpl(NetworkInterface netIf, QuaroroSdkConfiguration configuration, JSONObject serverConfiguration, QuaroroSdk.NetworkStatus status, UUID uuid, InterfaceCallbacks callbacks) {
		this.netIf = netIf;
		this.uuid = uuid;
		this.callbacks = callbacks;
		
		// opt returns null for a missing key, and the cast then yields a null address.
		this.primaryAddress = (String) serverConfiguration.opt("primaryAddress");
		this.defaultTTL = configuration.getPresenceTTL();
		
		refreshTimer = new Timer("Presence refresh timer", true);

		// The current status is handed over before configureNetworking runs, and before any early
		// return.
		netIf.setNetworkStatus(status);
		
		recording = configuration.isRecordPresence();
		
		subscriptions = new ArrayList<Subscription>();
		
		JSONObject interfacesList = (JSONObject) serverConfiguration.opt("interfaces");
		
		// Each missing level of interfaces, presence, wsEndpoints or restEndpoints disables the
		// interface and skips configureNetworking.
		if (interfacesList == null) {
			netIf.enabled = false;
			return;
		}
		
		JSONObject interfaces = (JSONObject) interfacesList.opt("presence");
		
		if (interfaces == null) {
			netIf.enabled = false;
			return;
		}
		
		JSONObject wsEndpoints = (JSONObject) interfaces.opt("wsEndpoints");
		
		// Both endpoint maps must hold an entry under the version key; the entry is passed on as a
		// plain Object.
		if ((wsEndpoints == null) || (wsEndpoints.opt(interfaceVersion) == null)) {
			netIf.enabled = false;
			return;
		}
		
		JSONObject restEndpoints = (JSONObject) interfaces.opt("restEndpoints");
		
		if ((restEndpoints == null) || (restEndpoints.opt(interfaceVersion) == null)) {
			netIf.enabled = false;
			return;
		}

		Log.d(TAG, "configureNetworking");
		// Passing this as NetworkInterfaceCallbacks routes onReady, onError, onWampConnected and
		// onWampDisconnected back into this class.
		netIf.configureNetworking(configuration, serverConfiguration, wampBaseUri, true, wsEndpoints.opt(interfaceVersion), restEndpoints.opt(interfaceVersion), this);
	}

	/**
	 * A null address list or callback throws NullPointerException, and an empty list throws
	 * IllegalArgumentException. The body is {"users": [...]}, plus "fields" only when fields is
	 * non-null and non-empty. A reply that is not a JSON array succeeds with an empty list; one
	 * undecodable element reports "InvalidData" and skips onSuccess.
	 */
	@Override
	public void getPresentities(List<String> addresses, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((addresses != null) && (callbacks != null)) {
	    	if (addresses.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("users", new JSONArray(addresses));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getPresentities failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			// The group variants share this path and are told apart only by the body key.
			netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getPresentities succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					// Only a JSON array reply is decoded; any other reply type reaches onSuccess
					// with an empty list.
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getPresentities returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getPresentities failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}
	
	/**
	 * Same flow as getPresentities, sending the list under "groups" to the same path.
	 */
	@Override
	public void getPresentitiesForGroups(List<String> groups, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((groups != null) && (callbacks != null)) {
	    	if (groups.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("groups", new JSONArray(groups));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getPresentitiesForGroups failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getPresentitiesForGroups succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getPresentitiesForGroups returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getPresentitiesForGroups failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}
	
	/**
	 * Same flow as getPresentities, sending the list under "groupIds".
	 */
	@Override
	public void getPresentitiesForGroupIds(List<String> groupIds, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((groupIds != null) && (callbacks != null)) {
	    	if (groupIds.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("groupIds", new JSONArray(groupIds));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getPresentitiesForGroupIds failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getPresentitiesForGroupIds succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getPresentitiesForGroupIds returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getPresentitiesForGroupIds failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}
	
	/**
	 * Same validation and decoding as getPresentities, but the list goes under "addresses" and the
	 * request goes to the "getAllPresentities" path.
	 */
	@Override
	public void getAllPresentities(List<String> addresses, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((addresses != null) && (callbacks != null)) {
	    	if (addresses.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("addresses", new JSONArray(addresses));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getAllPresentities failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getAllPresentities succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getAllPresentities returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getAllPresentities failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}
	
	/**
	 * Same flow as getAllPresentities with the list under "groups".
	 */
	@Override
	public void getAllPresentitiesForGroups(List<String> groups, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((groups != null) && (callbacks != null)) {
	    	if (groups.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("groups", new JSONArray(groups));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getAllPresentitiesForGroups failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getAllPresentitiesForGroups succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getAllPresentitiesForGroups returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getAllPresentitiesForGroups failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}
	
	/**
	 * Same flow as getAllPresentities with the list under "groupIds".
	 */
	@Override
	public void getAllPresentitiesForGroupIds(List<String> groupIds, List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
		if ((groupIds != null) && (callbacks != null)) {
	    	if (groupIds.isEmpty())
	    		throw new IllegalArgumentException("Invalid parameters");

			JSONObject j = new JSONObject();

			try {
				j.put("groupIds", new JSONArray(groupIds));

                if ((fields != null) && !fields.isEmpty()) {
                    j.put("fields", new JSONArray(fields));
                }
			} catch (JSONException e) {
				Log.e(TAG, "getAllPresentitiesForGroupIds failed to format message");
				callbacks.onError(this, "InvalidData", e.getMessage());
			}

			netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					Log.d(TAG, String.format("getAllPresentitiesForGroupIds succeeded - %s", data.toString()));
						
					ArrayList<Presentity> output = new ArrayList<Presentity>();
					
					if (data instanceof JSONArray) {
						try {
							JSONArray source = (JSONArray) data;
						
							for (int i=0; i < source.length(); i++) {
								output.add(decodePresentity(output, source.getJSONObject(i)));
							}
						
						} catch (JSONException e) {
							Log.e(TAG, "getAllPresentitiesForGroupIds returned invalid data", e);
							callbacks.onError(PresenceImpl.this, "InvalidData", e.getMessage());
							return;
						}
					}
					
					callbacks.onSuccess(PresenceImpl.this, output);
				}

				@Override
				public void onSendError(String code, String error) {
					Log.d(TAG, "getAllPresentitiesForGroupIds failed");
					callbacks.onError(PresenceImpl.this, code, error);
				}
			});		
		}
		else {
			throw new NullPointerException("Missing parameters");
		}
	}

	/**
	 * Only a null map throws; an empty map is sent as is. Null options mean refresh is on and no
	 * explicit ttl is used. The ttl sent is the option ttl, else defaultTTL, else none: with
	 * options ttl 120 the body carries 120; with null options and defaultTTL 60 it carries 60, but
	 * the fields are remembered with a null ttl.
	 */
	@Override
	public void setOwnPresentity(final Map<String, String> fields, final PresenceSetOptions options, final PresenceGenericCallbacks callbacks) {
        // Captured once, so the request body and the later merge agree on the same ttl; it is null
        // when options are null or give no ttl.
        final Integer ttl = (options == null)?null:options.getTtl();

		if (fields == null)
			throw new NullPointerException("Missing parameters");

		JSONObject j = new JSONObject();

		try {
			j.put("user", primaryAddress);
			j.put("device", uuid.toString());

            j.put("fields", new JSONObject(fields));

			j.put("record", recording);

            if (ttl != null) {
                j.put("ttl", ttl);
            } else if (defaultTTL != null) {
                j.put("ttl", defaultTTL);
            }
		} catch (JSONException e) {
			Log.e(TAG, "setOwnPresentity failed to format message");
			if (callbacks != null) {
			    callbacks.onError(this, "InvalidData", e.getMessage());
		    }
		}

		netIf.sendRequestToPath("setPresentity", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, String.format("setOwnPresentity succeeded - %s", data.toString()));

                // Automatic refresh is set up only after the server accepted the request; with
                // refresh disabled, remembered fields and tasks are left as they were.
                if ((options == null) || options.getRefresh()) {
                    int refreshDelay = DEFAULT_REFRESH_INTERVAL;

                    if (data instanceof JSONObject) {
                        JSONObject source = (JSONObject)data;
                        // A reply of {"refreshDelay":30} gives a 30 second period; a missing key
                        // or a non-object reply keeps 300.
                        refreshDelay = source.optInt("refreshDelay", refreshDelay);
                    }

                    // The merge must come first because checkRefreshTask decides by scanning
                    // refreshPresentity; in the other order, new fields would be missed and the
                    // task for this ttl could be stopped.
                    mergeFields(fields, ttl);
                    // If a task already exists for this ttl, the new delay is ignored; a delay
                    // takes effect only when a task is created.
                    checkRefreshTask(ttl, refreshDelay);
                }

				if (callbacks != null) {
				    callbacks.onSuccess(PresenceImpl.this);
			    }
			}

			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "setOwnPresentity failed");
				if (callbacks != null) {
				    callbacks.onError(PresenceImpl.this, code, error);
			    }
			}
		});		
	}
	
	/**
	 * The body holds user, device and record. On success every refresh task is cancelled and the
	 * remembered fields are cleared, so nothing is resent; on failure refreshing goes on
	 * unchanged.
	 */
	@Override
	public void deleteOwnPresentity(final PresenceGenericCallbacks callbacks) {
		JSONObject j = new JSONObject();

		try {
			j.put("user", primaryAddress);
			j.put("device", uuid.toString());
			j.put("record", recording);
		} catch (JSONException e) {
			Log.e(TAG, "deleteOwnPresentity failed to format message");
			if (callbacks != null) {
			    callbacks.onError(this, "InvalidData", e.getMessage());
		    }
		}

		netIf.sendRequestToPath("deletePresentity", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "deleteOwnPresentity succeeded");

                // A task already running on the timer thread then finds the map empty, and its own
                // stopRefreshTask call finds no entry and returns.
                stopAllRefreshTasks();
                refreshPresentity.clear();

				if (callbacks != null) {
				    callbacks.onSuccess(PresenceImpl.this);
			    }
			}

			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "deleteOwnPresentity failed");
				if (callbacks != null) {
				    callbacks.onError(PresenceImpl.this, code, error);
			    }
			}
		});		
	}

    /**
     * Builds the same body as setOwnPresentity without "record" and posts it to
     * "refreshPresentity". The timer tasks also call this, with null callbacks and options built
     * from their ttl and false; when those options report no refresh, a timed resend neither
     * merges fields nor touches the task map.
     */
    @Override
    public void refreshOwnPresentity(final Map<String, String> fields, final PresenceSetOptions options, final PresenceGenericCallbacks callbacks) {
        final Integer ttl = (options == null)?null:options.getTtl();

        if (fields == null) {
            throw new NullPointerException("Missing parameters");
        }

        JSONObject j = new JSONObject();

        try {
            j.put("user", primaryAddress);
            j.put("device", uuid.toString());

            j.put("fields", new JSONObject(fields));

            if (ttl != null) {
                j.put("ttl", ttl);
            } else if (defaultTTL != null) {
                j.put("ttl", defaultTTL);
            }
        } catch (JSONException e) {
            Log.e(TAG, "refreshOwnPresentity failed to format message");
            if (callbacks != null) {
                callbacks.onError(this, "InvalidData", e.getMessage());
            }
        }

        netIf.sendRequestToPath("refreshPresentity", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, String.format("refreshOwnPresentity succeeded - %s", data.toString()));

                // Same rule as in setOwnPresentity: merge first, then make sure a task exists for
                // this ttl.
                if ((options == null) || options.getRefresh()) {
                    int refreshDelay = DEFAULT_REFRESH_INTERVAL;

                    if (data instanceof JSONObject) {
                        JSONObject source = (JSONObject)data;
                        refreshDelay = source.optInt("refreshDelay", refreshDelay);
                    }

                    mergeFields(fields, ttl);
                    checkRefreshTask(ttl, refreshDelay);
                }

                if (callbacks != null) {
                    callbacks.onSuccess(PresenceImpl.this);
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "refreshOwnPresentity failed");
                if (callbacks != null) {
                    callbacks.onError(PresenceImpl.this, code, error);
                }
            }
        });
    }

    /**
     * The persistent check comes before argument validation, so a non-persistent connection throws
     * IllegalStateException even for a null list. Addresses and fields are copied into the stored
     * Subscription, so later changes to the caller's lists do not alter what resubscribe replays.
     */
    @Override
	public void subscribe(List<String> addresses, List<String> fields, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (addresses == null)
			throw new NullPointerException("Missing parameters");
		else if (addresses.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");
		
		Subscription s = new Subscription();
		
		s.addresses = new ArrayList<String>(addresses);
		s.fields = (fields == null)?null:new ArrayList<String>(fields);
		// The kind doubles as the request key in resubscribe and as the match key in
		// removeFromSubscriptionsList.
		s.kind = "users";
		
		// Recorded before the request is sent, so the replay list does not depend on the server's
		// answer.
		subscriptions.add(s);
		
		JSONObject j = new JSONObject();

		try {
			j.put("users", new JSONArray(addresses));

            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
		} catch (JSONException e) {
			Log.e(TAG, "subscribe failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}

		netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "subscribe succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}

			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "subscribe failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});		
	}

	/**
	 * Same flow as subscribe; group names go under "groups" to the same "subscribe" path.
	 */
	@Override
	public void subscribeToGroups(List<String> groups, List<String> fields, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (groups == null)
			throw new NullPointerException("Missing parameters");
		else if (groups.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");

		// Stored as "groups" so that unsubscribeFromGroups can remove it.
		Subscription s = new Subscription();
		
		s.addresses = new ArrayList<String>(groups);
		s.fields = (fields == null)?null:new ArrayList<String>(fields);
		s.kind = "groups";
		
		subscriptions.add(s);
		
		JSONObject j = new JSONObject();

		try {
			j.put("groups", new JSONArray(groups));

            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
		} catch (JSONException e) {
			Log.e(TAG, "subscribeToGroups failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}

		netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "subscribeToGroups succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}

			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "subscribeToGroups failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});
	}

	/**
	 * Same flow as subscribe, with the list under "groupIds".
	 */
	@Override
	public void subscribeToGroupIds(List<String> groupIds, List<String> fields, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (groupIds == null)
			throw new NullPointerException("Missing parameters");
		else if (groupIds.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");
		
		// Stored as "groupIds" so that unsubscribeFromGroupIds can remove it.
		Subscription s = new Subscription();

		s.addresses = new ArrayList<String>(groupIds);
		s.fields = (fields == null)?null:new ArrayList<String>(fields);
		s.kind = "groupIds";
		
		subscriptions.add(s);
		
		JSONObject j = new JSONObject();

		try {
			j.put("groupIds", new JSONArray(groupIds));

            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
		} catch (JSONException e) {
			Log.e(TAG, "subscribeToGroupIds failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}

		netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "subscribeToGroupIds succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}

			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "subscribeToGroupIds failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});		
	}
	
	/**
	 * Sends one "subscribe" request per stored entry, with its fields when present. Failures are
	 * only logged and no user callback is invoked. onWampConnected calls it right after
	 * subscribing to the topic.
	 */
	private void resubscribe() {
        for (Subscription s : subscriptions) {
			JSONObject j = new JSONObject();

			try {
				// Each entry is sent under the key it was first subscribed with.
				j.put(s.kind, new JSONArray(s.addresses));

				if ((s.fields != null) && !s.fields.isEmpty()) {
					j.put("fields", new JSONArray(s.fields));
				}
			} catch (JSONException e) {
				Log.e(TAG, "re-subscribe failed to format message");
				continue;
			}

			netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
				@Override
				public void onSendSuccess(Object data) {
					// Do nothing
				}

				@Override
				public void onSendError(String code, String error) {
					Log.e(TAG, String.format("re-subscribe failed (%s,%s)", code, error));
				}
			});

        }
	}
	
	/**
	 * The entries are removed from the replay list before the request is sent, so they stay out of
	 * later replays even if the server rejects the unsubscribe. The body carries only the list,
	 * never fields.
	 */
	@Override
	public void unsubscribe(List<String> addresses, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (addresses == null)
			throw new NullPointerException("Missing parameters");
		else if (addresses.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");
	    	
	    // Only "users" subscriptions are touched; a group subscription that shares an entry is
	    // kept.
	    removeFromSubscriptionsList(addresses, "users");

		JSONObject j = new JSONObject();
		
		try {
			j.put("users", new JSONArray(addresses));
		} catch (JSONException e) {
			Log.e(TAG, "unsubscribe failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}
		
		netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "unsubscribe succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}
			
			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "unsubscribe failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});		
	}

	/**
	 * Same flow as unsubscribe, limited to subscriptions stored with kind "groups".
	 */
	@Override
	public void unsubscribeFromGroups(List<String> groups, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (groups == null)
			throw new NullPointerException("Missing parameters");
		else if (groups.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");

	    removeFromSubscriptionsList(groups, "groups");

		JSONObject j = new JSONObject();

		try {
			j.put("groups", new JSONArray(groups));
		} catch (JSONException e) {
			Log.e(TAG, "unsubscribeFromGroups failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}

		netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "unsubscribeFromGroups succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}
			
			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "unsubscribeFromGroups failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});		
	}

	/**
	 * Same flow as unsubscribe, limited to subscriptions stored with kind "groupIds".
	 */
	@Override
	public void unsubscribeFromGroupIds(List<String> groupIds, final PresenceGenericCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");

		if (groupIds == null)
			throw new NullPointerException("Missing parameters");
		else if (groupIds.isEmpty())
			throw new IllegalArgumentException("Invalid parameters");
		
	    removeFromSubscriptionsList(groupIds, "groupIds");

		JSONObject j = new JSONObject();
		
		try {
			j.put("groupIds", new JSONArray(groupIds));
		} catch (JSONException e) {
			Log.e(TAG, "unsubscribeFromGroupIds failed to format message");
			if (callbacks != null) {
				callbacks.onError(this, "InvalidData", e.getMessage());
			}
		}
		
		netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
			@Override
			public void onSendSuccess(Object data) {
				Log.d(TAG, "unsubscribeFromGroupIds succeeded");
				if (callbacks != null) {
					callbacks.onSuccess(PresenceImpl.this);
				}
			}
			
			@Override
			public void onSendError(String code, String error) {
				Log.d(TAG, "unsubscribeFromGroupIds failed");
				if (callbacks != null) {
					callbacks.onError(PresenceImpl.this, code, error);
				}
			}
		});		
	}
	
	/**
	 * Removes the given entries only from subscriptions of the same kind (users, groups or group ids). A
	 * subscription keeps its fields. It is dropped entirely once none of its entries remain.
	 */
	void removeFromSubscriptionsList(List<String> addresses, String kind) {
		// A new list is built and swapped in at the end instead of removing entries while
		// iterating over subscriptions.
		List<Subscription> subsToKeep = new ArrayList<Subscription>();
		
		for (Subscription s : subscriptions) {
			if (!s.kind.equals(kind)) {
				subsToKeep.add(s);
				continue;
			}

			List<String> keepList = new ArrayList<String>();
			
			// With entries [a, b, c] and a removal list [b, x], [a, c] remains; removing [a, b, c]
			// leaves keepList empty, and the whole subscription is dropped.
			for (String listEntry : s.addresses) {
				boolean remove = false;
				
				for (String itemToRemove : addresses) {
					if (listEntry.equals(itemToRemove)) {
						Log.d(TAG, String.format("Removing subscription to %s", itemToRemove));
						remove = true;
						break;
					}
				}
				
				if (!remove) {
					keepList.add(listEntry);
				}
			}
			
			if (!keepList.isEmpty()) {
				s.addresses = keepList;
				subsToKeep.add(s);
			}
		}
			
		Log.d(TAG, "Subscription list updated");
		subscriptions = subsToKeep;
	}
	
	/**
	 * Each call replaces any earlier callbacks; passing null stops delivery of presence events.
	 */
	@Override
	public void setCallbacks(PresenceCallbacks callbacks) {
		if (!netIf.persistent)
			throw new IllegalStateException("Cannot set callbacks for a non-persistent connection.");

		presenceCallbacks = callbacks;
	}
	
	/**
	 * Affects only later set and delete requests, since timed refreshes never send "record".
	 */
	@Override
	public void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	@Override
	public boolean isRecording() {
		return recording;
	}
	
	@Override
	public boolean isReady() {
		return netIf.isReady();
	}

	@Override
	public void updateCredentials(JSONObject configuration) {
		netIf.updateCredentials(configuration);
	}

	/**
	 * Tasks are cancelled before the timer itself, and the timer is not recreated, so this
	 * instance schedules no further refresh tasks. Remembered fields are kept. Clearing
	 * presenceSubscribed makes a later connect subscribe to the topic again.
	 */
	@Override
	public void disconnect() {
        stopAllRefreshTasks();
        refreshTimer.cancel();
		netIf.disconnect();
		presenceSubscribed = false;
	}

	/**
	 * A false result from the network layer means the WAMP subscription can no longer be assumed,
	 * so the flag is cleared to force a fresh subscribe and replay.
	 */
	@Override
	public boolean networkStatusChange(QuaroroSdk.NetworkStatus status) {
		boolean retVal = netIf.networkStatusChange(status);
		
		if (!retVal) {
			presenceSubscribed = false;
		}
		
		return retVal;
	}

	/**
	 * Same rule as networkStatusChange: a false result clears presenceSubscribed.
	 */
	@Override
	public boolean applicationWentBackground() {
		boolean retVal = netIf.applicationWentBackground();
		
		if (!retVal) {
			presenceSubscribed = false;
		}
				
		return retVal;
	}

	@Override
	public void applicationWentForeground() {
		netIf.applicationWentForeground();
	}

	/**
	 * Readiness and errors are forwarded unchanged to the InterfaceCallbacks given to the
	 * constructor.
	 */
	@Override
	public void onReady() {
		callbacks.onReady();
	}

	@Override
	public void onError() {
		callbacks.onError();
	}

	/**
	 * Does nothing when the interface is disabled or non-persistent, or when the network layer is
	 * not ready or has no WAMP connection. While presenceSubscribed is true, repeated calls
	 * neither subscribe to the topic again nor replay subscriptions.
	 */
	@Override
	public void onWampConnected() {
	    if (!netIf.enabled || !netIf.persistent)
	        return;

        WampConnection wamp = netIf.getWamp();

        if (!netIf.ready || (wamp == null)) {
            Log.w(TAG, "API not ready");
            return;
        }

        String callbackAddress = String.format("%spresentity", wampBaseUri);

        if (!presenceSubscribed) {
            Log.d(TAG, "Subscribing for presence");

            wamp.subscribe(callbackAddress, new WampSubscribeCallbacks() {
                @Override
                public void onEvent(String topicUri, Object event) {
                    handlePresenceEvent(event);
                }
            });

            // Set right after the subscribe call, without waiting for any confirmation, and before
            // the replay.
            presenceSubscribed = true;
            resubscribe();
        }
	}

	@Override
	public void onWampDisconnected() {
		presenceSubscribed = false;
	}

	/**
	 * Only JSON array events are delivered, as one onPresentity call per event. If any element
	 * fails to decode, the whole event is dropped after logging.
	 */
	private void handlePresenceEvent(Object event) {
		Log.d(TAG, String.format("Received message - %s", event.toString()));
		
		if (presenceCallbacks == null) {
			return;
		}

		if (event instanceof JSONArray) {
			JSONArray data = (JSONArray)event;

			ArrayList<Presentity> output = new ArrayList<Presentity>();

			if (data instanceof JSONArray) {
				try {
					JSONArray source = data;
				
					for (int i=0; i < source.length(); i++) {
						output.add(decodePresentity(output, source.getJSONObject(i)));
					}
				
				} catch (JSONException e) {
					Log.e(TAG, "presence event contained invalid data", e);
					return;
				}
			}

			presenceCallbacks.onPresentity(this, output);
		}
	}
	
	/**
	 * "user" and "fields" are required, and a missing key throws JSONException to the caller. A
	 * user string containing ';' keeps the full text as device and the part before it as user:
	 * "alice;dev=1" gives user "alice" and device "alice;dev=1", while "bob" gives device null.
	 * Each field value is read with getString.
	 */
	private Presentity decodePresentity(ArrayList<Presentity> output, JSONObject presentity) throws JSONException {
		String user = presentity.getString("user");
		String device = null;
		
		int paramsStartIndex = user.indexOf(';');
		
		if (paramsStartIndex >= 0) {
		    device = user;
		    user = user.substring(0, paramsStartIndex);
		}
		
		JSONObject fields = presentity.getJSONObject("fields");
		
		HashMap<String, String> fieldsMap = new HashMap<String, String>();
		
		Iterator<?> fieldNames = fields.keys();
		
		while(fieldNames.hasNext()) {
			String fieldName = (String)fieldNames.next();
			
			fieldsMap.put(fieldName, fields.getString(fieldName));
		}

		return new Presentity(user, device, fieldsMap);			
	}

    /**
     * A task is required when any remembered field has exactly this ttl, a null ttl matching only
     * null. For example, if status was remembered with ttl 60 and the call has ttl 60, a task is
     * started unless key 60 already exists; if a later empty value removed status, the 60 task is
     * stopped.
     */
    protected void checkRefreshTask(Integer ttl, int delay) {
        // figure out if we still need a task for the current ttl
        boolean taskRequired = false;

        Iterator<Map.Entry<String, FieldConfig>> fieldItr = refreshPresentity.entrySet().iterator();
        while (fieldItr.hasNext()) {
            Map.Entry<String, FieldConfig> entry = fieldItr.next();
            FieldConfig field = entry.getValue();
            // Integers are compared with equals, since == on boxed values above the small cached
            // range would compare references.
            if (ttl == null) {
                if (field.ttl != null) continue;
            } else if (!ttl.equals(field.ttl)) continue;

            taskRequired = true;
            break;
        }

        if (taskRequired) {
            // The same -1 convention as in startRefreshTask and stopRefreshTask; the three must
            // agree or tasks cannot be found.
            int ttlInt = (ttl == null)?-1:ttl;
            if (refreshTaskByTtl.containsKey(ttlInt)) {
                // already refreshing
                return;
            }

            startRefreshTask(ttl, delay);
        } else {
            stopRefreshTask(ttl);
        }
    }

    /**
     * Schedules a task whose first delay and period are both delay seconds, then registers it
     * under its ttl key. Each run collects the matching fields again, so fields merged later with
     * the same ttl are included.
     */
    protected void startRefreshTask(final Integer ttl, int delay) {
        int ttlInt = (ttl == null)?-1:ttl;

        Log.d(TAG, "Starting refresh interval for TTL " + ttlInt);

        // now create a timed task to refresh the same fields and ttl
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // A sorted map, so each resend lists the fields in name order.
                TreeMap<String, String> presentity = new TreeMap<String, String>();

                Iterator<Map.Entry<String, FieldConfig>> fieldItr = refreshPresentity.entrySet().iterator();
                while (fieldItr.hasNext()) {
                    Map.Entry<String, FieldConfig> entry = fieldItr.next();
                    FieldConfig field = entry.getValue();
                    if (ttl == null) {
                        if (field.ttl != null) continue;
                    } else if (!ttl.equals(field.ttl)) continue;

                    presentity.put(entry.getKey(), field.value);
                }

                // Covers fields that moved to another ttl or were removed after the task started:
                // the task cancels itself and leaves the map.
                if (presentity.isEmpty()) {
                    // nothing to refresh
                    stopRefreshTask(ttl);
                } else {
                    // With null callbacks a failed resend is only logged by refreshOwnPresentity,
                    // and the task keeps running at its period.
                    refreshOwnPresentity(presentity, new PresenceSetOptions(ttl, false), null);
                }
            }
        };

        // The value is widened to long before multiplying, so large delays cannot overflow int.
        // Timer.schedule rejects a negative delay or a period of zero or less, so the delay must
        // be positive.
        long delayInMs = (long)delay * 1000;
        // With delay 300 the first resend runs after 300000 ms and then every 300000 ms, measured
        // from the actual time of each run.
        refreshTimer.schedule(refreshTask, delayInMs, delayInMs);
        refreshTaskByTtl.put(ttlInt, refreshTask);
    }

    /**
     * Does nothing when no task exists for the ttl. cancel only prevents future runs; a run
     * already in progress finishes.
     */
    protected void stopRefreshTask(Integer ttl) {
        int ttlInt = (ttl == null)?-1:ttl;
        TimerTask refreshTask = refreshTaskByTtl.get(ttlInt);
        if (refreshTask == null) {
            return;
        }

        Log.d(TAG, "Stopping refresh task for TTL " + ttlInt);
        refreshTask.cancel();
        refreshTaskByTtl.remove(ttlInt);
    }

    protected void stopAllRefreshTasks() {
        // Entries are removed through the iterator, which avoids ConcurrentModificationException
        // while clearing the map.
        Iterator<TimerTask> refreshTaskItr = refreshTaskByTtl.values().iterator();
        while (refreshTaskItr.hasNext()) {
            TimerTask refreshTask = refreshTaskItr.next();
            refreshTask.cancel();
            refreshTaskItr.remove();
        }
    }

    /**
     * A null or empty value removes the field from automatic refresh; any other value replaces the
     * entry together with the new ttl. Example: status "away" with ttl 60, then "busy" with no
     * ttl, moves status to the null group; checkRefreshTask starts the null task, and the task for
     * 60 finds nothing on its next run and stops itself.
     */
    private void mergeFields(Map<String, String> fields, Integer ttl) {
        Iterator<Map.Entry<String, String>> fieldItr = fields.entrySet().iterator();
        while (fieldItr.hasNext()) {
            Map.Entry<String, String> entry = fieldItr.next();
            String value = entry.getValue();
            if ((value == null) || value.isEmpty()) {
                refreshPresentity.remove(entry.getKey());
            } else {
                refreshPresentity.put(entry.getKey(), new FieldConfig(value, ttl));
            }
        }
    }
}
