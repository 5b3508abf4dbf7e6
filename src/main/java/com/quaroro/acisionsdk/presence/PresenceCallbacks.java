/*
 * Listener with empty default hooks, so subclasses override only what they need.
 */
package com.quaroro.acisionsdk.presence;

import java.util.List;

public class PresenceCallbacks {
  public void onPresentity(Presence presence, List<Presentity> presentity) {
  }

  public void onExpired(Presence presence) {
  }
}
