/*
 * Stand-in for the Firebase JobDispatcher library's retry strategies (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

/**
 * How a job that asks to be rescheduled is retried, as a platform backoff policy.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30_000);

    private final int backoffPolicy;
    private final long initialBackoffMillis;

    private RetryStrategy(int backoffPolicy, long initialBackoffMillis) {
        this.backoffPolicy = backoffPolicy;
        this.initialBackoffMillis = initialBackoffMillis;
    }

    int getBackoffPolicy() {
        return backoffPolicy;
    }

    long getInitialBackoffMillis() {
        return initialBackoffMillis;
    }
}
