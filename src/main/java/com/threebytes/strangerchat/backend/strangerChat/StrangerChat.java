/*
 * Wraps the Google API JSON client for a single call. The Builder fixes the root URL and service
 * path, build makes the client, and sendMsgWithFB returns a POST request that is prepared but not
 * yet sent.
 */
package com.threebytes.strangerchat.backend.strangerChat;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.threebytes.strangerchat.backend.strangerChat.model.CallServiceIncomingMsg;

import java.io.IOException;

/**
 * Client of the strangerChat Endpoints API: POST requests to root URL + "strangerChat/v1/".
 * The root is the placeholder below unless the system property "strangerchat.root" names another.
 */
public class StrangerChat extends AbstractGoogleJsonClient {

  private static final String DEFAULT_ROOT_URL = "https://strangerchat-api.example/_ah/api/";
  private static final String DEFAULT_SERVICE_PATH = "strangerChat/v1/";

  StrangerChat(Builder builder) {
    super(builder);
  }

  public SendMsgWithFB sendMsgWithFB(CallServiceIncomingMsg content) throws IOException {
    SendMsgWithFB request = new SendMsgWithFB(content);
    // initialize applies the client's request initializer. Nothing is sent until the caller
    // executes the returned request.
    initialize(request);
    return request;
  }

  public class SendMsgWithFB extends AbstractGoogleJsonClientRequest<Void> {
    protected SendMsgWithFB(CallServiceIncomingMsg content) {
      // Posts the content as JSON to the method path sendMsgWithFB under the service path. Void
      // means no response body is parsed.
      super(StrangerChat.this, "POST", "sendMsgWithFB", content, Void.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
      // The property is read each time a Builder is made, so setting it later affects only
      // Builders created afterwards.
      super(transport, jsonFactory, System.getProperty("strangerchat.root", DEFAULT_ROOT_URL), DEFAULT_SERVICE_PATH,
          httpRequestInitializer, false);
    }

    @Override
    public StrangerChat build() {
      return new StrangerChat(this);
    }
  }
}
