package com.facebook;

import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's access token. It carries the profile of the local test account
 * it was issued for, which the Graph stand-in answers /me with. The current token lives for the
 * process only.
 */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final Date expires;
    final JSONObject profile;

    public AccessToken(String token, JSONObject profile, Date expires) {
        this.token = token;
        this.profile = profile;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
