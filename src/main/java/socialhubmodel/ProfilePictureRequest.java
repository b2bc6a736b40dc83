/*
 * Sets a user's profile picture from the user id and one string value.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class ProfilePictureRequest extends SignedRequest {
  @Key private String userId;
  @Key private String value;

  public void setUserId(String v) { userId = v; }
  public void setValue(String v) { value = v; }
}
