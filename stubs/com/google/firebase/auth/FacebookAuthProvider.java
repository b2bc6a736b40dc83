package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's Facebook provider. */
public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com");
    }
}
