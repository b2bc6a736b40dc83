package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/** The "status" field of the results that carry one: "SUCCESS" or an error code. */
public class StatusResult extends GenericJson {
  @Key private String status;

  public String getStatus() { return status; }
}
