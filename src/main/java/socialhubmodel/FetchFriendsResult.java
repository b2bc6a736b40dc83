/*
 * Reply listing the matched SearchUser entries, null when the key is missing.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class FetchFriendsResult extends StatusResult {
  @Key private java.util.List<model.SearchUser> matchingUsers;

  public java.util.List<model.SearchUser> getMatchingUsers() { return matchingUsers; }
}
