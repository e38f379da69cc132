/*
 * Sends locally stored events to the server in one POST and deletes them locally once the response
 * passes the shared response handling. sendEvents reads all stored events and emits a single
 * placeholder item when there are none. Otherwise it goes through postEvent, which fails with the
 * unauthorized error unless the user is registered. sendEventImmediately posts one given event
 * without the registration check or the local store. The HTTP interface is created once from the
 * ServiceWrapper's Retrofit instance.
 */
package ch.quaberen.mobile.android.sdk.gps.event.service;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class EventService extends BaseService {

    private static final String LOG_TAG = "EventService";
    private final EventServiceDefinition eventServiceDefinition;

    EventRepository eventRepository;

    public EventService(ServiceWrapper serviceWrapper, EventRepository eventRepository) {
        super(serviceWrapper);
        this.eventServiceDefinition = serviceWrapper.getRetrofit().create(EventServiceDefinition.class);
        this.eventRepository = eventRepository;
    }

    private Observable<Object> postEvent(Event[] events) {

        if (this.isUserRegistered()) {
            // Local events are removed only after the response passes handling, and only those
            // sent; events stored meanwhile stay for the next post.
            return this.eventServiceDefinition
                    .postEvents(events)
                    .flatMap(this::applyResponseHandling)
                    .flatMap(response -> this.removeLocalEvents(response, events))
                    .compose(this::applySchedulers);
        }

        // Nothing is sent or removed here, so the stored events stay for a later call.
        return Observable.error(this.createUnauthorizedException());
    }

    public Completable sendEventImmediately(Event event) {

        Event[] events = {event};

        // Completes when the response passes handling; the emitted item is dropped, and the event
        // is neither stored nor removed.
        return Completable.fromObservable(this.eventServiceDefinition
                .postEvents(events)
                .flatMap(this::applyResponseHandling)
                .compose(this::applySchedulers));
    }

    public Observable<Object> sendEvents() {

        try {

            List<Event> events = this.eventRepository.getEvents();

            // A null or empty list skips the network, and the caller still gets one item and
            // treats the send as done.
            if (events != null && events.size() > 0) {
                return this.postEvent(events.toArray(new Event[events.size()]));
            }

            return Observable.just(new Object());

        } catch (SQLException e) {
            // A failed read reaches subscribers as a stream error instead of a thrown exception.
            Logger.e(e);
            return Observable.error(e);
        }
    }

    /**
     * Passes the upstream item through unchanged once the sent events are removed.
     */
    final Observable<Object> removeLocalEvents(Object o, Event[] sentEvents) { //NOPMD

        try {
            this.eventRepository.removeEvents(Arrays.asList(sentEvents));
            return Observable.just(o);
        } catch (SQLException e) {
            // A failed delete turns a successful post into an error, and the events still stored
            // are posted again by the next sendEvents.
            Logger.e(e);
            return Observable.error(e);
        }
    }
}
