/*
 * Result listener for presentity queries: subclasses must implement onSuccess, while onError
 * defaults to doing nothing.
 */
package com.quaroro.acisionsdk.presence;

import java.util.List;

public abstract class PresenceGetPresentitiesCallbacks {
  public abstract void onSuccess(Presence presence, List<Presentity> presentities);

  public void onError(Presence presence, String error, String body) {
  }
}
