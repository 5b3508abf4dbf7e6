/*
 * Holds the ttl and refresh settings passed with setOwnPresentity and refreshOwnPresentity, and
 * both are boxed, so either may be null.
 */
package com.quaroro.acisionsdk.presence;

public class PresenceSetOptions {
  private Integer ttl;
  private Boolean refresh;

  public PresenceSetOptions(Integer ttl, Boolean refresh) {
    this.ttl = ttl;
    this.refresh = refresh;
  }

  /**
   * The default leaves ttl unset (null) but turns refresh on.
   */
  public PresenceSetOptions() {
    this.ttl = null;
    this.refresh = true;
  }

  public Integer getTtl() {
    return ttl;
  }

  public void setTtl(Integer ttl) {
    this.ttl = ttl;
  }

  public Boolean getRefresh() {
    return refresh;
  }

  public void setRefresh(Boolean refresh) {
    this.refresh = refresh;
  }
}
