/*
 * Stand-in for the Firebase JobDispatcher library's triggers (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

/**
 * When a job may run.
 */
public class JobTrigger {

    JobTrigger() {
    }

    /**
     * The job runs between windowStart and windowEnd seconds after it is scheduled.
     */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
