package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the job scheduler: a scheduled job runs at once, through its JobService, which is
 * started with the job's tag.
 */
public final class FirebaseJobDispatcher {
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        context.startService(new Intent(context, job.service).setAction(JobService.ACTION_EXECUTE).putExtra("tag", job.getTag()));
    }
}
