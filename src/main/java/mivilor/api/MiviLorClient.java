/*
 * Typed client for a JSON-over-HTTP service, built on the Google API client library. Each endpoint
 * has a factory method that wraps the caller's model object in a matching inner request class,
 * runs it through initialize and hands it back unsent; the caller sends it with execute(). Every
 * request is a POST whose relative path is joined to the root URL and service path. Its JSON reply
 * is parsed into the result class given to the superclass, or into Void where no result is
 * expected. Clients are created only through MiviLorClientBuilder.
 */
package mivilor.api;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

public class MiviLorClient
extends AbstractGoogleJsonClient {

  private static final String DEFAULT_ROOT_URL = "https://mivilor-api.example/_ah/api/";
  /**
   * Endpoint paths resolve beneath the root URL plus this path, so the chat endpoint posts to the
   * root URL followed by socialHub/v1/chat unless the builder overrides either part.
   */
  private static final String DEFAULT_SERVICE_PATH = "socialHub/v1/";

  static {
    Preconditions.checkState(
        true,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the miviLor library.",
        GoogleUtils.VERSION);
  }

  /**
   * Package-private, so outside code gets a client only through MiviLorClientBuilder.build(),
   * which passes its transport, JSON factory, URLs and initializers to the library base.
   */
  MiviLorClient(MiviLorClientBuilder builder) {
    super(builder);
  }

  /**
   * Builds the request around the given body and returns it without sending; callers may add
   * parameters with set() and then call execute(). The IOException can come only from initialize,
   * since the constructor declares none.
   */
  public CallResponseRequest callResponse(socialhubmodel.CallResponseRequest content) throws IOException {
    // The nested CallResponseRequest shadows the model class with the same simple name, which is
    // why the parameter type is written with its socialhubmodel package; every endpoint below
    // follows the same naming.
    CallResponseRequest request = new CallResponseRequest(content);
    // Running initialize before returning lets a client-wide GoogleClientRequestInitializer, such
    // as one that adds an API key, act on each request before the caller sees it; every factory
    // below repeats this step.
    initialize(request);
    return request;
  }

  /**
   * Non-static inner class: each request is bound through MiviLorClient.this to the client that
   * made it, so it uses that client's transport, URLs and JSON parser.
   */
  public class CallResponseRequest
  extends MiviLorRequest<socialhubmodel.CallResponseResult> {
    protected CallResponseRequest(socialhubmodel.CallResponseRequest content) {
      // The relative path "callResponse" resolves to the root URL plus
      // "miviLor/v1/callResponse".
      super(
        MiviLorClient.this,
        "POST",
        "callResponse",
        content,
        socialhubmodel.CallResponseResult.class
      );
    }

    /**
     * Narrows the return type so chained set calls keep the concrete request type; the cast holds
     * because the inherited set returns the same object.
     */
    @Override
    public CallResponseRequest set(String parameterName, Object value) {
      return (CallResponseRequest) super.set(parameterName, value);
    }

  }

  public ChatRequest chat(socialhubmodel.ChatRequest content) throws IOException {
    ChatRequest request = new ChatRequest(content);
    initialize(request);
    return request;
  }

  public class ChatRequest
  extends MiviLorRequest<socialhubmodel.ChatResult> {
    /**
     * The body is the ChatRequest model serialized as JSON, and the reply is parsed into
     * ChatResult.
     */
    protected ChatRequest(socialhubmodel.ChatRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "chat",
        content,
        socialhubmodel.ChatResult.class
      );
    }

    @Override
    public ChatRequest set(String parameterName, Object value) {
      return (ChatRequest) super.set(parameterName, value);
    }

  }

  /**
   * countryCode, prefixDetails, pushToTrending and reportUser all take the same RequestParameters type and
   * differ only by path and result.
   */
  public CountryCodeRequest countryCode(socialhubmodel.RequestParameters content) throws IOException {
    CountryCodeRequest request = new CountryCodeRequest(content);
    initialize(request);
    return request;
  }

  public class CountryCodeRequest
  extends MiviLorRequest<socialhubmodel.CountryCodeResult> {
    protected CountryCodeRequest(socialhubmodel.RequestParameters content) {
      super(
        MiviLorClient.this,
        "POST",
        "countryCode",
        content,
        socialhubmodel.CountryCodeResult.class
      );
    }

    @Override
    public CountryCodeRequest set(String parameterName, Object value) {
      return (CountryCodeRequest) super.set(parameterName, value);
    }

  }

  public FetchFriendsRequest fetchFriends(socialhubmodel.FetchFriendsRequest content) throws IOException {
    FetchFriendsRequest request = new FetchFriendsRequest(content);
    initialize(request);
    return request;
  }

  public class FetchFriendsRequest
  extends MiviLorRequest<socialhubmodel.FetchFriendsResult> {
    protected FetchFriendsRequest(socialhubmodel.FetchFriendsRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "fetchFriends",
        content,
        socialhubmodel.FetchFriendsResult.class
      );
    }

    @Override
    public FetchFriendsRequest set(String parameterName, Object value) {
      return (FetchFriendsRequest) super.set(parameterName, value);
    }

  }

  public InitiateCallRequest initiateCall(socialhubmodel.InitiateCallRequest content) throws IOException {
    InitiateCallRequest request = new InitiateCallRequest(content);
    initialize(request);
    return request;
  }

  public class InitiateCallRequest
  extends MiviLorRequest<socialhubmodel.InitiateCallResult> {
    protected InitiateCallRequest(socialhubmodel.InitiateCallRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "initiateCall",
        content,
        socialhubmodel.InitiateCallResult.class
      );
    }

    @Override
    public InitiateCallRequest set(String parameterName, Object value) {
      return (InitiateCallRequest) super.set(parameterName, value);
    }

  }

  public InviteRequest inviteRequest(socialhubmodel.InviteRequest content) throws IOException {
    InviteRequest request = new InviteRequest(content);
    initialize(request);
    return request;
  }

  public class InviteRequest
  extends MiviLorRequest<socialhubmodel.InviteResult> {
    protected InviteRequest(socialhubmodel.InviteRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "inviteRequest",
        content,
        socialhubmodel.InviteResult.class
      );
    }

    @Override
    public InviteRequest set(String parameterName, Object value) {
      return (InviteRequest) super.set(parameterName, value);
    }

  }

  public PrefixDetailsRequest prefixDetails(socialhubmodel.RequestParameters content) throws IOException {
    PrefixDetailsRequest request = new PrefixDetailsRequest(content);
    initialize(request);
    return request;
  }

  public class PrefixDetailsRequest
  extends MiviLorRequest<socialhubmodel.PrefixDetailsResult> {
    protected PrefixDetailsRequest(socialhubmodel.RequestParameters content) {
      super(
        MiviLorClient.this,
        "POST",
        "prefixDetails",
        content,
        socialhubmodel.PrefixDetailsResult.class
      );
    }

    @Override
    public PrefixDetailsRequest set(String parameterName, Object value) {
      return (PrefixDetailsRequest) super.set(parameterName, value);
    }

  }

  /**
   * Although its result is typed Void, this endpoint still sends its RequestParameters body as
   * JSON.
   */
  public PushToTrendingRequest pushToTrending(socialhubmodel.RequestParameters content) throws IOException {
    PushToTrendingRequest request = new PushToTrendingRequest(content);
    initialize(request);
    return request;
  }

  /**
   * Typed with Void: the call either succeeds or throws, and execute() yields no result object.
   */
  public class PushToTrendingRequest
  extends MiviLorRequest<Void> {
    protected PushToTrendingRequest(socialhubmodel.RequestParameters content) {
      super(
        MiviLorClient.this,
        "POST",
        "pushToTrending",
        content,
        Void.class
      );
    }

    @Override
    public PushToTrendingRequest set(String parameterName, Object value) {
      return (PushToTrendingRequest) super.set(parameterName, value);
    }

  }

  /**
   * registerUser and updateProfileInfo share UserProfileRequest. Only registerUser returns a result
   * object.
   */
  public RegisterUserRequest registerUser(socialhubmodel.UserProfileRequest content) throws IOException {
    RegisterUserRequest request = new RegisterUserRequest(content);
    initialize(request);
    return request;
  }

  public class RegisterUserRequest
  extends MiviLorRequest<socialhubmodel.RegisterUserResult> {
    protected RegisterUserRequest(socialhubmodel.UserProfileRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "registerUser",
        content,
        socialhubmodel.RegisterUserResult.class
      );
    }

    @Override
    public RegisterUserRequest set(String parameterName, Object value) {
      return (RegisterUserRequest) super.set(parameterName, value);
    }

  }

  /**
   * Delegates unchanged to the library, which applies the builder's GoogleClientRequestInitializer
   * if one was set. Every factory calls this, so per-request setup added here reaches all
   * endpoints.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> request)
      throws IOException {
    super.initialize(request);
  }

  public ReportUserRequest reportUser(socialhubmodel.RequestParameters content) throws IOException {
    ReportUserRequest request = new ReportUserRequest(content);
    initialize(request);
    return request;
  }

  public class ReportUserRequest
  extends MiviLorRequest<Void> {
    /**
     * Void result, as with pushToTrending, setProfilePicture and updateProfileInfo.
     */
    protected ReportUserRequest(socialhubmodel.RequestParameters content) {
      super(
        MiviLorClient.this,
        "POST",
        "reportUser",
        content,
        Void.class
      );
    }

    @Override
    public ReportUserRequest set(String parameterName, Object value) {
      return (ReportUserRequest) super.set(parameterName, value);
    }

  }

  /**
   * Uses SearchDocumentRequest and SearchDocumentResult, which are distinct from the types searchUsersName
   * uses.
   */
  public SearchDocUsersNameRequest searchDocUsersName(socialhubmodel.SearchDocumentRequest content) throws IOException {
    SearchDocUsersNameRequest request = new SearchDocUsersNameRequest(content);
    initialize(request);
    return request;
  }

  public class SearchDocUsersNameRequest
  extends MiviLorRequest<socialhubmodel.SearchDocumentResult> {
    protected SearchDocUsersNameRequest(socialhubmodel.SearchDocumentRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "searchDocUsersName",
        content,
        socialhubmodel.SearchDocumentResult.class
      );
    }

    @Override
    public SearchDocUsersNameRequest set(String parameterName, Object value) {
      return (SearchDocUsersNameRequest) super.set(parameterName, value);
    }

  }

  public SearchUsersNameRequest searchUsersName(socialhubmodel.SearchUsersRequest content) throws IOException {
    SearchUsersNameRequest request = new SearchUsersNameRequest(content);
    initialize(request);
    return request;
  }

  public class SearchUsersNameRequest
  extends MiviLorRequest<socialhubmodel.SearchUsersResult> {
    protected SearchUsersNameRequest(socialhubmodel.SearchUsersRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "searchUsersName",
        content,
        socialhubmodel.SearchUsersResult.class
      );
    }

    @Override
    public SearchUsersNameRequest set(String parameterName, Object value) {
      return (SearchUsersNameRequest) super.set(parameterName, value);
    }

  }

  public SendFileRequest sendFile(socialhubmodel.SendFileRequest content) throws IOException {
    SendFileRequest request = new SendFileRequest(content);
    initialize(request);
    return request;
  }

  public class SendFileRequest
  extends MiviLorRequest<socialhubmodel.SendFileResult> {
    protected SendFileRequest(socialhubmodel.SendFileRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "sendFile",
        content,
        socialhubmodel.SendFileResult.class
      );
    }

    @Override
    public SendFileRequest set(String parameterName, Object value) {
      return (SendFileRequest) super.set(parameterName, value);
    }

  }

  public SetProfilePictureRequest setProfilePicture(socialhubmodel.ProfilePictureRequest content) throws IOException {
    SetProfilePictureRequest request = new SetProfilePictureRequest(content);
    initialize(request);
    return request;
  }

  public class SetProfilePictureRequest
  extends MiviLorRequest<Void> {
    /**
     * Void result: success is shown only by execute() returning without an exception.
     */
    protected SetProfilePictureRequest(socialhubmodel.ProfilePictureRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "setProfilePicture",
        content,
        Void.class
      );
    }

    @Override
    public SetProfilePictureRequest set(String parameterName, Object value) {
      return (SetProfilePictureRequest) super.set(parameterName, value);
    }

  }

  public UpdateProfileInfoRequest updateProfileInfo(socialhubmodel.UserProfileRequest content) throws IOException {
    UpdateProfileInfoRequest request = new UpdateProfileInfoRequest(content);
    initialize(request);
    return request;
  }

  public class UpdateProfileInfoRequest
  extends MiviLorRequest<Void> {
    protected UpdateProfileInfoRequest(socialhubmodel.UserProfileRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "updateProfileInfo",
        content,
        Void.class
      );
    }

    @Override
    public UpdateProfileInfoRequest set(String parameterName, Object value) {
      return (UpdateProfileInfoRequest) super.set(parameterName, value);
    }

  }

  /**
   * The reply parses into UploadPictureResult, unlike setProfilePicture, whose reply is typed Void
   * and uses a different body model.
   */
  public UploadPictureRequest uploadPicture(socialhubmodel.UploadPictureRequest content) throws IOException {
    UploadPictureRequest request = new UploadPictureRequest(content);
    initialize(request);
    return request;
  }

  public class UploadPictureRequest
  extends MiviLorRequest<socialhubmodel.UploadPictureResult> {
    protected UploadPictureRequest(socialhubmodel.UploadPictureRequest content) {
      super(
        MiviLorClient.this,
        "POST",
        "uploadPicture",
        content,
        socialhubmodel.UploadPictureResult.class
      );
    }

    @Override
    public UploadPictureRequest set(String parameterName, Object value) {
      return (UploadPictureRequest) super.set(parameterName, value);
    }

  }

  /**
   * Collects the transport, JSON factory and settings, and build() then creates the client. Each
   * setter is overridden only to return this builder type, so calls can be chained.
   */
  public static final class MiviLorClientBuilder extends AbstractGoogleJsonClient.Builder {

    public MiviLorClientBuilder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off the legacy data wrapper, so request and response JSON are sent
      // and parsed as they are rather than inside a data envelope.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch requests go to the root URL followed by batch.
      setBatchPath("batch");
    }

    @Override
    public MiviLorClient build() {
      return new MiviLorClient(this);
    }

    @Override
    public MiviLorClientBuilder setRootUrl(String rootUrl) {
      return (MiviLorClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public MiviLorClientBuilder setServicePath(String servicePath) {
      // Replaces socialHub/v1/; endpoint paths such as chat are then resolved against the new
      // value.
      return (MiviLorClientBuilder) super.setServicePath(servicePath);
    }

    @Override
    public MiviLorClientBuilder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (MiviLorClientBuilder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public MiviLorClientBuilder setApplicationName(String applicationName) {
      // Sets the name the library reports in the User-Agent header of each request.
      return (MiviLorClientBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public MiviLorClientBuilder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (MiviLorClientBuilder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public MiviLorClientBuilder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      // Turns off the library's check that required parameters are set before a request is sent.
      return (MiviLorClientBuilder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public MiviLorClientBuilder setSuppressAllChecks(boolean suppressAllChecks) {
      // Suppresses both the pattern checks and the required-parameter checks at once.
      return (MiviLorClientBuilder) super.setSuppressAllChecks(suppressAllChecks);
    }

    @Override
    public MiviLorClientBuilder setBatchPath(String batchPath) {
      return (MiviLorClientBuilder) super.setBatchPath(batchPath);
    }

    @Override
    public MiviLorClientBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
      // Installs the hook that initialize runs on each request built by the resulting client.
      return (MiviLorClientBuilder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
