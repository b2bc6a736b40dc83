/*
 * Body of an invitation. It carries user and remote user ids, a name, a video flag, the message
 * text, remotePrefix, fbId and isPetName, each serialized under its field's name. The Boolean
 * fields are boxed, so an unset one stays null instead of false.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class InviteRequest extends SignedRequest {
  @Key private String userId;
  @Key private String remoteUserId;
  @Key private String userName;
  @Key private Boolean video;
  @Key private String invitationMessage;
  @Key private String remotePrefix;
  @Key private String fbId;
  @Key private Boolean isPetName;

  public void setUserId(String v) { userId = v; }
  public void setRemoteUserId(String v) { remoteUserId = v; }
  public void setUserName(String v) { userName = v; }
  public void setVideo(Boolean v) { video = v; }
  public void setInvitationMessage(String v) { invitationMessage = v; }
  public void setRemotePrefix(String v) { remotePrefix = v; }
  public void setFbId(String v) { fbId = v; }
  public void setIsPetName(Boolean v) { isPetName = v; }
}
