/*
 * Drives a home-screen widget that shows one saved quick query per widget instance and lets the
 * user page through a list kept in an app-private serialized file. Broadcasts arrive in onReceive.
 * ACTION_UPDATE comes from a one-shot 5 s alarm that re-arms itself and from the refresh button,
 * and it decides whether to queue a data refresh on UpdateService. ACTION_NEXT and ACTION_PREVIOUS
 * move a per-widget index kept in SharedPreferences and redraw at once. updateAppWidgetViews turns
 * a QuickQuery into RemoteViews, choosing an empty, error, disruption or timetable state.
 * Connectivity state, last refresh time and the armed alarm live in static fields, so they last
 * only as long as the process.
 */
package ch.glue.android.mezi.core.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import ch.glue.android.mezi.R;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * AppWidget for Favorites
 *
 */

public class FavoritesWidget extends AppWidgetProvider {

    public static final String TAG = FavoritesWidget.class.getSimpleName();
    /**
     * Name of the app-private file that holds the serialized List<QuickQuery>; it is always read
     * and rewritten whole.
     */
    public static final String QUICKQUERIES_FILE = "quickQueries";
    /**
     * Boolean extra that marks a broadcast as coming from a tap rather than from the alarm.
     */
    public static final String CLICK_EXTRA = "ch.glue.android.mezi.click";
    /**
     * Key prefix; the widget id is appended, so widget 42 stores its list index under this prefix
     * followed by 42.
     */
    public static final String SP_CURRENT_QUICKQUERY = "appwidget.favorites.currentQuickQuery.";
    /**
     * Custom broadcast actions handled in onReceive; because the action differs, the buttons of
     * one widget get separate PendingIntents even though they share a request code.
     */
    public static final String ACTION_UPDATE = "ch.glue.android.mezi.action.WIDGET_UPDATE";
    public static final String ACTION_NEXT = "ch.glue.android.mezi.action.WIDGET_NEXT";
    public static final String ACTION_PREVIOUS = "ch.glue.android.mezi.action.WIDGET_PREVIOUS";

    /**
     * Connectivity seen at the last ACTION_UPDATE; it starts false, so the first check while
     * online counts as a change and forces a refresh.
     */
    private static boolean wasConnected;
    /**
     * Elapsed-realtime millis of the last refresh decision; it starts at 0 and resets with the
     * process.
     */
    private static long updateTime;

    /**
     * Delay of each one-shot alarm; the chain continues only because every ACTION_UPDATE re-arms
     * it.
     */
    private static final long ALARM_INTERVAL_MILLIS = 5_000L; // 5s
    /**
     * Minimum gap between timed refreshes while connectivity stays the same and no tap occurs.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 2 * 60 * 1000; // 2min
    /**
     * Fixed request code, so every alarm maps to the same PendingIntent and can be replaced or
     * cancelled.
     */
    private static final int ALARM_REQUEST_CODE = 55;
    /**
     * Formats query times as hours and minutes for the last-updated label.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm", Locale.GERMAN);
    /**
     * Guards alarmIntent so that cancelling and re-arming from different threads do not
     * interleave.
     */
    private static final Object ALARM_MUTEX = new Object();
    /**
     * PendingIntent of the alarm this process armed, or null after a successful cancel.
     */
    private static PendingIntent alarmIntent;
    /**
     * Cache of the ten row id holders, built on first use by quickQueryRows.
     */
    private static QuickQueryRowIdHolder[] quickQueryRows;

    /**
     * Deserializes the whole list. A missing file, a class mismatch or a corrupt stream reaches
     * the caller as an exception, and the cast is unchecked, so a wrong element type only shows
     * once elements are used.
     */
    @SuppressWarnings("unchecked")
    protected static List<QuickQuery> readQuickQueries(Context context) throws Exception {
        try (FileInputStream fis = context.openFileInput(QUICKQUERIES_FILE);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (List<QuickQuery>) ois.readObject();
        }
    }

    /**
     * Overwrites the file with the given list; any failure is logged and swallowed, so callers get
     * no signal that the save failed.
     */
    protected static void writeQuickQueries(Context context, List<QuickQuery> queries) {
        try {
            FileOutputStream fos = context.openFileOutput(QUICKQUERIES_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(queries);
            oos.close();
        } catch (Exception ex) {
            Logger.e(TAG, "QuickQueries not saved", ex);
        }
    }

    /**
     * Preferences file named after the package; the widget uses it for the per-widget list index.
     */
    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Builds a broadcast back to this provider with the widget id as request code. ACTION_NEXT and
     * ACTION_UPDATE for widget 7 therefore stay separate PendingIntents, and FLAG_UPDATE_CURRENT
     * replaces the extras of an existing one with the same action and id.
     */
    protected static PendingIntent getPendingIntentForAction(Context context, String action, boolean isClick,
                                                             int appWidgetId, int[] appWidgetIds) {
        return PendingIntent.getBroadcast(
                context,
                appWidgetId,
                new Intent(context, FavoritesWidget.class)
                        .setAction(action)
                        .putExtra(CLICK_EXTRA, isClick)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Renders one widget from a quick query and pushes the result to the AppWidgetManager. A null
     * query shows the no-favorites state with only a refresh button. isClick marks a redraw made
     * right after a tap: the updating indicator replaces the time and refresh icon, and an empty
     * result hides the timetable without showing the error text.
     */
    protected static void updateAppWidgetViews(final Context context, int appWidgetId,
                                               final QuickQuery quickQuery, boolean isClick) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.favorites_widget);
        // A refresh tap targets every instance of this widget, not only the one tapped.
        final int[] allWidgetIds = AppWidgetHelper.getAllAppWidgetIds(context, FavoritesWidget.class);
        if (quickQuery == null) {
            views.setViewVisibility(R.id.noFavorites, View.VISIBLE);
            views.setViewVisibility(R.id.icon_refresh, View.VISIBLE);
            views.setViewVisibility(R.id.errorIndicator, View.GONE);
            views.setViewVisibility(R.id.disruptionMessages, View.GONE);
            views.setViewVisibility(R.id.timetable, View.GONE);
            views.setViewVisibility(R.id.networkErrorIndicator, View.GONE);
            views.setViewVisibility(R.id.updating_indicator, View.GONE);
            views.setViewVisibility(R.id.last_updated, View.GONE);
            // INVISIBLE rather than GONE keeps the arrows' space in the layout.
            views.setViewVisibility(R.id.previous, View.INVISIBLE);
            views.setViewVisibility(R.id.next, View.INVISIBLE);
            views.setOnClickPendingIntent(R.id.update_manually, FavoritesWidget.getPendingIntentForAction(
                    context, ACTION_UPDATE, true, appWidgetId, allWidgetIds));
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        } else {
            views.setViewVisibility(R.id.noFavorites, View.GONE);
            views.setTextViewText(R.id.title, quickQuery.stationName);
            // Title fallback: a null station name always uses the current-location text, while an
            // empty one does so only for TAKEMEHOME or ADDRESS, because && binds tighter than ||.
            if (quickQuery.stationName == null || quickQuery.stationName.equals("")
                    && (quickQuery.queryType == QuickQuery.Type.TAKEMEHOME || quickQuery.queryType == QuickQuery.Type.ADDRESS)) {
                views.setTextViewText(R.id.title, context.getString(R.string.routing_current_loc));
            }
            // Route-type queries show the destination as subtitle. Nearest-station queries put a
            // fixed title on top and move the station name into the subtitle. Any other type hides
            // the subtitle.
            if (quickQuery.queryType == QuickQuery.Type.QUERY || quickQuery.queryType == QuickQuery.Type.TAKEMEHOME ||
                    quickQuery.queryType == QuickQuery.Type.ADDRESS || quickQuery.queryType == QuickQuery.Type.GEOPOINT) {
                views.setTextViewText(R.id.subtitle, "nach " + quickQuery.destinationStationName);
                views.setViewVisibility(R.id.subtitle, View.VISIBLE);
            } else if (quickQuery.queryType == QuickQuery.Type.NEARESTSTATION) {
                views.setTextViewText(R.id.title, context.getString(R.string.closest_station));
                views.setTextViewText(R.id.subtitle, quickQuery.stationName);
                views.setViewVisibility(R.id.subtitle, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.subtitle, View.GONE);
            }

            views.setViewVisibility(R.id.updating_indicator, isClick ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.last_updated, isClick ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.icon_refresh, isClick ? View.GONE : View.VISIBLE);
            if (!isClick) {
                // queryTime is treated as epoch millis; a value of 0 or less blanks the label
                // instead of showing a time.
                if (quickQuery.queryTime > 0) {
                    views.setTextViewText(R.id.last_updated, "Aktualisiert um " + SDF.format(quickQuery.queryTime));
                } else {
                    views.setTextViewText(R.id.last_updated, "");
                }
            }
            views.setViewVisibility(R.id.errorIndicator, View.GONE);
            // Errors are shown only while no update is running. A network error takes priority
            // over a no-route error, and if neither applies, disruptions and the timetable are
            // drawn.
            if (!quickQuery.isUpdating && quickQuery.networkError) {
                views.setViewVisibility(R.id.networkErrorIndicator, View.VISIBLE);
                Helper.updateTextViewIfPowerSavingOrNoBackgroundDataOrNoConnection(context, views, R.id.no_network_message);
                views.setViewVisibility(R.id.errorIndicator, View.GONE);
                views.setViewVisibility(R.id.noRoutes, View.GONE);
                views.setViewVisibility(R.id.disruptionMessages, View.GONE);
                views.setViewVisibility(R.id.timetable, View.GONE);
            } else if (!quickQuery.isUpdating && quickQuery.noRouteError) {
                views.setViewVisibility(R.id.networkErrorIndicator, View.GONE);
                views.setViewVisibility(R.id.errorIndicator, View.GONE);
                views.setViewVisibility(R.id.noRoutes, View.VISIBLE);
                Helper.updateTextViewIfPowerSavingOrNoBackgroundDataOrNoConnection(context, views, R.id.no_routes_message);
                views.setViewVisibility(R.id.disruptionMessages, View.GONE);
                views.setViewVisibility(R.id.timetable, View.GONE);
            } else {
                views.setViewVisibility(R.id.networkErrorIndicator, View.GONE);
                views.setViewVisibility(R.id.noRoutes, View.GONE);
                // Only the first disruption's short text is shown; the "more" marker appears when
                // there are two or more.
                if (quickQuery.disruptions != null && quickQuery.disruptions.size() > 0) {
                    views.setTextViewText(R.id.disruptionMessage, quickQuery.disruptions.iterator().next().getShortText());
                    views.setViewVisibility(R.id.disruptionMessages, View.VISIBLE);
                    views.setViewVisibility(R.id.disruptionMessageMore, quickQuery.disruptions.size() > 1 ? View.VISIBLE : View.GONE);
                } else {
                    views.setViewVisibility(R.id.disruptionMessages, View.GONE);
                }

                // Rows past the element count are hidden, so a list of 3 fills rows 0 to 2 and
                // clears rows 3 to 9; at most ten elements are shown.
                if (quickQuery.qqelements != null && !quickQuery.qqelements.isEmpty()) {
                    final QuickQueryRowIdHolder[] rows = quickQueryRows();
                    for (int i = 0; i < rows.length; i++) {
                        final QuickQueryRowIdHolder row = rows[i];
                        if (i < quickQuery.qqelements.size() && i < 10) {
                            final QQElement qqElement = quickQuery.qqelements.get(i);

                            views.setTextViewText(row.lineName, qqElement.getlText());
                            views.setViewVisibility(row.lineName, View.VISIBLE);

                            views.setTextViewText(row.destination, qqElement.getmText());
                            views.setViewVisibility(row.destination, View.VISIBLE);
                            views.setViewVisibility(row.countdown, View.VISIBLE);
                            // Route rows use rText as the time and show each delay label only when
                            // its text is non-null. Departure rows take line colors from the
                            // element and show raText with the timedelay view.
                            if (quickQuery.queryType == QuickQuery.Type.QUERY || quickQuery.queryType == QuickQuery.Type.TAKEMEHOME ||
                                    quickQuery.queryType == QuickQuery.Type.ADDRESS || quickQuery.queryType == QuickQuery.Type.GEOPOINT) {
                                // A color of 0 gives a fully transparent background; 0xff000000 is
                                // opaque black text.
                                views.setInt(row.lineName, "setBackgroundColor", 0);
                                views.setInt(row.border, "setBackgroundColor", 0);
                                views.setTextColor(row.lineName, 0xff000000);
                                views.setTextColor(row.countdown, 0xff000000);
                                views.setTextViewText(row.countdown, qqElement.getrText());
                                if (qqElement.getDelAbText() != null) {
                                    views.setTextViewText(row.delay1, qqElement.getDelAbText());
                                    views.setViewVisibility(row.delay1, View.VISIBLE);
                                } else {
                                    views.setTextViewText(row.delay1, "");
                                    views.setViewVisibility(row.delay1, View.GONE);
                                }
                                if (qqElement.getDelayAnText() != null) {
                                    views.setViewVisibility(row.delay2, View.VISIBLE);
                                    views.setTextViewText(row.delay2, qqElement.getDelayAnText());
                                } else {
                                    views.setViewVisibility(row.delay2, View.GONE);
                                    views.setTextViewText(row.delay2, "");
                                }
                                views.setViewVisibility(row.d2, View.VISIBLE);
                                views.setTextViewText(row.d2, qqElement.getM2Text());
                                views.setViewVisibility(row.timedelay, View.GONE);
                            } else {
                                views.setInt(row.lineName, "setBackgroundColor", qqElement.getLtbColor());
                                views.setInt(row.border, "setBackgroundColor", qqElement.getLtborderColor());
                                views.setTextColor(row.lineName, qqElement.getLtfColor());
                                views.setTextViewText(row.countdown, qqElement.getRaText());
                                views.setViewVisibility(row.d2, View.GONE);
                                views.setViewVisibility(row.delay1, View.GONE);
                                views.setViewVisibility(row.delay2, View.GONE);
                                views.setViewVisibility(row.timedelay, View.VISIBLE);
                            }
                        } else {
                            views.setViewVisibility(row.timedelay, View.GONE);
                            views.setViewVisibility(row.lineName, View.GONE);
                            views.setViewVisibility(row.delay1, View.GONE);
                            views.setViewVisibility(row.delay2, View.GONE);
                            views.setViewVisibility(row.destination, View.GONE);
                            views.setViewVisibility(row.d2, View.GONE);
                            views.setViewVisibility(row.countdown, View.GONE);
                        }
                    }
                    views.setViewVisibility(R.id.timetable, View.VISIBLE);
                    views.setViewVisibility(R.id.errorIndicator, View.GONE);
                } else if (!isClick) {
                    views.setViewVisibility(R.id.timetable, View.GONE);
                    views.setViewVisibility(R.id.errorIndicator, View.VISIBLE);
                    Helper.updateTextViewIfPowerSavingOrNoBackgroundDataOrNoConnection(context, views, R.id.no_departures_message);
                    if (quickQuery.queryType == QuickQuery.Type.NEARESTSTATION ||
                            quickQuery.queryType == QuickQuery.Type.TAKEMEHOME) {
                        Helper.updateTextViewIfQueryLocationUnknownOrTooFarAway(context, views, R.id.no_departures_message);
                    }
                } else {
                    // During a tap redraw, an empty list hides the timetable without showing the
                    // no-departures message.
                    views.setViewVisibility(R.id.timetable, View.GONE);
                }
            }

            // The arrows hide when this query equals the first or last stored entry, so a
            // single-entry list hides both. If the file cannot be read, the arrows keep the
            // visibility set in the layout.
            try {
                final List<QuickQuery> quickQueries = readQuickQueries(context);
                if (quickQueries != null && !quickQueries.isEmpty()) {
                    if (quickQueries.get(0).equals(quickQuery)) {
                        views.setViewVisibility(R.id.previous, View.INVISIBLE);
                    } else {
                        views.setViewVisibility(R.id.previous, View.VISIBLE);
                    }
                    if (quickQueries.get(quickQueries.size() - 1).equals(quickQuery)) {
                        views.setViewVisibility(R.id.next, View.INVISIBLE);
                    } else {
                        views.setViewVisibility(R.id.next, View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                Logger.w(TAG, "Could not read QuickQueriesFile", ex);
            }

            // Tapping the body opens the route screen for route types and the departure screen
            // otherwise; request code appWidgetId keeps one launch intent per widget.
            views.setOnClickPendingIntent(R.id.launch, PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    quickQuery.queryType == QuickQuery.Type.QUERY || quickQuery.queryType == QuickQuery.Type.GEOPOINT ||
                            quickQuery.queryType == QuickQuery.Type.TAKEMEHOME || quickQuery.queryType == QuickQuery.Type.ADDRESS ?
                            QuickQuery.createIntentForRouteActivity(context, quickQuery) :
                            QuickQuery.createIntentForDepartureActivity(context, quickQuery),
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Paging acts only on this widget, so the ids extra carries just its own id.
            views.setOnClickPendingIntent(R.id.next, getPendingIntentForAction(
                    context, ACTION_NEXT, true, appWidgetId, new int[]{appWidgetId}));
            views.setOnClickPendingIntent(R.id.previous, getPendingIntentForAction(
                    context, ACTION_PREVIOUS, true, appWidgetId, new int[]{appWidgetId}));

            views.setOnClickPendingIntent(R.id.update_manually, getPendingIntentForAction(
                    context, ACTION_UPDATE, true, appWidgetId, allWidgetIds));
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Builds the ten row holders once and then reuses them; index i matches layout row
     * timetable_i, which ties the row count to the layout.
     */
    private static QuickQueryRowIdHolder[] quickQueryRows() {
        if (quickQueryRows != null) {
            return quickQueryRows;
        }

        quickQueryRows = new QuickQueryRowIdHolder[]{
                new QuickQueryRowIdHolder(R.id.timetable_0_line,
                        R.id.timetable_0_dest,
                        R.id.timetable_0_d2,
                        R.id.timetable_0_time,
                        R.id.timetable_0_info1,
                        R.id.timetable_0_info2,
                        R.id.timetable_0_timedelay,
                        R.id.timetable_0_border),
                new QuickQueryRowIdHolder(R.id.timetable_1_line,
                        R.id.timetable_1_dest,
                        R.id.timetable_1_d2,
                        R.id.timetable_1_time,
                        R.id.timetable_1_info1,
                        R.id.timetable_1_info2,
                        R.id.timetable_1_timedelay,
                        R.id.timetable_1_border),
                new QuickQueryRowIdHolder(R.id.timetable_2_line,
                        R.id.timetable_2_dest,
                        R.id.timetable_2_d2,
                        R.id.timetable_2_time,
                        R.id.timetable_2_info1,
                        R.id.timetable_2_info2,
                        R.id.timetable_2_timedelay,
                        R.id.timetable_2_border),
                new QuickQueryRowIdHolder(R.id.timetable_3_line,
                        R.id.timetable_3_dest,
                        R.id.timetable_3_d2,
                        R.id.timetable_3_time,
                        R.id.timetable_3_info1,
                        R.id.timetable_3_info2,
                        R.id.timetable_3_timedelay,
                        R.id.timetable_3_border),
                new QuickQueryRowIdHolder(R.id.timetable_4_line,
                        R.id.timetable_4_dest,
                        R.id.timetable_4_d2,
                        R.id.timetable_4_time,
                        R.id.timetable_4_info1,
                        R.id.timetable_4_info2,
                        R.id.timetable_4_timedelay,
                        R.id.timetable_4_border),
                new QuickQueryRowIdHolder(R.id.timetable_5_line,
                        R.id.timetable_5_dest,
                        R.id.timetable_5_d2,
                        R.id.timetable_5_time,
                        R.id.timetable_5_info1,
                        R.id.timetable_5_info2,
                        R.id.timetable_5_timedelay,
                        R.id.timetable_5_border),
                new QuickQueryRowIdHolder(R.id.timetable_6_line,
                        R.id.timetable_6_dest,
                        R.id.timetable_6_d2,
                        R.id.timetable_6_time,
                        R.id.timetable_6_info1,
                        R.id.timetable_6_info2,
                        R.id.timetable_6_timedelay,
                        R.id.timetable_6_border),
                new QuickQueryRowIdHolder(R.id.timetable_7_line,
                        R.id.timetable_7_dest,
                        R.id.timetable_7_d2,
                        R.id.timetable_7_time,
                        R.id.timetable_7_info1,
                        R.id.timetable_7_info2,
                        R.id.timetable_7_timedelay,
                        R.id.timetable_7_border),
                new QuickQueryRowIdHolder(R.id.timetable_8_line,
                        R.id.timetable_8_dest,
                        R.id.timetable_8_d2,
                        R.id.timetable_8_time,
                        R.id.timetable_8_info1,
                        R.id.timetable_8_info2,
                        R.id.timetable_8_timedelay,
                        R.id.timetable_8_border),
                new QuickQueryRowIdHolder(R.id.timetable_9_line,
                        R.id.timetable_9_dest,
                        R.id.timetable_9_d2,
                        R.id.timetable_9_time,
                        R.id.timetable_9_info1,
                        R.id.timetable_9_info2,
                        R.id.timetable_9_timedelay,
                        R.id.timetable_9_border)
        };
        return quickQueryRows;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // A null intent gives a null action and falls through to the base class.
        final String action = intent != null ? intent.getAction() : null;
        final SharedPreferences prefs = getPrefs(context);
        if (ACTION_UPDATE.equals(action)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            boolean isClick = intent.getBooleanExtra(CLICK_EXTRA, false);
            // A tap always refreshes. Otherwise a connectivity change forces a refresh, and so
            // does a gap of more than UPDATE_INTERVAL_MILLIS while online. With the last refresh
            // at 100000 ms, a check at 250000 ms gives a gap of 150000, which is above 120000, so
            // it refreshes; a check at 200000 ms does not.
            boolean doUpdate = isClick;
            boolean connected = ConnectivityHelper.isConnected(context);
            if (connected != wasConnected) {
                doUpdate = true;
                wasConnected = connected;
            } else {
                long updateDiff = Math.abs(SystemClock.elapsedRealtime() - updateTime);
                if (connected && updateDiff > UPDATE_INTERVAL_MILLIS) {
                    doUpdate = true;
                }
            }
            if (doUpdate) {
                // The time is recorded even when the intent carries no ids, which postpones the
                // next timed refresh.
                updateTime = SystemClock.elapsedRealtime();
                if (appWidgetIds != null) {
                    onUpdateAppWidget(context, appWidgetIds);
                }
            }
            // Re-arming on every ACTION_UPDATE, whether or not it refreshed, keeps the 5 s chain
            // going with the current widget ids.
            setUpdateAlarm(context);
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            try {
                final List<QuickQuery> quickQueries = readQuickQueries(context);
                for (int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                    // The index is clamped to 0..size-1; with three queries and index 2, NEXT
                    // leaves it at 2.
                    int currentIdx = prefs.getInt(SP_CURRENT_QUICKQUERY + appWidgetId, 0);
                    if (ACTION_NEXT.equals(action) && currentIdx < quickQueries.size() - 1) {
                        currentIdx++;
                    } else if (ACTION_PREVIOUS.equals(action) && currentIdx > 0) {
                        currentIdx--;
                    }
                    prefs.edit().putInt(SP_CURRENT_QUICKQUERY + appWidgetId, currentIdx).apply();
                    // Redraws from stored data with isClick false, so no network refresh starts
                    // here.
                    updateAppWidgetViews(context, appWidgetId, quickQueries.get(currentIdx), false);
                }
            } catch (Throwable ex) {
                // Any failure, such as an unreadable file, a missing ids extra or an empty list,
                // is logged. The intent is then handed to the base class as a standard update,
                // which calls onUpdate when the ids extra is present.
                Logger.w(TAG, "Could not read QuickQueriesFile", ex);
                super.onReceive(context, intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Called when the first instance is placed; starts the alarm chain.
     */
    @Override
    public void onEnabled(@NonNull Context context) {
        setUpdateAlarm(context);
        super.onEnabled(context);
    }

    /**
     * Called when the last instance is removed; stops the alarm chain.
     */
    @Override
    public void onDisabled(@NonNull Context context) {
        cancelUpdateAlarm(context);
        super.onDisabled(context);
    }

    @Override
    public void onRestored(@NonNull Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onDeleted(@NonNull Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * System update requests go straight to the refresh service, without the time and connectivity
     * checks of ACTION_UPDATE.
     */
    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager,
                         @NonNull int[] appWidgetIds) {
        onUpdateAppWidget(context, appWidgetIds);
    }

    /**
     * Queues a refresh of the given widgets on UpdateService.
     */
    private void onUpdateAppWidget(@NonNull Context context, int[] appWidgetIds) {
        final Intent updateService = new Intent(context, UpdateService.class);
        updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        UpdateService.enqueueWork(context, updateService);
    }

    /**
     * Replaces any armed alarm with a new one-shot alarm 5 s ahead that carries the current widget
     * ids. ELAPSED_REALTIME does not wake a sleeping device, so while the device sleeps the alarm
     * is held and only delivered at wake-up.
     */
    protected static void setUpdateAlarm(Context context) {
        synchronized (ALARM_MUTEX) {
            cancelUpdateAlarm(context);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                alarmIntent = createAlarmIntent(context, AppWidgetHelper.getAllAppWidgetIds(context, FavoritesWidget.class));
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL_MILLIS, alarmIntent);
            }
        }
    }

    /**
     * PendingIntent matching ignores extras, so an alarm intent rebuilt with no ids matches the
     * one that was armed with ids.
     */
    protected static void cancelUpdateAlarm(Context context) {
        synchronized (ALARM_MUTEX) {
            // The stored intent is cleared only after a successful cancel. After a process restart
            // it is rebuilt, so an alarm armed earlier still matches and is cancelled.
            if (alarmIntent == null) {
                alarmIntent = createAlarmIntent(context, null);
            }
            if (alarmIntent != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(alarmIntent);
                    alarmIntent = null;
                }
            }
        }
    }

    /**
     * Null ids become an empty array, so the extra is always present; the fixed action and request
     * code make every alarm intent resolve to one PendingIntent.
     */
    private static PendingIntent createAlarmIntent(Context context, int[] widgetIds) {
        if (widgetIds == null) {
            widgetIds = new int[0];
        }
        return PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                new Intent(context, FavoritesWidget.class)
                        .setAction(ACTION_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Layout view ids of one timetable row: line label, destination, second text line, time, two
     * delay labels, the time-with-delay view and the line border.
     */
    private static class QuickQueryRowIdHolder {
        int lineName;
        int destination;
        int d2;
        int countdown;
        int delay1;
        int delay2;
        int timedelay;
        int border;


        QuickQueryRowIdHolder(int lineName, int destination, int d2, int countdown, int delay1,
                              int delay2, int timedelay, int border) {
            this.lineName = lineName;
            this.destination = destination;
            this.d2 = d2;
            this.countdown = countdown;
            this.delay1 = delay1;
            this.delay2 = delay2;
            this.timedelay = timedelay;
            this.border = border;
        }
    }

    /**
     * Returns the ids of all placed instances of the given provider class, or an empty array when
     * none exist.
     */
    public static int[] getAllAppWidgetIds(@NonNull Context context,
                                           @NonNull Class<? extends AppWidgetProvider> clazz) {
        final ComponentName thisWidget = new ComponentName(context, clazz);
        return AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
    }

}
