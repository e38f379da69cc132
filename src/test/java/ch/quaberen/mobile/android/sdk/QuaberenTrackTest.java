/*
 * Exercises TrackService through the public QuaberenAccessManager against a running
 * QuaberenServer. It covers a full journey from BERN to THUN and the travel day it produces, the
 * errors for each forbidden request, recovery after the server was unreachable, and station lookup
 * from loaded master data. Each test starts from a fresh SDK and server through
 * QuaberenTestSupport, so registration and master data are loaded inside each test wherever they
 * are needed.
 */
package ch.quaberen.mobile.android.sdk;

import android.content.Intent;

import backend.quaberen.QuaberenServer;

import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.station.model.SearchOptions;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.Journey;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.quaberen.mobile.android.sdk.utils.code.MessageCode;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.BERN;
import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.THUN;
import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.await;
import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.awaitError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Check-in and check-out through TrackService against the backend stand-in, and the travel day the
 * journey lands in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenTrackTest {

    private final QuaberenTestSupport sdk = new QuaberenTestSupport();

    @Before
    public void setUp() throws Exception {
        sdk.start();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    @Test
    public void checkInAtBernAndCheckOutAtThunGivesAJourneyOfTheTravelDay() throws Exception {
        Track track = sdk.checkInAtBern();
        assertEquals("Bern", track.getStartStation().getName());
        assertEquals(Fare.FULL, track.getControlTicket().getFare());
        assertNotNull(track.getControlTicket().getBarcodeBase64());
        // Check-in starts LocationService, and it is the first service Robolectric recorded as
        // started.
        Intent started = shadowOf(sdk.app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // getCurrentTrackId is converted to an Observable so that await can collect it; a single
        // value means an open track exists.
        assertEquals(1, await(sdk.accessManager.getTrackService().getCurrentTrackId().toObservable()).size());

        // A fix near Thun is delivered before checking out there.
        sdk.deliverLocation(46.7548, 7.6296, 10f);
        CheckoutResponse checkout = sdk.checkOut(THUN);
        assertNotNull(checkout.getCheckoutTime());
        // A null message marks a regular checkout.
        assertEquals(null, checkout.getMessage());

        TravelDay day = await(sdk.accessManager.getTravelDayService().getCurrentTravelDay(true)).get(0);
        Journey journey = day.getJourneys().get(0);
        assertEquals("Bern", journey.getStartStation().getName());
        assertEquals("Thun", journey.getEndStation().getName());
        assertEquals(1, journey.getSections().size());
        // BigDecimal.equals compares scale as well as value, so the sum must be 10.80 with two
        // decimals; 10.8 would not be equal.
        assertEquals(new BigDecimal("10.80"), day.getSumPrice());
        assertEquals(1, day.getTickets().size());
    }

    @Test
    public void trackServiceRefusesWhatTheRulesForbid() throws Exception {
        // The request is reused further down. Without registration the SDK rejects it with
        // SDKException code 1000, and the cast fails with ClassCastException if any other type
        // arrives.
        CheckinRequest checkin = new CheckinRequest();
        checkin.setFare(Fare.REDUCED);
        checkin.setStartStationDidok(BERN);
        SDKException unregistered = (SDKException) awaitError(sdk.accessManager.getTrackService().checkin(checkin));
        assertEquals(1000, unregistered.getSDKError().getErrorCode());

        sdk.register();
        // The customer is registered now, but with no open track an empty checkout request gives
        // code 1004.
        SDKException noTrack = (SDKException) awaitError(sdk.accessManager.getTrackService().checkout(new CheckoutRequest()));
        assertEquals(1004, noTrack.getSDKError().getErrorCode());

        // a second check-in while a track is open is refused by the server
        sdk.checkInAtBern();
        // The earlier REDUCED-fare request is reused after checkInAtBern has opened a track, and
        // this error arrives as an APIException from the server.
        APIException duplicated = (APIException) awaitError(sdk.accessManager.getTrackService().checkin(checkin));
        assertEquals(APIError.Code.DUPLICATED_CHECKIN, duplicated.getAPIError().getErrorCode());

        // a journey that ends where it began carries message 508 and leaves no travel day
        CheckoutResponse sameStation = sdk.checkOut(BERN);
        assertEquals(MessageCode.TO_SHORT_IN_DISTANCE, sameStation.getMessage().getMessageCode());
        // getTravelDays emits the whole list as one value, so get(0) is that list, which must be
        // empty.
        List<TravelDay> days = await(sdk.accessManager.getTravelDayService().getTravelDays(true)).get(0);
        assertTrue(days.isEmpty());
    }

    /**
     * A check-in that fails because the server cannot be reached does not leave a check-in running:
     * once the server is back, the next check-in goes through.
     */
    @Test
    public void checkInAfterAnUnreachableServerSucceedsOnceTheServerIsBack() throws Exception {
        sdk.register();
        sdk.accessManager.getStationService().requestStationUpdates();
        sdk.deliverLocation(46.9489, 7.4392, 12f);
        // The port is kept so that the restarted server answers at the URL the SDK was configured
        // with in start.
        int port = sdk.server.getPort();
        sdk.server.stop();
        CheckinRequest checkin = new CheckinRequest();
        checkin.setFare(Fare.FULL);
        checkin.setStartStationDidok(BERN);
        // With nothing listening, the check-in fails with an IOException rather than an SDK or API
        // error.
        assertTrue(awaitError(sdk.accessManager.getTrackService().checkin(checkin)) instanceof IOException);

        sdk.server = QuaberenServer.start(port);
        // checkInAtBern registers, loads the master data and checks in again against the restarted
        // server.
        assertEquals("Bern", sdk.checkInAtBern().getStartStation().getName());
    }

    @Test
    public void stationSearchUsesTheLoadedMasterData() throws Exception {
        // Station lookup needs master data, which is loaded here without registering a customer.
        await(sdk.accessManager.getMasterDataService().loadMasterData());
        sdk.accessManager.getStationService().requestStationUpdates();
        sdk.deliverLocation(46.9680, 7.4650, 20f);

        // The closest stations are computed from the 20 m fix delivered above.
        List<Station> closest = sdk.accessManager.getStationService().getClosestStations();
        assertEquals("Bern Wankdorf", closest.get(0).getName());

        // searchStations emits its result list as one value.
        List<Station> found = await(sdk.accessManager.getStationService()
                .searchStations(new SearchOptions("bern", true, 2))).get(0);
        assertEquals(2, found.size());
        assertEquals("Bern Wankdorf", found.get(0).getName());
        // getVerbunde lists three entries after the load.
        assertEquals(3, sdk.accessManager.getMasterDataService().getVerbunde().size());
    }
}
