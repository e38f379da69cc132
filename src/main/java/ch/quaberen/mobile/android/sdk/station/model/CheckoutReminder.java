package ch.quaberen.mobile.android.sdk.station.model;

/**
 * A station for which a checkout reminder is stored, and whether that reminder is switched on.
 */
public class CheckoutReminder {

    private Station station;
    private boolean active;

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
