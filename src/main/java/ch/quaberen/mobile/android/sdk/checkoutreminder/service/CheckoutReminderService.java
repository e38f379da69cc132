package ch.quaberen.mobile.android.sdk.checkoutreminder.service;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.station.model.CheckoutReminder;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This service provides all needed methods to manage the checkout reminder.
 * The checkout reminder let you know if you forgot to check out from a station.
 */
@Singleton
public class CheckoutReminderService {

    private CheckoutReminderHandler checkoutReminderHandler;
    private DatabaseLoadHelper databaseLoadHelper;

    @Inject
    public CheckoutReminderService(CheckoutReminderHandler checkoutReminderHandler, DatabaseLoadHelper databaseLoadHelper) {
        this.databaseLoadHelper = databaseLoadHelper;
        this.checkoutReminderHandler = checkoutReminderHandler;
    }

    /**
     * Activate the checkout reminder for the station with the given didok
     *
     * @param didok of the station
     */
    public void activateCheckoutReminder(int didok) {
        // The station is looked up first because activation needs the full StationDAO, while
        // deactivation and deletion pass only the didok.
        StationDAO stationDAO = databaseLoadHelper.getStationDAOWithDidok(didok);
        checkoutReminderHandler.activateCheckoutStation(stationDAO);
    }

    /**
     * Deactivate the checkout reminder for the station with the given didok
     *
     * @param didok of the station
     */
    public void deactivateCheckoutReminder(int didok) {
        // Only the didok is passed on; no station lookup happens here, unlike activation.
        checkoutReminderHandler.deactivateCheckoutStation(didok);
    }

    /**
     * Returns a list of all available checkout reminders
     *
     * @return a list of checkout reminders
     */
    public List<CheckoutReminder> listCheckoutReminders() {
        // A new list is built on every call, so adding or removing entries does not change the
        // handler's stations. No stored stations gives an empty list, never null.
        List<CheckoutReminder> checkoutReminders = new ArrayList<>();
        for (CheckoutStation checkoutStation : checkoutReminderHandler.getCheckoutStations()) {
            checkoutReminders.add(ModelMapper.createCheckoutReminderFromCheckoutStation(checkoutStation));
        }
        return checkoutReminders;
    }

    /**
     * Returns whether or not the checkout reminders are activated (see also @link enableCheckoutReminders(boolean enable))
     *
     * @return true if the checkout reminders are activated
     */
    public boolean checkoutRemindersEnabled() {
        // Reads the same handler switch that enableCheckoutReminders sets.
        return checkoutReminderHandler.isActivated();
    }

    /**
     * Enable or disable the checkout reminders
     *
     * @param enable true if you want to enable checkout reminders
     */
    public void enableCheckoutReminders(boolean enable) {
        checkoutReminderHandler.enableCheckoutReminder(enable);
    }

    /**
     * Delete the checkout reminder for the station with the given didok
     *
     * @param didok of the station
     */
    public void deleteCheckoutReminder(int didok) {
        // Like deactivation, only the didok is passed on, with no station lookup.
        checkoutReminderHandler.deleteCheckoutStation(didok);
    }
}
