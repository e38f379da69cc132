/*
 * Extends Address with an icon selector, an optional URL and a last-update timestamp, and writes
 * these extra fields to a Parcel after the inherited ones. The icon selector is always non-null:
 * it defaults to the empty string, and a null read from a parcel becomes empty. clonePoi builds a
 * copy field by field through the parent's getters and setters. The icon selector is the key
 * PoiIconCache uses to find this POI's bitmap.
 */
package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Poi extends Address implements IFavorite {

    private static final long serialVersionUID = 0L;

    @NonNull private String iconSelector = "";
    @Nullable private String url;
    private long lastUpdate;

    /**
     * Required by Parcelable. It hands off to the private Parcel constructor, so reading follows
     * the same field order as writeToParcel.
     */
    public static final Creator<Poi> CREATOR = new Creator<Poi>() {

        @Override
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    public Poi() {
    }

    /**
     * Reads the inherited fields first through super, then selector, url and lastUpdate, exactly
     * as writeToParcel writes them. Changing the order on only one side misaligns the stream.
     */
    private Poi(Parcel in) {
        super(in);
        String iconSelector = in.readString();
        // The parcel can hold null for the selector, and mapping it to empty keeps the @NonNull
        // contract.
        this.iconSelector = iconSelector == null ? "" : iconSelector;
        this.url = in.readString();
        this.lastUpdate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(iconSelector);
        dest.writeString(url);
        dest.writeLong(lastUpdate);
    }

    /**
     * Only key, name, description and position are copied from the parent, each through its getter
     * and setter. Any other parent state stays at the value a fresh Poi gets.
     */
    public Poi clonePoi() {
        Poi poi = new Poi();
        poi.setKey(getKey());
        poi.setName(getName());
        poi.setDescription(getDescription());
        poi.setLatLng(getLatLng());
        poi.iconSelector = iconSelector;
        poi.url = url;
        poi.lastUpdate = lastUpdate;
        return poi;
    }

    public @NonNull String getIconSelector() {
        return iconSelector;
    }

    public void setIconSelector(@NonNull String iconSelector) {
        this.iconSelector = iconSelector;
    }

    public @Nullable String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * The IFavorite display name ignores the context and returns the plain name.
     */
    @Override
    public CharSequence getName(Context context) {
        return getName();
    }

    @NonNull
    @Override
    public String toString() {
        return "Poi{" +
                "key='" + getKey() + '\'' +
                ", name='" + getName() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", latLng=" + getLatLng() +
                ", iconSelector='" + iconSelector + '\'' +
                ", url='" + url + '\'' +
                ", lastUpdate=" + lastUpdate +
                '}';
    }
}
