/*
 * Starts QuaberenService under Robolectric and drives it only through the SDK's EventBus events,
 * reading the results from the foreground notification and from the NotificationManager shadow.
 * The asserts pair each id with one notification: 201 tracking in the foreground, 202 checkout
 * reminder, 203 automatic checkout error, 204 location services off and 205 no connectivity. Later
 * sticky events replace the states that earlier ones set, and once destroyed the service must
 * react to none of them.
 */
package ch.glue.fagime.quaberen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import ch.glue.fagime.R;
import ch.glue.fagime.services.QuaberenService;
import ch.quaberen.mobile.android.sdk.eventbus.AutomaticCheckoutNotification;
import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotification;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.eventbus.LocationSettingsChangedNotification;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InternetState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part of the tracking in the background: QuaberenService runs in the foreground with
 * the tracking notification while checked in and turns the SDK's events into the check-in
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenServiceTest {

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
    public void serviceShowsTrackingAndTurnsSdkEventsIntoNotifications() {
        // the location services are off when the service starts (a sticky event of the SDK)
        EventBus.getDefault().postSticky(new LocationSettingsChangedNotification(true, false));
        // The location event was posted sticky before the service existed, so it is delivered when
        // the service subscribes during create, and the off state shows from the start.
        ServiceController<QuaberenService> controller = Robolectric.buildService(QuaberenService.class).create();
        QuaberenService service = controller.get();
        // Lets main-looper work queued during create run before the notifications are read.
        idle();

        assertEquals(201, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(support.app.getString(R.string.qapp_notification_tracking_title),
                text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TITLE));
        NotificationManager notificationManager = (NotificationManager) support.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        assertEquals(support.app.getString(R.string.qapp_status_no_location_services),
                text(notifications.getNotification(204), Notification.EXTRA_TEXT));

        // Replaces the sticky off state; this event and the three below are all handled by the
        // single idle call.
        EventBus.getDefault().postSticky(new LocationSettingsChangedNotification(true, true));
        EventBus.getDefault().post(new CheckoutReminderNotification());
        EventBus.getDefault().post(new AutomaticCheckoutNotification());
        // A captive portal counts as no connectivity and raises 205.
        EventBus.getDefault().postSticky(new InternetStateChangedNotification(InternetState.CAPTIVE_PORTAL));
        idle();
        // Location services back on removes 204.
        assertNull(notifications.getNotification(204));
        assertEquals(support.app.getString(R.string.qapp_notification_checkout_reminder),
                text(notifications.getNotification(202), Notification.EXTRA_TEXT));
        assertEquals(support.app.getString(R.string.qapp_error_automatic_check_out),
                text(notifications.getNotification(203), Notification.EXTRA_TEXT));
        assertEquals(support.app.getString(R.string.quaberen_notification_no_connectivity),
                text(notifications.getNotification(205), Notification.EXTRA_TEXT));

        EventBus.getDefault().postSticky(new InternetStateChangedNotification(InternetState.CONNECTED));
        idle();
        // CONNECTED replaces the captive-portal state and clears 205.
        assertNull(notifications.getNotification(205));

        // once stopped, the service takes no more events
        controller.destroy();
        // Clears the reminder shown earlier, so the null below proves that the new reminder was
        // not handled, instead of finding the old one.
        notificationManager.cancel(202);
        EventBus.getDefault().post(new CheckoutReminderNotification());
        idle();
        assertNull(notifications.getNotification(202));
    }

    private static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        // Returns null for a missing extra, so assertEquals reports the difference instead of
        // throwing.
        return text != null ? text.toString() : null;
    }
}
