/*
 * Drives the profile flow against the test backend that QuaberenAppSupport starts, after setUp has
 * registered a profile. The helper's phone-number and payment-method updates are checked twice: in
 * the locally stored user and in what CustomerService returns. The link fragment is then shown in
 * QuaberenTestHost, first with a zip code it refuses and then with one it accepts. The unlink
 * fragment lists the backend's travel card and removes the link. Each asynchronous step is awaited
 * with waitFor before the next step relies on its result.
 */
package ch.glue.fagime.quaberen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassLinkFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassUnlinkFragment;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.util.quaberen.QuaberenPaymentMethodUpdateCallback;
import ch.glue.fagime.util.quaberen.QuaberenPhoneNumberUpdateCallback;
import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.registration.model.Customer;
import ch.quaberen.mobile.android.sdk.registration.model.UserDetails;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit2.Retrofit;
import retrofit2.http.GET;

import java.util.ArrayList;
import java.util.List;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.provided;
import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile, as far as it runs without the profile screen: the new phone number and payment method
 * of the profile reach the check-in backend (QuaberenActivity's calls), a travelcard is linked, its
 * travel cards are shown, and it is unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenProfileTest {

    /**
     * Typed into the link form and expected back in the link and unlink callbacks and in the
     * stored user, so all these checks agree on one number.
     */
    private static final String TRAVELCARD = "123-456-789-0";

    /**
     * A fresh instance per test: setUp starts it and registers a profile, and tearDown stops it.
     */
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
    public void profileChangesReachTheBackendAndTravelcardIsLinkedAndUnlinked() throws Exception {
        // QuaberenActivity.onPhoneNumberRegistrationSuccess and onActivityResult of the payment choice
        List<Object> results = new ArrayList<>();
        // Both update callbacks add to this one list, on success and on error alike, so the waits
        // below only count callbacks; a failed update shows up in the asserts on the stored user.
        support.helper.updatePhoneNumber("+41797654321", new QuaberenPhoneNumberUpdateCallback() {
            @Override
            public void onQuaberenPhoneNumberUpdateSuccess(QuaberenUser user) {
                results.add(user);
            }

            @Override
            public void onQuaberenPhoneNumberUpdateError(Throwable error) {
                results.add(error);
            }
        });
        waitFor("phone number update", () -> results.size() == 1);
        // The option is given only a name; the stored user must give this name back, while the
        // backend customer carries its own payment-method value, checked below.
        PaymentOption mastercard = new PaymentOption();
        mastercard.setName("Mastercard");
        DataTransAliasPaymentInfo paymentInfo = new DataTransAliasPaymentInfo();
        paymentInfo.setPaymentOpt(mastercard);
        support.helper.updatePaymentMethod(paymentInfo, new QuaberenPaymentMethodUpdateCallback() {
            @Override
            public void onQuaberenPaymentMethodUpdateSuccess(QuaberenUser user) {
                results.add(user);
            }

            @Override
            public void onQuaberenPaymentMethodUpdateError(Throwable error) {
                results.add(error);
            }
        });
        waitFor("payment method update", () -> results.size() == 2);
        QuaberenUser stored = support.helper.loadQuaberenUser();
        assertEquals("+41797654321", stored.getPhoneNumber());
        assertEquals("Mastercard", stored.getActivePaymentInfo().getPaymentOpt().getName());
        // Read through the provided CustomerService, the customer reflects what reached the
        // backend, not the stored user checked above.
        CustomerService customerService = provided("provideCustomerServiceProvider");
        List<UserDetails> customer = new ArrayList<>();
        customerService.getCustomer().subscribe(customer::add);
        waitFor("customer", () -> !customer.isEmpty());
        assertEquals("+41797654321", customer.get(0).getPhone());
        // The backend reports the chosen option by its own value rather than by the display name
        // set above.
        assertEquals("ECA", customer.get(0).getPaymentMethod());

        // a travel card of the customer's, as the backend has it
        AboService aboService = provided("provideAboServiceProvider");
        List<Object> added = new ArrayList<>();
        // Gives the backend a travel card before linking, so the unlink screen later has one card
        // to list.
        aboService.addAbo(1000001).subscribe(added::add);
        waitFor("travel card", () -> !added.isEmpty());
        // the customer turned debit-note mails off, which linking the travelcard keeps
        Customer noMails = new Customer();
        noMails.setDebitNoteMailActive(false);
        // Reuses added, so this wait is for its second element; only the debit-note mail flag is
        // set on this Customer.
        customerService.updateCustomer(noMails).subscribe(added::add);
        waitFor("mails off", () -> added.size() == 2);

        // setup() takes the host through create, start and resume, so fragments can be attached to
        // it at once.
        QuaberenTestHost host = Robolectric.buildActivity(QuaberenTestHost.class).setup().get();
        QuaberenSwissPassLinkFragment link = QuaberenSwissPassLinkFragment.newInstance();
        host.show(link);
        View linkView = link.requireView();
        ((EditText) linkView.findViewById(R.id.quaberen_swiss_pass_number_edit_text)).setText(TRAVELCARD);
        ((EditText) linkView.findViewById(R.id.quaberen_swiss_pass_zip_code_edit_text)).setText("999");
        // The refusal dialog is read right after the click without waiting, so the form refuses
        // this zip code synchronously.
        linkView.findViewById(R.id.quaberen_swiss_pass_link_button).performClick();
        assertEquals(support.app.getString(R.string.quaberen_swiss_pass_invalid_zip_code_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) linkView.findViewById(R.id.quaberen_swiss_pass_zip_code_edit_text)).setText("3011");
        linkView.findViewById(R.id.quaberen_swiss_pass_link_button).performClick();
        // Success is known only through the host's callback record, whose last String must name
        // this travelcard.
        waitFor("link", () -> ("linked " + TRAVELCARD).equals(host.last(String.class)));
        assertEquals(TRAVELCARD, support.helper.loadQuaberenUser().getSwissPassNumber());
        List<JsonObject> backendCustomer = new ArrayList<>();
        ((Retrofit) provided("provideRetrofitProvider")).create(StoredCustomer.class).get().subscribe(backendCustomer::add);
        waitFor("stored customer", () -> !backendCustomer.isEmpty());
        // Linking must leave the flag false as it was set before; a reset to true fails here.
        assertFalse(backendCustomer.get(0).get("debitNoteMailActive").getAsBoolean());
        // Pops the link screen off the back stack before the unlink screen is shown.
        host.back();

        // QuaberenProfileFragment opens the unlink screen for a linked travelcard
        QuaberenSwissPassUnlinkFragment unlink = QuaberenSwissPassUnlinkFragment.newInstance(TRAVELCARD);
        host.show(unlink);
        ViewGroup cards = unlink.requireView().findViewById(R.id.quaberen_swiss_pass_travel_cards_container);
        // One child view per travel card; the single card added earlier must appear once the
        // fragment has loaded it.
        waitFor("travel cards", () -> cards.getChildCount() == 1);
        assertEquals("Libero zones 100,101", text(cards.getChildAt(0), R.id.quaberen_travel_card_article_description));
        assertEquals("2nd class", text(cards.getChildAt(0), R.id.quaberen_travel_card_travelling_class));
        assertEquals("Zonen 100,101", text(cards.getChildAt(0), R.id.quaberen_travel_card_zones));
        unlink.requireView().findViewById(R.id.quaberen_swiss_pass_unlink_button).performClick();
        waitFor("unlink", () -> ("unlinked " + TRAVELCARD).equals(host.last(String.class)));
        // Unlinking must leave an empty string rather than null, or isEmpty would throw.
        assertTrue(support.helper.loadQuaberenUser().getSwissPassNumber().isEmpty());
    }

    /** The customer as the check-in backend stores it. */
    interface StoredCustomer {
        /**
         * A relative path, resolved against the base URL of the provided Retrofit.
         */
        @GET("customer")
        Observable<JsonObject> get();
    }

    /**
     * Throws if the id is missing under parent or is not a TextView, which fails the test at that
     * field.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
