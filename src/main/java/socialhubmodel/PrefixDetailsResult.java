/*
 * Reply holding prefixDetails as a single string, null when the reply lacks it.
 */
package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class PrefixDetailsResult extends GenericJson {
  @Key private String prefixDetails;

  public String getPrefixDetails() { return prefixDetails; }
}
