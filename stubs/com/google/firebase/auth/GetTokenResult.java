package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's ID token result. */
public class GetTokenResult {
    private final String token;
    private final long expirationTimestamp;
    private final String signInProvider;

    GetTokenResult(String token, long expirationTimestamp, String signInProvider) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
        this.signInProvider = signInProvider;
    }

    public String getToken() {
        return token;
    }

    /** In seconds since the epoch. */
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /** "anonymous" or "facebook.com". */
    public String getSignInProvider() {
        return signInProvider;
    }
}
