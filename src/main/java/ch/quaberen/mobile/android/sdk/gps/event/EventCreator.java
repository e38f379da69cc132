/*
 * Builds Event records of several types, stamps each with the current time, and stores most of
 * them through EventRepository. Track-related events read the locally stored track from
 * TrackRepository, and getProperties turns it into a trackId entry plus the battery level from
 * EnvironmentInfo. Every creating method except createLogInfoEvent is synchronized on the
 * instance, so saves from different threads run one at a time. An SQLException during a save is
 * logged and swallowed, so a failed save still hands the Event back to the caller.
 */
package ch.quaberen.mobile.android.sdk.gps.event;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event.EventType;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.PerformanceEventData;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Creates and stores events.
 */
public class EventCreator {

    private static final String LOG_TAG = "EventCreator";

    private final EventRepository eventRepository;
    private final TrackRepository trackRepository;
    private final EnvironmentInfo environmentInfo;

    @Inject
    public EventCreator(final EventRepository eventRepository,
                        final TrackRepository trackRepository,
                        final EnvironmentInfo environmentInfo) {
        this.eventRepository = eventRepository;
        this.trackRepository = trackRepository;
        this.environmentInfo = environmentInfo;
    }

    /**
     * Creates and saves an event only if a local track with a track id exists.
     * The properties will be the TrackId and the battery level of the current phone.
     */
    public synchronized Event createEvent(EventType eventType) {
        // The event is created before the track check, so without a usable track the caller gets a
        // blank event with no type, time or properties, and nothing is saved.
        Event event = new Event();
        try {
            TrackDAO localTrack = trackRepository.getLocalTrack();
            // Both conditions matter: a track that exists but has no id yet is treated like no
            // track at all.
            if (localTrack != null && localTrack.getTrackId() != null) {
                event.setProperties(getProperties(localTrack));
                event.setType(eventType);
                event.setCreatedTimestamp(new Date());
                // Unlike saveEvent, this logs before saving, so the message appears even when the
                // save then fails.
                Logger.d("create event " + event);
                eventRepository.save(event);
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
        return event;
    }

    /**
     * Creates a user defined event. Creates no properties except description of the event.
     */
    public synchronized Event createCustomEvent(EventType eventType, String description) {
        // No properties are set, only the type, the time and the caller's description.
        Event event = new Event();
        event.setType(eventType);
        event.setCreatedTimestamp(new Date());
        event.setDescription(description);
        saveEvent(event);
        return event;
    }

    /**
     * Creates the log info event. The event is not saved.
     */
    public Event createLogInfoEvent(final String logInfo) {
        // Not synchronized and not saved, since it touches no repository; the caller decides what
        // to do with the returned event.
        Event event = new Event();
        event.setType(EventType.LOG_INFO);
        event.setCreatedTimestamp(new Date());
        event.setDescription("sending log data");
        HashMap<String, String> properties = new HashMap<>();
        // The whole log text goes into a single logInfo property.
        properties.put("logInfo", logInfo);
        event.setProperties(properties);
        return event;
    }

    /**
     * Creates Event for check-in or check-out failure. Attaches the last available track id and battery level as event property.
     */
    public synchronized Event createCheckInOutFailureEvent(EventType eventType, String message) {
        Event event = new Event();
        event.setType(eventType);
        event.setDescription(message);
        event.setCreatedTimestamp(new Date());
        // A missing track is allowed here: getProperties then yields only batteryLevel, so the
        // failure is still recorded.
        event.setProperties(getProperties(trackRepository.getLocalTrack()));
        saveEvent(event);
        return event;
    }


    /**
     * Creates Event for {@link EventType#SHOW_TICKET}.
     * This event has no track id property if no track id is given.
     */
    public synchronized Event createShowTicketEvent(boolean explicitlyOpened, Long trackId) {
        Event event = new Event();
        event.setType(EventType.SHOW_TICKET);
        event.setCreatedTimestamp(new Date());
        event.setDescription("ticket screen was shown");
        HashMap<String, String> properties = new HashMap<>();
        // The key is spelled explicitOpened, not like the parameter; anything reading stored
        // events must use this spelling.
        properties.put("explicitOpened", String.valueOf(explicitlyOpened));
        // A null id leaves the key out rather than storing the text "null".
        if (trackId != null) {
            properties.put("trackId", String.valueOf(trackId));
        }
        event.setProperties(properties);
        saveEvent(event);
        return event;
    }

    /**
     * Creates Event for {@link EventType#PERFORMANCE}.
     */
    public synchronized Event createPerformanceEvent(PerformanceEventData performanceEventData) {
        Event event = new Event();
        event.setType(EventType.PERFORMANCE);
        event.setCreatedTimestamp(new Date());
        event.setDescription(performanceEventData.getDescription());
        HashMap<String, String> properties = new HashMap<>();
        // url and duration are recorded together and only for a positive duration; with duration 0
        // and durationGeoPoint 120 the map holds just durationGeoPoint=120, and with both at 0 it
        // stays empty.
        if (performanceEventData.getDuration() > 0) {
            properties.put("url", performanceEventData.getUrl());
            properties.put("duration", String.valueOf(performanceEventData.getDuration()));
        }
        if (performanceEventData.getDurationGeoPoint() > 0) {
            properties.put("durationGeoPoint", String.valueOf(performanceEventData.getDurationGeoPoint()));
        }
        event.setProperties(properties);
        saveEvent(event);
        return event;
    }


    /**
     * Example: a track with id 42 gives trackId=42 plus batteryLevel; a null track or one without
     * an id gives batteryLevel alone.
     */
    private HashMap<String, String> getProperties(TrackDAO localTrack) {
        HashMap<String, String> properties = new HashMap<>();
        if (localTrack != null && localTrack.getTrackId() != null) {
            properties.put("trackId", String.valueOf(localTrack.getTrackId()));
        }
        properties.put("batteryLevel", environmentInfo.getBatteryLevel());
        return properties;
    }

    /**
     * Used by every saving method except createEvent; the debug line is written only after a
     * successful save, and an SQLException is logged instead of thrown.
     */
    private void saveEvent(Event event) {
        try {
            eventRepository.save(event);
            Logger.d("create event %s", event);
        } catch (SQLException e) {
            Logger.e(e);
        }
    }
}
