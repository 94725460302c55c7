package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for a signed-in user.
 */
public class FirebaseUser {
    private final String email;
    private final String displayName;
    private final String photoUrl;

    /**
     * The user is built from stored fields, while the library's user class is abstract.
     */
    FirebaseUser(String email, String displayName, String photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }
}
