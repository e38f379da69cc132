/*
 * Holds one timed measurement. The start time is taken when the object is created, and callers
 * later set end times so the two duration getters can report elapsed milliseconds; each returns
 * zero while its end time is unset.
 */
package ch.quaberen.mobile.android.sdk.utils;

import androidx.annotation.VisibleForTesting;

public class PerformanceEventData {
    private String url;
    private EventDescription description;
    private long endTime;

    /**
     * Wall-clock creation time in milliseconds, shared as the start point by both durations.
     */
    private long startTime = System.currentTimeMillis();
    private long endTimeGeoPoint;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        String descriptionMsg = "unknown";
        // Maps each enum value to a fixed label with a number prefix; the initial "unknown" stays
        // for any case the switch does not list.
        switch (description) {
            case CHECKOUT_PERFORMANCE:
                descriptionMsg = "300: Measure Checkout Performance";
                break;
            case CHECKIN_PERFORMANCE:
                descriptionMsg = "200: Measure Checkin Performance";
        }
        return descriptionMsg;
    }

    public void setDescription(EventDescription description) {
        this.description = description;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEndTimeGeoPoint(long endTimeGeoPoint) {
        this.endTimeGeoPoint = endTimeGeoPoint;
    }

    public long getDuration() {
        long duration = 0;
        // Only a positive end time counts, so start 1000 and end 4500 give 3500, while the default
        // end of 0 gives 0.
        if (endTime > 0) {
            duration = endTime - startTime;
        }
        return duration;
    }

    public long getDurationGeoPoint() {
        long duration = 0;
        if (endTimeGeoPoint > 0) {
            duration = endTimeGeoPoint - startTime;
        }
        return duration;
    }

    @VisibleForTesting
    public long getStartTime() {
        return startTime;
    }

    public enum EventDescription {
        CHECKIN_PERFORMANCE,
        CHECKOUT_PERFORMANCE
    }

}
