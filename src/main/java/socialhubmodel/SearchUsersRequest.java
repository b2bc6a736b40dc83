/*
 * Looks up users by a mobile number within an app prefix, on behalf of userId.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class SearchUsersRequest extends SignedRequest {
  @Key private String userId;
  @Key private String mobileNumber;
  @Key private String appPrefix;

  public void setUserId(String v) { userId = v; }
  public void setMobileNumber(String v) { mobileNumber = v; }
  public void setAppPrefix(String v) { appPrefix = v; }
}
