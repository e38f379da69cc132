/*
 * A Firebase JobDispatcher job that records a NO_INTERNET event when the device has no connected
 * network and a track is in progress. Dependencies are injected in onCreate, before any job
 * starts. onStartJob checks connectivity synchronously and returns false, so the job is done when
 * the method returns.
 */
package ch.quaberen.mobile.android.sdk.connection.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import javax.inject.Inject;

public class OfflineCheckerService extends JobService {
    public static final String OFFLINE_CHECKER = "OfflineChecker";
    private static final String LOG_TAG = "OfflineCheckerService";

    @Inject
    TrackRepository trackRepository;
    @Inject
    EventCreator eventCreator;

    private void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inject();
        Logger.d("onCreate");
    }


    @Override
    public boolean onStartJob(JobParameters job) {
        Logger.d("onStartJob");
        Context context = getApplicationContext();

        if (isOffline(context)) {
            Logger.i("Offline");
            createNoInternetEvent();
        }
        // Returning false tells the dispatcher that no background work is still running, so it
        // does not wait for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.d("onStopJob");
        return false;
    }

    private boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means there is no network at all, which counts as offline.
        // Otherwise, offline means an active network that is not connected, for example one that
        // is still connecting.
        if (netInfo != null) {
            return !netInfo.isConnected();
        } else {
            return true;
        }
    }

    private void createNoInternetEvent() {
        TrackDAO trackDAO = trackRepository.getLocalTrack();
        // The event is skipped unless a local track with an id exists, so offline periods outside
        // a track leave no record.
        if (trackDAO != null && trackDAO.getTrackId() != null) {
            eventCreator.createEvent(Event.EventType.NO_INTERNET);
        }
    }
}
