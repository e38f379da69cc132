package ch.quaberen.mobile.android.sdk;

import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
    public void checkinAndCheckoutThroughTrackService() throws Exception {
        sdk.register();
        QuaberenTestSupport.await(sdk.accessManager.getMasterDataService().loadMasterData());
        List<Station> found = QuaberenTestSupport.await(sdk.accessManager.getStationService().getStationsFiltered("Bern")).get(0);
        System.out.println("stations " + found.size());

        sdk.accessManager.getStationService().requestStationUpdates();
        QuaberenTestSupport.idle();
        sdk.deliverLocation(46.9489, 7.4392, 12f);

        CheckinRequest checkin = new CheckinRequest();
        checkin.setFare(Fare.FULL);
        checkin.setTravellingClass(2);
        checkin.setStartStationDidok(8507000);
        checkin.setStartStationChangeState(StationChangeState.AUTOMATIC);
        Track track = QuaberenTestSupport.await(sdk.accessManager.getTrackService().checkin(checkin)).get(0);
        assertEquals("Bern", track.getStartStation().getName());

        sdk.deliverLocation(46.7548, 7.6296, 10f);
        CheckoutRequest checkout = new CheckoutRequest();
        checkout.setEndStationDidok(8507100);
        checkout.setEndStationChangeState(StationChangeState.MANUALLY);
        CheckoutResponse response = QuaberenTestSupport.await(sdk.accessManager.getTrackService().checkout(checkout)).get(0);
        assertNotNull(response.getCheckoutTime());

        TravelDay day = QuaberenTestSupport.await(sdk.accessManager.getTravelDayService().getCurrentTravelDay(true)).get(0);
        assertEquals(1, day.getJourneys().size());
        System.out.println("price " + day.getSumPrice());
    }
}
