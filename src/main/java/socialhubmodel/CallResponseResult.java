/*
 * Reply to a call response, read from JSON. Each @Key field fills from the key of the same name
 * and stays null when the reply omits it.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class CallResponseResult extends StatusResult {
  @Key private Integer statusResponse;
  @Key private Integer statusBody;
  @Key private String statusTitle;
  @Key private String statusDescription;
  @Key private Boolean statusFlag;
  @Key private String statusPackageName;

  public Integer getStatusResponse() { return statusResponse; }
  public Integer getStatusBody() { return statusBody; }
  public String getStatusTitle() { return statusTitle; }
  public String getStatusDescription() { return statusDescription; }
  public Boolean getStatusFlag() { return statusFlag; }
  public String getStatusPackageName() { return statusPackageName; }
}
