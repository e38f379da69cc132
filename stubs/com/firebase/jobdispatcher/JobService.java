/*
 * Stand-in for the Firebase JobDispatcher library's JobService (see FirebaseJobDispatcher). It is a
 * platform JobService, so the platform JobScheduler runs it directly.
 */
package com.firebase.jobdispatcher;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Base of the app's jobs. The platform calls reach onStartJob/onStopJob with the job's tag, and
 * jobFinished ends the platform job.
 */
public abstract class JobService extends android.app.job.JobService {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    private final Map<JobParameters, android.app.job.JobParameters> runningJobs = new IdentityHashMap<>();

    /**
     * Returns true if work goes on in the background; jobFinished must then be called.
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Returns true if the job should be retried.
     */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters platformJob;
        synchronized (runningJobs) {
            platformJob = runningJobs.remove(job);
        }
        if (platformJob != null) {
            jobFinished(platformJob, needsReschedule);
        }
    }

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        final String tag = params.getExtras().getString(EXTRA_TAG);
        JobParameters job = () -> tag;
        synchronized (runningJobs) {
            runningJobs.put(job, params);
        }
        boolean moreWork = onStartJob(job);
        if (!moreWork) {
            synchronized (runningJobs) {
                runningJobs.remove(job);
            }
        }
        return moreWork;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        JobParameters job = null;
        synchronized (runningJobs) {
            for (Map.Entry<JobParameters, android.app.job.JobParameters> entry : runningJobs.entrySet()) {
                if (entry.getValue() == params) {
                    job = entry.getKey();
                }
            }
            runningJobs.remove(job);
        }
        final String tag = params.getExtras().getString(EXTRA_TAG);
        return onStopJob(job != null ? job : () -> tag);
    }
}
