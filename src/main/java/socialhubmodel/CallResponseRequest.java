/*
 * Request body answering a call, with user and remote user ids, an accepted flag, the app prefix
 * and a name.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class CallResponseRequest extends SignedRequest {
  @Key private String userId;
  @Key private String remoteUserId;
  /**
   * Boxed, so an unset answer stays null rather than false.
   */
  @Key private Boolean accepted;
  @Key private String appPrefix;
  @Key private String userName;

  public void setUserId(String v) { userId = v; }
  public void setRemoteUserId(String v) { remoteUserId = v; }
  public void setAccepted(Boolean v) { accepted = v; }
  public void setAppPrefix(String v) { appPrefix = v; }
  public void setUserName(String v) { userName = v; }
}
