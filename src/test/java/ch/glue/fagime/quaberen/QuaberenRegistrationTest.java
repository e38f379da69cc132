/*
 * Walks the onboarding screens in QuaberenTestHost. The last intro page enables its start button
 * only once the terms switch is on. The phone registration fragment is then given a malformed
 * number, which ends in a refusal dialog and the error callback, and then a valid one, after which
 * the same field takes the SMS code. The code comes from the test backend through
 * Registration.issuedCode, and the host's recorded callbacks show how each step ended.
 */
package ch.glue.fagime.quaberen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import backend.Registration;
import ch.glue.fagime.R;
import ch.glue.fagime.adapter.quaberen.QuaberenIntroPagerAdapter;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment4;
import ch.glue.fagime.fragment.quaberen.QuaberenPhoneRegistrationFragment;
import ch.glue.fagime.util.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.idle;
import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The last intro page starts once the terms are accepted; the phone registration takes a
 * number, then the code sent by SMS, and refuses a malformed number.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenRegistrationTest {

    private final QuaberenAppSupport support = new QuaberenAppSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void introThenPhoneNumberAndCodeRegisterTheNumber() {
        QuaberenTestHost host = Robolectric.buildActivity(QuaberenTestHost.class).setup().get();
        QuaberenIntroPagerAdapter pages = new QuaberenIntroPagerAdapter(host.getSupportFragmentManager());
        // With five pages, index 4 is the last; the cast fails if the adapter puts another
        // fragment there.
        assertEquals(5, pages.getCount());
        QuaberenIntroFragment4 lastPage = (QuaberenIntroFragment4) pages.getItem(4);
        host.show(lastPage);
        Button letsGo = lastPage.requireView().findViewById(R.id.quaberen_intro_4_lets_go_button);
        assertFalse(letsGo.isEnabled());
        ((Switch) lastPage.requireView().findViewById(R.id.quaberen_intro_4_accept_terms_of_service_switch)).setChecked(true);
        assertTrue(letsGo.isEnabled());
        // The click is reported to the host, which records the callback as a String tag.
        letsGo.performClick();
        assertEquals("letsGo", host.last(String.class));

        // QuaberenActivity.onRegisterPhoneNumber
        QuaberenPhoneRegistrationFragment registration = QuaberenPhoneRegistrationFragment.newInstance();
        host.show(registration);
        View view = registration.requireView();
        EditText field = view.findViewById(R.id.quaberen_phone_registration_edit_text);
        Button register = view.findViewById(R.id.quaberen_phone_registration_register_button);
        Button next = view.findViewById(R.id.quaberen_phone_registration_continue_button);

        // a malformed number: the installation gets registered, the number is refused
        field.setText("079 12");
        register.performClick();
        // ProgressDialog extends AlertDialog, so a progress indicator would also count as the
        // latest dialog; the wait holds out for a dialog of another kind, the refusal.
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The installation is registered with the backend even though the number is refused.
        assertTrue(UserHelper.getCurrentUser(support.app).isRegistered());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the dialog click before the callback record is checked.
        idle();
        assertEquals("registrationError", host.last(String.class));
        // After a refusal the continue button stays hidden, so no code can be entered.
        assertEquals(View.GONE, next.getVisibility());

        field.setText("079 123 45 67");
        register.performClick();
        waitFor("code sent", () -> next.getVisibility() == View.VISIBLE);
        // Once the code is sent, the field is emptied and its hint switches to the SMS prompt, so
        // the same field takes the code.
        assertEquals("", field.getText().toString());
        assertEquals(support.app.getString(R.string.quaberen_phone_registration_sms_hint), field.getHint().toString());
        field.setText(Registration.issuedCode(support.backend, "079 123 45 67"));
        next.performClick();
        // For the typed "079 123 45 67" the callback gives "+41791234567": the spaces are gone and
        // the leading 0 is replaced by +41.
        waitFor("number registered", () -> "registered +41791234567".equals(host.last(String.class)));
    }
}
