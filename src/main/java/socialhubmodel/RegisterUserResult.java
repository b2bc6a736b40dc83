/*
 * Registration reply: the backend's user id, the XMPP password and server, and a default picture
 * name, each null when absent from the JSON.
 */
package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class RegisterUserResult extends GenericJson {
  @Key private String userId;
  @Key private String xmppPassword;
  @Key private String xmppServer;
  @Key private String defaultPicture;

  public String getUserId() { return userId; }
  public String getXmppPassword() { return xmppPassword; }
  public String getXmppServer() { return xmppServer; }
  public String getDefaultPicture() { return defaultPicture; }
}
