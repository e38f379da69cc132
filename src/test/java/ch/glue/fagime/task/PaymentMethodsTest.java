/*
 * Covers three payment-method paths: the task that loads the offered options, the card-number
 * checks used by card entry, and saving an alias for the current user. The load test only pins
 * that the task's background step fails with a LinkageError. The card checks are static helpers
 * over a method code or a CreditCardText field. In the saved-method test, UserHelper stores and
 * reloads the current user, so each step reads back what the step before it wrote.
 */
package ch.glue.fagime.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.TransitBackend;
import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.CreditCardHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;

import com.devmarvel.creditcardentry.fields.CreditCardText;

/**
 * Payment methods: loading the offered methods, checking an entered card, and the saved methods.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    private TransitBackend backend;
    private Activity activity;

    @Before
    public void startBackend() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopBackend() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    /**
     * Before asking for the methods, the task checks Samsung Pay; the library's status callback cannot be
     * loaded (its hidden strings), so the load stops there and no method is listed.
     */
    @Test
    public void loadingTheMethodsStopsAtTheSamsungPayCheck() {
        User user = new User();
        user.setEmail("anna@example.org");
        user.setRegistrationId("install-1");
        // The callback is empty because the test calls doInBackground on this thread and never
        // reaches it.
        PaymentOptionLoadTask task = new PaymentOptionLoadTask(activity, options -> { }, user);

        // Called directly rather than through execute, so the error surfaces here instead of
        // inside the executor.
        assertThrows(LinkageError.class, () -> task.doInBackground());
    }

    /** The checks the card entry makes before registering a card: card type of the option, then the number. */
    @Test
    public void aMalformedCardNumberIsRefused() {
        CreditCardText field = new CreditCardText(activity);

        // The first number is well formed but does not match the VIS method, so the type check
        // alone refuses it; the third shows another method code accepting its own number.
        assertFalse(CreditCardHelper.isCorrectCardType("5555 5555 5555 4444", MyPaymentMethod.VIS));
        assertTrue(CreditCardHelper.isCorrectCardType("4111 1111 1111 1111", MyPaymentMethod.VIS));
        assertTrue(CreditCardHelper.isCorrectCardType("6011 0000 0000 0004", MyPaymentMethod.PFC));

        // This differs from the valid number only in its last digit, so only the check digit tells
        // them apart; the next case is too short.
        field.setText("4111 1111 1111 1112");
        assertFalse(CreditCardHelper.isValid(field));
        field.setText("4111 1111 111");
        assertFalse(CreditCardHelper.isValid(field));
        field.setText("4111 1111 1111 1111");
        assertTrue(CreditCardHelper.isValid(field));
    }

    /** A saved method is stored encrypted, made active, read back, and removed. */
    @Test
    public void savedMethodsAreStoredSelectedAndRemoved() throws Exception {
        User registered = new User();
        registered.setRegistrationId("install-1");
        registered.setSalt("a1b2c3d4");
        // Made current before the alias is created, so the helpers below act on this user.
        UserHelper.setCurrentUser(activity, registered);
        PaymentOption visa = new PaymentOption();
        visa.setProvider("datatrans");
        visa.setId("VIS");
        AliasPaymentMethodCreditCard card = new AliasPaymentMethodCreditCard(PaymentMethodType.VISA, "alias-42",
                "411111xxxxxx1111", 8, 2030, "Anna Muster");

        DataTransAliasPaymentInfo info = PaymentMethodHelper.createPaymentAlias(activity, card, visa);
        assertNotNull(info);
        // Passed true, and the new alias is then expected back as the active one.
        UserHelper.addPaymentAlias(activity, info, true);

        User user = UserHelper.getCurrentUser(activity);
        assertEquals(1, user.getSavedPaymentMethods().size());
        assertEquals(info, user.getActivePaymentAlias());
        // The saved form is an encrypted string; decoding it with the same activity gives back the
        // library's card object with alias and masked number intact.
        AliasPaymentMethod stored = UserHelper.extractAliasPaymentMethodFromEncryptedPmString(activity, info.getEncryptedPm());
        assertEquals("alias-42", stored.getAlias());
        assertEquals("411111xxxxxx1111", ((AliasPaymentMethodCreditCard) stored).getMaskedCardNumber());

        // Removing the only saved method leaves an empty list, not null.
        UserHelper.removePaymentAlias(activity, info);
        assertTrue(UserHelper.getCurrentUser(activity).getSavedPaymentMethods().isEmpty());
    }
}
