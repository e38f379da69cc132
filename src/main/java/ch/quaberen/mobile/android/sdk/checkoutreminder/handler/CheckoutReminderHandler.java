/*
 * Coordinates checkout reminders and stored checkout stations. Registered reminders are kept in a
 * list, and activating or deactivating writes each reminder's state to the shared-preferences
 * repository before switching the reminder itself. The station methods pass straight to
 * CheckoutRepository, turning int ids into strings for the lookups.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.handler;

import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.Reminder;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;

import java.util.ArrayList;
import java.util.List;

public class CheckoutReminderHandler {

    private final CheckoutReminderStateRepository checkoutReminderStateRepository;
    private final CheckoutRepository checkoutRepository;
    /**
     * Package-visible list in insertion order with no duplicate check, so a reminder added twice
     * is switched twice.
     */
    ArrayList<Reminder> reminderList;

    public CheckoutReminderHandler(CheckoutReminderStateRepository checkoutReminderStateRepository, CheckoutRepository checkoutRepository) {
        this.checkoutReminderStateRepository = checkoutReminderStateRepository;
        this.checkoutRepository = checkoutRepository;
        this.reminderList = new ArrayList<>();
    }

    public void addReminder(Reminder reminder) {
        reminderList.add(reminder);
    }

    /**
     * The state is persisted before activate() is called, so the stored flag is already true when
     * activate() runs; with an empty list nothing happens.
     */
    public void activateReminder() {
        for (Reminder reminder : reminderList) {
            checkoutReminderStateRepository.updateReminderState(reminder, true);
            reminder.activate();
        }
    }

    public void deactivateReminder() {
        for (Reminder reminder : reminderList) {
            checkoutReminderStateRepository.updateReminderState(reminder, false);
            reminder.deactivate();
        }
    }

    /**
     * Reads the persisted flag, not the reminders in the list, so it reflects the last stored
     * state.
     */
    public boolean isActivated() {
        return checkoutReminderStateRepository.getReminderModel().isActiveReminder();
    }

    public void enableCheckoutReminder(boolean enable) {
        checkoutReminderStateRepository.enableReminderState(enable);
    }

    public List<CheckoutStation> getCheckoutStations() {
        return checkoutRepository.getCheckoutEntries();
    }

    public void activateCheckoutStation(StationDAO station) {
        checkoutRepository.activateCheckoutStationEntry(station);
    }

    /**
     * Looks the station up by its id as a string, then saves it with checked set to false; unlike
     * deleteCheckoutStation, the entry is kept.
     */
    public void deactivateCheckoutStation(int stationId) {

        CheckoutStation station = checkoutRepository.getStationFromId(String.valueOf(stationId));
        station.setChecked(false);
        checkoutRepository.updateCheckoutStationEntry(station);

    }

    /**
     * Uses the same string-id lookup and hands the station to cleanupCheckoutEntry.
     */
    public void deleteCheckoutStation(int stationId) {

        CheckoutStation station = checkoutRepository.getStationFromId(String.valueOf(stationId));
        checkoutRepository.cleanupCheckoutEntry(station);
    }

    public List<CheckoutStation> getActiveCheckoutEntries() {
        return checkoutRepository.getActiveCheckoutEntries();
    }
}
