package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** The fields every request body carries: the sender's Firebase id and its ID token. */
public class SignedRequest extends GenericJson {
  @Key private String firebaseId;
  @Key private String token;

  public void setFirebaseId(String v) { firebaseId = v; }
  public void setToken(String v) { token = v; }
}
