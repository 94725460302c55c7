package com.google.firebase.auth;

/**
 * Stand-in for a sign-in credential: the Google id token.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
