package ch.quaberen.mobile.android.sdk.gps.event.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

public class EventSenderReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "EventSenderReceiver";

    @Inject
    EventService eventService;
    @Inject
    EventSenderAlarm eventSenderAlarm;
    @Inject
    TrackRepository trackRepository;

    /**
     * The system creates receivers through the no-arg constructor, possibly before the SDK is
     * initialized (the host creates every manifest receiver at start), so the fields are injected
     * by hand when a broadcast arrives.
     */
    public EventSenderReceiver () {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);

        Logger.d("EventSenderReceiver onReceive");

        // The next alarm is decided only when sending finishes. With a local track it is set
        // again, otherwise it is cancelled. The broadcast is kept pending until then, so the
        // process is not killed in between.
        final PendingResult pendingResult = goAsync();
        this.eventService.sendEvents().subscribe(o -> {
            Logger.d("all events sent");

            if (this.trackRepository.getLocalTrack() != null) {
                this.setNextAlarm();
            } else {
                this.eventSenderAlarm.cancelAlarm();
            }
            pendingResult.finish();
        }, throwable -> {
            Logger.e(throwable);
            this.setNextAlarm();
            pendingResult.finish();
        });
    }

    private void setNextAlarm() {
        this.eventSenderAlarm.setAlarm();
    }
}
