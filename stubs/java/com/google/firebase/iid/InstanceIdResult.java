package com.google.firebase.iid;

/**
 * Stand-in for the push registration: the device's push token.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
