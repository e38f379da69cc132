/*
 * Stand-in for the Firebase JobDispatcher library's trigger factory (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /**
     * A window of windowStart to windowEnd seconds from scheduling; the end must not be before the
     * start.
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Invalid execution window " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
