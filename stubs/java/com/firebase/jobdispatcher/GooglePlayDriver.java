package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the scheduler's driver: it only holds the context that the jobs are started in.
 */
public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
