/*
 * Drives the ticket purchase tasks against a local backend. A create task turns chosen tickets and
 * a payment option into a transaction, and a complete task asks the backend to issue the tickets.
 * Both tasks report to callbacks on the main looper, so the helpers wait on get() and then idle
 * the looper before reading what was collected. Payments lets a test mark a transaction paid and
 * list the tickets the backend keeps for an email. Every request carries the user built in setup.
 */
package ch.glue.fagime.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.Payments;
import backend.TransitBackend;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.util.HttpHelper;

/**
 * Buying a ticket: the transaction for the chosen tickets, then its completion, which issues the
 * tickets only once the payment provider has them paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    private TransitBackend backend;
    private Activity activity;
    private User user;

    @Before
    public void startBackend() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // setup() takes the Activity through create, start and resume, so the tasks get a running
        // screen.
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

    /**
     * Only the id is set; the prices asserted later come from the backend, not from this object.
     */
    private static PriceTicket ticket(String id) {
        PriceTicket ticket = new PriceTicket();
        ticket.setId(id);
        return ticket;
    }

    /** What a create-transaction task reports: the transactions created, the failures by kind. */
    public static final class CreatedTransactions implements CreateTransactionCallback {
        /**
         * Kept in call order: a success appends the transaction, and each failure appends its kind
         * ("error" or "user"), so a test can compare the whole sequence.
         */
        public final List<MobileTicketTransaction> created = new ArrayList<>();
        public final List<String> failures = new ArrayList<>();

        @Override
        public void onCreateTransactionSuccess(PaymentOption paymentOption, DataTransAliasPaymentInfo info,
                MobileTicketTransaction transaction) {
            created.add(transaction);
        }

        @Override
        public void onCreateTransactionError() {
            failures.add("error");
        }

        @Override
        public void onCreateTransactionInvalidUser() {
            failures.add("user");
        }
    }

    /** A payment option of the payment provider, for the given method. */
    public static PaymentOption option(String method) {
        PaymentOption option = new PaymentOption();
        option.setProvider("datatrans");
        // The method code goes into the option's id, so create("XYZ", ...) sends a method code the
        // backend does not know.
        option.setId(method);
        return option;
    }

    /**
     * Returns only the successes; failures stay in the local collector and are dropped, so an
     * empty list stands for any failure.
     */
    private List<MobileTicketTransaction> create(String method, PriceTicket... tickets) throws Exception {
        CreatedTransactions answers = new CreatedTransactions();
        new CreateTransactionTask(activity, user, option(method), Arrays.asList(tickets), new DataTransAliasPaymentInfo(), new Date(),
                answers).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return answers.created;
    }

    /** The transaction completed as the app completes it after the payment: the backend's answer. */
    public static UsersMobileTickets complete(User user, MobileTicketTransaction transaction, Activity activity) throws Exception {
        List<UsersMobileTickets> results = new ArrayList<>();
        new CompleteTransactionTask(user, transaction, activity, new CompleteTransactionCallback() {
            @Override
            public void onCompleteTransactionSuccess(UsersMobileTickets tickets) {
                results.add(tickets);
            }

            // The error path records nothing, so a failed completion makes results.get(0) below
            // throw instead of returning null.
            @Override
            public void onCompleteTransactionError() {
            }
        }).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void aTicketIsIssuedOnlyForAPaidTransaction() throws Exception {
        // Both tickets go into one transaction, and get(0) takes the only one the single create
        // call reports.
        MobileTicketTransaction transaction = create("VIS", ticket("single-2-full"), ticket("single-2-half")).get(0);
        assertEquals(720, transaction.getPrice());
        assertEquals("CHF", transaction.getCurrency());
        assertNotNull(transaction.getTransactionId());

        // unpaid: the payment error comes back and no ticket is issued
        UsersMobileTickets unpaid = complete(user, transaction, activity);
        // An unpaid completion still arrives through the success callback; the refusal is carried
        // in the error code.
        assertEquals("NOT_PAID", unpaid.getErrorCode());
        assertNull(unpaid.getTicket());
        assertTrue(Payments.tickets(backend, "anna@example.org").isEmpty());

        // paid (set by this test only): the ticket is issued and kept for the user
        Payments.provider(backend).markPaid(transaction.getTransactionId());
        UsersMobileTickets paid = complete(user, transaction, activity);
        assertNull(paid.getErrorCode());
        // The answer carries one ticket, the second of the two sent, while the backend keeps both
        // for the user.
        assertEquals("single-2-half", paid.getTicket().getTicketId());
        assertEquals(2, Payments.tickets(backend, "anna@example.org").size());
    }

    @Test
    public void aTransactionForAnUnknownTicketIsRefused() throws Exception {
        // An unknown ticket id and an unknown method code each end in a failure callback, so
        // neither call yields a transaction.
        assertTrue(create("VIS", ticket("no-such-ticket")).isEmpty());
        assertTrue(create("XYZ", ticket("single-2-full")).isEmpty());
    }

    /** A request that fails (the backend cannot be reached) is reported as an error, so the purchase does not wait forever. */
    @Test
    public void aFailedRequestIsReportedAsAnError() throws Exception {
        // With nothing listening on this loopback port, the request fails at connection level
        // rather than with a backend answer; @After still clears the property.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        CreatedTransactions answers = new CreatedTransactions();
        new CreateTransactionTask(activity, user, option("VIS"), Arrays.asList(ticket("single-2-full")), new DataTransAliasPaymentInfo(), new Date(),
                answers).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback, the generic error, not the invalid-user one.
        assertEquals(Arrays.asList("error"), answers.failures);
        assertTrue(answers.created.isEmpty());
    }
}
