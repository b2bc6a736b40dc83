/*
 * Request body for a picture upload: the signed sender fields plus the picture's id, its URLs and
 * a safe-for-work flag, each filled by a plain setter and serialized under its field name.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class UploadPictureRequest extends SignedRequest {
  @Key private String url;
  @Key private Boolean safeForWork;
  @Key private String pictureId;
  @Key private String pictureUrl;

  public void setUrl(String v) { url = v; }
  public void setSafeForWork(Boolean v) { safeForWork = v; }
  public void setPictureId(String v) { pictureId = v; }
  public void setPictureUrl(String v) { pictureUrl = v; }
}
