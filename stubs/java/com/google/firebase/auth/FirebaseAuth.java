package com.google.firebase.auth;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the sign-in service: it signs in the Google account a credential carries and keeps
 * that user in the app's own storage until sign-out, across starts.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    private static SharedPreferences store() {
        return AppGlobals.getInitialApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences store = store();
        return store.contains("email") ? new FirebaseUser(store.getString("email", ""), store.getString("name", ""),
                store.getString("photo", "")) : null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = (credential.idToken + "\n\n").split("\n", -1);
        store().edit().putString("email", parts[0]).putString("name", parts[1]).putString("photo", parts[2]).commit();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public void signOut() {
        store().edit().clear().commit();
    }
}
