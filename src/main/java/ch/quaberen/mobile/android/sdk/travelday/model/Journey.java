/*
 * Mutable holder for one journey: the start and end Station, the check-in and check-out times, a
 * StationChangeState for each end, and the lists of Section legs and track Messages. Every field
 * starts null and is filled only through its setter. Each setter stores the reference it receives
 * without copying it, so a caller that changes a Date or list afterwards changes this journey too.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.Message;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

import java.util.Date;
import java.util.List;

/**
 * One journey of a travel day, from check-in to check-out.
 */
public class Journey {

    private Station startStation;
    private Station endStation;
    private Date checkinTime;
    private Date checkoutTime;
    /**
     * The start and end change states are set independently of their stations. Nothing here checks
     * that they match, so whoever fills the journey must set each state with its own station.
     */
    private StationChangeState startStationChangeState;
    private StationChangeState endStationChangeState;
    /**
     * getSections and getMessages return the stored list instance itself, not a copy. Adding to or
     * removing from that result therefore alters the journey.
     */
    private List<Section> sections;
    private List<Message> messages;

    public Station getStartStation() {
        return startStation;
    }

    public void setStartStation(Station startStation) {
        this.startStation = startStation;
    }

    public Station getEndStation() {
        return endStation;
    }

    public void setEndStation(Station endStation) {
        this.endStation = endStation;
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public StationChangeState getStartStationChangeState() {
        return startStationChangeState;
    }

    public void setStartStationChangeState(StationChangeState startStationChangeState) {
        this.startStationChangeState = startStationChangeState;
    }

    public StationChangeState getEndStationChangeState() {
        return endStationChangeState;
    }

    public void setEndStationChangeState(StationChangeState endStationChangeState) {
        this.endStationChangeState = endStationChangeState;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
