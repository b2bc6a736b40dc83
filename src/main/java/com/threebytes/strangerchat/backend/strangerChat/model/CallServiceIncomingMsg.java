package com.threebytes.strangerchat.backend.strangerChat.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** A message to a stranger: sender, type and body, with the sender's app prefix and Firebase credentials. */
public class CallServiceIncomingMsg extends GenericJson {
  @Key private String from;
  @Key private String type;
  @Key private String body;
  @Key private String appPrefix;
  @Key private String firebaseId;
  @Key private String token;

  public void setFrom(String v) { from = v; }
  public void setType(String v) { type = v; }
  public void setBody(String v) { body = v; }
  public void setAppPrefix(String v) { appPrefix = v; }
  public void setFirebaseId(String v) { firebaseId = v; }
  public void setToken(String v) { token = v; }
}
