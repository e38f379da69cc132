/*
 * Keeps one from/to location pair and one list of routing results per tab in static fields shared
 * across the app; each access is synchronized on the class. Setting the query locations clears all
 * three tabs' results when either location differs from the stored one, and it stamps the time.
 * The location getters hand out the locations only for one minute after that stamp, measured on
 * the elapsed-realtime clock, which keeps counting while the device sleeps.
 */
package ch.glue.fagime.util;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.tabbar.TabId;

import java.util.ArrayList;

public final class QueryCache {
    private static final String TAG = QueryCache.class.getSimpleName();

    // this value defines (in millis) the maximum time between a query is confirmed by the user and considered usable to other components
    private static final long MAX_QUERY_VALIDITY_IN_MILLIS = 1 * 60 * 1000;

    private static QLocation fromLocation;
    private static QLocation toLocation;

    /**
     * Renewed on each setQueryLocations call; the location getters compare it with the current
     * elapsed time.
     */
    private static long queryUpdateTimestamp = Long.MIN_VALUE;

    private static ArrayList<RoutingResult> startTabRoutingResults;

    private static ArrayList<RoutingResult> mapTabRoutingResults;

    private static ArrayList<RoutingResult> ticketsTabRoutingResults;

    /**
     * The query must be non-null. Locations are compared with equals, and a change from null to a
     * value or back also counts; when both are null or equal, the cached results are kept. The
     * timestamp is renewed either way, so confirming the same route again restarts the one-minute
     * window.
     */
    public static synchronized void setQueryLocations(Query query) {
        QLocation from = query.getFrom();
        QLocation to = query.getTo();

        // if either "from" or "to" changed, reset cached results for all tabs.
        boolean fromLocationChanged = (null != fromLocation) ? !fromLocation.equals(from) : (null != from);
        boolean toLocationChanged   = (null != toLocation) ? !toLocation.equals(to) : (null != to);

        if (fromLocationChanged || toLocationChanged) {
            setRoutingResults(TabId.START, null);
            setRoutingResults(TabId.MAP, null);
            setRoutingResults(TabId.TICKETS, null);
        }

        fromLocation = query.getFrom();
        toLocation = query.getTo();
        queryUpdateTimestamp = SystemClock.elapsedRealtime();
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static synchronized QLocation getQueryDepartureLocation() {
        // For example, with locations stored at elapsed time 100000 ms, a read at 150000 gives a
        // difference of 50000, which is within 60000, so the location is returned; a read at
        // 170000 gives 70000 and returns null.
        return SystemClock.elapsedRealtime() - queryUpdateTimestamp <= MAX_QUERY_VALIDITY_IN_MILLIS ? fromLocation : null;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static synchronized QLocation getQueryDestinationLocation() {
        return SystemClock.elapsedRealtime() - queryUpdateTimestamp <= MAX_QUERY_VALIDITY_IN_MILLIS ? toLocation : null;
    }

    /**
     * Stores the given list itself, not a copy; a null tab, or a tab other than these three,
     * changes nothing.
     */
    public static synchronized void setRoutingResults(@Nullable TabId tabId, @Nullable ArrayList<RoutingResult> routingResults) {
        if (null == tabId) {
            return;
        }

        switch (tabId) {
            case START: {
                startTabRoutingResults = routingResults;
                break;
            }

            case MAP: {
                mapTabRoutingResults = routingResults;
                break;
            }

            case TICKETS: {
                ticketsTabRoutingResults = routingResults;
                break;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static synchronized ArrayList<RoutingResult> getRoutingResults(@Nullable TabId tabId) {
        if (null == tabId) {
            return null;
        }

        switch (tabId) {
            case START: {
                return startTabRoutingResults;
            }

            case MAP: {
                return mapTabRoutingResults;
            }

            case TICKETS: {
                return ticketsTabRoutingResults;
            }

            default: {
                return null;
            }
        }
    }
}
