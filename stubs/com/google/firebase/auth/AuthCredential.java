package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's credential: the provider that vouches for the user. */
public class AuthCredential {
    final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }
}
