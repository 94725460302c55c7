package com.google.firebase.auth;

/**
 * Stand-in for the Google credential provider.
 */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
