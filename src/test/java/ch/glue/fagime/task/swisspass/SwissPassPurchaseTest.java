/*
 * Creates transactions for traveler offers through the traveler purchase task and completes them
 * with BuyTicketTest's helper. A single CreatedTransactions collector serves the whole test, so
 * the create helper recognises a new transaction by the list growing, and failures accumulate in
 * order across calls. Each create waits on get() and then drains the main looper, where the
 * callback and any error dialog run.
 */
package ch.glue.fagime.task.swisspass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;

import backend.Payments;
import backend.TransitBackend;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.model.swisspass.TravelerTicketOffer;
import ch.glue.fagime.model.swisspass.TravelerTicketPurchase;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.BuyTicketTest;
import ch.glue.fagime.task.BuyTicketTest.CreatedTransactions;
import ch.glue.fagime.util.HttpHelper;

/**
 * The SwissPass purchase: a transaction for the ticked travelers' offers, completed like any
 * ticket purchase (the payment itself stops at the payment library's hidden strings).
 */
@RunWith(RobolectricTestRunner.class)
public class SwissPassPurchaseTest {

    private TransitBackend backend;
    private Activity activity;
    private User user;
    /**
     * Shared by every create call within a test; JUnit builds a new test object, and so a fresh
     * collector, for each test method.
     */
    private final CreatedTransactions answers = new CreatedTransactions();

    @Before
    public void startBackend() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        user = new User();
        user.setEmail("anna@example.org");
        user.setRegistrationId("install-1");
    }

    @After
    public void stopBackend() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    private static TravelerTicketPurchase purchase(Traveler traveler, String travelerId, String productId) {
        // The offer names its traveler id separately from the traveler object, which is how a
        // mismatched offer is built; the reduced flag is copied from the traveler.
        return new TravelerTicketPurchase(traveler,
                new TravelerTicketOffer("2", travelerId, productId, 0, traveler.isReduced()), "{\"zone\":\"10\"}");
    }

    private MobileTicketTransaction create(TravelerTicketPurchase... purchases) throws Exception {
        int before = answers.created.size();
        new CreateSwissPassTransactionTask(activity, user, BuyTicketTest.option("VIS"), Arrays.asList(purchases),
                new DataTransAliasPaymentInfo(), new Date(), answers).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Compares sizes before and after: a new entry at index before is this call's transaction,
        // otherwise the call failed and null is returned. With one earlier success, before is 1
        // and a success adds index 1.
        return answers.created.size() > before ? answers.created.get(before) : null;
    }

    @Test
    public void aPurchaseForTheTravelersOffers() throws Exception {
        Traveler anna = new Traveler("t-anna", "Anna", "Muster", "17.05.1990", "t-anna", false, true);
        Traveler ben = new Traveler("t-ben", "Ben", "Muster", "05.03.2012", null, true, true);

        MobileTicketTransaction transaction = create(purchase(anna, "t-anna", "single-2-full"), purchase(ben, "t-ben", "single-2-half"));
        assertEquals(720, transaction.getPrice());
        assertEquals("CHF", transaction.getCurrency());
        // completed like any purchase: unpaid, no ticket
        assertEquals("NOT_PAID", BuyTicketTest.complete(user, transaction, activity).getErrorCode());
        assertTrue(Payments.tickets(backend, "anna@example.org").isEmpty());

        // an offer made for another traveler: the server's message is shown
        assertNull(create(purchase(ben, "t-anna", "single-2-half")));
        assertEquals(Arrays.asList("error"), answers.failures);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No offer for Ben Muster.", shadowOf(dialog).getMessage().toString());

        // no registered user
        user.setEmail(null);
        assertNull(create(purchase(anna, "t-anna", "single-2-full")));
        assertEquals(Arrays.asList("error", "user"), answers.failures);
    }
}
