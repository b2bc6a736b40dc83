/*
 * Body sent to start a call. It carries user and remote user ids, a user name, a video flag, the
 * isPetName flag and the app prefix, each under a JSON key named like its field.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class InitiateCallRequest extends SignedRequest {
  @Key private String userId;
  @Key private String remoteUserId;
  @Key private String userName;
  @Key private Boolean video;
  @Key private Boolean isPetName;
  @Key private String appPrefix;

  public void setUserId(String v) { userId = v; }
  public void setRemoteUserId(String v) { remoteUserId = v; }
  public void setUserName(String v) { userName = v; }
  public void setVideo(Boolean v) { video = v; }
  public void setIsPetName(Boolean v) { isPetName = v; }
  public void setAppPrefix(String v) { appPrefix = v; }
}
