/*
 * Validates journeys of a multi-journey card through the card's screen and, to use up journeys
 * quickly, through the validation task directly. Setup grants fine location and fixes a last known
 * GPS position so the screen can preselect a nearest station, then buys a card through
 * TicketingSupport. open goes through the general ticket screen, which hands the card on to the
 * card screen, and keeps each controller so tearDown can close the screens before the backend
 * stops. Waits poll until buttons or progress views change.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Payments;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.ShowMfkTicketActivity;
import ch.glue.fagime.activities.ticketing.ShowTicketActivity;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.task.mfk.MfkValidateTask;

/**
 * Validating a journey of a multi-journey card: at the nearest station of the card's
 * zones or at one chosen by name, then shown with its security element; a card with no journey
 * left offers to buy again, and the backend refuses a further journey.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiJourneyCardValidationTest {

    private final TicketingSupport support = new TicketingSupport();
    /**
     * Kept so tearDown can take each screen through pause, stop and destroy before the backend
     * stops.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private User user;
    private MobileTicket card;

    @Before
    public void setUp() throws Exception {
        support.start();
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) support.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.8034);
        here.setLongitude(7.1513);
        here.setTime(System.currentTimeMillis());
        // Both the enabled provider and the last known fix are set, so a query to the GPS provider
        // finds this position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        user = support.user();
        card = support.buy(user, support.offer(TicketingSupport.FRIBOURG, "Multi-journey card, 6"), "2-0");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        support.stop();
    }

    /** The card's screen, as the ticket screen hands a card on to it. */
    private ShowMfkTicketActivity open(MobileTicket ticket) {
        ShowTicketActivity ticketScreen = Robolectric.buildActivity(ShowTicketActivity.class,
                new Intent().putExtra("mobileTicket", ticket)).create().get();
        Intent next = shadowOf(ticketScreen).getNextStartedActivity();
        assertEquals(ShowMfkTicketActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ShowMfkTicketActivity> controller = Robolectric.buildActivity(ShowMfkTicketActivity.class, next).setup();
        screens.add(controller);
        ShowMfkTicketActivity screen = controller.get();
        // The validate button turns enabled once a nearest station is set, which is the readiness
        // signal for every opened screen.
        TicketingSupport.waitFor("the nearest station", () -> screen.findViewById(R.id.validate_button).isEnabled());
        return screen;
    }

    private static void validate(ShowMfkTicketActivity screen) {
        screen.findViewById(R.id.validate_button).performClick();
        // The progress bar going GONE marks the validation answer as handled, whether it succeeded
        // or was refused.
        TicketingSupport.waitFor("the validation", () -> screen.findViewById(R.id.progressBar_validate).getVisibility() == View.GONE);
    }

    @Test
    public void aJourneyIsValidatedAtAStationOfTheCard() {
        ShowMfkTicketActivity screen = open(card);
        EditText station = screen.findViewById(R.id.station_et);
        assertEquals("Fribourg/Freiburg", station.getText().toString());

        // another station of the card's zones, chosen by name
        station.requestFocus();
        station.setText("Gare");
        RecyclerView suggestions = screen.findViewById(R.id.station_listview);
        // Requires exactly one suggestion and a bound row showing the expected name, because the
        // count can change before the row is laid out.
        TicketingSupport.waitFor("the suggestions", () -> suggestions.getAdapter().getItemCount() == 1
                && suggestions.findViewHolderForAdapterPosition(0) != null
                && ((TextView) suggestions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name))
                        .getText().toString().equals("Fribourg, Gare"));
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the suggestion writes its name into the field, replacing the typed text.
        assertEquals("Fribourg, Gare", station.getText().toString());

        validate(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.security_fragment_container).getVisibility());
        ViewPager pages = screen.findViewById(R.id.security_fragment_view_pager);
        // The security pager holds one page, showing the code image.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, pages.findViewById(R.id.nova_code_image_view).getVisibility());
        // The backend records one validity for this first journey.
        assertEquals(1, Payments.tickets(support.backend, user.getEmail()).get(0).getAsJsonArray("validities").size());
    }

    @Test
    public void aCardWithNoJourneyLeftIsRefused() throws Exception {
        QLocation fribourg = new QLocation();
        fribourg.setKey(TicketingSupport.FRIBOURG);
        MobileTicket stale = card;
        // Five validations through the task, each given the journeys used so far and the ticket
        // from the previous answer; the card's sixth journey is then made on the screen, and the
        // backend later counts 6 validities.
        for (int used = 0; used < 5; used++) {
            List<UsersMobileTickets> answers = new ArrayList<>();
            new MfkValidateTask(new MfkValidateTask.MfkValidateCallback() {
                @Override
                public void onValidationSuccess(UsersMobileTickets data) {
                    answers.add(data);
                }

                @Override
                public void onValidationError() {
                }
            }, stale.getUniqueId(), user, used, fribourg, support.activity).execute();
            TicketingSupport.waitFor("a validation", () -> !answers.isEmpty());
            // The next call uses the ticket as the backend returned it, with its updated count.
            stale = answers.get(0).getTicket();
        }

        // the last journey: then only buying again is offered
        ShowMfkTicketActivity screen = open(stale);
        // This sixth validation uses the last journey; the screen then hides validate and shows
        // buy again.
        validate(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_again_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.validate_top_button).getVisibility());

        // a screen still showing a journey left: the backend refuses
        ShadowAlertDialog.reset();
        // A new screen opened from the same ticket still shows a journey left, so the request goes
        // out and the backend refuses it.
        validate(open(stale));
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No journey is left on this card.", shadowOf(refusal).getMessage().toString());
        // Six validities: five from the loop and one from the screen; the refused request adds
        // none.
        assertEquals(6, Payments.tickets(support.backend, user.getEmail()).get(0).getAsJsonArray("validities").size());
        assertTrue(refusal.isShowing());
    }
}
