/*
 * Keeps the app running as a foreground service by attaching to the SDK's tracking notification.
 * It reuses the tracking notification if one is already in the status bar, or posts a fresh one,
 * and stops itself when neither gives a usable id and notification. Between onCreate and
 * onDestroy, each SDK event arrives on the main thread and is passed to a QuaberenHelper call that
 * shows, updates or clears the matching notification.
 */
package ch.glue.fagime.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import ch.glue.fagime.R;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.quaberen.mobile.android.sdk.eventbus.AutomaticCheckoutNotification;
import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotification;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.eventbus.LocationSettingsChangedNotification;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service that turns quaberen SDK events into notifications. It is registered with the
 * default EventBus from onCreate until onDestroy.
 */
public class QuaberenService extends Service {

    private static final String TAG = QuaberenService.class.getSimpleName();

    @Override
    public void onCreate() {
        Logger.d(TAG,"onCreate()");
        super.onCreate();
        // Registration comes before startForeground. Because the location and internet subscribers
        // are sticky, the bus delivers the most recent of those events as soon as the service
        // registers.
        EventBus.getDefault().register(this);

        // A tracking notification that is already visible keeps its own id and Notification, so
        // startForeground attaches to it instead of posting a second one.
        StatusBarNotification trackingStatusBarNotification = QuaberenHelper.findTrackingStatusBarNotification(this);
        final int notificationId;
        final Notification trackingNotification;
        if (trackingStatusBarNotification != null) {
            Logger.d(TAG, "Attaching to existing notification to become foreground service");
            notificationId = trackingStatusBarNotification.getId();
            trackingNotification = trackingStatusBarNotification.getNotification();
        } else {
            Logger.d(TAG, "Posting and attaching to new notification to become foreground service");
            notificationId = SdkConstants.TRACKING_NOTIFICATION_ID;
            trackingNotification = QuaberenHelper.updateTrackingNotification(this, true);
        }

        // startForeground does not accept id 0, and a null notification cannot be shown. Either
        // case makes the service stop itself instead of running in the background.
        if (notificationId > 0 && trackingNotification != null) {
            startForeground(notificationId, trackingNotification);
        } else {
            Logger.e(TAG, "Invalid notification ID or no notification, cannot become foreground service, stopping service");
            // A SecurityException from stopSelf is only logged, and onCreate still returns
            // normally.
            try {
                stopSelf();
            } catch (SecurityException e) {
                Logger.e(TAG, "Failed to stop service", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG,"onDestroy()");
        // This undoes the registration in onCreate. Without it the bus would keep a reference to
        // the destroyed service and go on delivering events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG,"onStartCommand()");
        // All setup happens in onCreate, so this only logs and returns the default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutReminderNotification(CheckoutReminderNotification event) {
        Logger.d(TAG,"onCheckoutReminderNotification()");
        QuaberenHelper.updateCheckoutReminderNotification(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutomaticCheckoutNotification(AutomaticCheckoutNotification event) {
        Logger.d(TAG,"onAutomaticCheckoutNotification()");
        QuaberenHelper.updateAutoCheckoutNotification(this, true);
    }

    /**
     * Because this subscriber is sticky, the no-location notification matches the current setting
     * as soon as the service registers, not only after the next change.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocationSettingsChangedNotification(LocationSettingsChangedNotification event) {
        Logger.d(TAG,"onLocationSettingsChangedNotification()");
        QuaberenHelper.updateNoLocationServicesNotification(this, event.isHighAccuracyEnabled());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onInternetStateChangedNotification(InternetStateChangedNotification event) {
        Logger.d(TAG,"onInternetStateChangedNotification(" + event.getInternetState() + ")");
        // CAPTIVE_PORTAL and DISCONNECTED both show the no-connectivity text. Every other state
        // passes null instead of a message.
        switch (event.getInternetState()) {
            case CAPTIVE_PORTAL:
            case DISCONNECTED:
                QuaberenHelper.updateNoConnectivityNotification(this, getString(R.string.quaberen_notification_no_connectivity));
                break;
            default:
                QuaberenHelper.updateNoConnectivityNotification(this, null);
                break;
        }
    }

}
