/*
 * Document search request by mobile hashes, package document id and app prefix. cursor is the only
 * field with a getter, and it is a string like the cursor that SearchDocumentResult returns.
 */
package socialhubmodel;

import com.google.api.client.util.Key;

public class SearchDocumentRequest extends SignedRequest {
  @Key private String userId;
  @Key private String mobileHashes;
  @Key private String packageDocId;
  @Key private String appPrefix;
  @Key private String cursor;

  public void setUserId(String v) { userId = v; }
  public void setMobileHashes(String v) { mobileHashes = v; }
  public void setPackageDocId(String v) { packageDocId = v; }
  public void setAppPrefix(String v) { appPrefix = v; }
  public void setCursor(String v) { cursor = v; }
  public String getCursor() { return cursor; }
}
