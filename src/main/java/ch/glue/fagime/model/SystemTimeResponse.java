package ch.glue.fagime.model;

import ch.glue.fagime.model.ticketing.MobileTicket;

/**
 * The backend's current time in epoch milliseconds, and the ticket it refreshed, if any.
 */
public class SystemTimeResponse {

    private long systemTime;
    private MobileTicket refreshedTicket;

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public MobileTicket getRefreshedTicket() {
        return refreshedTicket;
    }

    public void setRefreshedTicket(MobileTicket refreshedTicket) {
        this.refreshedTicket = refreshedTicket;
    }
}
