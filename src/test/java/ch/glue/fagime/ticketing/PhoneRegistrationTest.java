/*
 * Both tests drive RegistrationActivity and SmsReceivedActivity through enter, which types into
 * the number field and clicks the register button. Results are read from the latest AlertDialog
 * and from the current user in UserHelper. numberEntered captures the Intent that the number
 * screen starts and builds the code screen from it. The code is read back from the backend with
 * Registration.issuedCode, so no SMS is involved. Both the backend and the user come from the
 * support, so start must run first.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Registration;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.registration.RegistrationActivity;
import ch.glue.fagime.activities.registration.SmsReceivedActivity;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.UserHelper;

/**
 * Registering the mobile number by SMS: the number, then the code the backend sent by SMS,
 * and unregistering it; a wrong code gets the backend's error, a number registered elsewhere is
 * only moved here once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationTest {

    /**
     * NUMBER is the number as typed and REGISTERED is the form the user is expected to store; for
     * example, "079 123 45 67" is stored as "+41791234567".
     */
    private static final String NUMBER = "079 123 45 67", REGISTERED = "+41791234567";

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

    /** Types into the number (or code) field and taps the register (or agree) button. */
    private static void enter(Activity screen, String text) {
        // Clearing the recorded dialogs first means dialog() can only return one raised by this
        // click, not an older one.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.mobile_number_edit_text)).setText(text);
        screen.findViewById(R.id.register_button).performClick();
    }

    private static AlertDialog dialog() {
        // The dialog appears only after the backend answers, so the code polls for it before
        // reading it.
        TicketingSupport.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private SmsReceivedActivity numberEntered(String number) {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        enter(registration, number);
        TicketingSupport.waitFor("the code screen", () -> shadowOf(registration).peekNextStartedActivity() != null);
        Intent next = shadowOf(registration).getNextStartedActivity();
        assertEquals(SmsReceivedActivity.class.getName(), next.getComponent().getClassName());
        // The number screen finishes itself once it moves on to the code screen.
        assertTrue(registration.isFinishing());
        return Robolectric.buildActivity(SmsReceivedActivity.class, next).setup().get();
    }

    @Test
    public void theNumberIsRegisteredWithTheCodeSentBySms() {
        SmsReceivedActivity code = numberEntered(NUMBER);
        enter(code, Registration.issuedCode(support.backend, NUMBER));
        assertEquals(code.getString(R.string.register_sms_success_title), shadowOf(dialog()).getTitle().toString());
        // The number is already stored by the time the success dialog shows, before its button is
        // clicked.
        assertEquals(REGISTERED, UserHelper.getCurrentUser(support.app).getPhonenumber());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingSupport.waitFor("the code screen to close", code::isFinishing);

        // registered: the screen offers to unregister it
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals(View.VISIBLE, registration.findViewById(R.id.unregister_button).getVisibility());
        // Recorded dialogs are cleared for the same reason as in enter, so the next dialog()
        // returns the unregister dialog.
        ShadowAlertDialog.reset();
        registration.findViewById(R.id.unregister_button).performClick();
        assertEquals(code.getString(R.string.register_unregister_dialog_title), shadowOf(dialog()).getTitle().toString());
        // As soon as the unregister dialog shows, the stored number is already null and the number
        // field is visible again.
        assertNull(UserHelper.getCurrentUser(support.app).getPhonenumber());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.mobile_number_edit_text).getVisibility());
    }

    @Test
    public void aWrongCodeOrANumberRegisteredElsewhereIsRefused() throws Exception {
        SmsReceivedActivity code = numberEntered(NUMBER);
        String sent = Registration.issuedCode(support.backend, NUMBER);
        // The code sent is always different from the one issued: "111111" if the backend issued
        // "000000", otherwise "000000".
        enter(code, sent.equals("000000") ? "111111" : "000000");
        assertEquals("The code is not valid.", shadowOf(dialog()).getMessage().toString());
        assertNull(UserHelper.getCurrentUser(support.app).getPhonenumber());
        // After a refusal, the right code still works on the same screen.
        enter(code, sent);
        dialog();
        assertEquals(REGISTERED, UserHelper.getCurrentUser(support.app).getPhonenumber());

        // another installation asks for the same number: it must confirm moving it
        support.user();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        enter(registration, NUMBER);
        AlertDialog question = dialog();
        assertEquals("This number is registered on another device. Continue to move it to this device.",
                shadowOf(question).getMessage().toString());
        // Nothing is started until the question is confirmed.
        assertEquals(null, shadowOf(registration).peekNextStartedActivity());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TicketingSupport.waitFor("the code screen", () -> shadowOf(registration).peekNextStartedActivity() != null);
        // After confirmation the backend holds an issued code for the number.
        assertNotNull(Registration.issuedCode(support.backend, NUMBER));
    }
}
