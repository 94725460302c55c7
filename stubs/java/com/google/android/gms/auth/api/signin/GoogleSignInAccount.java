package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for a signed-in Google account. Its id token carries the e-mail, name and photo, which
 * the sign-in stand-in hands on to the Firebase stand-in.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final String photoUrl;

    public GoogleSignInAccount(String email, String displayName, String photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return Integer.toHexString(email.hashCode());
    }

    public String getIdToken() {
        return email + "\n" + displayName + "\n" + (photoUrl == null ? "" : photoUrl);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }
}
