package ch.glue.fagime.activities.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.GooglePayConfig;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.GooglePayAvailabilityChecker;
import ch.datatrans.payment.android.PaymentProcessAndroid;

/**
 * The payment process through the payment library's own classes, as the payment screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentProcessTest {

    /**
     * The library's message tables are hidden: their decoder reads the first character of each entry, and
     * every entry is empty. The process therefore stops where its classes are first loaded, before any
     * request: the app gets the error instead of a process.
     */
    @Test
    public void theProcessStopsAtItsHiddenStrings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayContext displayContext = new DisplayContext(new DatatransResourceProviderWrapper(), activity);
        AliasRequest aliasRequest = new AliasRequest("merchant-datatrans2", "CHF", new PaymentMethod(PaymentMethodType.PAYPAL));

        LinkageError stop = assertThrows(LinkageError.class, () -> new PaymentProcessAndroid(displayContext, aliasRequest));
        Throwable cause = stop;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(stop instanceof ExceptionInInitializerError || stop instanceof NoClassDefFoundError);
        if (stop instanceof ExceptionInInitializerError) {
            assertTrue(cause instanceof ArrayIndexOutOfBoundsException);
        }
    }

    /**
     * Google Pay's availability check of the library, against the Google Pay stand-in: not available.
     */
    @Test
    public void googlePayIsReportedUnavailable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePayConfig config = new GooglePayConfig(Arrays.asList(PaymentMethodType.VISA, PaymentMethodType.MASTERCARD), "fagime");
        List<Boolean> answers = new ArrayList<>();

        new GooglePayAvailabilityChecker(config, activity, true).isGooglePayAvailable(answers::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(false), answers);
    }
}
