/*
 * Reply listing the SearchUser entries found, null when the key is absent.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class SearchUsersResult extends StatusResult {
  @Key private java.util.List<model.SearchUser> users;

  public java.util.List<model.SearchUser> getUsers() { return users; }
}
