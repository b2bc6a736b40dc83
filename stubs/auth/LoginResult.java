package auth;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK's login result (under this renamed package): the new access token. */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
