package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Play services client; only its failure listener is used.
 */
public interface GoogleApiClient {
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
