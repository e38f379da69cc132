/*
 * Stand-in for the Firebase JobDispatcher library's driver: instead of Google Play services it
 * hands the jobs to the platform JobScheduler.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Turns a Job into a JobInfo for the platform JobScheduler. The job's service must be a
 * JobService declared in the manifest with the BIND_JOB_SERVICE permission; the job id is the
 * tag's hash code, so one tag names one pending job.
 */
public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    int schedule(Job job) {
        JobScheduler scheduler = getScheduler();
        if (scheduler == null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        if (!(job.getTrigger() instanceof JobTrigger.ExecutionWindowTrigger)) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNSUPPORTED_TRIGGER;
        }
        int jobId = jobId(job.getTag());
        if (!job.shouldReplaceCurrent() && isPending(scheduler, jobId)) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }

        JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.getTrigger();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobService.EXTRA_TAG, job.getTag());
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setPersisted(job.getLifetime() == Lifetime.FOREVER)
                .setBackoffCriteria(job.getRetryStrategy().getInitialBackoffMillis(), job.getRetryStrategy().getBackoffPolicy());
        if (job.isRecurring()) {
            builder.setPeriodic(window.getWindowEnd() * 1000L);
        } else {
            builder.setMinimumLatency(window.getWindowStart() * 1000L)
                    .setOverrideDeadline(window.getWindowEnd() * 1000L);
        }

        try {
            return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                    ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                    : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        } catch (IllegalArgumentException e) {
            // The service is not declared as a job service of this app.
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
    }

    void cancel(String tag) {
        JobScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.cancel(jobId(tag));
        }
    }

    private static boolean isPending(JobScheduler scheduler, int jobId) {
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    private static int jobId(String tag) {
        return tag.hashCode();
    }

    private JobScheduler getScheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
