/*
 * Runs RoutingTask directly with a query built from two places, a time and a mode. It collects
 * what the callback receives in answers and reads the latest entry after settle(). The results are
 * checked field by field: times, duration, lines, changes, platform, end names and walk segments.
 * The cases include a change with a walk between train and bus, a walk from a bare position,
 * arrival-time searches and an unknown place. The last test checks that no listed connection rides
 * back through its origin.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.task.RoutingTask;

/**
 * From, to and a time → RoutingTask → the connections (the task RoutingTableFragment runs).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTaskTest extends TimetableTest {

    /**
     * Each callback call adds its list, or null when the search fails, so search() reads the last
     * entry.
     */
    private final List<List<RoutingResult>> answers = new ArrayList<>();
    private final RoutingTask.RoutingCallback callback = answers::add;

    private List<RoutingResult> search(QLocation from, QLocation to, int hour, int minute, int mode) {
        Query query = new Query();
        query.setFrom(from);
        query.setTo(to);
        query.setDateTime(new Date(at(hour, minute)));
        query.setMode(mode);
        // A new task for each search, built with 3 and true; each successful search here returns
        // three results. If no callback has reached answers, get(-1) throws.
        new RoutingTask(RuntimeEnvironment.getApplication(), callback, 3, true).execute(query);
        settle();
        return answers.get(answers.size() - 1);
    }

    private static Station station(String hid, String name) {
        Station station = new Station();
        station.setHid(hid);
        station.setName(name);
        return station;
    }

    /**
     * Names of the lines a connection rides, in order; walks are not among them, so a direct ride
     * ending in a walk gives just [S1].
     */
    private static List<String> routes(RoutingResult result) {
        List<String> names = new ArrayList<>();
        for (Route route : result.getRoutes()) {
            names.add(route.getName());
        }
        return names;
    }

    @Test
    public void listsTheNextConnectionsFromAStationToAnAddress() {
        Address romontStreet = new Address();
        romontStreet.setKey("address:1");
        romontStreet.setName("Rue de Romont 10, Fribourg");

        List<RoutingResult> results = search(station("8507000", "Bern"), romontStreet, 10, 0, Query.MODE_AB);

        // Three connections half an hour apart: 10:00, 10:30 and 11:00.
        assertEquals(3, results.size());
        RoutingResult first = results.get(0);
        assertEquals("10:00", first.getDepartureString());
        // 10:27 is the arrival at the address after the final walk, giving 00:27; the walk is not
        // counted as a change.
        assertEquals("10:27", first.getArrivalString());
        assertEquals("00:27", first.getDuration());
        assertEquals(List.of("S1"), routes(first));
        assertEquals(0, first.getSwitched());
        assertEquals("1", first.getFromRail());
        assertEquals("Bern", first.getFromName());
        assertEquals("Rue de Romont 10, Fribourg", first.getToName());
        assertTrue(first.getLast().getRoute().isWalkRoute());
        assertEquals("10:30", results.get(1).getDepartureString());
        assertEquals("11:00", results.get(2).getDepartureString());
    }

    @Test
    public void changesWalksPositionsArrivalTimesAndUnknownPlaces() {
        // A change: the train to Fribourg, a walk to the bus stop, the bus with its disruption.
        RoutingResult change = search(station("8507000", "Bern"),
                station("8577741", "Granges-Paccot, Portes-de-Fribourg"), 10, 0, Query.MODE_AB).get(0);
        // One change, from train to bus; the walk between them counts neither as a change nor as a
        // line.
        assertEquals(1, change.getSwitched());
        assertEquals(List.of("S1", "1"), routes(change));
        List<Segment> segments = change.getSegments();
        assertEquals(3, segments.size());
        assertTrue(segments.get(1).getRoute().isWalkRoute());
        // The walk starts at the train's 10:23 arrival and the bus leaves at 10:30, arriving at
        // 10:43.
        assertEquals("10:23", segments.get(1).getDepartureString());
        assertEquals("10:30", segments.get(2).getDepartureString());
        assertEquals("10:43", change.getArrivalString());
        assertTrue(change.hasMessage());
        // The train segment carries attributes, and hasMessage() is true for the connection as a
        // whole.
        assertFalse(segments.get(0).getAttributes().isEmpty());
        // The whole run of the bus, the part ridden active.
        assertEquals(3, segments.get(2).getSubSegments().size());
        assertEquals(3, segments.get(2).getActiveCount());
        // The train segment holds four sub-segments of its run, three of them ridden.
        assertEquals(4, segments.get(0).getSubSegments().size());
        assertEquals(3, segments.get(0).getActiveCount());

        // From a position (sent as fromLoc): a walk to the station first.
        GeoPoint here = new GeoPoint();
        // A GeoPoint with only a LatLng: the connection starts with a walk and leaves that
        // position at 10:28.
        here.setLatLng(new LatLng(46.9485, 7.4399));
        RoutingResult fromHere = search(here, station("8504100", "Fribourg/Freiburg"), 10, 0, Query.MODE_AB).get(0);
        assertTrue(fromHere.getFirst().getRoute().isWalkRoute());
        assertEquals("10:28", fromHere.getDepartureString());
        assertEquals("10:53", fromHere.getArrivalString());

        // Arriving by 09:00: the latest connections that make it, last the latest.
        List<RoutingResult> arriving = search(station("8507000", "Bern"), station("8504014", "Romont FR"), 9, 0,
                Query.MODE_AN);
        assertEquals(3, arriving.size());
        // Earliest first: the first connection leaves at 07:00 and the third, the last, arrives at
        // 08:41, before 09:00.
        assertEquals("07:00", arriving.get(0).getDepartureString());
        assertEquals("08:41", arriving.get(2).getArrivalString());

        // An unknown place: the backend refuses, the callback gets no list.
        assertNull(search(station("0000000", "Nowhere"), station("8504014", "Romont FR"), 9, 0, Query.MODE_AB));
    }

    @Test
    public void noConnectionPassesItsOriginAgain() {
        // The 14:24 towards Bern, back from Flamatt through Düdingen, arrives as the 14:47 does.
        List<RoutingResult> results = search(station("8504086", "Düdingen"),
                station("8577740", "Fribourg, St-Léonard"), 13, 18, Query.MODE_AB);
        // The third connection leaves at 14:47 on S1 and then bus 1; the 14:24 run back through
        // Düdingen, which arrives as late, must not take its place.
        assertEquals("14:47", results.get(2).getDepartureString());
        assertEquals(List.of("S1", "1"), routes(results.get(2)));
    }
}
