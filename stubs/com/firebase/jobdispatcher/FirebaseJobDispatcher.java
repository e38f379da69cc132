/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * reachable registry serves. Only the members the app and the quaberen SDK call; the work is handed
 * to the platform JobScheduler through GooglePlayDriver.
 */
package com.firebase.jobdispatcher;

/**
 * Schedules and cancels jobs through its driver.
 */
public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;
    public static final int SCHEDULE_RESULT_UNSUPPORTED_TRIGGER = 3;
    public static final int SCHEDULE_RESULT_BAD_SERVICE = 4;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Returns one of the SCHEDULE_RESULT_ constants.
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    /**
     * Like schedule, but a failure throws ScheduleFailedException.
     */
    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("Scheduling job " + job.getTag() + " failed with result " + result);
        }
    }

    /**
     * Cancels the pending job with the given tag, if there is one.
     */
    public void cancel(String tag) {
        driver.cancel(tag);
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
