/*
 * Fetches travel days and the current travel day either from the remote service, through a
 * Retrofit interface, or from a shared-preferences repository, with a boolean flag choosing the
 * source. The remote paths require a registered user. They first ask the server for its current
 * day and then use that date to build the range of a second request. Each response passes through
 * the base class's HTTP error handling before it is mapped. The remote paths also write their
 * results to the repository, which the local paths later read back.
 */
package ch.quaberen.mobile.android.sdk.travelday.service;

import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;
import ch.quaberen.mobile.android.sdk.track.model.Message;
import ch.quaberen.mobile.android.sdk.travelday.model.CurrentDayResponse;
import ch.quaberen.mobile.android.sdk.travelday.model.JourneyInternal;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDayInternal;
import ch.quaberen.mobile.android.sdk.utils.code.MessageCode;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InvoiceState;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import io.reactivex.Observable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Singleton;

import retrofit2.Retrofit;

/**
 * This class fetches data related to travel days from the remote service, or returns the
 * stored data.
 */
@Singleton
public class TravelDayService extends BaseService {

    /**
     * Formats dates as yyyy-MM-dd query values in the device's default time zone, so the time of
     * day is dropped and both bounds of a request are whole days.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    private final TravelDayServiceDefinition travelDayServiceDefinition;
    private final TravelDayRepository travelDayRepository;

    public TravelDayService(ServiceWrapper serviceWrapper, TravelDayRepository travelDayRepository) {
        super(serviceWrapper);
        // The definition comes from the overridable factory below, so a test subclass can supply
        // its own.
        this.travelDayServiceDefinition = createServiceDefinition(serviceWrapper.getRetrofit());
        this.travelDayRepository = travelDayRepository;
    }

    @VisibleForTesting
    protected TravelDayServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(TravelDayServiceDefinition.class);
    }

    /**
     * Returns the travel days from the remote service or the locally stored travel days,
     * depending on the provided flag.
     */
    public Observable<List<TravelDay>> getTravelDays(boolean remote) {
        // The remote path chains two requests: the server's current day, then the travel days
        // relative to it. Schedulers are applied once to the whole chain.
        if(remote) {
            if(isUserRegistered()) {
                return travelDayServiceDefinition.getCurrentDay()
                        .flatMap(this::applyHTTPErrorHandling)
                        .flatMap(this::readTravelDays)
                        .compose(this::applySchedulers);
            } else {
                // Unregistered users get an error stream and no network call is made.
                return Observable.error(createUnauthorizedException());
            }
        } else {
            // The local path returns at once, with no schedulers and no network request, and
            // reflects whatever filterTravelDays last saved.
            List<TravelDay> travelDays = new ArrayList<>();
            List<TravelDayInternal> savedTravelDays = travelDayRepository.getTravelDays();

            for(TravelDayInternal savedTravelDay: savedTravelDays) {
                travelDays.add(ModelMapper.createTravelDayFromInternal(savedTravelDay));
            }

            return Observable.just(travelDays);
        }
    }

    /**
     * Returns the travel days for the last 90 days by using the current day as the newest date
     * and 90 days in the past as the oldest limit.
     */
    private Observable<List<TravelDay>> readTravelDays(CurrentDayResponse currentDayResponse) {
        Date currentDay = currentDayResponse.getDay();

        // The range is anchored on the server's current day, not on the device clock.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDay);
        // Calendar.add on DAY_OF_MONTH carries into the month and year, so subtracting 90 from day
        // 10 of a month lands in an earlier month without error.
        calendar.add(Calendar.DAY_OF_MONTH, -90);
        Date minBookingDate = calendar.getTime();

        return travelDayServiceDefinition.getTravelDays(df.format(minBookingDate), df.format(currentDay))
                .flatMap(this::applyHTTPErrorHandling)
                .map(this::filterTravelDays);
    }

    /**
     * Returns the current travel day from the remote service or the local database depending on
     * the provided flag.
     */
    public Observable<TravelDay> getCurrentTravelDay(boolean remote) {
        if(remote) {
            if(isUserRegistered()) {
                return travelDayServiceDefinition.getCurrentDay()
                        .flatMap(this::applyHTTPErrorHandling)
                        .flatMap(this::readTravelDay)
                        .compose(this::applySchedulers);
            } else {
                return Observable.error(createUnauthorizedException());
            }
        } else {
            return Observable.just(ModelMapper.createTravelDayFromInternal(travelDayRepository.getCurrentTravelDay()));
        }
    }

    /**
     * Fetches the current travel day and stores it in the repository.
     */
    private Observable<TravelDay> readTravelDay(CurrentDayResponse currentDayResponse) {
        Date currentDay = currentDayResponse.getDay();
        String currentDayStr = df.format(currentDay);

        // Passing the same date as both bounds requests a one-day range, and only the first
        // returned day is used.
        return travelDayServiceDefinition.getTravelDays(currentDayStr, currentDayStr)
                .flatMap(this::applyHTTPErrorHandling)
                .map(travelDays -> {
                    TravelDayInternal currentTravelDay = new TravelDayInternal();
                    TravelDay dto = new TravelDay();

                    // When there is no travel day for today, both the stored object and the
                    // returned object get zero best and sum prices.
                    if(travelDays != null && !travelDays.isEmpty()) {
                        currentTravelDay = travelDays.iterator().next();
                        dto = ModelMapper.createTravelDayFromInternal(currentTravelDay);
                    } else {
                        currentTravelDay.setBestPrice(BigDecimal.ZERO);
                        currentTravelDay.setSumPrice(BigDecimal.ZERO);

                        dto.setBestPrice(BigDecimal.ZERO);
                        dto.setSumPrice(BigDecimal.ZERO);
                    }

                    // The current day is stored on every successful remote read, including the
                    // empty case, so the local path of getCurrentTravelDay returns this value
                    // afterwards.
                    travelDayRepository.setCurrentTravelDay(currentTravelDay);

                    return dto;
                });
    }

    /**
     * Keeps only the journeys with a checkout and valid messages in the list of TravelDays.
     * @param travelDays the list of travelDays to filter
     * @return the filtered list of TravelDays and updates the repository
     */
    private List<TravelDay> filterTravelDays(List<TravelDayInternal> travelDays) {
        // Sorts the received list in place with the newest day first, and both the result and the
        // saved list keep this order.
        Collections.sort(travelDays, (day1, day2) -> day2.getDay().compareTo(day1.getDay()));

        List<TravelDay> result = new ArrayList<>();
        List<TravelDayInternal> filteredTravelDays = new ArrayList<>();

        for(TravelDayInternal day: travelDays) {
            // A day without an invoice state is treated as open, and this is set even on days that
            // are later dropped for having no valid journeys.
            if(day.getInvoiceState() == null) {
                day.setInvoiceState(InvoiceState.OPEN);
            }

            ArrayList<JourneyInternal> filteredJourneys = new ArrayList<>();

            for(JourneyInternal journey: day.getJourneys()) {
                // We ignore journeys without checkOut
                if(journey.getCheckoutTime() == null) {
                    continue;
                }

                boolean validJourney = true;

                // Journeys with a 506 or 508 message are ignored, unless a 507 message marks them valid
                for(Message message: journey.getMessages()) {
                    // Traced: [TO_SHORT_IN_TIME, TRIP_ADJUSTED] keeps the journey, and
                    // [TRIP_ADJUSTED, TO_SHORT_IN_DISTANCE] also keeps it because the break stops
                    // the loop first. [TO_SHORT_IN_TIME] alone drops it, and a journey with no
                    // messages is kept.
                    if(message.getMessageCode() == MessageCode.TO_SHORT_IN_TIME || message.getMessageCode() == MessageCode.TO_SHORT_IN_DISTANCE) {
                        validJourney = false;
                    }

                    if(message.getMessageCode() == MessageCode.TRIP_ADJUSTED) {
                        validJourney = true;
                        break;
                    }
                }

                if(validJourney) {
                    filteredJourneys.add(journey);
                }
            }

            // A day whose journeys were all filtered out is left out of both the result and the
            // saved list.
            if(!filteredJourneys.isEmpty()) {
                day.setJourneys(filteredJourneys);
                filteredTravelDays.add(day);
                result.add(ModelMapper.createTravelDayFromInternal(day));
            }
        }

        // Saves only the kept days, each holding only its kept journeys, so a later local read of
        // getTravelDays sees the same days as this remote result.
        travelDayRepository.saveTravelDays(filteredTravelDays);

        return result;
    }
}
