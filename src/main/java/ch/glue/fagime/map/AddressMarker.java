package ch.glue.fagime.map;

import android.content.Context;

import ch.glue.fagime.R;
import ch.glue.fagime.model.QLocation;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * Marker, used for showing an Address / GeoPoint marker.
 */
public class AddressMarker extends Marker {

    private QLocation qLocation;

    /**
     * Construct a marker, used for showing an Address.
     *
     * @param mapView  The view this marker will be attached to.
     * @param position The position of the marker.
     */
    public AddressMarker(MapView mapView, LatLng position) {
        // The title is left empty and the description is replaced just below with the coordinate
        // text.
        super(mapView, "", "", position);

        Context context = mapView.getContext();

        setDescription(getLatLngString(position));
        setIcon(new Icon(context.getResources().getDrawable(R.drawable.ic_pin_map_l)));
    }

    /**
     * The location is set after the delegated constructor runs. Markers made from a bare position
     * keep it null, and their info window then resolves the point itself.
     */
    public AddressMarker(MapView mapView, QLocation qLocation) {
        this(mapView, qLocation.getLatLng());

        this.qLocation = qLocation;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        // The info window gets the location that exists when the tooltip is created, so it has to
        // be set before then.
        return new AddressInfoWindow(mapView, this.qLocation).setBoundMarker(this);
    }

    /**
     * Truncates each coordinate toward zero to six decimals; it does not round. For example
     * 47.1234567 becomes 47123456 and then 47.123456. The float result keeps only about seven
     * significant digits, so the printed text can differ in the last digit.
     */
    private String getLatLngString(LatLng latLng) {
        int latMicroDegrees = (int) (latLng.getLatitude() * 1E6);
        float lat = latMicroDegrees / 1E6f;
        int lngMicroDegrees = (int) (latLng.getLongitude() * 1E6);
        float lng = lngMicroDegrees / 1E6f;

        return lat + " " + lng;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mapbox.mapboxsdk.overlay.Marker#hasContent()
     */
    @Override
    public boolean hasContent() {
        // Reports content even though the title is empty.
        return true;
    }

}
