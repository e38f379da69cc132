/*
 * Mutable holder for one journey. Start and end stations each carry a Didok number, a name and a
 * StationChangeState, next to the check-in and checkout times and lists of sections and messages.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.track.model.Message;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JourneyInternal {

    /**
     * The station numbers are boxed Longs, so an unknown station stays null rather than turning
     * into 0.
     */
    private Long startStationDidok;
    private String startStationName;
    private StationChangeState startStationChangeState;

    private Long endStationDidok;
    private String endStationName;
    private StationChangeState endStationChangeState;

    /**
     * The Date objects are stored and returned by reference, so changing a Date passed to a setter
     * afterwards changes this journey too.
     */
    private Date checkoutTime;
    private Date checkinTime;

    /**
     * Both lists start empty, so a new journey can be iterated without a null check. The setters
     * can still store null, after which the getters return null.
     */
    private List<SectionInternal> sections = new ArrayList<>();
    private List<Message> messages = new ArrayList<>();

    public Long getStartStationDidok() {
        return startStationDidok;
    }

    public void setStartStationDidok(Long startStationDidok) {
        this.startStationDidok = startStationDidok;
    }

    public String getStartStationName() {
        return startStationName;
    }

    public void setStartStationName(String startStationName) {
        this.startStationName = startStationName;
    }

    public Long getEndStationDidok() {
        return endStationDidok;
    }

    public void setEndStationDidok(Long endStationDidok) {
        this.endStationDidok = endStationDidok;
    }

    public String getEndStationName() {
        return endStationName;
    }

    public void setEndStationName(String endStationName) {
        this.endStationName = endStationName;
    }

    public StationChangeState getEndStationChangeState() {
        return endStationChangeState;
    }

    public void setEndStationChangeState(StationChangeState endStationChangeState) {
        this.endStationChangeState = endStationChangeState;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public StationChangeState getStartStationChangeState() {
        return startStationChangeState;
    }

    public void setStartStationChangeState(StationChangeState startStationChangeState) {
        this.startStationChangeState = startStationChangeState;
    }

    /**
     * Returns the live list, not a copy, so adding or removing sections through it changes this
     * journey directly.
     */
    public List<SectionInternal> getSections() {
        return sections;
    }

    public void setSections(List<SectionInternal> sections) {
        this.sections = sections;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Keeps the caller's list reference as given, without copying it or checking for null.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
