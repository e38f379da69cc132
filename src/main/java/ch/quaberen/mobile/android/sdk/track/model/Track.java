/*
 * Serializable snapshot of a started track: the verbund abos, the start station, the check-in time
 * and the control ticket, with plain getters and setters.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicket;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding or removing
 * fields makes previously serialized Track data fail to load with InvalidClassException.
 */
public class Track implements Serializable {

    /**
     * Java serialization writes every non-transient field, so AboResponse, Station, ControlTicket
     * and the list must be Serializable, or writing fails with NotSerializableException.
     */
    private List<AboResponse> verbundAbos;
    private Station startStation;
    private Date checkinTime;
    private ControlTicket controlTicket;

    public List<AboResponse> getVerbundAbos() {
        return verbundAbos;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to the list show up
     * in this Track.
     */
    public void setVerbundAbos(List<AboResponse> verbundAbos) {
        this.verbundAbos = verbundAbos;
    }

    public Station getStartStation() {
        return startStation;
    }

    public void setStartStation(Station startStation) {
        this.startStation = startStation;
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public ControlTicket getControlTicket() {
        return controlTicket;
    }

    public void setControlTicket(ControlTicket controlTicket) {
        this.controlTicket = controlTicket;
    }

}
