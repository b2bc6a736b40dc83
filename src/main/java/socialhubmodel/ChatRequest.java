/*
 * Body of a chat message request. It has setters only, and they fill @Key fields that go out under
 * JSON keys of the same names; for example, setMessage("hi") gives "message":"hi".
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class ChatRequest extends SignedRequest {
  @Key private String userId;
  @Key private String remoteUserId;
  @Key private String userName;
  @Key private String messageId;
  @Key private String message;
  @Key private String remotePrefix;
  @Key private String av;

  public void setUserId(String v) { userId = v; }
  public void setRemoteUserId(String v) { remoteUserId = v; }
  public void setUserName(String v) { userName = v; }
  public void setMessageId(String v) { messageId = v; }
  public void setMessage(String v) { message = v; }
  public void setRemotePrefix(String v) { remotePrefix = v; }
  public void setAv(String v) { av = v; }
}
