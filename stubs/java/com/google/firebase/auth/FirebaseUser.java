package com.google.firebase.auth;

/**
 * Stand-in for a signed-in user.
 */
public class FirebaseUser {
}
