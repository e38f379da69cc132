/*
 * Tests the status screen and station selection fragments directly inside QuaberenTestHost rather
 * than QuaberenActivity, with a profile registered in setUp. The host shows each fragment and
 * records what the fragments hand it, which the test reads back with last(). The test waits for
 * master data and the status, picks a station by search, sets it on the status fragment itself as
 * the activity would, and checks in by slider. It then checks the ticket and the start of
 * QuaberenService, and finally checks out and looks for that service's stop.
 */
package ch.glue.fagime.quaberen;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.quaberen.QuaberenStationSelectionFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStatusFragment;
import ch.glue.fagime.services.QuaberenService;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Check in at a station chosen in the station selection, the status screen shows the
 * running trip and its ticket, check out ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenCheckInTest {

    /**
     * A new instance per test method, whose fields are filled by start().
     */
    private final QuaberenAppSupport support = new QuaberenAppSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
        // Registered before any fragment is created, so the status screen finds a valid profile.
        support.registerProfile();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void checkInAtChosenStationShowsTheTripAndCheckOutEndsIt() throws Exception {
        // The host activity replaces QuaberenActivity, so each fragment is shown and popped by
        // hand.
        QuaberenTestHost host = Robolectric.buildActivity(QuaberenTestHost.class).setup().get();
        QuaberenStatusFragment status = QuaberenStatusFragment.newInstance();
        host.show(status);
        View first = status.requireView();
        View overlay = first.findViewById(R.id.quaberen_status_overlay_views);
        // the master data load, then the status: not checked in
        waitFor("status", () -> support.helper.getMasterDataState() == QuaberenHelper.MasterDataState.LOADED
                && overlay.getVisibility() == View.GONE);
        // Not checked in yet, so the checked-out views show.
        assertEquals(View.VISIBLE, first.findViewById(R.id.quaberen_status_checked_out_views).getVisibility());
        // The departure location is filled from this fix.
        support.deliverLocation(46.9489, 7.4392, 12f);
        assertEquals("Bern", ((TextView) first.findViewById(R.id.quaberen_status_departure_location)).getText().toString());

        // the departure station chosen by search (QuaberenActivity.onSelectDepartureStation)
        QuaberenStationSelectionFragment selection = QuaberenStationSelectionFragment.newInstance(1);
        // newInstance(1) is the argument the activity passes when a departure station is selected.
        host.show(selection);
        ListView list = selection.requireView().findViewById(R.id.quaberen_station_selection_list_view);
        // Position 1 holds the closest station, so the list needs at least two rows.
        waitFor("closest stations", () -> list.getCount() > 1);
        assertEquals("Bern", ((Station) list.getAdapter().getItem(1)).getName());
        ((EditText) selection.requireView().findViewById(R.id.quaberen_station_selection_edit_text)).setText("wankdorf");
        // Two rows means exactly one search result, at position 1.
        waitFor("search result", () -> list.getCount() == 2
                && "Bern Wankdorf".equals(((Station) list.getAdapter().getItem(1)).getName()));
        shadowOf(list).performItemClick(1);
        // The click hands the chosen station to the host, and last() returns it.
        Station chosen = host.last(Station.class);
        assertEquals("Bern Wankdorf", chosen.getName());
        // Set on the fragment before going back, as the activity does, so the status screen shows
        // it when it returns.
        status.setManualCheckInStation(chosen);
        // Popping the selection rebuilds the status fragment's view, so the old references are
        // stale.
        host.back();
        // the status screen comes back with new views
        View view = status.requireView();
        // The status is requested again on return, and its overlay covers the slider until the
        // answer.
        waitFor("status", () -> view.findViewById(R.id.quaberen_status_overlay_views).getVisibility() == View.GONE);
        assertEquals("Bern Wankdorf", ((TextView) view.findViewById(R.id.quaberen_status_departure_location)).getText().toString());

        // slide to check in, with a fix no older than the SDK's 15 s for a check-in
        support.deliverLocation(46.9489, 7.4392, 12f);
        SeekBar slider = view.findViewById(R.id.quaberen_status_slider);
        // The same start, set and stop calls as a touch release at 80, which triggers the
        // check-in.
        status.onStartTrackingTouch(slider);
        slider.setProgress(80);
        status.onStopTrackingTouch(slider);
        // Runs work posted with a delay on release before waiting for the backend.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("check-in", () -> view.findViewById(R.id.quaberen_status_checked_in_views).getVisibility() == View.VISIBLE);
        assertTrue(support.helper.isCheckedIn());
        // The current location shows the manually chosen station, not the station of the fix.
        assertEquals("Bern Wankdorf", ((TextView) view.findViewById(R.id.quaberen_status_current_location)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.quaberen_status_ticket_views).getVisibility());
        assertEquals("2nd class, full price", ((TextView) view.findViewById(R.id.quaberen_status_ticket_details)).getText().toString());
        // Checked once, because startedServices() empties the record of started services as it
        // reads it.
        assertTrue(startedServices().contains(QuaberenService.class.getName()));
        view.findViewById(R.id.quaberen_status_ticket_button).performClick();
        // The ticket button hands the running Track to the host instead of starting an activity.
        assertEquals("Bern Wankdorf", host.last(Track.class).getStartStation().getName());

        // slide back to check out where the phone is (Bern)
        support.deliverLocation(46.9489, 7.4392, 12f);
        // Release at 20 triggers the check-out.
        status.onStartTrackingTouch(slider);
        slider.setProgress(20);
        status.onStopTrackingTouch(slider);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("check-out", () -> view.findViewById(R.id.quaberen_status_checked_out_views).getVisibility() == View.VISIBLE);
        assertFalse(support.helper.isCheckedIn());
        assertEquals(View.GONE, view.findViewById(R.id.quaberen_status_ticket_views).getVisibility());
        // Other services may have stopped first, so the loop skips them until QuaberenService; if
        // none matches, stopped ends null and the assertion line throws.
        Intent stopped = shadowOf(support.app).getNextStoppedService();
        while (stopped != null && !QuaberenService.class.getName().equals(stopped.getComponent().getClassName())) {
            stopped = shadowOf(support.app).getNextStoppedService();
        }
        assertEquals(new ComponentName(support.app, QuaberenService.class), stopped.getComponent());
    }

    private String startedServices() {
        ShadowApplication application = shadowOf(support.app);
        StringBuilder names = new StringBuilder();
        // getNextStartedService removes each intent it returns, so the loop drains the record and
        // ends on null.
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            names.append(intent.getComponent().getClassName()).append(' ');
        }
        // Class names separated by spaces, so contains() can match a full class name.
        return names.toString();
    }
}
