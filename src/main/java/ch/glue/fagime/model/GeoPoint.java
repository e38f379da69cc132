package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.glue.fagime.R;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

/**
 * A bare position, such as the device location or a point picked on the map. Its key is made from
 * its coordinates: setLatLng sets it, and a null position leaves it null. The routing requests
 * send this key as "fromLoc" or "toLoc".
 */
public class GeoPoint extends QLocation implements IFavorite {

    private static final long serialVersionUID = 0L;

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    public GeoPoint() {
    }

    public GeoPoint(LatLng latLng) {
        setLatLng(latLng);
    }

    protected GeoPoint(Parcel in) {
        super(in);
    }

    /**
     * Also replaces the key: "latitude,longitude" with six decimals, or null without a position.
     */
    @Override
    public void setLatLng(LatLng latLng) {
        super.setLatLng(latLng);
        setKey(latLng != null
                ? String.format(Locale.US, "%.6f,%.6f", latLng.getLatitude(), latLng.getLongitude())
                : null);
    }

    /**
     * Copies key, name, description and position; tickets are not copied. The key is copied after
     * the position, so a key that did not come from the position is kept.
     */
    public GeoPoint cloneGeoPoint() {
        GeoPoint geoPoint = new GeoPoint();
        geoPoint.setLatLng(getLatLng());
        geoPoint.setKey(getKey());
        geoPoint.setName(getName());
        geoPoint.setDescription(getDescription());
        return geoPoint;
    }

    @Override
    public CharSequence getName(Context context) {
        return getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_pin_l;
    }
}
