package ch.glue.android.mezi.core.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ch.glue.android.mezi.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.HomeAddress;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Snapshot of one widget favourite together with its last fetched results; queryType decides which
 * fields the factories fill and how QuickQueryRunnable refreshes it.
 */
public final class QuickQuery implements Serializable {

    public String stationName;
    /*origin*/
    public String originHid;
    public double latitude;
    public double longitude;
    public Type queryType;
    /**
     * Set when a QuickQueryRunnable is constructed and cleared after it has run.
     */
    public boolean isUpdating;
    public String destinationHid;
    public List<QQElement> qqelements;
    public Set<Message> disruptions;
    /**
     * Millis of the last successful fill; 0 until then. The worker skips queries refreshed less
     * than 30 s ago.
     */
    public long queryTime;
    public boolean networkError;
    public boolean noRouteError;
    public String viaHid;
    public String lineName;
    public String label;
    public String destinationStationName;
    /**
     * Defaults to 1 for every type except QUERY, which copies the mode of its Query.
     */
    public int mode = 1;
    public int vehicle;
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    public static final long serialVersionUID = 0L;

    public QuickQuery() {
    }

    public QuickQuery(String stationName, String stationHid, QuickQuery.Type queryType, String destinationStationName, String destinationHid, String via, String lineName, String label, int mode, int vehicle, double lat, double lon) {
        this.stationName = stationName;
        this.originHid = stationHid;
        this.queryType = queryType;
        this.destinationHid = destinationHid;
        this.viaHid = via;
        this.destinationStationName = destinationStationName;
        this.lineName = lineName;
        this.label = label;
        this.latitude = lat;
        this.longitude = lon;
        this.mode = mode;
        this.vehicle = vehicle;
    }

    public static Intent createIntentForDepartureActivity(@NonNull Context context, @NonNull QuickQuery quickquery) {
        Station markerStationObject =
                new Station();
        markerStationObject.setHid(quickquery.originHid);
        markerStationObject.setName(quickquery.stationName);
        markerStationObject.setLatLng(new LatLng(quickquery.latitude, quickquery.longitude));

        Bundle bundle = new Bundle();
        bundle.putParcelable("favorite", markerStationObject);
        // isMap is true for this station variant and false for the route variant; both use the
        // "favorite" key.
        bundle.putBoolean("isMap", true);

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another one.
        return new Intent(context, MainActivity.class).putExtras(bundle)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static Intent createIntentForRouteActivity(@NonNull Context context, @NonNull QuickQuery quickquery) {
        // The route is always requested for the current moment, not for the saved time.
        long currentTime = Calendar.getInstance().getTime().getTime();
        Query query = new Query();
        query.setDateTime(new Date(currentTime));
        query.setMode(quickquery.mode);
        // A name equal to the localized "current location" string marks the origin as the device
        // position, resolved now rather than stored. A name saved under another locale's string
        // will not match.
        if (quickquery.stationName != null && quickquery.stationName.equals(context.getString(R.string.routing_current_loc))) {
            GeoPoint gp = new GeoPoint();
            gp.setLatLng(Helper.getLastKnownLocation(context));
            gp.setName(quickquery.stationName);
            query.setFrom(gp);
        } else {
            QLocation fql = new QLocation();
            fql.setKey(quickquery.originHid);
            fql.setName(quickquery.stationName);
            query.setFrom(fql);
        }
        if (quickquery.destinationStationName != null && quickquery.destinationStationName.equals(context.getString(R.string.routing_current_loc))) {
            GeoPoint gp = new GeoPoint();
            gp.setLatLng(Helper.getLastKnownLocation(context));
            gp.setName(quickquery.destinationStationName);
            query.setTo(gp);
        } else if (quickquery.queryType != Type.GEOPOINT) {
            QLocation tql = new QLocation();
            tql.setKey(quickquery.destinationHid);
            tql.setName(quickquery.destinationStationName);
            query.setTo(tql);
        } else {
            GeoPoint gp = new GeoPoint();
            gp.setKey(quickquery.destinationHid);
            gp.setName(quickquery.destinationStationName);
            query.setTo(gp);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("favorite", query);
        bundle.putBoolean("isMap", false);

        return new Intent(context, MainActivity.class).putExtras(bundle)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Factory method for creating a QuickQuery object of type TAKEMEHOME. This is in form of an address
     *
     * @param address the address will be used for getting the needed values
     * @return QuickQuery object with type = TAKEMEHOME
     */
    public static QuickQuery getInstance(@NonNull Address address) {
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.queryType = Type.TAKEMEHOME;
        quickQuery.destinationHid = address.getKey();
        quickQuery.destinationStationName = address.getDescription();
        return quickQuery;
    }

    /**
     * Factory method for creating a QuickQuery object of type TAKEMEHOME
     *
     * @param address the HomeAddress will be used for getting the needed values
     * @return QuickQuery object with type = TAKEMEHOME
     */
    public static QuickQuery getInstance(@NonNull HomeAddress address) {
        Logger.i("QuickQuery", "home address creation");
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.queryType = Type.TAKEMEHOME;
        quickQuery.destinationHid = address.getKey();
        quickQuery.destinationStationName = address.getName();
        return quickQuery;
    }

    /**
     * Factory method for creating a QuickQuery object of type NEARESTSTATION
     *
     * @param station the ClosestStation will be used for getting the needed values
     * @return QuickQuery object with type = NEARESTSTATION
     */
    public static QuickQuery getInstance(ClosestStation station) {
        // Carries no station data; origin, name and coordinates are filled when the query runs
        // from the device location.
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.queryType = Type.NEARESTSTATION;
        return quickQuery;
    }

    /**
     * Factory method for creating a QuickQuery object of type STATION
     *
     * @param station the Station will be used for getting the needed values
     * @return QuickQuery object with type = STATION
     */
    public static QuickQuery getInstance(@NonNull Station station) {
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.stationName = station.getName();
        quickQuery.originHid = station.getHid();
        quickQuery.queryType = Type.STATION;
        // The station must have a LatLng, or this throws.
        quickQuery.latitude = station.getLatLng().getLatitude();
        quickQuery.longitude = station.getLatLng().getLongitude();
        return quickQuery;
    }

    /**
     * Factory method for creating a QuickQuery object of type QUERY
     *
     * @param query  the Query will be used for getting the needed values
     * @return QuickQuery object with type = QUERY
     */
    public static QuickQuery getInstance(@NonNull Query query) {
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.stationName = query.getFromName();
        quickQuery.originHid = query.getFrom().getKey();
        quickQuery.queryType = Type.QUERY;
        LatLng latLng = query.getFrom().getLatLng();
        // The origin may have no coordinates; latitude and longitude then stay 0.
        if (latLng != null) {
            quickQuery.latitude = latLng.getLatitude();
            quickQuery.longitude = latLng.getLongitude();
        }
        quickQuery.destinationHid = query.getTo().getKey();
        quickQuery.destinationStationName = query.getToName();
        quickQuery.mode = query.getMode();
        return quickQuery;
    }

    /**
     * Factory method for creating a QuickQuery object of type GEOPOINT
     *
     * @param geopoint  the GeoPoint will be used for getting the needed values
     * @return QuickQuery object with type = GEOPOINT
     */
    public static QuickQuery getInstance(@NonNull GeoPoint geopoint) {
        QuickQuery quickQuery = new QuickQuery();
        quickQuery.queryType = Type.GEOPOINT;
        quickQuery.destinationHid = geopoint.getKey();
        quickQuery.destinationStationName = geopoint.getDescription();
        return quickQuery;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuickQuery)) return false;

        QuickQuery that = (QuickQuery) o;

        if (this.mode != that.mode) return false;
        // Identity is mode, type and the origin and destination keys only. Names, coordinates and
        // fetched results are ignored, so a refreshed copy still equals its earlier self. Two null
        // keys count as equal.
        return !(this.destinationHid != null ? !this.destinationHid.equals(that.destinationHid) : that.destinationHid != null)
                && !(this.originHid != null ? !this.originHid.equals(that.originHid) : that.originHid != null)
                && this.queryType == that.queryType;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, so equal queries hash alike; a null key or
        // type contributes 0.
        int result = this.originHid != null ? this.originHid.hashCode() : 0;
        result = 31 * result + (this.queryType != null ? this.queryType.hashCode() : 0);
        result = 31 * result + (this.destinationHid != null ? this.destinationHid.hashCode() : 0);
        result = 31 * result + this.mode;
        return result;
    }

    public enum Type {
        QUERY,
        STATION,
        NEARESTSTATION,
        TAKEMEHOME,
        ADDRESS,
        GEOPOINT
    }
}
