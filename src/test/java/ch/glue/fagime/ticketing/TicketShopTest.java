/*
 * Drives the ticket shop against the backend that TicketingSupport starts for each test, with a
 * newly registered user made current before every test. Three tests build a query and mount
 * RoutingSettingsTicketingFragment in a bare host activity through shop. They then read its rows
 * with texts and tap them with tap, which returns the intent the tap started. offer checks that
 * such an intent opens TicketTypeOptionActivity and takes its PriceInfo. The other tests start
 * TicketingActivity from a located device, or hand a connection found by RoutingTask to
 * TicketSelectionActivity. The host field is shared: shop or an activity build must set it before
 * tap or a fragment lookup reads it.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.TicketingActivity;
import ch.glue.fagime.activities.ticketing.PriceLevelOptionActivity;
import ch.glue.fagime.activities.ticketing.TicketSelectionActivity;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.fragment.RoutingSettingsTicketingFragment;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.task.RoutingTask;
import ch.glue.fagime.timetable.TimetableTest;
import ch.glue.fagime.util.QueryCache;

/**
 * The ticket shop: the tickets of a connection, of a station and of a station found by
 * search, priced by the zones between the stations, each going on to the ticket's options; the
 * multi-journey cards as a group with their price levels; the tickets of a connection found in the
 * timetable.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketShopTest {

    /**
     * One instance per test run; it owns the backend and the system property that points the app
     * at it, both undone in tearDown.
     */
    private final TicketingSupport support = new TicketingSupport();
    /**
     * Set by shop or by the TicketingActivity build; tap reads it to find the activity a click
     * started.
     */
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        // The backend must run before user(), since user registration goes through the app's task
        // to that backend.
        support.start();
        support.user();
    }

    @After
    public void tearDown() {
        // Clears the backend property before stopping the backend, so a later test cannot reach a
        // stopped server through a stale URL.
        support.stop();
    }

    private static Station station(String key, String name) {
        Station station = new Station();
        station.setHid(key);
        station.setName(name);
        return station;
    }

    /** The shop's ticket part (RoutingSettingsTicketingFragment) for a query, once its offers came. */
    private RecyclerView shop(Query query) {
        // A plain FragmentActivity is enough as host: the fragment only needs a fragment manager
        // and android.R.id.content to attach to.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RoutingSettingsTicketingFragment fragment = RoutingSettingsTicketingFragment.newInstance(query, null);
        // commitNow attaches the fragment synchronously, so getView below is already non-null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // The offers load in the background; a row reading "Single ticket" marks that they arrived
        // and the list is filled.
        TicketingSupport.waitFor("the offers", () -> texts(list).stream().anyMatch(text -> text.contains("Single ticket")));
        return list;
    }

    private static List<String> texts(RecyclerView list) {
        // A RecyclerView only creates child views for its visible area, so the height of 10000
        // lets every row become a child and be read by index.
        list.measure(1080, 10000);
        list.layout(0, 0, 1080, 10000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that is itself a TextView is taken as is; other rows give the ticket text
            // view, or else the error message view.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.ticketwebview);
            if (text == null) {
                text = row.findViewById(R.id.ticket_errormessage);
            }
            // A row with neither text adds an empty string, so the index in the returned list
            // always matches the child index that tap clicks.
            texts.add(text != null ? text.getText().toString() : "");
        }
        return texts;
    }

    /** Taps the first row showing the text and returns the screen it starts. */
    private Intent tap(RecyclerView list, String text) {
        // Laying the list out again here means the child at index i is the row whose text was read
        // at i.
        List<String> texts = texts(list);
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).contains(text)) {
                list.getChildAt(i).performClick();
                // The click starts the next screen through the host, so the shadow of host yields
                // its intent; it is null if the click started nothing.
                return shadowOf(host).getNextStartedActivity();
            }
        }
        // The message lists every row text read, which shows what the shop showed instead.
        throw new AssertionError(text + " not in " + texts);
    }

    private static PriceInfo offer(Intent options) {
        assertEquals(TicketTypeOptionActivity.class.getName(), options.getComponent().getClassName());
        // The offer arrives as a Serializable extra, so this cast fails at once if the options
        // screen gets a different type.
        return (PriceInfo) options.getSerializableExtra("priceinfo");
    }

    @Test
    public void theTicketsOfAConnectionAndItsMultiJourneyCards() {
        Query query = new Query();
        query.setFrom(station(TicketingSupport.BERN, "Bern"));
        query.setTo(station(TicketingSupport.FRIBOURG, "Fribourg/Freiburg"));
        RecyclerView list = shop(query);
        assertTrue(texts(list).contains("From Bern to Fribourg/Freiburg"));

        Intent options = tap(list, "Single ticket");
        // The ticket options are tied to the departure station's hid, here Bern's.
        assertEquals(TicketingSupport.BERN, options.getStringExtra("hid"));
        // three zones: three times the one-zone price
        assertEquals(1440, offer(options).getShortIdToPrice().get("2-0").getPriceInCents());

        // The multi-journey card row carries its title and the station name on two lines, hence
        // the newline in the searched text.
        Intent levels = tap(list, "Multi-journey cards\nBern");
        assertEquals(PriceLevelOptionActivity.class.getName(), levels.getComponent().getClassName());
        Activity levelScreen = Robolectric.buildActivity(PriceLevelOptionActivity.class, levels).setup().get();
        RecyclerView levelList = levelScreen.findViewById(R.id.recycler_view_pricelevel);
        // The level screen's list must be measured and laid out before
        // findViewHolderForAdapterPosition can return a holder.
        levelList.measure(1080, 1920);
        levelList.layout(0, 0, 1080, 1920);
        assertEquals(2, levelList.getAdapter().getItemCount());
        // Position 1 is the second of the two price levels; the assertions below expect it to give
        // the 12-journey card.
        levelList.findViewHolderForAdapterPosition(1).itemView.performClick();
        PriceInfo card = offer(shadowOf(levelScreen).getNextStartedActivity());
        assertTrue(card.isMfkTicket());
        assertTrue(card.getMfkDescr().startsWith("<b>12 journeys</b>"));
    }

    @Test
    public void theTicketsOfAStationAndOfOneFoundBySearch() {
        Query query = new Query();
        query.setFrom(station(TicketingSupport.FRIBOURG, "Fribourg/Freiburg"));
        RecyclerView list = shop(query);
        assertTrue(texts(list).contains("From Fribourg/Freiburg"));
        // 480 is the one-zone price; three zones between Bern and Fribourg give 3 × 480 = 1440, as
        // the first test checks.
        assertEquals(480, offer(tap(list, "Single ticket")).getShortIdToPrice().get("2-0").getPriceInCents());

        RoutingSettingsTicketingFragment fragment = (RoutingSettingsTicketingFragment)
                host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Feeds the search as if the user had typed the text, which starts the lookup of
        // suggestions.
        fragment.afterTextChanged(new SpannableStringBuilder("Düd"), true);
        ListView suggestions = fragment.getView().findViewById(R.id.listView);
        // The suggestions come from the backend in the background, so the test waits until the
        // adapter holds at least one.
        TicketingSupport.waitFor("the suggestions", () -> suggestions.getAdapter().getCount() > 0);
        QLocation found = (QLocation) suggestions.getAdapter().getItem(0);
        assertEquals("Düdingen", found.getName());
        // Set before updateTickets so the found location replaces the origin of the shown tickets,
        // as the "From Düdingen" check shows.
        fragment.setFromIsBeingChanged(true);
        fragment.updateTickets(found);
        assertTrue(texts(list).contains("From Düdingen"));
        // The ticket's hid must switch to the found station's, 8504086, and not stay Fribourg's.
        assertEquals("8504086", tap(list, "Single ticket").getStringExtra("hid"));
    }

    @Test
    public void theTicketsTabOpensFromTheNearestStationWithItsTickets() {
        // Places the device so that Romont FR is the nearest station, as the first wait below
        // expects.
        TimetableTest.locateDevice(46.6970, 6.9195);
        // The app's static caches outlive the screens of earlier tests: no departure of theirs.
        QueryCache.setQueryLocations(new Query());
        // TicketingActivity is built directly here, without shop, and becomes the host.
        host = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        TextView from = host.findViewById(R.id.eVonText);
        // The nearest station is looked up asynchronously; only once it fills the origin field do
        // its tickets load.
        TicketingSupport.waitFor("the nearest station", () -> from.getText().toString().equals("Romont FR"));
        RecyclerView list = host.findViewById(R.id.recycler_view);
        TicketingSupport.waitFor("its tickets", () -> texts(list).contains("From Romont FR"));
    }

    @Test
    public void aPastDayOrADayAfterTheOffersEndHasNoTickets() {
        Query query = new Query();
        query.setFrom(station(TicketingSupport.BERN, "Bern"));
        query.setTo(station(TicketingSupport.FRIBOURG, "Fribourg/Freiburg"));
        RecyclerView list = shop(query);
        RoutingSettingsTicketingFragment fragment = (RoutingSettingsTicketingFragment)
                host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // This message appears in the list in place of offers when no ticket can be sold for the
        // chosen time.
        String noTickets = host.getString(R.string.ticket_message_purchase_restrictions);

        // the offers end with the travel day: tomorrow they are gone
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Moving the travel day to tomorrow makes the fragment reload its offers for that day.
        fragment.onDateTimeChanged(tomorrow.getTime());
        assertTrue(texts(list).contains(noTickets));

        // nothing is sold for a day past
        Query yesterday = new Query();
        yesterday.setFrom(query.getFrom());
        yesterday.setTo(query.getTo());
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day before now.
        yesterday.setDateTime(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        List<List<RoutingResult>> results = new ArrayList<>();
        RoutingTask.RoutingCallback callback = results::add;
        // Routing for a past day should return connections without tickets; the test asks for them
        // through RoutingTask, as the connection screen does.
        new RoutingTask(support.app, callback, 1, true).execute(yesterday);
        TicketingSupport.waitFor("the connections", () -> !results.isEmpty());
        // Only the first connection of the first answer is checked.
        assertTrue(results.get(0).get(0).getTickets().isEmpty());
        // Keeps the callback strongly reachable until the results have been read, so it cannot be
        // collected while the task may still call it.
        java.lang.ref.Reference.reachabilityFence(callback);
    }

    @Test
    public void theTicketsOfAConnectionFoundInTheTimetable() {
        Query query = new Query();
        query.setFrom(station(TicketingSupport.BERN, "Bern"));
        query.setTo(station(TicketingSupport.FRIBOURG, "Fribourg/Freiburg"));
        List<List<RoutingResult>> results = new ArrayList<>();
        RoutingTask.RoutingCallback callback = results::add;
        // Finds the Bern–Fribourg connection the way the timetable does, so its tickets are the
        // ones the timetable would show.
        new RoutingTask(support.app, callback, 1, true).execute(query);
        TicketingSupport.waitFor("the connections", () -> !results.isEmpty());
        java.lang.ref.Reference.reachabilityFence(callback);
        RoutingResult connection = results.get(0).get(0);

        // as the connection screen hands on its several tickets
        Intent intent = new Intent(support.app, TicketSelectionActivity.class)
                .putExtra("priceinfos", connection.getTickets())
                .putExtra("fromhid", connection.getFrom().getKey())
                .putExtra("tohid", connection.getTo().getKey())
                .putExtra("stationname", connection.getFromName())
                .putExtra("stationnameend", connection.getToName())
                .putExtra("startdate", connection.getVehicleDeparture());
        // The extras above carry everything the selection screen reads; the origin title must come
        // from stationname.
        Activity selection = Robolectric.buildActivity(TicketSelectionActivity.class, intent).setup().get();
        assertEquals("Bern", ((TextView) selection.findViewById(R.id.from_title)).getText().toString());
        ListView tickets = selection.findViewById(R.id.available_tickets_list);
        // The list shows one row more than the connection has tickets, so its count is the tickets
        // plus one.
        assertEquals(connection.getTickets().size() + 1, tickets.getAdapter().getCount());
        // Position 1 is the row after position 0; its click must open the options of Bern's ticket
        // at the three-zone price of 1440.
        tickets.performItemClick(null, 1, 1);
        Intent options = shadowOf(selection).getNextStartedActivity();
        assertEquals(TicketingSupport.BERN, options.getStringExtra("hid"));
        assertEquals(1440, offer(options).getShortIdToPrice().get("2-0").getPriceInCents());
    }
}
