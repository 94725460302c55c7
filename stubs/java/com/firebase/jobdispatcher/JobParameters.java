package com.firebase.jobdispatcher;

/**
 * Stand-in for a scheduled job's parameters.
 */
public interface JobParameters {
    String getTag();
}
