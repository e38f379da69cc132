package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotification;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

/**
 * Target of the alarm set by TimeCheckoutReminder. It posts a CheckoutReminderNotification on the
 * default EventBus.
 */
public class TimeCheckoutReceiver extends BroadcastReceiver {

    @Inject
    TrackRepository trackRepository;

    /**
     * The system creates receivers through this no-argument constructor, possibly before the SDK is
     * initialized (the host creates every manifest receiver at start), so injection happens when a
     * broadcast arrives.
     */
    public TimeCheckoutReceiver(){
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        inject();
        Logger.d("time checkout reminder broadcast received");
        // Without a local track there is nothing to remind about, so nothing is posted.
        if(trackRepository.getLocalTrack() != null){
            EventBus.getDefault().post(new CheckoutReminderNotification());
        }
    }
}
