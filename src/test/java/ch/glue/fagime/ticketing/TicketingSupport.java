package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Payments;
import backend.Registration;
import backend.TransitBackend;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.PriceTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.task.CompleteTransactionCallback;
import ch.glue.fagime.task.CompleteTransactionTask;
import ch.glue.fagime.task.CreateTransactionCallback;
import ch.glue.fagime.task.CreateTransactionTask;
import ch.glue.fagime.task.RegisterUserTask;
import ch.glue.fagime.task.TicketForStationTask;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.UserHelper;

/**
 * The transit backend stand-in behind the backend setting, and the steps that come before a
 * ticketing screen, done through the app's own tasks: a user registered with the ticket backend,
 * a mobile number registered by SMS code, a ticket bought (its transaction marked paid at the
 * payment provider stand-in, which only a test does).
 */
final class TicketingSupport {

    static final String FRIBOURG = "8504100", BERN = "8507000", FRIBOURG_GARE = "8577737";

    TransitBackend backend;
    Application app;
    Activity activity;

    void start() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void stop() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    /** Runs the main looper until the condition holds (background tasks answer meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user registered with the ticket backend and with the terms accepted, made current. */
    User user() throws Exception {
        User user = new User();
        List<RegisterUserTask.RegisterResponse> answers = new ArrayList<>();
        new RegisterUserTask(user, app, answers::add).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.get(0).getErrorCode());
        user.setRegistered(true);
        user.setAgbAccepted(true);
        UserHelper.setCurrentUser(app, user);
        return user;
    }

    /** Registers a mobile number for the user with the code the stand-in sent by SMS. */
    void registerPhone(User user, String number) throws Exception {
        List<MobileResponse> answers = new ArrayList<>();
        new SmsRegisterTask(user, app, answers::add, SmsRegisterTask.Operation.START_REGISTRATION).execute(number, "false").get();
        new SmsRegisterTask(user, app, answers::add, SmsRegisterTask.Operation.VALIDATE_SMS)
                .execute(Registration.issuedCode(backend, number)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.get(1).getError());
        user.setPhonenumber(number);
    }

    /** The offers of a station, as the ticket shop loads them. */
    List<PriceInfo> offers(String station) throws Exception {
        List<List<PriceInfo>> answers = new ArrayList<>();
        new TicketForStationTask(app, answers::add).execute(station).get();
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(0);
    }

    /** The offer of a station with this title's first words, e.g. "Multi-journey card, 6". */
    PriceInfo offer(String station, String title) throws Exception {
        for (PriceInfo offer : offers(station)) {
            if (offer.getTitle().startsWith("<b>" + title)) {
                return offer;
            }
        }
        throw new AssertionError("no offer " + title);
    }

    /** Buys the offer's ticket of these options (e.g. "2-0": second class, full fare) starting now. */
    MobileTicket buy(User user, PriceInfo offer, String options) throws Exception {
        return buy(user, offer, options, new Date());
    }

    /** Buys the offer's ticket of these options starting at a time. */
    MobileTicket buy(User user, PriceInfo offer, String options, Date start) throws Exception {
        PaymentOption visa = new PaymentOption();
        visa.setProvider("datatrans");
        visa.setId("VIS");
        List<MobileTicketTransaction> transactions = new ArrayList<>();
        List<PriceTicket> tickets = Collections.singletonList(offer.getShortIdToPrice().get(options));
        new CreateTransactionTask(app, user, visa, tickets, new DataTransAliasPaymentInfo(), start,
                new CreateTransactionCallback() {
                    @Override
                    public void onCreateTransactionSuccess(PaymentOption option, DataTransAliasPaymentInfo info,
                            MobileTicketTransaction transaction) {
                        transactions.add(transaction);
                    }

                    @Override
                    public void onCreateTransactionError() {
                    }

                    @Override
                    public void onCreateTransactionInvalidUser() {
                    }
                }).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        Payments.provider(backend).markPaid(transactions.get(0).getTransactionId());
        List<UsersMobileTickets> issued = new ArrayList<>();
        new CompleteTransactionTask(user, transactions.get(0), activity, new CompleteTransactionCallback() {
            @Override
            public void onCompleteTransactionSuccess(UsersMobileTickets answer) {
                issued.add(answer);
            }

            @Override
            public void onCompleteTransactionError() {
            }
        }).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(issued.get(0).getTicket());
        return issued.get(0).getTicket();
    }
}
