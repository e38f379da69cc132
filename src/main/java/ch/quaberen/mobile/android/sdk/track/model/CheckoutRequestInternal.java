/*
 * Body sent to the backend on checkout: the nullable endStationDidok, the change state as an int
 * and a timestamp.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import java.util.Date;

public class CheckoutRequestInternal {

    private Integer endStationDidok;
    /**
     * A primitive int, so it reads 0 when it is never set, while endStationDidok can stay null.
     */
    private int endStationChangeState;
    private Date timestamp;

    public Integer getEndStationDidok() {
        return endStationDidok;
    }

    public void setEndStationDidok(Integer endStationDidok) {
        this.endStationDidok = endStationDidok;
    }

    public int getEndStationChangeState() {
        return endStationChangeState;
    }

    public void setEndStationChangeState(int endStationChangeState) {
        this.endStationChangeState = endStationChangeState;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
