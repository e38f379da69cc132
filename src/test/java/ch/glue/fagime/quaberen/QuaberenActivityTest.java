/*
 * Drives QuaberenActivity through whole user flows under Robolectric, against the backend and SDK
 * that QuaberenAppSupport brings up fresh before each test and tears down after it. Each test
 * builds the activity and uses shown() to read which fragment the container holds. Backend replies
 * arrive off the main thread, so the tests wait with waitFor on view visibility, list counts or
 * fragment identity rather than asserting at once. The first test walks from the intro through
 * registration, check-in, check-out and the past travel days. The other two start from stored
 * state and link a travelcard from the profile.
 */
package ch.glue.fagime.quaberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.Registration;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.QuaberenActivity;
import ch.glue.fagime.activities.quaberen.QuaberenShowTicketActivity;
import ch.glue.fagime.fragment.quaberen.QuaberenJourneyFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenPastTravelDaysFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenProfileFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStationSelectionFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStatusFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenTravelDayFragment;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.UserHelper;
import ch.quaberen.mobile.android.sdk.track.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.idle;
import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QUABEREN tab from its start, as MainActivity opens QuaberenActivity: the intro, the profile
 * registration with its phone number and payment method, then the status screen's
 * check-in at a chosen station, the ticket, the check-out, the travel days; the
 * profile of a registered user with a travelcard linked.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenActivityTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own support object;
     * its app, backend and helper fields are what the tests read.
     */
    private final QuaberenAppSupport support = new QuaberenAppSupport();

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, since it sets the backend URL property and clears
        // the singletons the activity would otherwise reuse.
        support.start();
    }

    @After
    public void tearDown() throws Exception {
        // Resets process-wide static state so the next test does not inherit a QuaberenHelper
        // instance, a current user or a running-service flag.
        support.stop();
    }

    @Test
    public void introRegistrationThenCheckInCheckOutAndTravelDays() throws Exception {
        // setup() drives the activity through create, start and resume. The intent carries no
        // extras, so the first screen depends only on stored terms and profile state, which is
        // empty here.
        QuaberenActivity activity = Robolectric.buildActivity(QuaberenActivity.class,
                new Intent(support.app, QuaberenActivity.class)).setup().get();

        // the intro pages, the last one accepts the terms
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quaberen_intro_views).getVisibility());
        TextView pageIndicator = activity.findViewById(R.id.quaberen_intro_page_indicator);
        // Five pages, with the filled dot marking the current one, so the first page shows the dot
        // in front.
        assertEquals("● ○ ○ ○ ○", pageIndicator.getText().toString());
        ((ViewPager) activity.findViewById(R.id.quaberen_intro_view_pager)).setCurrentItem(4);
        // Runs the page-change work posted to the main looper; without it the indicator would
        // still show the first page.
        idle();
        assertEquals("○ ○ ○ ○ ●", pageIndicator.getText().toString());
        // its terms open as a PDF in a viewer app (the device has room for the file)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        // FileProvider keeps the paths of an earlier test's data directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The PDF is copied to the cache directory before the viewer starts; the StatFs
        // registration above reports 500000 free blocks, so the copy is allowed.
        activity.findViewById(R.id.quaberen_intro_4_read_terms_of_service_view).performClick();
        // getNextStartedActivity removes and returns the oldest recorded start, here the viewer
        // intent.
        Intent viewer = shadowOf(support.app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(new File(support.app.getCacheDir(), "agb/agbs_quaberen_10102019.pdf").isFile());
        ((Switch) activity.findViewById(R.id.quaberen_intro_4_accept_terms_of_service_switch)).setChecked(true);
        // With the switch on, the button stores the acceptance in QuaberenHelper, checked on the
        // next line.
        activity.findViewById(R.id.quaberen_intro_4_lets_go_button).performClick();
        assertTrue(support.helper.isTermsOfServiceAccepted());
        // no SwissPass login: the empty registration form
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Once the intro closes, its views are hidden and the profile fragment fills the
        // container.
        assertEquals(View.GONE, activity.findViewById(R.id.quaberen_intro_views).getVisibility());
        // The cast itself is an assertion: a different fragment would throw ClassCastException.
        QuaberenProfileFragment profile = (QuaberenProfileFragment) shown(activity);
        View form = profile.requireView();
        ((EditText) form.findViewById(R.id.quaberen_profile_first_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.quaberen_profile_last_name)).setText("Muster");
        ((TextView) form.findViewById(R.id.quaberen_profile_date_of_birth)).setText("01.04.1990");
        ((EditText) form.findViewById(R.id.quaberen_profile_email)).setText("anna@example.org");

        // the phone number, confirmed by the code sent by SMS
        form.findViewById(R.id.quaberen_profile_phone_number).performClick();
        // Clicking the phone field replaces the profile with the phone registration screen;
        // shown() flushes the pending transaction so its view is there.
        View registration = shown(activity).requireView();
        ((EditText) registration.findViewById(R.id.quaberen_phone_registration_edit_text)).setText("079 123 45 67");
        // The register button sends the number to the backend; the continue button becomes visible
        // only when the backend answers, which waitFor polls for.
        registration.findViewById(R.id.quaberen_phone_registration_register_button).performClick();
        View next = registration.findViewById(R.id.quaberen_phone_registration_continue_button);
        waitFor("code sent", () -> next.getVisibility() == View.VISIBLE);
        ((EditText) registration.findViewById(R.id.quaberen_phone_registration_edit_text))
                .setText(Registration.issuedCode(support.backend, "079 123 45 67"));
        // The same edit text now holds the code the backend issued for that number, read straight
        // from the backend through Registration.issuedCode.
        next.performClick();
        // Compared by reference: the same profile instance coming back means the phone screen
        // popped off the back stack instead of opening a new profile.
        waitFor("registration screen back", () -> shown(activity) == profile);
        // Re-read because the fragment's view is rebuilt when it returns from the back stack.
        form = profile.requireView();
        // The number typed in local form is shown back in international form: "079 123 45 67"
        // becomes "+41791234567".
        assertEquals("+41791234567", ((TextView) form.findViewById(R.id.quaberen_profile_phone_number)).getText().toString());

        // the payment method chosen on the payment screen
        form.findViewById(R.id.quaberen_edit_profile_payment_method).performClick();
        // The payment screen is started for a result, and the intent carries quaberenMode=true.
        Intent choice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(choice.getBooleanExtra("quaberenMode", false));
        // receiveResult hands the result straight to the activity, so the payment screen itself
        // never runs; the extra is the object from QuaberenAppSupport.visa().
        shadowOf(activity).receiveResult(choice, Activity.RESULT_OK,
                new Intent().putExtra(QuaberenActivity.QUABEREN_PAYMENT_INFO_EXTRA, QuaberenAppSupport.visa()));
        assertEquals("Visa", ((TextView) form.findViewById(R.id.quaberen_edit_profile_payment_method)).getText().toString());

        // Submitting registers the profile with the backend; the status fragment replaces the
        // profile only after that succeeds.
        form.findViewById(R.id.quaberen_profile_button).performClick();
        waitFor("status screen", () -> shown(activity) instanceof QuaberenStatusFragment);
        assertTrue(support.helper.isProfileValid());
        // The date typed as day.month.year is stored in ISO order: "01.04.1990" becomes
        // "1990-04-01".
        assertEquals("1990-04-01", support.helper.loadQuaberenUser().getDateOfBirth());

        // the departure station chosen from the closest stations
        QuaberenStatusFragment status = (QuaberenStatusFragment) shown(activity);
        // The overlay hides once the status answer has arrived; until then the slider below is
        // covered.
        waitFor("status", () -> status.requireView().findViewById(R.id.quaberen_status_overlay_views).getVisibility() == View.GONE);
        // The station selection lists the closest stations, so it needs a location fix first.
        support.deliverLocation(46.9489, 7.4392, 12f);
        status.requireView().findViewById(R.id.quaberen_status_departure_location).performClick();
        QuaberenStationSelectionFragment selection = (QuaberenStationSelectionFragment) shown(activity);
        ListView stations = selection.requireView().findViewById(R.id.quaberen_station_selection_list_view);
        // Position 1 is clicked next, so the list must have at least two rows before the click.
        waitFor("closest stations", () -> stations.getCount() > 1);
        shadowOf(stations).performItemClick(1);
        // The selection pops back to the same status instance rather than creating a new one.
        waitFor("status screen back", () -> shown(activity) == status);
        View statusView = status.requireView();
        // the status asked again on the way back: its overlay covers the slider until the answer
        waitFor("status", () -> statusView.findViewById(R.id.quaberen_status_overlay_views).getVisibility() == View.GONE);
        assertEquals("Bern", ((TextView) statusView.findViewById(R.id.quaberen_status_departure_location)).getText().toString());

        // a fix no older than the SDK's 15 s for a check-in, as the phone keeps getting them
        support.deliverLocation(46.9489, 7.4392, 12f);
        // Releasing the slider at 80 triggers a check-in, and releasing at 20 triggers a
        // check-out, as the view changes awaited after each call show.
        slide(status, statusView, 80);
        waitFor("check-in", () -> statusView.findViewById(R.id.quaberen_status_checked_in_views).getVisibility() == View.VISIBLE);
        statusView.findViewById(R.id.quaberen_status_ticket_button).performClick();
        // The ticket button starts QuaberenShowTicketActivity with the current Track in the
        // "currentTrack" extra.
        Intent ticket = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuaberenShowTicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("Bern", ((Track) ticket.getSerializableExtra("currentTrack")).getStartStation().getName());

        // A second, different fix before checking out, so the journey ends at another station; the
        // journey title checked later lists both names.
        support.deliverLocation(46.7548, 7.6296, 12f);
        // 20 is the release point that ends the trip.
        slide(status, statusView, 20);
        waitFor("check-out", () -> statusView.findViewById(R.id.quaberen_status_checked_out_views).getVisibility() == View.VISIBLE);

        // the travel days, the day, its journey
        activity.onShowPastTravels(statusView);
        idle();
        QuaberenPastTravelDaysFragment days = (QuaberenPastTravelDaysFragment) shown(activity);
        ListView dayList = days.requireView().findViewById(R.id.quaberen_past_travel_days_list);
        // Two rows are expected, and position 1 is opened.
        waitFor("travel days", () -> dayList.getCount() == 2);
        shadowOf(dayList).performItemClick(1);
        idle();
        QuaberenTravelDayFragment day = (QuaberenTravelDayFragment) shown(activity);
        // The first child of the container is the row of the day's first journey, here the one
        // just made.
        View journeyRow = ((android.view.ViewGroup) day.requireView().findViewById(R.id.quaberen_travel_day_travels_container)).getChildAt(0);
        journeyRow.performClick();
        idle();
        // onGetTitle puts the start and end stations on two lines, and the title bar shows the
        // same text.
        assertEquals("Bern\nThun", ((QuaberenJourneyFragment) shown(activity)).onGetTitle().toString());
        assertEquals("Bern\nThun", ((TextView) activity.findViewById(R.id.quaberen_title_bar_text_view)).getText().toString());

        // back to the status screen, which back does not leave
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof QuaberenStatusFragment);
    }

    @Test
    public void profileOfARegisteredUserLinksATravelcardAndSaves() throws Exception {
        // With the terms accepted and a profile registered before the build, the activity opens
        // straight on the status screen, with no intro or dialog.
        support.helper.setTermsOfServiceAccepted(true);
        support.registerProfile();
        QuaberenActivity activity = Robolectric.buildActivity(QuaberenActivity.class,
                new Intent(support.app, QuaberenActivity.class)).setup().get();
        assertTrue(shown(activity) instanceof QuaberenStatusFragment);

        // Opened through the activity's handler with a null view, as nothing was clicked.
        activity.onShowProfile(null);
        idle();
        QuaberenProfileFragment profile = (QuaberenProfileFragment) shown(activity);
        View form = profile.requireView();
        // The form is filled from the stored user, and the ISO birth date is shown back as
        // "01.04.1990".
        assertEquals("Anna", ((EditText) form.findViewById(R.id.quaberen_profile_first_name)).getText().toString());
        assertEquals("01.04.1990", ((TextView) form.findViewById(R.id.quaberen_profile_date_of_birth)).getText().toString());
        assertEquals("+41791234567", ((TextView) form.findViewById(R.id.quaberen_profile_phone_number)).getText().toString());
        assertEquals("Visa", ((TextView) form.findViewById(R.id.quaberen_edit_profile_payment_method)).getText().toString());
        // The profile reached from the status screen shows the back arrow in the title bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quaberen_title_bar_back_arrow).getVisibility());

        // Clicking the travelcard field opens the link screen in the container.
        form.findViewById(R.id.quaberen_profile_swiss_pass_number).performClick();
        View link = shown(activity).requireView();
        ((EditText) link.findViewById(R.id.quaberen_swiss_pass_number_edit_text)).setText("123-456-789-0");
        ((EditText) link.findViewById(R.id.quaberen_swiss_pass_zip_code_edit_text)).setText("3011");
        // Linking sends the number and zip code to the backend; the profile returns only after the
        // answer.
        link.findViewById(R.id.quaberen_swiss_pass_link_button).performClick();
        waitFor("profile back", () -> shown(activity) == profile);
        View profileForm = profile.requireView();
        assertEquals("123-456-789-0", ((TextView) profileForm.findViewById(R.id.quaberen_profile_swiss_pass_number)).getText().toString());

        ((EditText) profileForm.findViewById(R.id.quaberen_profile_email)).setText("anna.muster@example.org");
        // Saving stores both the changed email and the linked number, which the assertions read
        // back through loadQuaberenUser.
        profileForm.findViewById(R.id.quaberen_profile_button).performClick();
        waitFor("status screen back", () -> shown(activity) instanceof QuaberenStatusFragment);
        assertEquals("anna.muster@example.org", support.helper.loadQuaberenUser().getEmail());
        assertEquals("123-456-789-0", support.helper.loadQuaberenUser().getSwissPassNumber());
    }

    @Test
    public void travelcardLinkedAfterRegistrationStaysOnTheProfile() throws Exception {
        // a ticketing user whose number and payment method the registration form takes
        User user = UserHelper.getCurrentUser(support.app);
        // The ticketing user stored through UserHelper supplies the phone number and payment
        // method, so the form below only needs name, birth date and email.
        user.setPhonenumber("+41791234567");
        user.setActivePaymentAlias(QuaberenAppSupport.visa());
        UserHelper.setCurrentUser(support.app, user);
        support.helper.setTermsOfServiceAccepted(true);
        QuaberenActivity activity = Robolectric.buildActivity(QuaberenActivity.class,
                new Intent(support.app, QuaberenActivity.class)).setup().get();
        // With the terms already accepted, the login question comes first; the negative button
        // goes to the empty form.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        View form = shown(activity).requireView();
        ((EditText) form.findViewById(R.id.quaberen_profile_first_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.quaberen_profile_last_name)).setText("Muster");
        ((TextView) form.findViewById(R.id.quaberen_profile_date_of_birth)).setText("01.04.1990");
        ((EditText) form.findViewById(R.id.quaberen_profile_email)).setText("anna@example.org");
        // Submitting works without visiting the phone or payment screens, because those values
        // came from the ticketing user.
        form.findViewById(R.id.quaberen_profile_button).performClick();
        waitFor("status screen", () -> shown(activity) instanceof QuaberenStatusFragment);

        // No idle here, because shown() executes the pending transaction itself.
        activity.onShowProfile(null);
        QuaberenProfileFragment profile = (QuaberenProfileFragment) shown(activity);
        profile.requireView().findViewById(R.id.quaberen_profile_swiss_pass_number).performClick();
        View link = shown(activity).requireView();
        ((EditText) link.findViewById(R.id.quaberen_swiss_pass_number_edit_text)).setText("555-012-345-6");
        ((EditText) link.findViewById(R.id.quaberen_swiss_pass_zip_code_edit_text)).setText("8008");
        link.findViewById(R.id.quaberen_swiss_pass_link_button).performClick();
        // The profile comes back as the same instance, and the linked number must still show after
        // registration rather than being overwritten by the stored profile.
        waitFor("profile back", () -> shown(activity) == profile);
        assertEquals("555-012-345-6", ((TextView) profile.requireView().findViewById(R.id.quaberen_profile_swiss_pass_number)).getText().toString());
    }

    /**
     * Fragment commits are queued. Without executePendingTransactions, findFragmentById could
     * return the fragment from before the last commit.
     */
    private static Fragment shown(QuaberenActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.quaberen_fragment_container);
    }

    private static AlertDialog latestDialog() {
        // Returns the newest dialog shown in this test process, or null if none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
        assertTrue(dialog != null && !(dialog instanceof ProgressDialog));
        return dialog;
    }

    /**
     * setProgress alone does not call the touch callbacks, so the fragment's start and stop
     * tracking methods are called around it by hand.
     */
    private static void slide(QuaberenStatusFragment status, View statusView, int releasedAt) {
        SeekBar slider = statusView.findViewById(R.id.quaberen_status_slider);
        status.onStartTrackingTouch(slider);
        slider.setProgress(releasedAt);
        status.onStopTrackingTouch(slider);
        // Moves the looper clock 100 ms ahead so work posted with a delay on release runs before
        // the caller waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
