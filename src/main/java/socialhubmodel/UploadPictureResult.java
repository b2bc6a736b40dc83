/*
 * Reply to a picture upload, reporting whether the picture was judged safe for work.
 */
package socialhubmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class UploadPictureResult extends GenericJson {
  @Key private Boolean safeForWork;

  /**
   * A missing or null flag reads as false.
   */
  public boolean isSafeForWork() { return Boolean.TRUE.equals(safeForWork); }
}
