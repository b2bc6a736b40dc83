/*
 * Search reply with the matched SearchUser entries and a cursor string, each null when the reply
 * omits it.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class SearchDocumentResult extends StatusResult {
  @Key private java.util.List<model.SearchUser> users;
  @Key private String cursor;

  public java.util.List<model.SearchUser> getUsers() { return users; }
  public String getCursor() { return cursor; }
}
