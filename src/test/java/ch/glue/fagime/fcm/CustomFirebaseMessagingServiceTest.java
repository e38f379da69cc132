/*
 * Feeds RemoteMessage objects straight into CustomFirebaseMessagingService.onMessageReceived and
 * checks what follows. That covers the posted notification and the intent its PendingIntent wraps,
 * the receipt job given to JobScheduler, the badge count, and what MainActivity does with a tapped
 * notification. Setup matches CloudMessagingTest: a local TransitBackend reached through the
 * HttpHelper property, and the two singletons nulled by reflection. The service's static
 * foregroundActivity is also reset, because a static field keeps its value from one test to the
 * next in the same JVM. Teardown clears the property and stops the backend.
 */
package ch.glue.fagime.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Messaging;
import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.HowToActivity;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.MenuActivity;
import ch.glue.fagime.util.HttpHelper;

/**
 * Push messages: what a received message shows, what its notification opens, and the
 * receipt it confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    private TransitBackend backend;
    private Context context;
    private CustomFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // Nulls each singleton's static instance, as CloudMessagingTest.forgetInstance does, so
        // both are rebuilt with this test's application.
        for (Class<?> singleton : new Class<?>[]{CloudMessaging.class, RequestManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // directly.
        service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // No screen of an earlier test is in front.
        CustomFirebaseMessagingService.foregroundActivity = null;
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    /** A disruption telegram: its notification opens the main screen on the telegram; its receipt is confirmed. */
    @Test
    public void aDisruptionTelegramIsShownAndConfirmed() throws Exception {
        CloudMessaging.getInstance(context).updateTokens("token-1");
        CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(context);
        // Registration is complete before the message arrives, so the client already has an
        // installation id when the receipt is sent.
        await(() -> CloudMessagingHelper.isInstallationRegistered(context));

        // The message has only data keys (id, title, text, priority); the service builds the
        // notification from them.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-1").addData("title", "Line 1").addData("text", "Line 1 interrupted")
                .addData("priority", "high").build());

        Notification notification = single();
        assertEquals("Line 1", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The telegram id is the String.hashCode of the message text, so the expected value is
        // computed the same way.
        assertEquals("Line 1 interrupted".hashCode(), intent.getIntExtra("push_telegram_id", 0));

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(ReceiptConfirmationService.class.getName(), jobs.get(0).getService().getClassName());
        // The job's extras hold the message id under the jobdispatcher TAG key. Robolectric runs
        // no scheduled job, so the test starts the service with that tag, as the scheduler would.
        String tag = jobs.get(0).getExtras().getString("com.firebase.jobdispatcher.TAG");
        Robolectric.setupService(ReceiptConfirmationService.class).onStartJob(() -> tag);
        await(() -> !Messaging.of(backend).receipts().isEmpty());
        assertEquals("m-1", Messaging.of(backend).receipts().get(0)[0]);
    }

    /** An MFK transfer with no screen in front: its notification carries the ticket to the main screen. */
    @Test
    public void anMfkTransferIsShown() {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-2").addData("title", "Ticket").addData("text", "A ticket was sent to you")
                .addData("data", "{\"mfk\":\"T-42\"}").addData("badge", "+2").build());

        Intent intent = shadowOf(single().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T-42", intent.getStringExtra("push_mfk_ticket_id"));
        assertEquals(2, CloudMessaging.getInstance(context).getBadgeCount());

        // With a screen in front, the card goes to that screen instead of a notification.
        ActivityController<HowToActivity> screen = Robolectric.buildActivity(HowToActivity.class).setup();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-3").addData("data", "{\"mfk\":\"T-43\"}").build());
        // single() still finds exactly one notification, so the second message posted none.
        single();
        // Pausing the screen clears foregroundActivity, which the next assertion checks.
        screen.pause();
        assertNull(CustomFirebaseMessagingService.foregroundActivity);
    }

    /** A card transfer while a telegram's notification is pending: each notification opens with its own data. */
    @Test
    public void aSecondNotificationOpensWithItsOwnData() {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-4").addData("title", "Line 1").addData("text", "Line 1 interrupted").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-5").addData("title", "Ticket").addData("text", "A ticket was sent to you")
                .addData("data", "{\"mfk\":\"T-44\"}").build());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Two notifications stand side by side; the second did not replace the first.
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            boolean mfk = "Ticket".equals(notification.extras.getString(Notification.EXTRA_TITLE));
            // Each intent carries only its own message's extras. The telegram has no ticket id,
            // and the ticket has the default 0 for push_telegram_id, so the two PendingIntents do
            // not share extras.
            assertEquals(mfk ? "T-44" : null, intent.getStringExtra("push_mfk_ticket_id"));
            assertEquals(mfk ? 0 : "Line 1 interrupted".hashCode(), intent.getIntExtra("push_telegram_id", 0));
        }
    }

    /** A telegram's notification tapped while the main screen runs: the screen opens MORE on the disruption. */
    @Test
    public void aTelegramTappedWithTheAppOpenShowsTheDisruption() {
        // Starts MainActivity with the launcher's own intent, as a normal app start would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call pops one recorded start, so the empty loop drains them
        // until it returns null.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // the start's own screens (how-to, news)
        }
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "m-6").addData("title", "Line 1").addData("text", "Line 1 interrupted").build());

        // newIntent hands the tapped notification's intent to the running activity, as a second
        // launch of a running activity would.
        main.newIntent(shadowOf(single().contentIntent).getSavedIntent());
        Intent more = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), more.getComponent().getClassName());
        // The message extra set to true marks MenuActivity as opened on the disruption.
        assertTrue(more.getBooleanExtra("message", false));
        // Back to the START tab, the app-wide tab that the next tests find, and no screen left in front.
        main.get().findViewById(R.id.tab_start).performClick();
        main.pause().stop().destroy();
    }

    /**
     * Fails unless exactly one notification is posted, and returns it.
     */
    private Notification single() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /**
     * Same polling as CloudMessagingTest.await: up to 10 s, a 20 ms sleep and a main-looper idle
     * each round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
