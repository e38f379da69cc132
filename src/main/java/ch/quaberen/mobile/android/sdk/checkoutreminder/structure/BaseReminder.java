/*
 * Base for reminders that keeps start and stop behind a started flag, so activate and deactivate
 * can be called again and again while each subclass hook runs only when the state really changes.
 * Construction stores the context and runs field injection through the library component at once,
 * so trackRepository is set before any subclass constructor body runs.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.structure;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

public abstract class BaseReminder implements Reminder {

    protected Context applicationContext;

    @Inject
    protected TrackRepository trackRepository;

    private boolean isReminderStarted;

    public BaseReminder(Context context) {
        applicationContext = context;
        inject();
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Deactivate the reminder (stops it)
     */
    @Override
    public void deactivate() {
        // The flag is cleared before stop, so a second deactivate call returns without calling
        // stop again.
        if (isReminderStarted) {
            isReminderStarted = false;
            stop();
        }
    }

    /**
     * Activate the reminder (starts it)
     */
    @Override
    public void activate() {
        if (!isReminderStarted) {
            isReminderStarted = true;
            start();
        }
    }

    /**
     * Returns true if the reminder is started
     *
     * @return true if the reminder is started
     */
    @Override
    public boolean isReminderActive() {
        return isReminderStarted;
    }
}
