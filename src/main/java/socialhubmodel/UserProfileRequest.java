/*
 * Request body for a profile update: the signed sender fields plus the user's id, registration id,
 * name, location, picture URL and app type, each set through a plain setter and serialized under
 * its field name.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class UserProfileRequest extends SignedRequest {
  @Key private String userId;
  @Key private String regId;
  @Key private String userName;
  @Key private String location;
  @Key private String pictureUrl;
  @Key private Integer appType;

  public void setUserId(String v) { userId = v; }
  public void setRegId(String v) { regId = v; }
  public void setUserName(String v) { userName = v; }
  public void setLocation(String v) { location = v; }
  public void setPictureUrl(String v) { pictureUrl = v; }
  public void setAppType(Integer v) { appType = v; }
}
