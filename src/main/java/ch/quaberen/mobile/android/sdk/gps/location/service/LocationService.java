package ch.quaberen.mobile.android.sdk.gps.location.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.gps.location.provider.BackgroundLocationProvider;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.track.utils.TrackUtils;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;

import io.reactivex.Completable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Foreground service that tracks the device location in the background while a track is open.
 */
@SuppressWarnings("WeakerAccess")
public class LocationService extends Service {

    public static final String LOG_TAG = "LocationService";
    /**
     * Process-wide flag, true from onCreate until onDestroy. It is also set when onCreate
     * immediately calls stopSelf for lack of a track.
     */
    public static boolean isRunning = false;
    /**
     * Not injected. It is created in onCreate and stays null before that.
     */
    BackgroundLocationProvider locationProvider;
    @Inject
    TrackRepository trackRepository;
    @Inject
    Context context;
    @Inject
    EnvironmentInfo environmentInfo;
    @Inject
    EventCreator eventCreator;
    @Inject
    SDKConfiguration sdkConfiguration;
    @Inject
    @Named("OfflineChecker")
    Job offlineCheckerJob;
    @Inject
    FirebaseJobDispatcher dispatcher;
    @Inject
    MockLocationUtil mockLocationUtil;
    @Inject
    BackgroundLocationProfile backgroundLocationProfile;
    /**
     * Held from acquireWakeLock in onCreate until releaseWakeLock in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Construct and return an explicit intent for the service.
     *
     * @param context The usual application context.
     * @return Explicit Intent for the LocationService
     */
    public static Intent getCallingIntent(Context context) {
        return new Intent(context, LocationService.class);
    }

    /**
     * Setup new location provider, acquire a wake lock, set the running flag
     * and start or stop tracking depending on whether a track is open.
     */
    @Override
    public void onCreate() {
        // Must come first, because the provider below and checkAndStopService use injected fields.
        inject();
        Logger.d("onCreate()");
        locationProvider = new BackgroundLocationProvider(context, environmentInfo, eventCreator, mockLocationUtil, backgroundLocationProfile);
        acquireWakeLock();
        LocationService.isRunning = true;

        checkAndStopService();
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    /**
     * Acquire a partial wake lock.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off. It has no
        // timeout, so only onDestroy releases it.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        mWakeLock.acquire();
    }

    /**
     * Release the wake lock if it is still held.
     */
    private void releaseWakeLock() {
        // Releasing a lock that is not held throws, so the release is guarded.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Checks if there is an active track, which is needed to run the service.
     * If there is none, get rid of everything that is set up to run a track.
     * If there is one, set up everything that is necessary.
     */
    public void checkAndStopService() {
        // Called once, from onCreate. The cancel goes by the tag "OfflineChecker", so it only
        // removes the scheduled job if that job was built with the same tag.
        if (!TrackUtils.hasTrack(trackRepository)) {
            // stop the running GPS tracking
            locationProvider.stopTracking();
            // disable the offline service
            dispatcher.cancel("OfflineChecker");
            // stop self
            stopSelf();
        } else {
            // mustSchedule throws when scheduling fails. In that case tracking below is not
            // started.
            dispatcher.mustSchedule(offlineCheckerJob);
            locationProvider.startTracking();
        }
    }

    /**
     * Present notification to indicate tracking activity. Returns @START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommand()");
        // Called on every start command. Reusing id 201 keeps a single tracking notification, and
        // the id must not be 0.
        startForeground(SdkConstants.TRACKING_NOTIFICATION_ID, sdkConfiguration.getTrackingNotification());
        // After the process is killed the system recreates the service and calls this again with a
        // null intent, which is not read here.
        return START_STICKY;
    }

    /**
     * Stop the location provider, reset the running flag, release the wake lock
     * and check for a restart after a delay.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onDestroy() {
        Logger.i("Location-Service destroyed");
        isRunning = false;
        locationProvider.stopTracking();
        releaseWakeLock();

        // The timer runs on RxJava's computation scheduler and is not disposed, so the check fires
        // 5 seconds later even though this instance is gone.
        Completable.timer(5, TimeUnit.SECONDS).subscribe(() -> restartIfNeeded());
    }

    /**
     * If an open track is still available, send a broadcast requesting
     * a restart of the LocationService.
     */
    private void restartIfNeeded() {
        // Only broadcasts a request and does not start the service itself. Whatever handles this
        // action decides whether to restart it.
        if (TrackUtils.hasTrack(trackRepository)) {
            Logger.d("send broadcast RESTART_LOCATION_SERVICE");
            Intent sendLocationServiceIntent = new Intent("ch.quaberen.mobile.android.sdk.broadcast.RESTART_LOCATION_SERVICE");
            sendBroadcast(sendLocationServiceIntent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and the service is used only through start and stop.
        return null;
    }
}
