/*
 * Reply holding a city name and a code, each null when absent from the JSON.
 */
package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class CountryCodeResult extends GenericJson {
  @Key private String cityName;
  @Key private String code;

  public String getCityName() { return cityName; }
  public String getCode() { return code; }
}
