/*
 * Result listener for presence requests, and both of its hooks default to doing nothing.
 */
package com.quaroro.acisionsdk.presence;

public class PresenceGenericCallbacks {
  public void onSuccess(Presence presence) {
  }

  public void onError(Presence presence, String error, String body) {
  }
}
