/*
 * Robolectric tests that place a FavoritesWidget through the shadow AppWidgetManager, run
 * UpdateService.onHandleWork directly and read the resulting widget View back. The saved favorites
 * decide what the rows and pages show. HttpHelper.BACKEND_PROPERTY is pointed either at an
 * unreachable loopback address or at backend.baseUrl(), and the ConnectivityManager shadow removes
 * the active network, to produce the failure and success cases checked here.
 */
package ch.glue.android.mezi.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.timetable.TimetableTest;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.HttpHelper;

/**
 * The favorites home-screen widget (FavoritesWidget, Robolectric's AppWidgetManager as the
 * host): its update (UpdateService, QuickQueryWorker, QuickQueryRunnable) fills the rows with a
 * station favorite's next departures and, on the next page, a connection favorite's connections,
 * from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesWidgetTest extends TimetableTest {

    /**
     * The Robolectric application shared by FavoriteHelper, the widget manager and the system
     * services within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a Station with only its hid, name and LatLng set; every other field keeps its
     * default.
     */
    private static Station station(String hid, String name, double latitude, double longitude) {
        Station station = new Station();
        station.setHid(hid);
        station.setName(name);
        station.setLatLng(new LatLng(latitude, longitude));
        return station;
    }

    /**
     * Returns the TextView's text, or "-" when it is not VISIBLE. A hidden field therefore shows
     * up as "-" in the joined row strings instead of whatever text it still holds.
     */
    private static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void updateFillsTheRowsOfTheSavedFavorites() {
        // Saved before the connection favorite. In this test the first page shows this station and
        // the next page shows the Bern connection.
        FavoriteHelper.saveFavorite(app, station("8577737", "Fribourg, Gare", 46.80280, 7.15180), -1);
        Query query = new Query();
        query.setFrom(station("8507000", "Bern", 46.94898, 7.43903));
        query.setTo(station("8504100", "Fribourg/Freiburg", 46.80320, 7.15100));
        FavoriteHelper.saveFavorite(app, query, -1);

        // The placed widget's update hands the work to UpdateService.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FavoritesWidget.class, R.layout.favorites_widget);
        // get(0) requires that placing the widget queued at least one job; an empty list fails
        // here with IndexOutOfBoundsException.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(UpdateService.class.getName(), job.getService().getClassName());

        UpdateService service = Robolectric.setupService(UpdateService.class);
        // The scheduler does not run the job itself, so the test creates the service and passes
        // the widget id under EXTRA_APPWIDGET_IDS.
        service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Fribourg, Gare", text(widget, R.id.title));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.timetable).getVisibility());
        // The rows are checked in order, so the departures must be listed earliest first: 10:15 in
        // row 0, then 10:30 in row 1.
        assertEquals("1 Granges-Paccot, Portes-de-Fribourg 10:15",
                text(widget, R.id.timetable_0_line) + " " + text(widget, R.id.timetable_0_dest) + " " + text(widget, R.id.timetable_0_time));
        assertEquals("1 Granges-Paccot, Portes-de-Fribourg 10:30",
                text(widget, R.id.timetable_1_line) + " " + text(widget, R.id.timetable_1_dest) + " " + text(widget, R.id.timetable_1_time));
        // next is visible because a second saved favorite exists to page to.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.next).getVisibility());

        // The next page: the connection, with the lines of each one.
        new FavoritesWidget().onReceive(app, new Intent(FavoritesWidget.ACTION_NEXT)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        widget = shadowOf(manager).getViewFor(id);
        assertEquals("Bern", text(widget, R.id.title));
        assertEquals("nach Fribourg/Freiburg", text(widget, R.id.subtitle));
        assertEquals("S1", text(widget, R.id.timetable_0_d2));
        // On a connection page the line field holds a time matching dd:dd, while the line name S1
        // moves to timetable_0_d2. The same layout fields therefore change meaning with the page
        // type.
        assertTrue(text(widget, R.id.timetable_0_line).matches("\\d\\d:\\d\\d"));
        // On the last page next is INVISIBLE rather than GONE, so it still takes up its space in
        // the layout.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void refreshAfterAnOutageShowsTheDepartures() {
        FavoriteHelper.saveFavorite(app, station("8577737", "Fribourg, Gare", 46.80280, 7.15180), -1);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FavoritesWidget.class, R.layout.favorites_widget);
        Intent update = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});

        // Placed while the backend is down: no connections found.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        // With the loopback address set just above, the fetch fails and the update ends with
        // noRoutes visible.
        Robolectric.setupService(UpdateService.class).onHandleWork(update);
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.noRoutes).getVisibility());

        // The backend up again, Refresh: the departures.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // The same intent runs again in a fresh service. noRoutes must now be GONE, which shows
        // that an update clears the earlier failure state rather than only filling rows.
        Robolectric.setupService(UpdateService.class).onHandleWork(update);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.noRoutes).getVisibility());
        assertEquals("1 Granges-Paccot, Portes-de-Fribourg 10:15",
                text(widget, R.id.timetable_0_line) + " " + text(widget, R.id.timetable_0_dest) + " " + text(widget, R.id.timetable_0_time));
    }

    @Test
    public void whileOfflineTheNearestStationShowsTheNetworkError() {
        FavoriteHelper.saveFavorite(app, new ClosestStation(), -1);
        locateDevice(46.80280, 7.15180);
        // A null active network means the device counts as offline. The widget must then show
        // networkErrorIndicator and keep noRoutes GONE, keeping a missing network apart from a
        // fetch that found nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FavoritesWidget.class, R.layout.favorites_widget);

        Robolectric.setupService(UpdateService.class).onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.networkErrorIndicator).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.noRoutes).getVisibility());
    }
}
