/*
 * Stores one CheckoutReminderStateDetails through GenericRepository. Each update reads the current
 * state, or a default with the overall flag on and both per-kind flags off, changes one flag, and
 * saves the whole object back. updateReminderState picks the flag to change from the reminder's
 * type. enableReminderState changes only the overall flag.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.Reminder;
import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.model.CheckoutReminderStateDetails;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CheckoutReminderStateRepository extends GenericRepository<CheckoutReminderStateDetails> {

    @Override
    protected Type getTypeToken() {
        return new TypeToken<CheckoutReminderStateDetails>() {
        }.getType();
    }

    public synchronized CheckoutReminderStateDetails getReminderModel() {
        CheckoutReminderStateDetails data = readReminderDetails();
        if (data == null) {
            // The default is not saved here; it is first persisted by whichever update runs next.
            return new CheckoutReminderStateDetails(true);
        }
        return data;
    }

    private CheckoutReminderStateDetails readReminderDetails() {
        return super.readData();
    }

    public synchronized void saveOrUpdate(CheckoutReminderStateDetails reminderState) {
        super.save(reminderState);
    }

    public synchronized void updateReminderState(Reminder reminder, boolean state) {
        CheckoutReminderStateDetails data = getReminderModel();
        // A null reminder or type throws NullPointerException here. A type with no matching case
        // leaves the data untouched.
        switch (reminder.getType()) {
            case GeofenceAndMotionReminder:
                data.setGeofenceAndMotionReminder(state);
                break;
            case TimeoutReminder:
                data.setTimeoutReminder(state);
                break;
        }
        // Runs even when no case matched, so an unknown type rewrites the same state unchanged.
        saveOrUpdate(data);
    }

    public void enableReminderState(boolean state) {
        CheckoutReminderStateDetails data = getReminderModel();
        data.setActiveReminder(state);
        saveOrUpdate(data);
    }

    @Override
    public String getPreferenceKey() {
        return "UserCredentialsRepository";
    }

    @Override
    public String getTag() {
        return "ReminderRepository";
    }
}
