/*
 * Signed request with a user id, a user name and the isPetName flag, each sent under its field's
 * name.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class RequestParameters extends SignedRequest {
  @Key private String userId;
  @Key private String userName;
  @Key private Boolean isPetName;

  public void setUserId(String v) { userId = v; }
  public void setUserName(String v) { userName = v; }
  public void setIsPetName(Boolean v) { isPetName = v; }
}
