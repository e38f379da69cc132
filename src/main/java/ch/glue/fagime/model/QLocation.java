/*
 * Location used in a query: key, name, optional description and coordinates, plus a list of price
 * infos. It is both Serializable and Parcelable. The parcel form carries only key, name,
 * description and LatLng, in that order, so tickets come back as an empty list after a parcel
 * round trip. Identity is the key alone: equals and hashCode look only at the key, so two
 * locations with the same key but different names are equal.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.ticketing.PriceInfo;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class QLocation implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    @Nullable private String key;
    @NonNull private String name = "";
    @Nullable private String description;
    @Nullable private LatLng latLng;

    @NonNull private ArrayList<PriceInfo> tickets;

    public QLocation() {
        tickets = new ArrayList<>();
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected QLocation(Parcel in) {
        this.key = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());

        // tickets are not written to the parcel
        tickets = new ArrayList<>();
    }

    public static final Creator<QLocation> CREATOR = new Creator<QLocation>() {
        @Override
        public QLocation createFromParcel(Parcel in) {
            return new QLocation(in);
        }

        @Override
        public QLocation[] newArray(int size) {
            return new QLocation[size];
        }
    };

    public @NonNull ArrayList<PriceInfo> getTickets() {
        return tickets;
    }

    public void setTickets(@NonNull ArrayList<PriceInfo> tickets) {
        this.tickets = tickets;
    }

    public @Nullable String getKey() {
        return this.key;
    }

    public void setKey(@Nullable String key) {
        this.key = key;
    }

    public @NonNull String getName() {
        return this.name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    /**
     * Falls back to the name when no description is set. For example, name "Bern" with a null
     * description returns "Bern". Use getDescriptionOnly to tell the two cases apart.
     */
    public @NonNull String getDescription() {
        return this.description == null ? name : this.description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * Returns "" instead of the name when no description is set.
     */
    public @NonNull String getDescriptionOnly() {
        return this.description != null ? this.description : "";
    }

    public @Nullable LatLng getLatLng() {
        return this.latLng;
    }

    public void setLatLng(@Nullable LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * True only when key, name and description are each null or empty. Position and tickets are
     * not checked, so a location holding only coordinates counts as empty.
     */
    public boolean isEmpty() {
        return (this.key == null || this.key.length() == 0) && (this.name == null || this.name.length() == 0) && (this.description == null || this.description.length() == 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof QLocation))
            return false;

        QLocation qlocation = (QLocation) o;

        // Two null keys compare equal, and a null key never equals a non-null one.
        return !(this.key != null ? !this.key.equals(qlocation.key) : qlocation.key != null);

    }

    @Override
    public int hashCode() {
        // Uses only the key, which keeps it consistent with equals.
        return this.key != null ? this.key.hashCode() : 0;
    }

    // ------------------------------------------------------------------------
    // Parcelable
    // ------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.key);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // Tickets are deliberately not written. The parcel constructor's comment covers the
        // reading side.
        dest.writeParcelable(this.latLng, 0);

    }

    @Override
    public String toString() {
        return "QLocation{" +
                "key='" + this.key + '\'' +
                ", name='" + this.name + '\'' +
                ", latLng=" + this.latLng +
                ", description='" + this.description +
                "', tickets=" + this.tickets +
                '}';
    }
}
