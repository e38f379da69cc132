/*
 * The test prepares a user with a salt, a fellow traveller and a saved card alias. It fetches a
 * day-pass offer that needs a user and opens TicketTypeOptionActivity with the offer and station
 * extras. It then reads the price button as each class is chosen. animate advances the main looper
 * in 20 ms steps so the price section's animations can finish. Clicking buy must make the
 * support's wait throw a LinkageError raised from onCreateTransactionSuccess, and the backend must
 * then hold no ticket for the user's email.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import backend.Payments;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.swisspass.SwissPassHelper;

/**
 * Buying a ticket, on its screen: the offers for the chosen traveller and the options
 * (class), priced by the backend; paying with the saved card creates the transaction, then the
 * payment library stops at its hidden strings: the payment never runs, and no ticket is issued.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketOptionsTest {

    private final TicketingSupport support = new TicketingSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** Waits while the screen's price section collapses and expands (its animations take time). */
    private static void animate(String what, BooleanSupplier condition) {
        // The loop runs at most 500 frames of 20 ms, that is 500 * 20 = 10000 ms of looper time,
        // and stops as soon as the condition holds. Each frame also passes through waitFor with a
        // condition that is already true.
        for (int frame = 0; frame < 500 && !condition.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TicketingSupport.waitFor(what, () -> true);
        }
        // A last waitFor on the real condition follows the loop.
        TicketingSupport.waitFor(what, condition);
    }

    @Test
    public void theOffersOptionsAndAnUnpaidPurchase() throws Exception {
        User user = support.user();
        user.setSalt("a1b2c3d4");
        SwissPassHelper.setFellows(support.app, Collections.singletonList(
                new Traveler("fellow-1", "Anna", "Muster", "01.04.1990", null, false, true)));
        PaymentOption visa = new PaymentOption();
        visa.setProvider("datatrans");
        visa.setId("VIS");
        UserHelper.addPaymentAlias(support.app, PaymentMethodHelper.createPaymentAlias(support.app,
                new AliasPaymentMethodCreditCard(PaymentMethodType.VISA, "alias-42", "411111xxxxxx1111", 8, 2030, "Anna Muster"),
                visa), true);
        PriceInfo dayPass = support.offer(TicketingSupport.FRIBOURG, "Day pass");
        // This offer needs a user, so the fellow traveller set above applies to it.
        assertTrue(dayPass.isUserNeeded());

        TicketTypeOptionActivity screen = Robolectric.buildActivity(TicketTypeOptionActivity.class, new Intent()
                .putExtra("priceinfo", dayPass).putExtra("hid", TicketingSupport.FRIBOURG)
                .putExtra("stationname", "Fribourg/Freiburg").putExtra("startdate", new Date())).setup().get();
        TextView price = screen.findViewById(R.id.price_button);
        // The price text stays empty until the offers for the traveller have arrived.
        animate("the traveller's offers", () -> price.getText().length() > 0);

        // each class: the offer of that class for the traveller
        RadioGroup classes = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.radiogroup_container)).getChildAt(0);
        assertEquals("2nd class", ((TextView) classes.getChildAt(0)).getText().toString());
        classes.getChildAt(0).performClick();
        // The expected prices are CHF 13.00 for 2nd class and CHF 22.10 for 1st class, both shown
        // in brackets.
        animate("the second class price", () -> price.getText().toString().equals("(CHF 13.00)"));
        classes.getChildAt(1).performClick();
        animate("the first class price", () -> price.getText().toString().equals("(CHF 22.10)"));

        // paying: the transaction is opened, then the payment library cannot be loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.buyNowLL).performClick();
        // The wait's condition is never true, so it can only end by throwing; the assertion
        // expects that throw to be a LinkageError.
        LinkageError stop = assertThrows(LinkageError.class, () -> TicketingSupport.waitFor("the payment", () -> false));
        // A frame named onCreateTransactionSuccess shows that the error came after the backend had
        // created the transaction.
        assertTrue(java.util.Arrays.stream(stop.getStackTrace()).anyMatch(frame ->
                frame.getMethodName().equals("onCreateTransactionSuccess")));
        assertTrue(Payments.tickets(support.backend, user.getEmail()).isEmpty());
    }
}
