package ch.glue.fagime.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Coords;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapHelper {

    private static final String TAG = MapHelper.class.getSimpleName();

    /**
     * 275 km radius around the centre point below; distanceTo results are compared in meters.
     */
    private static final int MAX_DISTANCE_TO_GEOGRAPHIC_CENTER = 275000; // in meters

    /**
     * The same point is kept as both a Mapbox LatLng and a Coords, so each distance check runs
     * without conversion.
     */
    private static final LatLng GEOGRAPHIC_CENTER_LATLNG = new LatLng(46.801111, 8.226667); // in Switzerland; Mapbox
    private static final Coords GEOGRAPHIC_CENTER_COORDS = new Coords(46.801111, 8.226667); // in Switzerland; simple coordinates

    //region conversion

    public static LatLng toMapboxLatLng(@Nullable com.google.android.gms.maps.model.LatLng googleLatLng) {
        // Each conversion helper returns null for null input instead of throwing.
        LatLng mapboxLatLng = null;
        if (googleLatLng != null) {
            mapboxLatLng = new LatLng(googleLatLng.latitude, googleLatLng.longitude);
        }
        return mapboxLatLng;
    }

    public static LatLng toMapboxLatLng(@Nullable Coords coords) {
        LatLng mapboxLatLng = null;
        if (coords != null) {
            mapboxLatLng = new LatLng(coords.getLatitude(), coords.getLongitude());
        }
        return mapboxLatLng;
    }

    public static com.google.android.gms.maps.model.LatLng toGoogleLatLng(@Nullable LatLng mapboxLatLng) {
        com.google.android.gms.maps.model.LatLng googleLatLng = null;
        if (mapboxLatLng != null) {
            googleLatLng = new com.google.android.gms.maps.model.LatLng(mapboxLatLng.getLatitude(), mapboxLatLng.getLongitude());
        }
        return googleLatLng;
    }

    public static com.google.android.gms.maps.model.LatLng toGoogleLatLng(@Nullable Coords coords) {
        com.google.android.gms.maps.model.LatLng googleLatLng = null;
        if (coords != null) {
            googleLatLng = new com.google.android.gms.maps.model.LatLng(coords.getLatitude(), coords.getLongitude());
        }
        return googleLatLng;
    }

    public static Coords toCoords(@Nullable LatLng mapboxLatLng) {
        Coords coords = null;
        if (mapboxLatLng != null) {
            coords = new Coords(mapboxLatLng.getLatitude(), mapboxLatLng.getLongitude());
        }
        return coords;
    }

    public static Coords toCoords(@Nullable com.google.android.gms.maps.model.LatLng googleLatLng) {
        Coords coords = null;
        if (googleLatLng != null) {
            coords = new Coords(googleLatLng.latitude, googleLatLng.longitude);
        }
        return coords;
    }

    public static List<com.google.android.gms.maps.model.LatLng> createGoogleLatLngList(@Nullable List<Coords> coordsList) {
        // A null list gives null, not an empty list. A null element throws NullPointerException.
        List<com.google.android.gms.maps.model.LatLng> googleLatLngList = null;
        if (coordsList != null) {
            googleLatLngList = new ArrayList<>(coordsList.size());
            for (Coords coords : coordsList) {
                googleLatLngList.add(new com.google.android.gms.maps.model.LatLng(coords.getLatitude(), coords.getLongitude()));
            }
        }
        return googleLatLngList;
    }

    //endregion conversion

    public static void applyClickableOpenStreetMapCopyrightToTextView(@NonNull Context context, @NonNull TextView textView) {
        String copyright = context.getString(R.string.open_street_map_copyright);

        String clickableCopyrightSubstring = context.getString(R.string.open_street_map_clickable_copyright_substring);
        String copyrightUrl = context.getString(R.string.open_street_map_copyright_url);

        SpannableStringBuilder spannable = new SpannableStringBuilder(copyright);
        spannable.setSpan(new URLSpan(copyrightUrl), copyright.indexOf(clickableCopyrightSubstring),
                copyright.indexOf(clickableCopyrightSubstring) + clickableCopyrightSubstring.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod, taps on the URLSpan would not open the link.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks whether geo location is too far away from geographic center of Switzerland.
     *
     * @param mapboxLatLng Geo location
     * @return true if location is null or too far away; false else
     */
    public static synchronized boolean isLocationTooFarAway(LatLng mapboxLatLng) {
        // A null location counts as too far away.
        return mapboxLatLng == null
                || GEOGRAPHIC_CENTER_LATLNG.distanceTo(mapboxLatLng) > MAX_DISTANCE_TO_GEOGRAPHIC_CENTER;
    }

    /**
     * Checks whether geo location is too far away from geographic center of Switzerland.
     *
     * @param googleLatLng Geo location
     * @return true if location is null or too far away; false else
     */
    public static synchronized boolean isLocationTooFarAway(com.google.android.gms.maps.model.LatLng googleLatLng) {
        // Converted to Mapbox LatLng so the same distanceTo as the other overloads is used.
        return googleLatLng == null
                || GEOGRAPHIC_CENTER_LATLNG.distanceTo(toMapboxLatLng(googleLatLng)) > MAX_DISTANCE_TO_GEOGRAPHIC_CENTER;
    }

    /**
     * Checks whether geo location is too far away from geographic center of Switzerland.
     *
     * @param coords Geo location
     * @return true if location is null or too far away; false else
     */
    public static synchronized boolean isLocationTooFarAway(Coords coords) {
        return coords == null
                || GEOGRAPHIC_CENTER_COORDS.distanceTo(coords) > MAX_DISTANCE_TO_GEOGRAPHIC_CENTER;
    }

    //region map actions

    public static void mapboxAnimateTo(MapView mapView, LatLng latLng, float yOffset, float zoomLevel) {
        // yOffset is in screen pixels at the target zoom; the map is centred on a point that far
        // below latLng, which then appears yOffset pixels above centre.
        if (latLng == null) {
            return;
        }

        float curZoomLevel = mapView.getZoomLevel();

        // The projection depends on zoom, so the zoom is set temporarily to measure pixels at the
        // final zoom level.
        mapView.setZoom(zoomLevel);

        Projection projection = mapView.getProjection();

        PointF point = new PointF();
        projection.toPixels(latLng, point);
        ILatLng shiftedLatLng = projection.fromPixels(0.0f, point.y + yOffset);

        // The previous zoom is restored before animating, so the animation starts from where the
        // user was.
        mapView.setZoom(curZoomLevel);

        // Only latitude is shifted; longitude is kept from latLng because the offset is purely
        // vertical.
        LatLng targetLatLng = new LatLng(shiftedLatLng.getLatitude(), latLng.getLongitude());

        mapView.getController().setZoomAnimated(zoomLevel, targetLatLng, true, false);
    }

    public static void googleAnimateTo(@Nullable GoogleMap googleMap, @Nullable com.google.android.gms.maps.model.LatLng target, @Nullable Float zoomLevel) {
        googleUpdateCamera(googleMap, target, zoomLevel, true);
    }

    public static void googleMoveTo(@Nullable GoogleMap googleMap, @Nullable com.google.android.gms.maps.model.LatLng target, @Nullable Float zoomLevel) {
        googleUpdateCamera(googleMap, target, zoomLevel, false);
    }

    private static void googleUpdateCamera(@Nullable GoogleMap googleMap, @Nullable com.google.android.gms.maps.model.LatLng target, @Nullable Float zoomLevel, boolean animate) {
        if (googleMap == null) {
            return;
        }

        // A null zoom or target keeps the current camera value for it.
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        if (zoomLevel == null) {
            zoomLevel = cameraPosition.zoom;
        }
        if (target == null) {
            target = cameraPosition.target;
        }
        // (-1, -1) is treated as "no position" and leaves the camera unchanged.
        if (target.latitude == -1 && target.longitude == -1) {
            Logger.d(TAG, "Ignoring request to update camera, because target coordinates are (-1, -1)");
            return;
        }

        CameraUpdate cameraZoomTarget = CameraUpdateFactory.newLatLngZoom(target, zoomLevel);
        if (animate) {
            googleMap.animateCamera(cameraZoomTarget);
        } else {
            googleMap.moveCamera(cameraZoomTarget);
        }
    }

    public static void googleAnimateToBounds(@Nullable GoogleMap googleMap, @Nullable LatLngBounds bounds, int padding) {
        googleUpdateCamera(googleMap, bounds, padding, true);
    }

    public static void googleMoveToBounds(@Nullable GoogleMap googleMap, @Nullable LatLngBounds bounds, int padding) {
        googleUpdateCamera(googleMap, bounds, padding, false);
    }

    private static void googleUpdateCamera(@Nullable GoogleMap googleMap, @Nullable LatLngBounds bounds, int padding, boolean animate) {
        // A null map or null bounds is a no-op. padding is the pixel margin kept around the
        // bounds.
        if (googleMap == null || bounds == null) {
            return;
        }

        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * Sets Google map view padding to the given values (or zeros).
     * <p>
     * To restore original settings, simply provide an empty Rect object.
     *
     * @param padding Padding values to set
     */
    public static void googleSetPadding(@Nullable GoogleMap googleMap, @Nullable Rect padding) {
        if (googleMap == null) {
            Logger.d(TAG, "Setting map padding skipped, because Google map is null");
            return;
        }

        // A null Rect means zero padding on all sides.
        if (padding == null) {
            padding = new Rect();
        }

        Logger.d(TAG, "googleSetPadding(left = " + padding.left
                + ", top = " + padding.top
                + ", right = " + padding.right
                + ", bottom = " + padding.bottom);

        googleMap.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    //endregion map actions

    public static com.google.android.gms.maps.model.LatLng toMapLocation(@NonNull GoogleMap googleMap, Point screenLoc) {
        // Screen pixels to geo position using the current camera. The result changes whenever the
        // camera moves.
        return googleMap.getProjection().fromScreenLocation(screenLoc);
    }

    public static Point toPixelPosition(@NonNull GoogleMap googleMap, com.google.android.gms.maps.model.LatLng latLng) {
        return googleMap.getProjection().toScreenLocation(latLng);
    }

    /**
     * Decodes an encoded polyline. Each point is stored as a delta from the previous one, in units
     * of 1E-6 degrees, so the input must be encoded with six decimal places. An empty string gives
     * an empty list; a truncated string throws StringIndexOutOfBoundsException.
     */
    public static List<LatLng> mapboxDecodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 is a 6-bit chunk. The low 5 bits are payload, least
                // significant first; bit 0x20 means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. For example, result 2 gives +1 and result 3 gives ~1 =
            // -2. The character '?' (63) encodes a delta of 0.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Running sum: the deltas rebuild absolute coordinates.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The division is done in float, which near latitude 46 resolves only about 4E-6
            // degrees, so the sixth decimal is not exact.
            LatLng latLng = new LatLng((((float) lat / 1E6f)),
                    (((float) lng / 1E6f)));
            poly.add(latLng);
        }
        return poly;
    }

    public static List<com.google.android.gms.maps.model.LatLng> googleDecodePoly(String encoded) {
        // Same decoding as mapboxDecodePoly, producing Google LatLng.
        List<com.google.android.gms.maps.model.LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng((((float) lat / 1E6f)),
                    (((float) lng / 1E6f)));
            poly.add(latLng);
        }
        return poly;
    }

    public static List<Coords> coordsDecodePoly(String encoded) {
        // Same decoding as mapboxDecodePoly, producing Coords.
        List<Coords> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            Coords latLng = new Coords((((float) lat / 1E6f)),
                    (((float) lng / 1E6f)));
            poly.add(latLng);
        }
        return poly;
    }

    /**
     * Converts a geo coordinate (latitude) to a string in decimal degree format.
     *
     * @param value The geo coordinate to format to decimal degree format.
     * @return The geo coordinate, formatted as a string in the requested format.
     */
    public static String convertLatitudeToDegreesString(double value) {
        // Locale.US keeps '.' as the decimal separator on every device locale. Four decimals are
        // about 11 m of latitude.
        return String.format(Locale.US, "%.4f", value);
    }

    /**
     * Converts a geo coordinate (longitude) to a string in decimal degree format.
     *
     * @param value The geo coordinate to format to decimal degree format.
     * @return The geo coordinate, formatted as a string in the requested format.
     */
    public static String convertLongitudeToDegreesString(double value) {
        return String.format(Locale.US, "%.4f", value);
    }


    public static String convertLatitudeToDmsString(double value,
                                                    @NonNull String pointN, @NonNull String pointS) {
        return convertToDmsString(value, pointN, pointS);
    }

    /**
     * Converts a geo coordinate (longitude) to a string in degree minutes
     * seconds format.
     *
     * @param value The double to convert to DMS.
     * @return The geo coordinate, formatted as a string in the requested format.
     */
    public static String convertLongitudeToDmsString(double value,
                                                     @NonNull String pointE, @NonNull String pointW) {
        return convertToDmsString(value, pointE, pointW);
    }

    /**
     * Converts a geo coordinate into DMS (degree minute second) format,
     * followed by the first point label, or the second one for negative values.
     *
     * @param value The geo coordinate to convert to DMS.
     * @return The geo coordinate, formatted in the requested format.
     */
    private static String convertToDmsString(double value,
                                             @NonNull String positiveLabel, @NonNull String negativeLabel) {
        String hemisphere = positiveLabel;
        // Built from the decimal string so that a value such as 46.8 stays exact instead of
        // carrying binary rounding digits.
        BigDecimal decimalValue = new BigDecimal(String.valueOf(value));
        int degrees = decimalValue.intValue();
        if (decimalValue.signum() < 0) {
            // Negative values are shown as positive DMS with the second label. For example, -8.5
            // gives 8° 30' 0.0000" followed by negativeLabel.
            hemisphere = negativeLabel;
            degrees = -degrees;
            decimalValue = decimalValue.negate();
        }

        // Example: 46.801111 gives 46 degrees, then 0.801111 × 60 = 48.06666, so 48 minutes, then
        // 0.06666 × 60 = 3.9996 seconds, printed as 46° 48' 3.9996" followed by positiveLabel.
        BigDecimal minutesWithFraction = decimalValue.subtract(new BigDecimal(degrees)).multiply(
                new BigDecimal(60));
        int minutes = minutesWithFraction.intValue();
        BigDecimal seconds = minutesWithFraction.subtract(new BigDecimal(minutes)).multiply(
                new BigDecimal(60));

        return String.format(Locale.US, "%d%s %d' %.4f\" %s", degrees, "°",
                minutes, seconds,
                hemisphere);
    }
}
