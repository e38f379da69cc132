/*
 * Persists a track row keyed by trackId that records the start station, check-in time and the
 * linked control ticket. Subscriptions are held twice: abosAsJson is a stored column, while
 * verbundAbos is an unannotated list that is never written to the database. Setting one does not
 * change the other.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Track")
public class TrackDAO implements Serializable {

    private static final long serialVersionUID = -823497014199062921L;

    @DatabaseField()
    private int startStationDidok;
    @DatabaseField()
    private String startStationName;
    @DatabaseField()
    private Date checkinTime;
    /**
     * Saving a track without a ticket fails because the column cannot be null. A ticket whose id
     * is still 0 is inserted first, and only its id is stored here, so a loaded track's ticket has
     * just its id filled in.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true)
    private ControlTicketInternal controlTicket;
    /**
     * Not generated, so setTrackId must be called with a unique value before the row is created.
     */
    @DatabaseField(id = true, index = true)
    private Long trackId;
    @DatabaseField
    private String abosAsJson;

    private List<AboResponse> verbundAbos;

    public Long getTrackId() {
        return trackId;
    }

    public void setTrackId(Long starttimestampAsId) {
        this.trackId = starttimestampAsId;
    }

    public int getStartStationDidok() {
        return startStationDidok;
    }

    public void setStartStationDidok(int startstationId) {
        this.startStationDidok = startstationId;
    }

    public String getStartStationName() {
        return startStationName;
    }

    public void setStartStationName(String startstationName) {
        this.startStationName = startstationName;
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public ControlTicketInternal getControlTicket() {
        return controlTicket;
    }

    public void setControlTicket(ControlTicketInternal controlTicket) {
        this.controlTicket = controlTicket;
    }

    public List<AboResponse> getVerbundAbos() {
        return verbundAbos;
    }

    public void setAbosAsJson(String aboAsJson) {
        this.abosAsJson = aboAsJson;
    }

    public void setVerbundAbos(List<AboResponse> abos) {
        this.verbundAbos = abos;
    }

    public String getAbosAsJson() {
        return abosAsJson;
    }
}
