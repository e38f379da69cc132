/*
 * Feeds JsonHelper's readers hand-written JSON and checks the model objects they build: routing
 * results and search locations, a station's routes and departures with a trip's stops, tickets and
 * price options, the envelope of mobile responses with its errors, and traffic info. The JSON is
 * written with single quotes and turned into real JSON by json(). Several cases also check what a
 * reader returns on bad or incomplete input: null, or the entries read before the bad one.
 */
package ch.glue.fagime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.MobileError;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.TrafficInfo;
import ch.glue.fagime.model.TripExtra;
import ch.glue.fagime.model.smsregistration.PhoneNumber;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketContainer;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.PriceInfoOption;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JsonHelper's main readers on answers of the backend's shape, written here.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    /**
     * A station location used both in a routing segment and in the location list; its vehicle 4 is
     * checked on the segment's Station.
     */
    private static final String BERN = "{'type':'station','key':'8507000','name':'Bern','latitude':46.949,'longitude':7.439,'vehicle':4}";

    /**
     * Turns every single quote into a double quote, so no test value may contain an apostrophe.
     */
    private static String json(String s) {
        return s.replace('\'', '"');
    }

    @Test
    public void routingResultsAndLocations() {
        // One segment from a coordinate to the Bern station, which gets a 'gleis' for its
        // platform; the line's colours come as plain integers.
        String segment = "{'vehicle':1,'lineInfo':{'name':'12','bColor':255,'fColor':16777215},'headsign':'Bern',"
                + "'subsegments':[{'activ':true,'departure':'2024-05-02 10:15:00','arrival':'2024-05-02 10:27:00',"
                + "'from':{'type':'coordinate','key':'x','name':'Here','latitude':46.95,'longitude':7.44},"
                + "'to':" + BERN.replace("'station'", "'station','gleis':'3'") + "}],"
                + "'attributes':[{'attr':'NF','text':'Low floor'}],'messages':[{'title':'Works','shortMessage':'Detour'}]}";
        // The second result lacks its segments: reading stops there and keeps the first.
        List<RoutingResult> results = JsonHelper.readRoutingResults(json("[{'switched':0,'segments':[" + segment + "],"
                + "'tickets':[{'title':'Single','prices':{'a':{'price':440,'formatedPrice':'4.40','currency':'CHF','id':'p1'}}}]},"
                + "{'switched':1}]"));
        assertEquals(1, results.size());
        RoutingResult result = results.get(0);
        Segment first = result.getFirst();
        assertEquals("12", first.getRoute().getName());
        // bColor 255 is 0x0000ff; the reader adds full alpha, so the route's colour is opaque
        // blue, 0xff0000ff.
        assertEquals(0xff0000ff, first.getRoute().getBColor());
        // Only the hour and minute of "2024-05-02 10:15:00" are shown.
        assertEquals("10:15", first.getDepartureString());
        // The platform comes from the 'gleis' added to the target station.
        assertEquals("3", first.getToRail());
        assertTrue(first.getTo() instanceof Station);
        assertEquals(4, ((Station) first.getTo()).getVehicleId());
        // A coordinate location is a GeoPoint keyed by its position.
        assertTrue(first.getFrom() instanceof GeoPoint);
        // Latitude 46.95 and longitude 7.44 are written with six decimals each, giving
        // "46.950000,7.440000".
        assertEquals("46.950000,7.440000", first.getFrom().getKey());
        assertEquals("Low floor", first.getAttributes().get(0).getText());
        assertEquals("Detour", first.getMessages().iterator().next().getShortText());
        // The ticket price 440 is in cents and is keyed by its short id "a".
        assertEquals(440, result.getTickets().get(0).getShortIdToPrice().get("a").getPriceInCents());

        // A station, an address and a point of interest in one list; the point of interest has its
        // key under 'id' and its position nested under 'coordinates'.
        List<QLocation> locations = JsonHelper.readLocations(json("[" + BERN + ","
                + "{'type':'address','key':'a1','name':'Bundesplatz 3','latitude':46.946,'longitude':7.444},"
                + "{'type':'poi','id':'poi:17','name':'Zytglogge','iconSelector':'sight','coordinates':{'latitude':46.948,'longitude':7.447}}]"));
        assertEquals(3, locations.size());
        assertEquals("8507000", ((Station) locations.get(0)).getHid());
        // assertSame on the class requires an exact Address, not a subclass.
        assertSame(Address.class, locations.get(1).getClass());
        Poi poi = (Poi) locations.get(2);
        assertEquals("poi:17", poi.getKey());
        assertEquals("sight", poi.getIconSelector());
        // Doubles are compared with a tolerance of 1e-9.
        assertEquals(7.447, poi.getLatLng().getLongitude(), 1e-9);
    }

    /**
     * One route at the Bern station with two directions and two departures listed latest first,
     * then one trip.
     */
    @Test
    public void stationDeparturesAndTrips() {
        String message = "{'title':'Works','shortMessage':'Stop moved'}";
        // Unlike in routing results, the route's colours here are hex strings.
        String route = "{'routeId':'r12','name':'12','vehicleId':1,'fcolor':'#ffffff','bcolor':'#0000ff',"
                + "'directions':[{'key':'d1','kid':'k1','name':'Bern'},{'key':'d2','kid':'k2','name':'Wabern'}],"
                + "'departures':["
                + "{'departureTripId':'t2','departureTime':'10:20','departureDate':1714637000000,'kid':'k2','direction':'Wabern','directionKey':'d2','messages':[" + message + "]},"
                + "{'departureTripId':'t1','departureTime':'10:10','departureDate':1714636400000,'kid':'k1','direction':'Bern','directionKey':'d1','perron':'A','messages':[" + message + "]}]}";
        StationExtra extra = JsonHelper.readStationExtra(json("{'hid':'8507000','name':'Bern','coordinates':{'latitude':46.949,'longitude':7.439},"
                + "'maxZoomLevel':13,'vehicles':[4],'stops':[{'kid':'k1','bearing':90.0},{'kid':'k9','bearing':0.0}],'routes':[" + route + "]}"));
        assertEquals("8507000", extra.getHid());
        // The single entry of 'vehicles' gives the vehicle id.
        assertEquals(4, extra.getVehicleId());
        RouteExtra routeExtra = extra.getRoutes().get(0);
        assertEquals(2, routeExtra.getDirectionCount());
        // Stop k1 is the kid of the direction to Bern and k9 is the kid of no direction, so only
        // the first stop belongs to the route.
        assertTrue(routeExtra.has(extra.getStops().get(0)));
        assertFalse(routeExtra.has(extra.getStops().get(1)));
        // The same message on two departures counts once for the route.
        assertEquals(1, routeExtra.getMessages().size());
        List<Departure> departures = new ArrayList<>(routeExtra.getDepartures());
        // Departures sort by time: t1 at 10:10 comes first, though it was listed second.
        Collections.sort(departures);
        assertEquals("t1", departures.get(0).getTripId());
        assertEquals("A", departures.get(0).getPerron());
        // A departure refers to the same Route object as its RouteExtra.
        assertSame(routeExtra.getRoute(), departures.get(0).getRoute());
        // Text that is not JSON gives null rather than an exception.
        assertNull(JsonHelper.readStationExtra("not json"));

        // The array holds one departure with its trip of two stops, the second marked as where the
        // departure starts.
        TripExtra tripExtra = JsonHelper.readTripExtra(json("[{'departureTripId':'t1','departureTime':'10:10','departureDate':1714636400000,"
                + "'kid':'k1','direction':'Bern','trip':{'stops':["
                + "{'stationName':'Wabern','dateTime':1714636000000,'coordinates':{'latitude':46.93,'longitude':7.45}},"
                + "{'stationName':'Bern','dateTime':1714636400000,'delay':60000,'departureStart':true}]}}]"));
        assertEquals("t1", tripExtra.getTrip().getId());
        // getStart is the index of the stop with departureStart, here the second stop, 1.
        assertEquals(1, tripExtra.getTrip().getStart());
        // Delays are kept in milliseconds; 60000 is one minute.
        assertEquals(60000, tripExtra.getTrip().getStops().get(1).getDelay());
        // A departure without a 'trip' gives null.
        assertNull(JsonHelper.readTripExtra(json("[{'departureTripId':'t1'}]")));
    }

    @Test
    public void ticketsAndPrices() throws Exception {
        // The validity times are built around the real current time: the first ticket runs from a
        // second ago to an hour ahead, and the validation of the second ticket ended an hour ago.
        long now = System.currentTimeMillis();
        UsersMobileTickets tickets = JsonHelper.parseUsersMobileTicket(json("{'response':{'activeTickets':["
                + "{'id':7,'productId':'p1','title':'Single','body':'<b>:image_placeholder:</b>','validFrom':" + (now - 1000) + ",'validUntil':" + (now + 3600000) + ",'imageKey':'i1','novaBase64':'null'},"
                + "{'id':8,'productId':'p2','mfkTicket':true,'maxValidities':6,'validities':[{'shortCode':'S1','validFrom':" + (now - 7200000) + ",'validUntil':" + (now - 3600000) + "}]}],"
                + "'images':{'i1':'IMG'}}}"));
        MobileTicket single = tickets.getActiveTickets().get(0);
        assertEquals(7L, (long) single.getUniqueId());
        assertEquals("i1", single.getImageKey());
        // The string "null" in novaBase64 reads as no image.
        assertNull(single.getNovaBase64Image());
        // Active, as the current time lies inside its validity.
        assertTrue(single.isActiveTicket());
        MobileTicket mfk = tickets.getActiveTickets().get(1);
        assertEquals("S1", mfk.getValidities().get(0).getShortCode());
        // The only validation has run out, but validations are left.
        assertFalse(mfk.mfkIsValid());
        assertTrue(mfk.isActiveTicket());
        // Images come in a map beside the tickets and are found by a ticket's imageKey.
        assertEquals("IMG", tickets.getImages().get("i1"));

        // An error envelope yields a container carrying the error's code and message.
        MobileTicketContainer failed = JsonHelper.parseMobileTicketContainer(json("{'error':{'code':'INVALID_CREDENTIALS','message':'Who?'}}"));
        assertEquals("INVALID_CREDENTIALS", failed.getErrorCode());
        assertEquals("Who?", failed.getErrorMessage());

        List<PriceInfo> prices = JsonHelper.parsePriceInfos(json("{'response':[{'title':'Day pass','minPrice':1200,"
                + "'options':[{'key':'class','optionIDOrder':2,'lastPurchaseValueId':'2nd','values':[{'id':'1st','name':'First'},{'id':'2nd','name':'Second','preSelected':true}]}],"
                + "'prices':{'d2':{'price':1200,'formatedPrice':'12.00','currency':'CHF','id':'p9'}}}]}"));
        PriceInfoOption option = prices.get(0).getOptions().get(0);
        // optionIDOrder is read as the option's order, 2.
        assertEquals(2, option.getOptionOrder());
        assertEquals("2nd", option.getLastPurchasedValueId());
        assertEquals("Second", option.getValues().get(1).getName());
        // Prices are keyed by short id, as in the tickets of routing results.
        assertEquals("p9", prices.get(0).getShortIdToPrice().get("d2").getId());
    }

    @Test
    public void mobileResponsesAndErrors() {
        // The response object is read into the PhoneNumber passed in, and no error is set.
        MobileResponse ok = JsonHelper.readMobileResponse(json("{'response':{'mobileNumber':'+41790000000'}}"), new PhoneNumber());
        assertNull(ok.getError());
        assertEquals("+41790000000", ((PhoneNumber) ok.getResponse()).getMobileNumber());

        MobileError known = JsonHelper.readMobileResponse(json("{'error':{'code':'PHONENUMBER_REGISTERED','title':'Taken','message':'Already registered'}}"), null).getError();
        assertEquals(MobileError.ErrorCode.PHONENUMBER_REGISTERED, known.getCode());
        assertEquals("Taken", known.getTitle());
        assertEquals("Already registered", known.getMessage());
        // An unknown error code still gives an error, but one with a null code.
        assertNull(JsonHelper.readMobileResponse(json("{'error':{'code':'SOMETHING_ELSE'}}"), null).getError().getCode());
        // Non-JSON text gives a response with neither an error nor content, rather than an
        // exception.
        MobileResponse broken = JsonHelper.readMobileResponse("<html>", null);
        assertNull(broken.getError());
        assertNull(broken.getResponse());
    }

    /**
     * A traffic info in which no line has a notice (an empty messages object) still lists its groups.
     */
    @Test
    public void trafficInfoWithoutMessages() {
        TrafficInfo info = JsonHelper.readTrafficInfo(json("{'groups':[{'key':'trains','name':'Züge','routes':[]}],'messages':{}}"));
        assertEquals(1, info.getGroups().size());
        assertEquals("Züge", info.getGroups().get(0).getName());
        assertTrue(info.getMessages().isEmpty());
    }
}
