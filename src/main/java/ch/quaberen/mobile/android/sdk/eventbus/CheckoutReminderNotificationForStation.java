package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.station.model.Station;

/**
 * Sent when a checkout reminder has been triggered for a given station.
 */
public class CheckoutReminderNotificationForStation {

    private final Station station;

    /**
     * Logs first, then keeps the station as given; it is not checked for null.
     */
    public CheckoutReminderNotificationForStation(Station station) {
        Logger.i("Send CheckoutReminderNotificationForStation");
        this.station = station;
    }

    public Station getStation() {
        return station;
    }
}
