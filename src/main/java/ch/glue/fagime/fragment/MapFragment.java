/*
 * Hosts a Google map that draws either a routing result or a single trip, depending on which
 * argument the chosen newInstance stored. onCreate reads that argument, onCreateView caches the
 * flap, the separator and the padding, and onViewCreated asks the child SupportMapFragment for the
 * map asynchronously. onMapReady then creates the MapManager, styles the map and calls the
 * matching populateMap, which queues path and marker objects and commits them; onCameraIdle
 * commits again each time the camera settles. populateMap and navigateToSegment share boundingBox,
 * so a box set by an earlier navigation is reused instead of refocusing on the first segment.
 */
package ch.glue.fagime.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.map.AddressMapObject;
import ch.glue.fagime.map.MapManager;
import ch.glue.fagime.map.PathMapObject;
import ch.glue.fagime.map.StationMapObject;
import ch.glue.fagime.map.VehiclePathMapObject;
import ch.glue.fagime.map.WalkPathMapObject;
import ch.glue.fagime.model.Coords;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.StopExtra;
import ch.glue.fagime.model.SubSegment;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.MapHelper;
import ch.glue.fagime.util.PermissionsHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Fragment related to the map of the application.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Slide animation duration
     */
    public static final long SLIDE_ANIMATION_DURATION = 400; // in milliseconds

    /**
     * Set in onCreateView and still null if the view was built without an activity;
     * updateMapButtonTopMargin and onCreateAnimation both check it for null.
     */
    private ImageView flapView;
    private View separatorView;
    /**
     * Assigned only in onMapReady, so navigateToSegment hands MapHelper a null map if it is called
     * before the map is ready.
     */
    private GoogleMap googleMap;
    private SupportMapFragment googleMapFragment;
    /**
     * Created in onMapReady. onCameraIdle uses it without a check, which holds because the idle
     * listener is registered only after this field is set.
     */
    private MapManager mapManager;
    /**
     * onCreate sets at most one of routingResult and trip, and routingResult wins if both argument
     * keys are present.
     */
    private RoutingResult routingResult;
    /**
     * The last box computed by navigateToSegment; populateMap moves the camera to it instead of
     * fitting the first segment.
     */
    private LatLngBounds boundingBox;
    private int boundingBoxPadding;
    private Trip trip;
    /**
     * Stored so that a margin set before the view exists can be applied once onViewCreated runs.
     */
    private int mapButtonTopMargin;


    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of map fragment.
     */
    public static MapFragment newInstance(RoutingResult routingResult) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        // The two factories use different keys, "rr" and "trip", so onCreate can tell which kind
        // of content to draw.
        args.putSerializable("rr", routingResult);
        fragment.setArguments(args);
        return fragment;
    }

    public static MapFragment newInstance(Trip trip) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable("trip", trip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // "rr" is checked first, so a routing result takes precedence over a trip.
            if (bundle.containsKey("rr")) {
                routingResult = (RoutingResult) bundle.getSerializable("rr");
            } else if (bundle.containsKey("trip")) {
                trip = (Trip) bundle.getSerializable("trip");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        // Returning early skips the caching below, so flapView and separatorView stay null and
        // boundingBoxPadding stays 0.
        if (null == getActivity()) {
            // Fragment is not attached to an activity
            Logger.e(TAG, "Hosting activity not found");
            return view;
        }

        boundingBoxPadding = getResources().getDimensionPixelOffset(R.dimen.map_bounds_padding);
        flapView = view.findViewById(R.id.map_flap);
        separatorView = view.findViewById(R.id.map_separator_line);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Applies any margin that setMapButtonTopMargin stored before the view existed.
        updateMapButtonTopMargin();

        FragmentManager fragmentManager = getChildFragmentManager();
        // The map is a child fragment declared in the layout; getMapAsync calls onMapReady on this
        // fragment later.
        googleMapFragment = ((SupportMapFragment) fragmentManager.findFragmentById(R.id.map_fragment));

        if (null != googleMapFragment) {
            googleMapFragment.getMapAsync(this);
        } else {
            Logger.e(TAG, "Map fragment not found");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Logger.d(TAG, "onCreateAnimation(transit = " + transit + ", enter = " + enter + ", nextAnim = " + nextAnim + ")");

        Resources resources = getResources();

        int flapWidth = 0;
        if (null != flapView) {
            flapWidth = flapView.getWidth();
            // A view reports width 0 before layout, so the width is estimated as the drawable's
            // width plus padding on both sides, e.g. a 48 px icon with 8 px padding gives 48 + 2 *
            // 8 = 64.
            if (0 == flapWidth) {
                // View not rendered yet - estimate width manually
                int drawableWidth = 0;
                Drawable drawable = flapView.getDrawable();
                if (null != drawable) {
                    drawableWidth = drawable.getIntrinsicWidth();
                }
                if (drawableWidth > 0) {
                    int padding = resources.getDimensionPixelSize(R.dimen.map_flap_padding);
                    flapWidth = drawableWidth + 2 * padding;
                }
            }
        }
        Logger.d(TAG, "flapWidth = " + flapWidth);

        int separatorWidth = 0;
        if (null != separatorView) {
            separatorWidth = separatorView.getWidth();
            // Before layout the separator width is taken from its dimension resource instead.
            if (0 == separatorWidth) {
                // View not rendered yet - estimate width manually
                separatorWidth = resources.getDimensionPixelSize(R.dimen.map_vertical_separator_width);
            }
        }
        Logger.d(TAG, "separatorWidth = " + separatorWidth);

        View view = getView();
        int mapWidth = 0;

        int fragmentWidth = 0;
        if (null != view) {
            fragmentWidth = view.getWidth();
        }
        // The slide distance leaves out the flap and separator, e.g. 1080 - 64 - 2 = 1014 px for a
        // 1080 px fragment.
        if (fragmentWidth > 0) {
            Logger.d(TAG, "fragmentWidth = " + fragmentWidth);

            mapWidth = fragmentWidth - flapWidth - separatorWidth;
        } else {
            // When the fragment itself has no width yet, for example on its first entry, the
            // parent container's width is used in its place.
            int parentWidth = 0;
            if (null != view) {
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    parentWidth = ((View) parent).getWidth();
                }
            }
            Logger.d(TAG, "parentWidth = " + parentWidth);

            mapWidth = parentWidth - flapWidth - separatorWidth;
        }
        Logger.d(TAG, "mapWidth = " + mapWidth);

        TranslateAnimation animation;

        // Entering slides in from mapWidth pixels to the right, and exiting slides out by the same
        // distance; both take SLIDE_ANIMATION_DURATION (400 ms).
        if (enter) { // Coming back / entering
            animation = new TranslateAnimation(mapWidth, 0, 0, 0);
            animation.setDuration(SLIDE_ANIMATION_DURATION);
        } else { // Hiding / exiting
            animation = new TranslateAnimation(0, mapWidth, 0, 0);
            animation.setDuration(SLIDE_ANIMATION_DURATION);
        }
        return animation;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.d(TAG, "onMapReady()");

        // Without an activity the map is not stored, mapManager stays null and no idle listener is
        // registered.
        FragmentActivity activity = getActivity();
        if (null == activity) {
            Logger.e(TAG, "No activity associated with fragment, cannot set up map");
            return;
        }

        this.googleMap = googleMap;

        mapManager = new MapManager(activity, googleMap);

        // Customise the styling of the base map using a JSON object defined in a raw resource file.
        try {
            // loadRawResourceStyle throws NotFoundException for a missing resource, and
            // setMapStyle returns false for JSON it cannot parse. Both cases are only logged, and
            // the map keeps its default style.
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style);
            if (!googleMap.setMapStyle(style)) {
                Logger.e(TAG, "Map style parsing failed");
            }
        } catch (Resources.NotFoundException ex) {
            Logger.e(TAG, "Can't find style for map", ex);
        }

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setTrafficEnabled(false);
        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(false);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(true);
        // Stops the map from panning while the user rotates or zooms.
        uiSettings.setScrollGesturesEnabledDuringRotateOrZoom(false);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        // The my-location layer is enabled only when PermissionsHelper reports the location
        // permissions as granted; the MissingPermission lint suppression relies on this check.
        if (PermissionsHelper.havePermissionsBeenGranted(activity, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})) {
            googleMap.setMyLocationEnabled(true);
        } else {
            Logger.w(TAG, "Missing location permissions, cannot show current location on map");
        }

        // Checks routingResult first, matching the precedence used in onCreate.
        if (null != routingResult) {
            populateMap(googleMap, routingResult);
        } else if (null != trip) {
            populateMap(googleMap, trip);
        }

        // Registered last, so onCameraIdle never runs before mapManager exists.
        googleMap.setOnCameraIdleListener(this);
    }

    @Override
    public void onCameraIdle() {
        // Commits the MapManager again each time the camera stops moving.
        mapManager.commitChanges();
    }

    /**
     * May be called before the view exists; in that case the value is stored and applied in
     * onViewCreated.
     */
    public void setMapButtonTopMargin(int topMargin) {
        this.mapButtonTopMargin = topMargin;
        updateMapButtonTopMargin();
    }

    private void updateMapButtonTopMargin() {
        if (null != flapView) {
            ViewGroup.MarginLayoutParams flapViewLayoutParams = (ViewGroup.MarginLayoutParams) flapView.getLayoutParams();
            // Layout params are set only when the margin actually changes, which avoids a needless
            // layout request.
            if (mapButtonTopMargin != flapViewLayoutParams.topMargin) {
                flapViewLayoutParams.topMargin = mapButtonTopMargin;
                flapView.setLayoutParams(flapViewLayoutParams);
            }
        }
    }

    private void populateMap(@NonNull GoogleMap map, RoutingResult routingResult) {
        Segment firstSegment = routingResult.getFirst();
        Segment lastSegment = routingResult.getLast();

        if (null == getActivity()) {
            Logger.e(TAG, "Fragment not associated with activity, cannot populate map for routing result");
            return;
        }

        // A route that starts on foot has no station at its start, so the origin address is used
        // as the start marker.
        if (firstSegment.getRoute().isWalkRoute()) {
            // if path starts with walk-segment, use address as marker instead of station
            Logger.d(TAG, "populateMap: First segment of path is walk segment --> Adding AddressMapObject as start marker");
            mapManager.putMapObject(new AddressMapObject(routingResult.getFrom()));
        }

        List<Segment> segments = routingResult.getSegments();
        for (Segment segment : segments) {
            Logger.d(TAG, "populateMap: Processing segment from " + segment.getFromName() + " to " + segment.getToName());

            Route route = segment.getRoute();

            PathMapObject pathMapObject;
            // Each segment gets its own path object, drawn in walk or vehicle style according to
            // its route.
            if (route.isWalkRoute()) {
                Logger.d(TAG, "populateMap: Segment is walk segment --> Creating " + WalkPathMapObject.class.getSimpleName());
                pathMapObject = new WalkPathMapObject();
            } else {
                Logger.d(TAG, "populateMap: Segment is non-walk segment --> Creating " + VehiclePathMapObject.class.getSimpleName());
                pathMapObject = new VehiclePathMapObject();
            }

            List<SubSegment> subSegments = segment.getSubSegments();
            for (SubSegment subSegment : subSegments) {
                // Inactive sub-segments are skipped completely and add neither a marker nor path
                // points.
                if (subSegment.isActive()) {
                    QLocation from = subSegment.getFrom();
                    Logger.d(TAG, "populateMap: Processing sub-segment from " + subSegment.getFromName() + " to " + subSegment.getToName());

                    // Each active sub-segment start gets a station marker, except in the first
                    // segment when that segment is a walk route, where the address marker already
                    // marks the start.
                    if (segment != firstSegment || !firstSegment.getRoute().isWalkRoute()) {
                        // except for first segment (if first segment starts with walk-step) the station itself should be visible as marker
                        mapManager.putMapObject(new StationMapObject(from, route.getVehicleId(), null, null, null));
                    }

                    String points = subSegment.getPoints();
                    // An encoded polyline is decoded into the full path when one is present;
                    // otherwise only the sub-segment's start point is added.
                    if (points != null) {
                        pathMapObject.addPoints(MapHelper.coordsDecodePoly(points));
                    } else {
                        pathMapObject.addPoint(MapHelper.toCoords(subSegment.getFrom().getLatLng()));
                    }
                }
            }

            // A segment whose one active sub-segment has no points yields a single point, so the
            // segment's destination is added to make a drawable line. A segment with zero points
            // gets nothing added.
            if (pathMapObject.getPoints().size() == 1) { // at least 2 points are required to draw a path
                QLocation to = segment.getTo();
                pathMapObject.addPoint(MapHelper.toCoords(to.getLatLng()));
            }

            mapManager.putMapObject(pathMapObject);
        }

        // The end marker follows the same rule as the start: an address after a walk, otherwise a
        // station styled with the last vehicle.
        if (lastSegment.getRoute().isWalkRoute()) {
            // last segment was walk segment --> show last point as marker instead of station
            mapManager.putMapObject(new AddressMapObject(routingResult.getTo()));
        } else {
            mapManager.putMapObject(new StationMapObject(routingResult.getTo(), lastSegment.getRoute().getVehicleId(), null, null, null));
        }

        // All queued objects are committed before the camera moves. The camera then uses a box
        // stored by an earlier navigateToSegment call, or otherwise fits the first segment, which
        // also stores a box.
        mapManager.commitChanges();

        if (null != boundingBox) {
            MapHelper.googleMoveToBounds(map, boundingBox, boundingBoxPadding);
        } else {
            navigateToSegment(firstSegment);
        }
    }

    private void populateMap(@NonNull GoogleMap map, Trip trip) {
        if (null == getActivity()) {
            Logger.e(TAG, "Fragment not associated with activity, cannot populate map for trip");
            return;
        }

        // Add polylines if trip info contains them
        boolean utilizePointsForPolylines;
        // When the trip supplies encoded polylines, each one becomes its own vehicle path and the
        // stop positions are used only for markers. Otherwise a single path joins the stops in
        // order.
        List<String> polyLines = trip.getPolyLines();
        if (null != polyLines) {
            utilizePointsForPolylines = true;
            for (String polyLine : polyLines) {
                List<Coords> pathPoints = MapHelper.coordsDecodePoly(polyLine);
                PathMapObject pathMapObject = new VehiclePathMapObject(pathPoints);
                mapManager.putMapObject(pathMapObject);
            }
        } else {
            utilizePointsForPolylines = false;
        }

        Route tripRoute = trip.getRoute();
        int vehicleId = tripRoute.getVehicleId();
        List<StopExtra> tripStops = trip.getStops();
        PathMapObject pathMapObject = null;
        if (!utilizePointsForPolylines) {
            pathMapObject = new VehiclePathMapObject();
        }
        // A running index used as the station key, so the stations built here get the keys "0",
        // "1" and so on in stop order.
        int id = 0;

        // Add station markers for all trip stops and use their locations as anchor points for the path
        for (StopExtra stopExtra : tripStops) {
            Stop stop = stopExtra.getStop();
            LatLng latLng = stop.getLatLng();
            String name = stop.getStationName();

            // A Station is built from each stop because StationMapObject takes a station, and
            // every stop carries the trip's vehicle id.
            Station station = new Station();
            station.setKey(Integer.toString(id++));
            station.setName(name);
            station.setLatLng(latLng);
            station.setVehicleId(vehicleId);

            StationMapObject stationMapObject = new StationMapObject(station, vehicleId, null, null, null);
            mapManager.putMapObject(stationMapObject);

            if (!utilizePointsForPolylines) {
                Coords coords = MapHelper.toCoords(latLng);
                pathMapObject.addPoint(coords);
            }

            // Each stop marked as the departure start starts a camera animation to its position at
            // zoom 17.
            if (stopExtra.isDepartureStart()) {
                MapHelper.googleAnimateTo(map, MapHelper.toGoogleLatLng(latLng), 17f);
            }
        }

        if (!utilizePointsForPolylines) {
            mapManager.putMapObject(pathMapObject);
        }

        // Everything is committed once, after all markers and paths have been queued.
        mapManager.commitChanges();
    }

    public void navigateToSegment(@Nullable Segment segment) {
        if (null == segment) {
            return;
        }

        // Does nothing when the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // The extremes start at plus or minus Float.MAX_VALUE, so the first coordinate replaces
        // them; null coordinates are skipped.
        double minLat = Float.MAX_VALUE;
        double maxLat = -Float.MAX_VALUE;
        double minLng = Float.MAX_VALUE;
        double maxLng = -Float.MAX_VALUE;

        List<SubSegment> activeSubsegments = segment.getActiveSubsegments();
        for (SubSegment subSegment : activeSubsegments) {
            LatLng latLng = subSegment.getFrom().getLatLng();
            if (null != latLng) {
                minLat = Math.min(minLat, latLng.getLatitude());
                minLng = Math.min(minLng, latLng.getLongitude());
                maxLat = Math.max(maxLat, latLng.getLatitude());
                maxLng = Math.max(maxLng, latLng.getLongitude());
            }
        }

        // The segment's extent is made from the starts of its active sub-segments plus the end of
        // the last one. For example, starts at (47.0, 7.4) and (47.1, 7.5) with an end at (47.2,
        // 7.3) give the box (47.0, 7.3) to (47.2, 7.5).
        LatLng latLng = segment.getActiveSubsegments().getLast().getTo().getLatLng();
        if (null != latLng) {
            minLat = Math.min(minLat, latLng.getLatitude());
            minLng = Math.min(minLng, latLng.getLongitude());
            maxLat = Math.max(maxLat, latLng.getLatitude());
            maxLng = Math.max(maxLng, latLng.getLongitude());
        }

        // The box is stored so that populateMap can reuse it, then the camera moves to it with the
        // configured padding.
        boundingBox = new LatLngBounds(new com.google.android.gms.maps.model.LatLng(minLat, minLng),
                new com.google.android.gms.maps.model.LatLng(maxLat, maxLng));
        MapHelper.googleMoveToBounds(googleMap, boundingBox, boundingBoxPadding);
    }
}
