/*
 * setUp makes a brand-new User current, one that has neither accepted the terms nor registered.
 * The first test lets RegistrationActivity start AgbAcceptActivity for a result and builds that
 * screen with its caller set. It opens the terms PDF, accepts, asks for receipts with an address,
 * continues, and reads the profile that UserHelper saved. The second test clicks continue in each
 * incomplete state and reads the error view each time.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.registration.RegistrationActivity;
import ch.glue.fagime.activities.ticketing.AgbAcceptActivity;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.UserHelper;

/**
 * Profile and terms: a user who has not accepted the terms is sent to them first; accepting
 * registers the user with the ticket backend and saves the profile (a receipt address); the terms
 * open as a PDF. Continuing
 * without the terms, or asking for receipts without a valid address, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAndProfileTest {

    private final TicketingSupport support = new TicketingSupport();
    private User user;

    @Before
    public void setUp() throws Exception {
        support.start();
        // Unlike the other tests, this one does not call support.user(); the user starts with no
        // acceptance and no registration.
        user = new User();
        UserHelper.setCurrentUser(support.app, user);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void acceptingTheTermsRegistersTheUserAndSavesTheProfile() throws Exception {
        // the phone registration asks for the terms first, expecting a result
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Created with such a user, the registration screen starts the terms screen for a result
        // straight away.
        Intent terms = shadowOf(registration).getNextStartedActivityForResult().intent;
        assertEquals(AgbAcceptActivity.class.getName(), terms.getComponent().getClassName());
        ActivityController<AgbAcceptActivity> controller = Robolectric.buildActivity(AgbAcceptActivity.class, terms);
        AgbAcceptActivity agb = controller.get();
        // The caller is set between build and setup, so it is already in place while the activity
        // is created.
        shadowOf(agb).setCallingActivity(registration.getComponentName());
        controller.setup();

        // The terms open as a PDF in a viewer app (the device has room for the file).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        // FileProvider keeps the paths of an earlier test's data directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ArrayList<View> read = new ArrayList<>();
        // The read button is found by its text, not by an id.
        agb.getWindow().getDecorView().findViewsWithText(read, agb.getString(R.string.tkt_agb_read), View.FIND_VIEWS_WITH_TEXT);
        read.get(0).performClick();
        // The viewer is started through the application context, so its Intent is read from the
        // app's shadow, not from the activity's.
        Intent viewer = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("agbs_oevplus_19102015.pdf", viewer.getData().getLastPathSegment());
        File pdf = new File(support.app.getCacheDir(), "agb/agbs_oevplus_19102015.pdf");
        // The PDF is copied into the agb folder of the cache, and its first bytes must be the
        // "%PDF" file header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));

        agb.findViewById(R.id.accept_agb_ctv).performClick();
        agb.findViewById(R.id.ticket_purchase_receipt_check_box).performClick();
        ((EditText) agb.findViewById(R.id.agb_purchase_receipt_email_input_field)).setText("anna@example.org");
        agb.findViewById(R.id.continue_linear_layout).performClick();

        // Saving the profile involves the backend, so the test polls until the screen finishes,
        // then checks its result code.
        TicketingSupport.waitFor("the saved profile", agb::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(agb).getResultCode());
        User saved = UserHelper.getCurrentUser(support.app);
        assertTrue(saved.isRegistered());
        assertTrue(saved.isAgbAccepted());
        assertEquals("anna@example.org", saved.getReceiptEmail());
        assertTrue(saved.isReceiptActive());
    }

    @Test
    public void theTermsAndAReceiptAddressAreRequired() {
        // The screen is built directly from an Intent with the "goback" extra, with no caller.
        AgbAcceptActivity agb = Robolectric.buildActivity(AgbAcceptActivity.class,
                new Intent().putExtra("goback", true)).setup().get();
        TextView error = agb.findViewById(R.id.ticket_purchase_receipt_error_view);

        // The first click has nothing ticked, so the terms error is expected.
        agb.findViewById(R.id.continue_linear_layout).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(agb.getString(R.string.ticket_agb_accept_error), error.getText().toString());

        agb.findViewById(R.id.accept_agb_ctv).performClick();
        agb.findViewById(R.id.ticket_purchase_receipt_check_box).performClick();
        agb.findViewById(R.id.continue_linear_layout).performClick();
        // With the terms accepted and receipts on but no address, the error changes to the email
        // error.
        assertEquals(agb.getString(R.string.ticket_agb_email_error), error.getText().toString());

        ((EditText) agb.findViewById(R.id.agb_purchase_receipt_email_input_field)).setText("anna@");
        agb.findViewById(R.id.continue_linear_layout).performClick();
        assertEquals(agb.getString(R.string.ticket_agb_email_error), error.getText().toString());
        // None of the refused attempts finishes the screen or saves anything to the current user.
        assertFalse(agb.isFinishing());
        assertFalse(UserHelper.getCurrentUser(support.app).isAgbAccepted());
        assertNull(UserHelper.getCurrentUser(support.app).getReceiptEmail());
    }
}
