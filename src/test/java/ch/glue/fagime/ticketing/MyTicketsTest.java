/*
 * Each test starts the shared TicketingSupport in setUp and stops it in tearDown, and takes its
 * user from it, so every test runs against a fresh backend. The first test buys two tickets
 * through the support and opens the shop fragment in a bare FragmentActivity. It reads the
 * fragment's RecyclerView rows as text, and does so again with the backend property pointed at a
 * closed port to check the rows kept offline. It then drives the rebuy flow and calls
 * ActiveTicketLoadTask directly. The second test swaps in an unknown user, and the third uses
 * TicketCacheHelper with no backend.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.ShowTicketActivity;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.fragment.RoutingSettingsTicketingFragment;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketContainer;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.ActiveTicketLoadTask;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;

/**
 * My tickets: the valid and the archived tickets of the user in the ticket shop, kept for
 * use offline, one opened and bought again; the lists of valid or archived tickets alone; a user the
 * backend does not know is replaced by a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTicketsTest {

    /**
     * The support object holds the backend and the application context, so start must run before
     * any helper call and stop must run after each test.
     */
    private final TicketingSupport support = new TicketingSupport();
    private User user;

    @Before
    public void setUp() throws Exception {
        support.start();
        user = support.user();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The ticket shop's list (RoutingSettingsTicketingFragment), with the rows shown. */
    private static List<String> rows(RecyclerView list) {
        // Without measure and layout the RecyclerView binds no rows and getChildCount stays zero;
        // a height of 10000 lets every row in these tests become a child.
        list.measure(1080, 10000);
        list.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headings are plain TextViews and ticket rows hold their text in the
            // ticketwebview1 child; a row with neither adds an empty string, so list indices still
            // match child positions.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.ticketwebview1);
            rows.add(text != null ? text.getText().toString() : "");
        }
        return rows;
    }

    /**
     * commitNow attaches the fragment at once, so getView is already non-null on the next line.
     */
    private static RecyclerView shop(FragmentActivity host) {
        Query query = new Query();
        RoutingSettingsTicketingFragment fragment = RoutingSettingsTicketingFragment.newInstance(query, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void theValidAndArchivedTicketsAreShownKeptAndBoughtAgain() throws Exception {
        PriceInfo single = support.offer(TicketingSupport.FRIBOURG, "Single ticket");
        // The purchase is dated three hours back (3 * 60 * 60 * 1000 ms), and the test expects it
        // under the archived heading; the second purchase, with no date given, is expected under
        // the valid heading.
        support.buy(user, single, "2-0", new Date(System.currentTimeMillis() - 3 * 60 * 60 * 1000));
        MobileTicket valid = support.buy(user, single, "1-0");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = shop(host);
        // The rows arrive asynchronously, so the test polls until the archived heading is present
        // before looking up either section.
        TicketingSupport.waitFor("my tickets", () -> rows(list).contains(host.getString(R.string.ticket_archived)));
        List<String> rows = rows(list);
        // A ticket row directly follows its section heading, so the heading index + 1 is the row;
        // a missing heading gives -1 + 1 = 0, and the text assertion then fails on the first row.
        int validRow = rows.indexOf(host.getString(R.string.valid_ticket_title)) + 1;
        int archivedRow = rows.indexOf(host.getString(R.string.ticket_archived)) + 1;
        assertEquals("Single ticket, 1st class, Fribourg/Freiburg", rows.get(validRow));
        assertEquals("Single ticket, 2nd class, Fribourg/Freiburg", rows.get(archivedRow));

        // offline, the tickets kept are shown
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        // The property is set back on the next step so the rebuy and load() below reach the
        // backend again.
        FragmentActivity offline = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> kept = rows(shop(offline));
        assertEquals("Single ticket, 1st class, Fribourg/Freiburg",
                kept.get(kept.indexOf(host.getString(R.string.valid_ticket_title)) + 1));
        System.setProperty(HttpHelper.BACKEND_PROPERTY, support.backend.baseUrl());

        // the valid ticket opened, and bought again
        list.getChildAt(validRow).performClick();
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowTicketActivity.class.getName(), shown.getComponent().getClassName());
        // The ticket is passed as the "mobileTicket" extra and is compared by unique id, not by
        // reference.
        assertEquals(valid.getUniqueId(), ((MobileTicket) shown.getSerializableExtra("mobileTicket")).getUniqueId());
        ActivityController<ShowTicketActivity> ticket = Robolectric.buildActivity(ShowTicketActivity.class, shown).setup();
        ticket.get().findViewById(R.id.rebuy_button).performClick();
        // Rebuying fetches the offer before starting the next screen; peek leaves the Intent
        // queued for getNextStartedActivity on the next line.
        TicketingSupport.waitFor("the offer", () -> shadowOf(ticket.get()).peekNextStartedActivity() != null);
        Intent again = shadowOf(ticket.get()).getNextStartedActivity();
        assertEquals(TicketTypeOptionActivity.class.getName(), again.getComponent().getClassName());
        PriceInfo offer = (PriceInfo) again.getSerializableExtra("priceinfo");
        assertEquals(single.getTitle(), offer.getTitle());
        ticket.pause().stop().destroy();

        // the valid and the archived tickets alone
        assertEquals(valid.getUniqueId(), load(false).getTickets().get(0).getUniqueId());
        assertEquals(1, load(true).getTickets().size());
        assertNotEquals(valid.getUniqueId(), load(true).getTickets().get(0).getUniqueId());
    }

    /**
     * Runs the task with a callback that collects each container, polls until the first one
     * arrives, and returns it.
     */
    private MobileTicketContainer load(boolean archived) {
        List<MobileTicketContainer> answers = new ArrayList<>();
        ActiveTicketLoadTask.TicketLoadCallback callback = (container, isArchived) -> answers.add(container);
        new ActiveTicketLoadTask(support.app, archived, callback, user).execute();
        TicketingSupport.waitFor("the tickets", () -> !answers.isEmpty());
        // The fence keeps the callback strongly reachable until after the wait, so it cannot be
        // collected while the task may still call it.
        java.lang.ref.Reference.reachabilityFence(callback);
        return answers.get(0);
    }

    @Test
    public void aUserTheBackendDoesNotKnowIsReplaced() {
        // The new User is marked registered only on the device, so the backend has no record of
        // it.
        User unknown = new User();
        unknown.setRegistered(true);
        UserHelper.setCurrentUser(support.app, unknown);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shop(host);
        // The check compares references, so any other User object counts as the replacement.
        TicketingSupport.waitFor("a new user", () -> UserHelper.getCurrentUser(support.app) != unknown);

        // the new user is registered when the shop opens again
        User replacement = UserHelper.getCurrentUser(support.app);
        shop(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        TicketingSupport.waitFor("the registration", replacement::isRegistered);
        // The check compares references, so it shows that the second shop opening registered the
        // replacement without replacing it again.
        assertTrue(UserHelper.getCurrentUser(support.app) == replacement);
    }

    /** With as many valid tickets kept as fit, a ticket just bought is still kept, as the newest (last). */
    @Test
    public void aTicketBoughtIsKeptWhenTheKeptListIsFull() {
        // The test builds 31 tickets, each valid for one more hour. The first 30 are saved as a
        // full list and the 31st is added, so the list must stay at 30 with id 31 at index 29, and
        // one earlier ticket gives way.
        List<MobileTicket> valid = new ArrayList<>();
        for (long id = 1; id <= 31; id++) {
            MobileTicket ticket = new MobileTicket();
            ticket.setUniqueId(id);
            ticket.setValidUntil(System.currentTimeMillis() + 60 * 60 * 1000);
            valid.add(ticket);
        }
        TicketCacheHelper.saveActiveTickets(valid.subList(0, 30), support.app);
        TicketCacheHelper.addToActiveTickets(valid.get(30), support.app);

        List<MobileTicket> kept = TicketCacheHelper.getSavedValidTickets(support.app);
        assertEquals(30, kept.size());
        assertEquals(31L, (long) kept.get(29).getUniqueId());
    }
}
