/*
 * Common base for the client's endpoint requests: it fixes the owning client type, declares the
 * standard query parameters and narrows inherited setters so chained calls keep the MiviLorRequest
 * type.
 */
package mivilor.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;

/**
 * Base for every MiviLor endpoint request. It ties each request to a MiviLorClient.
 */
public abstract class MiviLorRequest<T>
extends AbstractGoogleJsonClientRequest<T> {

  /**
   * uriTemplate is relative to the client's root URL and service path; content is the model
   * object, serialized as the JSON body.
   */
  public MiviLorRequest(MiviLorClient client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public final MiviLorClient getAbstractGoogleClient() {
    // The constructor accepts only a MiviLorClient, so this cast always holds.
    return (MiviLorClient) super.getAbstractGoogleClient();
  }

  // Common query parameters sent along with every request.
  @com.google.api.client.util.Key
  private java.lang.String alt;

  @com.google.api.client.util.Key
  private java.lang.String fields;

  @com.google.api.client.util.Key
  private java.lang.String key;

  /**
   * Sent under the name oauth_token, so set must be called with that name, not with the Java field
   * name.
   */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  @com.google.api.client.util.Key
  private java.lang.String userIp;

  @Override
  public MiviLorRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (MiviLorRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public MiviLorRequest<T> set(String parameterName, Object value) {
    return (MiviLorRequest<T>) super.set(parameterName, value);
  }

  @Override
  public MiviLorRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (MiviLorRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }
}
