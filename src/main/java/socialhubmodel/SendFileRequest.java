/*
 * Body announcing a file sent to another user. It carries the ids, the sender name, an Integer
 * type, the file id, its MIME type and av, each written under its field's name. type is boxed, so
 * it stays null rather than 0 when unset.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class SendFileRequest extends SignedRequest {
  @Key private String userId;
  @Key private String remoteUserId;
  @Key private String userName;
  @Key private Integer type;
  @Key private String fileId;
  @Key private String mimeType;
  @Key private String av;

  public void setUserId(String v) { userId = v; }
  public void setRemoteUserId(String v) { remoteUserId = v; }
  public void setUserName(String v) { userName = v; }
  public void setType(Integer v) { type = v; }
  public void setFileId(String v) { fileId = v; }
  public void setMimeType(String v) { mimeType = v; }
  public void setAv(String v) { av = v; }
}
