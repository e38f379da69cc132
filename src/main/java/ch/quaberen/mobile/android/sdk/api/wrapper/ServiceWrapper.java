/*
 * Bundles the Retrofit instance, scheduler wrapper, event creator and user credentials repository
 * so that a service can be built from one argument, as BonusService does by handing it to its base
 * class constructor. The fields are final and set only in the constructor. Each getter returns the
 * instance given there, with no null checks.
 */
package ch.quaberen.mobile.android.sdk.api.wrapper;

import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import retrofit2.Retrofit;

public class ServiceWrapper {
    private final SchedulerWrapper schedulerWrapper;
    private final EventCreator eventCreator;
    private final Retrofit retrofit;
    private final UserCredentialsRepository userCredentialsRepository;

    public ServiceWrapper(Retrofit retrofit, SchedulerWrapper schedulerWrapper, EventCreator eventCreator, UserCredentialsRepository userCredentialsRepository) {
        this.retrofit = retrofit;
        this.schedulerWrapper = schedulerWrapper;
        this.eventCreator = eventCreator;
        this.userCredentialsRepository = userCredentialsRepository;
    }

    public SchedulerWrapper getSchedulerWrapper() {
        return schedulerWrapper;
    }

    public EventCreator getEventCreator() {
        return eventCreator;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public UserCredentialsRepository getUserCredentialsRepository() {
        return userCredentialsRepository;
    }
}
