/*
 * Declares the presence operations: fetching presentities by address, group name or group id,
 * publishing, deleting and refreshing your own presentity, and subscribing or unsubscribing. Each
 * request method returns void and hands its outcome to a callbacks object passed with the call.
 * List queries report through PresenceGetPresentitiesCallbacks, whose onSuccess carries a
 * List<Presentity>. The other requests report through PresenceGenericCallbacks. PresenceCallbacks,
 * set with setCallbacks, has its own onPresentity and onExpired hooks.
 */
package com.quaroro.acisionsdk.presence;

import java.util.List;
import java.util.Map;

public interface Presence {
  void setCallbacks(PresenceCallbacks callbacks);

  void getPresentities(List<String> addresses, List<String> attributes,
                       PresenceGetPresentitiesCallbacks callbacks);

  void getPresentitiesForGroups(List<String> groups, List<String> attributes,
                                PresenceGetPresentitiesCallbacks callbacks);

  void getPresentitiesForGroupIds(List<String> groupIds, List<String> attributes,
                                  PresenceGetPresentitiesCallbacks callbacks);

  /**
   * Unlike getPresentities, the getAll variants take a services list, and their group and group-id
   * forms take no attributes list at all.
   */
  void getAllPresentities(List<String> attributes, List<String> services,
                          PresenceGetPresentitiesCallbacks callbacks);

  void getAllPresentitiesForGroups(List<String> groups, List<String> services,
                                   PresenceGetPresentitiesCallbacks callbacks);

  void getAllPresentitiesForGroupIds(List<String> groupIds, List<String> services,
                                     PresenceGetPresentitiesCallbacks callbacks);

  /**
   * setOwnPresentity and refreshOwnPresentity take the same custom map and options, so
   * PresenceSetOptions serves both.
   */
  void setOwnPresentity(Map<String, String> custom, PresenceSetOptions options,
                        PresenceGenericCallbacks callbacks);

  void deleteOwnPresentity(PresenceGenericCallbacks callbacks);

  void refreshOwnPresentity(Map<String, String> custom, PresenceSetOptions options,
                            PresenceGenericCallbacks callbacks);

  /**
   * Each subscribe form has a matching unsubscribe form that takes only the addresses, groups or
   * group ids, without attributes.
   */
  void subscribe(List<String> addresses, List<String> attributes,
                 PresenceGenericCallbacks callbacks);

  void unsubscribe(List<String> addresses, PresenceGenericCallbacks callbacks);

  void subscribeToGroups(List<String> groups, List<String> attributes,
                         PresenceGenericCallbacks callbacks);

  void subscribeToGroupIds(List<String> groupIds, List<String> attributes,
                           PresenceGenericCallbacks callbacks);

  void unsubscribeFromGroups(List<String> groups, PresenceGenericCallbacks callbacks);

  void unsubscribeFromGroupIds(List<String> groupIds, PresenceGenericCallbacks callbacks);

  /**
   * Set if recording should be enabled.
   *
   * @param recording To record or not to record.
   */
  void setRecording(final boolean recording);

  /**
   * Retrieve if recording is enabled.
   *
   * @return The state of the recording.
   */
  boolean isRecording();
}
