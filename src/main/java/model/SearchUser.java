package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** A user found by the backend's searches: XMPP user name, display name and description. */
public class SearchUser extends GenericJson {
  @Key private String username;
  @Key private String name;
  @Key private String description;

  public String getUsername() { return username; }
  public String getName() { return name; }
  public String getDescription() { return description; }
}
