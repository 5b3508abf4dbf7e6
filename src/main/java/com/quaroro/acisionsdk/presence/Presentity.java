package com.quaroro.acisionsdk.presence;

import java.util.Map;

/**
 * One user's presence fields. The device is the full "user;params" address when the server names
 * one device, and null otherwise.
 */
public class Presentity {
  private final String user;
  private final String device;
  private final Map<String, String> fields;

  public Presentity(String user, String device, Map<String, String> fields) {
    this.user = user;
    this.device = device;
    this.fields = fields;
  }

  public String getUser() {
    return user;
  }

  public String getDevice() {
    return device;
  }

  public Map<String, String> getFields() {
    return fields;
  }
}
