package ch.glue.fagime.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ch.glue.fagime.R;
import ch.glue.fagime.ShadowSupportMapFragment;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.PoiIconCache;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.task.GeoResolveTask;
import ch.glue.fagime.timetable.TimetableTest;
import maprenderer.FakeGoogleMap;

/**
 * The map tab of MainActivity. The rendered map needs Google Play services, so the map the
 * SupportMapFragment hands to onMapReady is the renderer's stand-in FakeGoogleMap; everything else
 * is the app's own path: the overlay (GoogleOverlayTaskWorker, infoExtended) with MapManager's map
 * objects and markers, an opened station's stops and line, the address of a long press (node), the
 * POI icons (icons) and a Google POI (poi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest extends TimetableTest {

    /** The user's position in Fribourg, between the station and the cathedral. */
    private static final LatLng HERE = new LatLng(46.805, 7.156);
    private static final int CULTURE_ICON = 0xFF7B1FA2;

    private MainActivity activity;
    private FakeGoogleMap map;

    /** MainActivity as the launcher starts it, the user located at HERE, on the MAP tab with its map. */
    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(HERE.latitude);
        location.setLongitude(HERE.longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);

        activity = startApp().get();
        activity.findViewById(R.id.tab_map).performClick();
        settleFor(Duration.ofSeconds(4));
        map = Shadow.<ShadowSupportMapFragment>extract(
                activity.getSupportFragmentManager().findFragmentById(R.id.google_map)).map();
    }

    private static String name(FakeGoogleMap.Shape marker) {
        Object tag = marker.tag;
        if (tag instanceof StationMapObject) {
            return ((StationMapObject) tag).getStationExtra().getName();
        } else if (tag instanceof PoiMapObject) {
            return ((PoiMapObject) tag).getPoi().getName();
        } else if (tag instanceof StopMapObject) {
            return "stop " + ((StopMapObject) tag).getStop().getKid();
        } else if (tag instanceof AddressMapObject) {
            return "address " + ((AddressMapObject) tag).getAddress().getName();
        }
        return String.valueOf(tag);
    }

    private Set<String> shown() {
        Set<String> names = new TreeSet<>();
        for (FakeGoogleMap.Shape marker : map.markers()) {
            names.add(name(marker));
        }
        return names;
    }

    private FakeGoogleMap.Shape marker(String name) {
        for (FakeGoogleMap.Shape marker : map.markers()) {
            if (name.equals(name(marker))) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + name + " in " + shown());
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStationsAndPoisOfTheAreaSeenAndAnOpenedStationAsItsStopsWithItsLine() {
        launch();

        // The camera went to the user; the overlay drew what infoExtended gave for the area seen.
        assertEquals(HERE, map.camera().target);
        assertEquals(Set.of("Cathédrale Saint-Nicolas", "Fribourg, Gare", "Fribourg, Tilleul/Cathédrale",
                "Fribourg/Freiburg"), shown());
        assertEquals(CULTURE_ICON, centre(marker("Cathédrale Saint-Nicolas").icon()));
        StationExtra fribourg = ((StationMapObject) marker("Fribourg/Freiburg").tag).getStationExtra();
        assertEquals(2, fribourg.getStops().size());
        assertEquals("S1", fribourg.getRoutes().get(0).getRoute().getName());
        assertEquals("Lift ausser Betrieb", fribourg.getMessages().get(0).getTitle());
        // The notice on a line of the area, over the map.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_view).getVisibility());
        assertEquals("Bauarbeiten Flamatt – Düdingen", text(R.id.title));

        // A tap on the station opens it: its departures in the panel, its platforms on the map
        // instead of the station.
        activity.onMarkerClick(FakeGoogleMap.marker(marker("Fribourg/Freiburg")));
        settleFor(Duration.ofSeconds(4));
        assertEquals("Fribourg/Freiburg", text(R.id.panel_title));
        assertTrue(shown().containsAll(Set.of("stop 8504100:1", "stop 8504100:2")));
        assertFalse(shown().contains("Fribourg/Freiburg"));
        assertTrue(map.polylines().isEmpty());

        // Its line S1 chosen in the panel: the course of its next run (to Bern) and the line on
        // its platforms.
        activity.findViewById(R.id.routeView).performClick();
        settleFor(Duration.ofSeconds(4));
        assertEquals(1, map.polylines().size());
        List<LatLng> course = map.polylines().get(0).polyline().getPoints();
        assertEquals(4, course.size());
        assertEquals(46.8032, course.get(0).latitude, 1e-5);
        assertEquals(7.43903, course.get(3).longitude, 1e-5);
        assertEquals(0xFF1565C0, map.polylines().get(0).polyline().getColor());
        assertEquals("S1", ((StopMapObject) marker("stop 8504100:2").tag).getRoute().getName());
    }

    @Test
    public void aLongPressShowsTheAddressThereAndMarksThePoint() {
        launch();

        LatLng pressed = new LatLng(46.80425, 7.15445);
        activity.onMapLongClick(pressed);
        settleFor(Duration.ofSeconds(4));
        assertEquals("Rue de Romont 10, Fribourg", text(R.id.address_address));
        FakeGoogleMap.Shape pin = marker("address Rue de Romont 10, Fribourg");
        assertEquals(pressed, pin.marker().getPosition());

        // GeoResolveTask resolves a point the same way; far from any address it reports none.
        List<QLocation> resolved = new ArrayList<>();
        GeoResolveTask.Callbacks callbacks = resolved::add;
        new GeoResolveTask(callbacks).execute(new com.mapbox.mapboxsdk.geometry.LatLng(pressed.latitude, pressed.longitude));
        new GeoResolveTask(callbacks).execute(new com.mapbox.mapboxsdk.geometry.LatLng(46.5, 7.0));
        settleFor(Duration.ofSeconds(4));
        assertEquals("Rue de Romont 10, Fribourg", resolved.get(0).getName());
        assertNull(resolved.get(1));
        Reference.reachabilityFence(callbacks);
    }

    @Test
    public void theStartCachesThePoiIconsWhichAGooglePoiShownOnTheMapUses() {
        launch();

        // The start fetched the icons; a selector without its own icon takes its parent's, an
        // unknown one the default icon.
        PoiIconCache cache = PoiIconCache.instance();
        long updated = cache.getCacheUpdateTimestamp(activity);
        assertTrue(updated > 0);
        assertTrue(activity.getSharedPreferences("fg_poi_icons", Context.MODE_PRIVATE).getAll().keySet()
                .containsAll(Set.of("poi.culture", "poi.government", "poi.food")));
        assertEquals(CULTURE_ICON, centre(cache.getBitmap(activity, "poi.culture")));
        assertEquals(CULTURE_ICON, centre(cache.getBitmap(activity, "poi.culture.museum")));
        assertTrue(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_default_poi)
                .sameAs(cache.getBitmap(activity, "poi.sport")));

        // No icon changed since: the map's overlay, run again for a moved camera, leaves the cache
        // as it is.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.806, 7.16)));
        settleFor(Duration.ofSeconds(4));
        assertEquals(updated, cache.getCacheUpdateTimestamp(activity));

        // A Google POI chosen without coordinates is fetched (poi), then shown with its icon.
        Poi museum = new Poi();
        museum.setKey("poi:poigoogle:googleplaces:ChIJgutenberg");
        museum.setName("Musée Gutenberg");
        activity.onShowOnMap(museum);
        settleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.poi_progress_bar).getVisibility());
        FakeGoogleMap.Shape marker = marker("Musée Gutenberg");
        assertEquals(new LatLng(46.8064, 7.1625), marker.marker().getPosition());
        assertEquals(CULTURE_ICON, centre(marker.icon()));
        assertEquals(marker.marker().getPosition(), map.camera().target);
    }
}
