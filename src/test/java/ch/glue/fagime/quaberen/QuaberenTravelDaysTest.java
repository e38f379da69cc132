/*
 * Builds one finished journey from Bern to Thun through the test support. It then walks the
 * screens in QuaberenTestHost the way QuaberenActivity would: the status fragment's price for the
 * day, the list of travel days, the clicked day with its journeys, tickets and invoice state, and
 * the clicked journey's stations. Each later screen is created from what the earlier one handed to
 * the host's callbacks, read back with last(type).
 */
package ch.glue.fagime.quaberen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.quaberen.QuaberenJourneyFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenPastTravelDaysFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStatusFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenTravelDayFragment;
import ch.glue.fagime.model.quaberen.QuaberenJourney;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current travel day's price on the status screen, the travel days, one day with its
 * journeys and tickets, and a journey's stations.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenTravelDaysTest {

    private final QuaberenAppSupport support = new QuaberenAppSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
        support.registerProfile();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void travelDayShowsItsJourneysAndPrices() throws Exception {
        support.checkInAt(46.9489, 7.4392);
        // The check-in and check-out positions resolve to Bern and Thun, the names asserted on the
        // day and journey screens.
        support.checkOutAt(46.7548, 7.6296);

        QuaberenTestHost host = Robolectric.buildActivity(QuaberenTestHost.class).setup().get();
        QuaberenStatusFragment status = QuaberenStatusFragment.newInstance();
        host.show(status);
        TextView todaysPrice = status.requireView().findViewById(R.id.quaberen_status_current_best_price);
        // The price loads asynchronously, so an empty text means it has not arrived yet.
        waitFor("today's price", () -> todaysPrice.getText().length() > 0);
        assertEquals("10.80 CHF", todaysPrice.getText().toString());

        // QuaberenActivity.onShowPastTravels
        QuaberenPastTravelDaysFragment pastDays = QuaberenPastTravelDaysFragment.newInstance();
        host.show(pastDays);
        ListView list = pastDays.requireView().findViewById(R.id.quaberen_past_travel_days_list);
        // The list must reach two entries; row 1 is the one the test checks and opens.
        waitFor("travel days", () -> list.getCount() == 2);
        // getView with no recycled view builds a fresh row from the adapter's data.
        View dayRow = list.getAdapter().getView(1, null, list);
        assertEquals("1 journey", ((TextView) dayRow.findViewById(R.id.quaberen_past_travel_days_travel_count)).getText().toString());
        assertEquals("10.80 CHF", ((TextView) dayRow.findViewById(R.id.quaberen_past_travel_days_total_price)).getText().toString());
        // The click reaches onShowTravelDay, so the host records the TravelDay that the next
        // screen is built from.
        shadowOf(list).performItemClick(1);

        // QuaberenActivity.onShowTravelDay
        QuaberenTravelDayFragment day = QuaberenTravelDayFragment.newInstance(host.last(TravelDay.class));
        host.show(day);
        View dayView = day.requireView();
        assertEquals("10.80 CHF", text(dayView, R.id.quaberen_travel_day_sum_price_text_view));
        // The best price carries a "prov." prefix and the sum does not; both are 10.80 CHF for the
        // single ticket.
        assertEquals("prov. 10.80 CHF", text(dayView, R.id.quaberen_travel_day_best_price_text_view));
        assertEquals("Offen", text(dayView, R.id.quaberen_travel_day_invoice_status_text_view));
        ViewGroup journeys = dayView.findViewById(R.id.quaberen_travel_day_travels_container);
        assertEquals(1, journeys.getChildCount());
        assertEquals("Bern", text(journeys.getChildAt(0), R.id.quaberen_travel_day_journey_start_station));
        assertEquals("Thun", text(journeys.getChildAt(0), R.id.quaberen_travel_day_journey_end_station));
        ViewGroup tickets = dayView.findViewById(R.id.quaberen_travel_day_tickets_container);
        assertEquals("Single ticket\nBern - Thun\n2. Klasse, Vollpreis. 10.80 CHF",
                text(tickets.getChildAt(0), R.id.quaberen_travel_day_ticket_text_view));
        // A click on a journey row records a QuaberenJourney in the host, read back below.
        journeys.getChildAt(0).performClick();

        // QuaberenActivity.onShowJourney
        QuaberenJourney journey = host.last(QuaberenJourney.class);
        QuaberenJourneyFragment journeyScreen = QuaberenJourneyFragment.newInstance(journey);
        host.show(journeyScreen);
        // The title joins the start and end stations with a line break.
        assertEquals("Bern\nThun", journeyScreen.onGetTitle().toString());
        ListView sections = journeyScreen.requireView().findViewById(R.id.quaberen_journey_section_list);
        assertEquals(2, sections.getCount());
        View start = sections.getAdapter().getView(0, null, sections);
        View end = sections.getAdapter().getView(1, null, sections);
        assertEquals("Bern", text(start, R.id.quaberen_journey_station_name_text_view));
        assertEquals("Thun", text(end, R.id.quaberen_journey_station_name_text_view));
        // Only the length of the times is checked, so the test needs no fixed clock time.
        assertEquals(5, text(start, R.id.quaberen_journey_departure_time_text_view).length());
        assertEquals(5, text(end, R.id.quaberen_journey_arrival_time_text_view).length());
    }

    private static String text(View parent, int id) {
        // Throws if the id is absent under parent or is not a TextView, which fails the test at
        // that field.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
