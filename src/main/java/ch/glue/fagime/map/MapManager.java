/*
 * Keeps six registries of objects to show on a GoogleMap (paths, POIs, stations, stops, addresses
 * and geo points) and turns them into polylines and markers. The put and remove methods only
 * change these sets; shapes are added to or removed from the map only inside commitChanges. That
 * method deletes everything it drew last time and rebuilds it from the current sets, the stored
 * selection key and the camera zoom at that moment. Each drawn point object becomes an icon marker
 * tagged with its MapObject, plus an untagged label marker when a label exists and the zoom is
 * high enough. Coordinates arrive as Mapbox LatLng values and are converted to Google LatLng
 * before drawing. Every public method except the constructor synchronizes on the manager instance,
 * so they share one lock with the drawing code.
 */
package ch.glue.fagime.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.MapHelper;
import ch.glue.fagime.widget.PinView;
import ch.glue.fagime.widget.SquareView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapManager {

    private static final String TAG = MapManager.class.getSimpleName();

    /**
     * Zoom levels at or above which a name label is drawn next to an icon. The zoom is read only
     * inside commitChanges, so crossing a threshold changes labels only on the next commit. POIs
     * need 18 and stations 16; addresses and geo points pass a null label, so the threshold never
     * matters for them.
     */
    private static final float MIN_ZOOM_LEVEL_FOR_POI_LABELS = 18;
    private static final float MIN_ZOOM_LEVEL_FOR_LABELS = 16;

    /**
     * Markers with a higher z-index are drawn over lower ones. POIs (0.4) therefore sit under
     * stations, stops and addresses (0.5), and labels (-0.1) sit under every icon, including their
     * own.
     */
    private static final float Z_INDEX_POIS = 0.4f;
    private static final float Z_INDEX_ADDRESSES = 0.5f;
    private static final float Z_INDEX_LABELS = -0.1f;
    private static final float Z_INDEX_STATIONS = 0.5f;
    private static final float Z_INDEX_STOPS = 0.5f;

    /**
     * Measuring with UNSPECIFIED lets the stop overlay take whatever size its layout asks for; the
     * size value 0 is ignored in this mode.
     */
    private static final int STOP_MARKER_MEASURE_SPEC
            = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    // This is a map between vehicle ids and internal name selectors
    private static final SparseArray<String> INTERNAL_ICON_SELECTORS = new SparseArray<>();

    /**
     * Selector keys for stop icons in NON_POI_RESOURCE_IDS; their pairs carry a background only,
     * with 0 as the icon resource.
     */
    private static final String STOP_NON_TRAIN_ICON_SELECTOR = "internal.stop.non_train";
    private static final String STOP_TRAIN_ICON_SELECTOR = "internal.stop.train";

    static {
        // Keys are vehicle ids as passed to Vehicle.drawable. WALK and PIN are the walk and pin
        // icons; the rest are station types.
        INTERNAL_ICON_SELECTORS.put(Vehicle.WALK, "internal.walk");
        INTERNAL_ICON_SELECTORS.put(Vehicle.PIN, "internal.pin");
        INTERNAL_ICON_SELECTORS.put(Vehicle.BOAT, "internal.station.boat");
        INTERNAL_ICON_SELECTORS.put(Vehicle.BUS, "internal.station.bus");
        INTERNAL_ICON_SELECTORS.put(Vehicle.CABLE_CAR, "internal.station.cable_car");
        INTERNAL_ICON_SELECTORS.put(Vehicle.CAR_TRAIN, "internal.station.car_train");
        INTERNAL_ICON_SELECTORS.put(Vehicle.FUNICULAR, "internal.station.funicular");
        INTERNAL_ICON_SELECTORS.put(Vehicle.GONDOLA, "internal.station.gondola");
        INTERNAL_ICON_SELECTORS.put(Vehicle.METRO, "internal.station.metro");
        INTERNAL_ICON_SELECTORS.put(Vehicle.RAIL, "internal.station.train");
        INTERNAL_ICON_SELECTORS.put(Vehicle.TRAM, "internal.station.tram");
        INTERNAL_ICON_SELECTORS.put(Vehicle.TROLLEY, "internal.station.trolley");
    }

    /**
     * Maps an icon selector to a pair of drawable resource IDs, background first and icon second;
     * 0 stands for none, as for the pin's background. A selector not in this map, for instance a
     * POI selector matching none of these keys, yields null in createMarkerBitmaps and is then
     * drawn with 0 for both IDs.
     */
    private static final Map<String, Pair<Integer, Integer>> NON_POI_RESOURCE_IDS = new HashMap<>();

    static {
        // The first argument is a resource ID for the background of the icon, the second for the icon itself.
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.PIN),
                new Pair<>(0, Vehicle.drawable(Vehicle.PIN)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.WALK),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.WALK)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.TRAM),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.TRAM)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.BUS),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.BUS)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.TROLLEY),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.TROLLEY)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.METRO),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.METRO)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.RAIL),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.RAIL)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.CAR_TRAIN),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.CAR_TRAIN)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.BOAT),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.BOAT)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.CABLE_CAR),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.CABLE_CAR)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.GONDOLA),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.GONDOLA)));
        NON_POI_RESOURCE_IDS.put(INTERNAL_ICON_SELECTORS.get(Vehicle.FUNICULAR),
                new Pair<>(R.drawable.rect_blue_b_w, Vehicle.drawable(Vehicle.FUNICULAR)));
        // IDs for stop markers
        NON_POI_RESOURCE_IDS.put(STOP_NON_TRAIN_ICON_SELECTOR, new Pair<>(R.drawable.circle_stop_dummy, 0));
        NON_POI_RESOURCE_IDS.put(STOP_TRAIN_ICON_SELECTOR, new Pair<>(R.drawable.rect_stop_dummy, 0));
    }

    /**
     * One RoundCap instance serves as both start and end cap, and joints are rounded too, so path
     * ends and corners come out rounded.
     */
    private static final Cap POLYLINE_START_CAP = new RoundCap();
    private static final Cap POLYLINE_END_CAP = POLYLINE_START_CAP;
    private static final int POLYLINE_JOINT_TYPE = JointType.ROUND;

    @NonNull
    private final Context context;
    @NonNull
    private final MarkerBitmapFactory markerBitmapFactory;
    @NonNull
    private final GoogleMap googleMap;
    /**
     * Key of the object to draw as marked, compared with POI, station, address and geo point keys
     * while markers are built, never with stops. A null key marks nothing, and a change shows only
     * after commitChanges.
     */
    @Nullable
    private String selectionKey;

    /**
     * Icon sizes in pixels and anchors as fractions of those sizes, read once in the constructor;
     * geo point markers reuse the address values.
     */
    private final int stationIconWidth;
    private final int stationIconHeight;
    private final float stationIconAnchorU;
    private final float stationIconAnchorV;
    private final int poiIconWidth;
    private final int poiIconHeight;
    private final float poiIconAnchorU;
    private final float poiIconAnchorV;
    private final int stopIconWidth;
    private final int stopIconHeight;
    private final float stopIconAnchorU;
    private final float stopIconAnchorV;
    private final int addressIconWidth;
    private final int addressIconHeight;
    private final float addressIconAnchorU;
    private final float addressIconAnchorV;
    /**
     * Pixel padding that computeMarkerBitmapAnchorPosition adds between the icon's far edge and
     * the bitmap's far edge.
     */
    private final int markerPadding;

    private Map<String, Rect> markerHitRectMap = new HashMap<>();
    /**
     * Markers and polylines drawn by the last commitChanges, labels included. They are removed
     * from the map at the start of the next commit, so these lists must hold exactly what is on
     * the map for the rebuild to leave no stale shapes.
     */
    private List<Marker> markers = new ArrayList<>();
    private List<Polyline> polylines = new ArrayList<>();

    /**
     * Union of the six typed sets below; every put and remove changes it together with the
     * matching typed set. Because these are HashSets, adding an object equal to one already held
     * keeps only one copy.
     */
    private Set<MapObject> allMapObjects = new HashSet<>();
    private Set<PathMapObject> pathMapObjects = new HashSet<>();
    private Set<PoiMapObject> poiMapObjects = new HashSet<>();
    private Set<StationMapObject> stationMapObjects = new HashSet<>();
    private Set<AddressMapObject> addressMapObjects = new HashSet<>();
    private Set<GeoPointMapObject> geoPointMapObjects = new HashSet<>();
    private Set<StopMapObject> stopMapObjects = new HashSet<>();

    /**
     * Needs a live GoogleMap, because drawing and reading the camera zoom go through it. Each
     * anchor is turned into a fraction by float division, so a zero icon size would give Infinity
     * or NaN rather than an exception.
     */
    public MapManager(@NonNull Context context, @NonNull GoogleMap googleMap) {
        super();
        this.context = context;
        this.googleMap = googleMap;
        // Created once and reused for every icon and label bitmap this manager renders.
        this.markerBitmapFactory = new MarkerBitmapFactory(context);

        // Cache the needed dimensions
        Resources res = context.getResources();
        // getDimensionPixelSize rounds the dimension to whole pixels, while
        // getDimensionPixelOffset truncates. For example, an anchor x of 12 px on a width of 24 px
        // gives stationIconAnchorU = 0.5, the horizontal centre.
        stationIconWidth = res.getDimensionPixelSize(R.dimen.marker_station_icon_width);
        stationIconHeight = res.getDimensionPixelSize(R.dimen.marker_station_icon_height);
        int stationIconAnchorX = res.getDimensionPixelOffset(R.dimen.marker_station_icon_anchor_x);
        int stationIconAnchorY = res.getDimensionPixelOffset(R.dimen.marker_station_icon_anchor_y);
        stationIconAnchorU = stationIconAnchorX / (float) stationIconWidth;
        stationIconAnchorV = stationIconAnchorY / (float) stationIconHeight;

        poiIconWidth = res.getDimensionPixelSize(R.dimen.marker_poi_icon_width);
        poiIconHeight = res.getDimensionPixelSize(R.dimen.marker_poi_icon_height);
        int poiIconAnchorX = res.getDimensionPixelOffset(R.dimen.marker_poi_icon_anchor_x);
        int poiIconAnchorY = res.getDimensionPixelOffset(R.dimen.marker_poi_icon_anchor_y);
        poiIconAnchorU = poiIconAnchorX / (float) poiIconWidth;
        poiIconAnchorV = poiIconAnchorY / (float) poiIconHeight;

        stopIconWidth = res.getDimensionPixelSize(R.dimen.marker_stop_icon_width);
        stopIconHeight = res.getDimensionPixelSize(R.dimen.marker_stop_icon_height);
        int stopIconAnchorX = res.getDimensionPixelOffset(R.dimen.marker_stop_icon_anchor_x);
        int stopIconAnchorY = res.getDimensionPixelOffset(R.dimen.marker_stop_icon_anchor_y);
        stopIconAnchorU = stopIconAnchorX / (float) stopIconWidth;
        stopIconAnchorV = stopIconAnchorY / (float) stopIconHeight;

        addressIconWidth = res.getDimensionPixelSize(R.dimen.marker_address_icon_width);
        addressIconHeight = res.getDimensionPixelSize(R.dimen.marker_address_icon_height);
        int addressIconAnchorX = res.getDimensionPixelOffset(R.dimen.marker_address_icon_anchor_x);
        int addressIconAnchorY = res.getDimensionPixelOffset(R.dimen.marker_address_icon_anchor_y);
        addressIconAnchorU = addressIconAnchorX / (float) addressIconWidth;
        addressIconAnchorV = addressIconAnchorY / (float) addressIconHeight;

        markerPadding = res.getDimensionPixelSize(R.dimen.marker_padding);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Add and remove map objects
    ///////////////////////////////////////////////////////////////////////////

    public synchronized void putMapObject(PathMapObject mapObject) {
        // Only registers the path; it appears on the map after the next commitChanges.
        allMapObjects.add(mapObject);
        pathMapObjects.add(mapObject);
    }
    public synchronized void removeMapObject(PathMapObject mapObject) {
        // HashSet removal goes by equals and hashCode, so a different but equal instance removes
        // the registered one.
        allMapObjects.remove(mapObject);
        pathMapObjects.remove(mapObject);
    }
    public synchronized void removeAllPathMapObjects() {
        // allMapObjects must be pruned before pathMapObjects is cleared; clearing first would
        // leave nothing to prune and strand the paths in allMapObjects. Every removeAll method
        // below follows the same order.
        allMapObjects.removeAll(pathMapObjects);
        pathMapObjects.clear();
    }
    public synchronized Set<PathMapObject> getAllPathMapObjects() {
        // Returns the internal set itself, not a copy, so changes made through it alter what the
        // next commit draws without updating allMapObjects; the other getAll methods behave the
        // same way.
        return pathMapObjects;
    }

    public synchronized void putMapObject(PoiMapObject mapObject) {
        allMapObjects.add(mapObject);
        poiMapObjects.add(mapObject);
    }
    public synchronized void removeMapObject(PoiMapObject mapObject) {
        allMapObjects.remove(mapObject);
        poiMapObjects.remove(mapObject);
    }
    public synchronized void removeAllPoiMapObjects() {
        allMapObjects.removeAll(poiMapObjects);
        poiMapObjects.clear();
    }
    public synchronized Set<PoiMapObject> getAllPoiMapObjects() {
        return poiMapObjects;
    }

    public synchronized void putMapObject(StationMapObject mapObject) {
        allMapObjects.add(mapObject);
        stationMapObjects.add(mapObject);
    }
    public synchronized void removeMapObject(StationMapObject mapObject) {
        allMapObjects.remove(mapObject);
        stationMapObjects.remove(mapObject);
    }
    public synchronized void removeAllStationMapObjects() {
        allMapObjects.removeAll(stationMapObjects);
        stationMapObjects.clear();
    }
    public synchronized Set<StationMapObject> getAllStationMapObjects() {
        return stationMapObjects;
    }


    public synchronized void putMapObject(AddressMapObject mapObject) {
        allMapObjects.add(mapObject);
        addressMapObjects.add(mapObject);
    }

    public synchronized void removeMapObject(AddressMapObject mapObject) {
        allMapObjects.remove(mapObject);
        addressMapObjects.remove(mapObject);
    }

    public synchronized void removeAllAddressMapObjects() {
        allMapObjects.removeAll(addressMapObjects);
        addressMapObjects.clear();
    }

    public synchronized Set<AddressMapObject> getAllAddressMapObjects() {
        return addressMapObjects;
    }


    public synchronized void putMapObject(GeoPointMapObject mapObject) {
        allMapObjects.add(mapObject);
        geoPointMapObjects.add(mapObject);
    }

    public synchronized void removeMapObject(GeoPointMapObject mapObject) {
        allMapObjects.remove(mapObject);
        geoPointMapObjects.remove(mapObject);
    }

    public synchronized void removeAllGeoPointMapObjects() {
        allMapObjects.removeAll(geoPointMapObjects);
        geoPointMapObjects.clear();
    }

    public synchronized Set<GeoPointMapObject> getAllGeoPointMapObjects() {
        return geoPointMapObjects;
    }

    public synchronized void putMapObject(StopMapObject mapObject) {
        allMapObjects.add(mapObject);
        stopMapObjects.add(mapObject);
    }

    public synchronized void removeMapObject(StopMapObject mapObject) {
        allMapObjects.remove(mapObject);
        stopMapObjects.remove(mapObject);
    }

    public synchronized void removeAllStopMapObjects() {
        allMapObjects.removeAll(stopMapObjects);
        stopMapObjects.clear();
    }

    public synchronized Set<StopMapObject> getAllStopMapObjects() {
        return stopMapObjects;
    }

    /**
     * Clears only the registries; shapes already on the map stay until commitChanges runs.
     */
    public synchronized void removeAllMapObjects() {
        allMapObjects.clear();
        pathMapObjects.clear();
        poiMapObjects.clear();
        stationMapObjects.clear();
        addressMapObjects.clear();
        geoPointMapObjects.clear();
        stopMapObjects.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle map objects
    ///////////////////////////////////////////////////////////////////////////

    public synchronized void commitChanges() {
        // Removes every shape from the previous commit before drawing anew, so each call redraws
        // all objects and re-renders their bitmaps, at a cost that grows with the number of
        // objects. The order of the addAll calls below does not decide stacking; the z-indices do.
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        // Cleared after removal so the lists never hold shapes that are already gone from the map.
        polylines.clear();
        markers.clear();

        polylines.addAll(createPolylinesForPathMapObjects(pathMapObjects));
        markers.addAll(createMarkersForPoiMapObjects(poiMapObjects));
        markers.addAll(createMarkersForStationMapObjects(stationMapObjects));
        markers.addAll(createMarkersForStopMapObjects(stopMapObjects));
        markers.addAll(createMarkersForAddressMapObjects(addressMapObjects));
        markers.addAll(createMarkersForGeoPointMapObjects(geoPointMapObjects));
    }

    /**
     * Searches stations, then POIs, then addresses, then geo points, and returns the first match,
     * so a key shared across kinds resolves to the earlier kind. Stops and paths are not searched.
     * A null key finds nothing, since each finder calls equals on a non-null object key.
     */
    public synchronized MapObject findMapObjectByKey(@Nullable String key) {
        MapObject mapObject = findStationMapObjectByKey(key);
        if (mapObject == null) {
            mapObject = findPoiMapObjectByKey(key);
        }
        if (mapObject == null) {
            mapObject = findAddressMapObjectByKey(key);
        }
        if (mapObject == null) {
            mapObject = findGeoPointMapObjectByKey(key);
        }
        return mapObject;
    }

    /**
     * Linear scan over a HashSet, whose iteration order is unspecified, so if two stations share a
     * key either may be returned. Objects without an extra, a station or a key are skipped.
     */
    public synchronized StationMapObject findStationMapObjectByKey(@Nullable String key) {
        for (StationMapObject stationMapObject : stationMapObjects) {
            Station station = null;
            StationExtra stationExtra = stationMapObject.getStationExtra();
            if (stationExtra != null) {
                station = stationExtra.getStation();
            }
            String stationKey = station != null ? station.getKey() : null;
            if (stationKey != null && stationKey.equals(key)) {
                return stationMapObject;
            }
        }
        return null;
    }

    public synchronized PoiMapObject findPoiMapObjectByKey(@Nullable String key) {
        for (PoiMapObject poiMapObject : poiMapObjects) {
            Poi point = poiMapObject.getPoi();
            String poiKey = point != null ? point.getKey() : null;
            if (poiKey != null && poiKey.equals(key)) {
                return poiMapObject;
            }
        }
        return null;
    }

    public synchronized AddressMapObject findAddressMapObjectByKey(@Nullable String key) {
        for (AddressMapObject addressMapObject : addressMapObjects) {
            Address address = addressMapObject.getAddress();
            String addressKey = address != null ? address.getKey() : null;
            if (addressKey != null && addressKey.equals(key)) {
                return addressMapObject;
            }
        }
        return null;
    }

    public synchronized GeoPointMapObject findGeoPointMapObjectByKey(@Nullable String key) {
        for (GeoPointMapObject geoPointMapObject : geoPointMapObjects) {
            GeoPoint geoPoint = geoPointMapObject.getGeoPoint();
            String pointKey = geoPoint != null ? geoPoint.getKey() : null;
            if (pointKey != null && pointKey.equals(key)) {
                return geoPointMapObject;
            }
        }
        return null;
    }

    /**
     * Calling equals on the non-null hid means an extra whose getHid is null simply does not
     * match.
     */
    public synchronized StationMapObject findStationMapObjectByHid(@NonNull String hid) {
        for (StationMapObject stationMapObject : stationMapObjects) {
            StationExtra stationExtra = stationMapObject.getStationExtra();
            if (stationExtra != null && hid.equals(stationExtra.getHid())) {
                return stationMapObject;
            }
        }
        return null;
    }

    /**
     * Only stores the key; markers show the new selection after the next commitChanges.
     */
    public synchronized void selectMapObjectByKey(@Nullable String selectionKey) {
        this.selectionKey = selectionKey;
    }

    @NonNull
    private synchronized List<Polyline> createPolylinesForPathMapObjects(@NonNull Set<PathMapObject> pathMapObjects) {
        List<Polyline> polylines = new ArrayList<>(pathMapObjects.size());
        for (PathMapObject pathMapObject : pathMapObjects) {
            List<LatLng> points = MapHelper.createGoogleLatLngList(pathMapObject.getPoints());
            if (points == null || points.isEmpty()) {
                continue;
            }
            float strokeWidth = pathMapObject.getStrokeWidth();
            float dashLength = pathMapObject.getDashLength();
            float gapLength = pathMapObject.getGapLength();
            List<PatternItem> stylePattern = null;
            if (dashLength > 0 || gapLength > 0) {
                stylePattern = Arrays.asList(
                        new Dash(GraphicsHelper.toPxRounded(context, dashLength)),
                        new Gap(GraphicsHelper.toPxRounded(context, gapLength)));
            }
            PolylineOptions options = new PolylineOptions()
                    .clickable(false)
                    .addAll(points)
                    .color(pathMapObject.getColor())
                    .width(GraphicsHelper.toPxRounded(context, strokeWidth))
                    .pattern(stylePattern)
                    .startCap(POLYLINE_START_CAP)
                    .endCap(POLYLINE_END_CAP)
                    .jointType(POLYLINE_JOINT_TYPE);
            Polyline polyline = googleMap.addPolyline(options);
            // The tag links the polyline back to its PathMapObject even though the polyline itself
            // is not clickable.
            polyline.setTag(pathMapObject);
            polylines.add(polyline);
        }
        return polylines;
    }

    @NonNull
    private synchronized List<Marker> createMarkersForPoiMapObjects(@NonNull Set<PoiMapObject> poiMapObjects) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (PoiMapObject poiMapObject : poiMapObjects) {
            Poi poi = poiMapObject.getPoi();
            if (poi == null) {
                continue;
            }
            com.mapbox.mapboxsdk.geometry.LatLng latLng = poi.getLatLng();
            if (latLng == null) {
                continue;
            }
            LatLng googleLatLng = MapHelper.toGoogleLatLng(latLng);
            String iconSelector = poi.getIconSelector();
            boolean isSelected = selectionKey != null && selectionKey.equals(poi.getKey());
            Bitmap[] bitmaps = createMarkerBitmaps(iconSelector, poiIconWidth, poiIconHeight,
                    poi.getName(), false, MIN_ZOOM_LEVEL_FOR_POI_LABELS, isSelected);
            List<Marker> newMarkers = createMarkersOnMap(
                    bitmaps, poiIconWidth, poiIconHeight, poiIconAnchorU, poiIconAnchorV, googleLatLng, Z_INDEX_POIS,
                    poiMapObject);
            markers.addAll(newMarkers);
        }
        return markers;
    }

    @NonNull
    private synchronized List<Marker> createMarkersForStationMapObjects(@NonNull Set<StationMapObject> stationMapObjects) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (StationMapObject stationMapObject : stationMapObjects) {
            StationExtra stationExtra = stationMapObject.getStationExtra();
            if (stationExtra == null || stationExtra.getStation() == null) {
                continue;
            }
            com.mapbox.mapboxsdk.geometry.LatLng latLng = stationExtra.getLatLng();
            if (latLng == null) {
                continue;
            }
            LatLng googleLatLng = MapHelper.toGoogleLatLng(latLng);
            int vehicleId = stationExtra.getVehicleId();
            String iconSelector = INTERNAL_ICON_SELECTORS.get(vehicleId);
            boolean isSelected = selectionKey != null && selectionKey.equals(stationExtra.getStation().getKey());
            if (iconSelector != null) {
                Bitmap[] bitmaps = createMarkerBitmaps(iconSelector, stationIconWidth, stationIconHeight,
                        stationExtra.getName(), false, MIN_ZOOM_LEVEL_FOR_LABELS, isSelected);
                List<Marker> newMarkers = createMarkersOnMap(
                        bitmaps, stationIconWidth, stationIconHeight, stationIconAnchorU, stationIconAnchorV,
                        googleLatLng, Z_INDEX_STATIONS, stationMapObject);
                markers.addAll(newMarkers);
            }
        }
        return markers;
    }

    @NonNull
    private synchronized List<Marker> createMarkersForStopMapObjects(@NonNull Set<StopMapObject> stopMapObjects) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (StopMapObject stopMapObject : stopMapObjects) {
            Stop stop = stopMapObject.getStop();
            if (stop == null) {
                continue;
            }
            com.mapbox.mapboxsdk.geometry.LatLng latLng = stop.getLatLng();
            if (latLng == null) {
                continue;
            }
            LatLng googleLatLng = MapHelper.toGoogleLatLng(latLng);
            Bitmap[] bitmaps = {
                    createStopMarkerBitmap(stop, stopMapObject.getVehicle(), stopMapObject.getRoute())};
            List<Marker> newMarkers = createMarkersOnMap(
                    bitmaps, stopIconWidth, stopIconHeight, stopIconAnchorU, stopIconAnchorV,
                    googleLatLng, Z_INDEX_STOPS, stopMapObject);
            markers.addAll(newMarkers);
        }
        return markers;
    }

    @NonNull
    private synchronized List<Marker> createMarkersForAddressMapObjects(@NonNull Set<AddressMapObject> addressMapObjects) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (AddressMapObject addressMapObject : addressMapObjects) {
            Address address = addressMapObject.getAddress();
            if (address == null) {
                continue;
            }
            com.mapbox.mapboxsdk.geometry.LatLng latLng = address.getLatLng();
            if (latLng == null) {
                continue;
            }
            boolean isSelected = selectionKey != null && selectionKey.equals(address.getKey());
            LatLng googleLatLng = MapHelper.toGoogleLatLng(latLng);
            String iconSelector = INTERNAL_ICON_SELECTORS.get(Vehicle.PIN);
            Bitmap[] bitmaps = createMarkerBitmaps(iconSelector, addressIconWidth, addressIconHeight,
                    null, false, MIN_ZOOM_LEVEL_FOR_LABELS, isSelected);
            List<Marker> newMarkers = createMarkersOnMap(
                    bitmaps, addressIconWidth, addressIconHeight, addressIconAnchorU, addressIconAnchorV,
                    googleLatLng, Z_INDEX_ADDRESSES, addressMapObject);
            markers.addAll(newMarkers);
        }
        return markers;
    }

    @NonNull
    private synchronized List<Marker> createMarkersForGeoPointMapObjects(@NonNull Set<GeoPointMapObject> geoPointMapObjects) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (GeoPointMapObject geoPointMapObject : geoPointMapObjects) {
            GeoPoint geoPoint = geoPointMapObject.getGeoPoint();
            if (geoPoint == null) {
                continue;
            }
            com.mapbox.mapboxsdk.geometry.LatLng latLng = geoPoint.getLatLng();
            if (latLng == null) {
                continue;
            }
            boolean isSelected = selectionKey != null && selectionKey.equals(geoPoint.getKey());
            LatLng googleLatLng = MapHelper.toGoogleLatLng(latLng);
            String iconSelector = INTERNAL_ICON_SELECTORS.get(Vehicle.PIN);
            Bitmap[] bitmaps = createMarkerBitmaps(iconSelector, addressIconWidth, addressIconHeight,
                    null, false, MIN_ZOOM_LEVEL_FOR_LABELS, isSelected);
            List<Marker> newMarkers = createMarkersOnMap(
                    bitmaps, addressIconWidth, addressIconHeight, addressIconAnchorU, addressIconAnchorV,
                    googleLatLng, Z_INDEX_ADDRESSES, geoPointMapObject);
            markers.addAll(newMarkers);
        }
        return markers;
    }

    @NonNull
    private List<Marker> createMarkersOnMap(Bitmap[] bitmaps, int iconWidth, int iconHeight,
                                            float iconAnchorU, float iconAnchorV, LatLng latLng, float zIndex, MapObject mapObject) {
        List<Marker> markers = new ArrayList<>(bitmaps.length);
        boolean isLabel;
        float zIndexAdjusted;
        float anchorU;
        float anchorV;
        for (int i = 0; i < bitmaps.length; i++) {
            isLabel = (i == 1);
            zIndexAdjusted = isLabel ? Z_INDEX_LABELS : zIndex;
            anchorU = computeMarkerBitmapAnchorPosition(iconAnchorU, iconWidth, bitmaps[i].getWidth(),
                    markerPadding);
            anchorV = computeMarkerBitmapAnchorPosition(iconAnchorV, iconHeight, bitmaps[i].getHeight(),
                    markerPadding);
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmaps[i]))
                    .position(latLng)
                    .zIndex(zIndexAdjusted)
                    .anchor(anchorU, anchorV);
            Marker marker = googleMap.addMarker(markerOptions);
            if (!isLabel) {
                marker.setTag(mapObject);
            }
            markers.add(marker);
        }
        return markers;
    }

    // A marker is composed of possibly 2 bitmaps: the marker and its label
    private Bitmap[] createMarkerBitmaps(@NonNull String iconSelector, int targetWidth, int targetHeight,
                                         @Nullable String label, boolean displayBadge, float minLevelForLabels, boolean isMarked) {
        // Camera zoom at the time of the call; below the threshold the label is dropped, so only
        // the icon bitmap is returned.
        float zoomLevel = googleMap.getCameraPosition().zoom;
        if (zoomLevel < minLevelForLabels) {
            label = null;
        }
        Bitmap iconBitmap;
        Bitmap labelBitmap = null;

        // An unknown selector gives null here, and both resource IDs fall back to 0.
        Pair<Integer, Integer> iconResIds = NON_POI_RESOURCE_IDS.get(iconSelector);
        int backgroundResId = iconResIds != null ? iconResIds.first : 0;
        int iconResId = iconResIds != null ? iconResIds.second : 0;
        iconBitmap = markerBitmapFactory
                .createLabeledIconBitmap(context, iconSelector, backgroundResId, iconResId, targetWidth, targetHeight,
                        null, displayBadge, isMarked);
        // TextUtils.isEmpty covers both null and the empty string. The label is rendered by the
        // same factory with the same selector and target size. It uses a transparent colour
        // resource in place of the background, no icon and no badge, and it is never marked.
        if (!TextUtils.isEmpty(label)) {
            labelBitmap = markerBitmapFactory
                    .createLabeledIconBitmap(context, iconSelector, R.color.fg_transparent, 0, targetWidth,
                            targetHeight, label, false, false);
        }
        return labelBitmap != null ? new Bitmap[]{iconBitmap, labelBitmap} : new Bitmap[]{iconBitmap};
    }

    /**
     * Inflates the stop overlay layout against a throwaway LinearLayout, which only supplies
     * layout params since attachToRoot is false. Rail stops show the square view; all other
     * vehicles show the pin rotated to the stop's bearing. Without a route both use their default
     * colours, and the text is empty and white.
     */
    private Bitmap createStopMarkerBitmap(@NonNull Stop stop, int vehicle, @Nullable Route route) {
        Bitmap bitmap;
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View stopOverlayView = inflater.inflate(R.layout.stop_overlay, layout, false);
        TextView textView = (TextView) stopOverlayView.findViewById(R.id.mText);
        if (vehicle == Vehicle.RAIL) {
            SquareView squareView = (SquareView) stopOverlayView.findViewById(R.id.squareView);
            if (route != null) {
                squareView.setBackgroundColor(route.getBColor());
                squareView.setBorderColor(route.getBorderColor());
            } else {
                squareView.setDefaultColors();
            }
            squareView.setVisibility(View.VISIBLE);
        } else {
            PinView pinView = (PinView) stopOverlayView.findViewById(R.id.pinView);
            pinView.setBearing((float) stop.getBearing());
            if (route != null) {
                pinView.setBackgroundColor(route.getBColor());
                pinView.setBorderColor(route.getBorderColor());
            } else {
                pinView.setDefaultColors();
            }
            pinView.setVisibility(View.VISIBLE);
        }
        textView.setText(route != null ? route.getName() : "");
        textView.setTextColor(route != null ? route.getFColor() : Color.WHITE);

        // The UNSPECIFIED measure gives the layout's natural size. If that is zero in either
        // direction, the view is measured again at exactly toPxRounded(28) on both axes.
        stopOverlayView.measure(STOP_MARKER_MEASURE_SPEC, STOP_MARKER_MEASURE_SPEC);
        int width = stopOverlayView.getMeasuredWidth();
        int height = stopOverlayView.getMeasuredHeight();

        if ((width <= 0) || (height <= 0)) {
            int spec = View.MeasureSpec.makeMeasureSpec(GraphicsHelper.toPxRounded(context, 28), View.MeasureSpec.EXACTLY);
            stopOverlayView.measure(spec, spec);
            width = stopOverlayView.getMeasuredWidth();
            height = stopOverlayView.getMeasuredHeight();
        }

        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, which
        // the fallback measure above guards against.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Layout must run after measure and before draw so that the child views have positions
        // when they are drawn onto the canvas.
        stopOverlayView.layout(0, 0, width, height);
        stopOverlayView.draw(canvas);
        return bitmap;
    }

    /**
     * Keeps the anchor at the same pixel distance, (1 - anchor) * maxSize + padding, from the
     * bitmap's right or bottom edge, whatever the bitmap's size. With anchor 0.5, maxSize 40,
     * padding 4 and realSize 48, the result is 1 - 24/48 = 0.5. A 200 px label bitmap gives 1 -
     * 24/200 = 0.88, the same 24 px from its far edge. A non-positive size returns 0 instead of
     * dividing by it.
     */
    private float computeMarkerBitmapAnchorPosition(float anchor, int maxSize, int realSize, int padding) {
        if (realSize <= 0) {
            return 0;
        }
        return 1f - ((1f - anchor) * maxSize + padding) / realSize;
    }

}
