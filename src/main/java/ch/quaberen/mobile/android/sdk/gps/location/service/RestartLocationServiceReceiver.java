/*
 * Starts LocationService again when a restart or boot-completed broadcast arrives, but only if a
 * track is stored and the service is not already running. The constructor takes the track
 * repository from the library component. If that component is absent, the field stays null and
 * onReceive does nothing. On Android O and later the service is started as a foreground service,
 * otherwise as a plain service.
 */
package ch.quaberen.mobile.android.sdk.gps.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.track.utils.TrackUtils;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

/**
 * Restarts the LocationService on boot or on a restart broadcast, if a track exists and the service is not running.
 */
public class RestartLocationServiceReceiver extends BroadcastReceiver {

    /**
     * Senders must use exactly this string, since onReceive compares actions with equals.
     */
    public static final String RESTART_LOCATION_SERVICE = "ch.quaberen.mobile.android.sdk.broadcast.RESTART_LOCATION_SERVICE";

    @Inject
    TrackRepository trackRepository;

    public RestartLocationServiceReceiver() {
        LibraryComponent component = LibraryComponent.Holder.getLibraryComponent();
        if (component != null) {
            component.inject(this);
        } else {
            // Without a component trackRepository stays null, so every later broadcast is ignored
            // by the null check in onReceive.
            Logger.i("Quaberen SDK is not initialized");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("broadcast RESTART_LOCATION_SERVICE received");
        String action = intent.getAction();
        // A null action or a repository that was never injected ends the call without any work or
        // log beyond the line above.
        if (action != null && trackRepository != null) {
            if (action.equals(RESTART_LOCATION_SERVICE) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // LocationService.isRunning is a static flag; when it is true no start is issued.
                if (TrackUtils.hasTrack(trackRepository) && !LocationService.isRunning) {
                    Logger.i("Restart Location-Service");
                    // From API 26, starting a service from the background needs
                    // startForegroundService, which requires the service to call startForeground
                    // soon after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(LocationService.getCallingIntent(context));
                    } else {
                        context.startService(LocationService.getCallingIntent(context));
                    }
                }
            }
        }
    }

}
