/*
 * Sends a user id together with a list of Contact entries and a replaceList flag.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class FetchFriendsRequest extends SignedRequest {
  @Key private String userId;
  @Key private java.util.List<Contact> contacts;
  @Key private Boolean replaceList;

  public void setUserId(String v) { userId = v; }
  public void setContacts(java.util.List<Contact> v) { contacts = v; }
  public void setReplaceList(Boolean v) { replaceList = v; }
}
