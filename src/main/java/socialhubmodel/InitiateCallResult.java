/*
 * Reply carrying listenerStatus as a string, null when the reply lacks it.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class InitiateCallResult extends StatusResult {
  @Key private String listenerStatus;

  public String getListenerStatus() { return listenerStatus; }
}
