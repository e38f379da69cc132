/*
 * A single course of a route, identified by a key, with an optional origin and direction. Equality
 * and hashing use the key only. It is parcelled as key, origin, direction and read back in the
 * same order.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Contains additional information about a route. A route possibly has multiple "courses" from origin to destination.
 */
public class TrafficInfoCourse implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<TrafficInfoCourse> CREATOR = new Parcelable.Creator<TrafficInfoCourse>() {
        @Override
        public TrafficInfoCourse createFromParcel(Parcel in) {
            return new TrafficInfoCourse(in);
        }

        @Override
        public TrafficInfoCourse[] newArray(int size) {
            return new TrafficInfoCourse[size];
        }
    };

    @NonNull
    private String key = "";
    @Nullable
    private String origin;
    @Nullable
    private String direction;

    public TrafficInfoCourse() {
    }

    protected TrafficInfoCourse(Parcel in) {
        String readKey = in.readString();
        // A null key read from the parcel becomes "" so that key stays non-null for equals and
        // hashCode.
        key = readKey == null ? "" : readKey;
        origin = in.readString();
        direction = in.readString();
    }

    /**
     * Copies the three string references from o.
     */
    public TrafficInfoCourse(@NonNull TrafficInfoCourse o) {
        key = o.key;
        origin = o.origin;
        direction = o.direction;
    }

    public TrafficInfoCourse(@NonNull String key, @Nullable String origin, @Nullable String direction) {
        this.key = key;
        this.origin = origin;
        this.direction = direction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(origin);
        dest.writeString(direction);
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    @Nullable
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(@Nullable String origin) {
        this.origin = origin;
    }

    @Nullable
    public String getDirection() {
        return direction;
    }

    public void setDirection(@Nullable String direction) {
        this.direction = direction;
    }

    /**
     * Origin and direction are ignored, so two courses with the same key but different directions
     * are equal, and a HashSet keeps only the first.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrafficInfoCourse that = (TrafficInfoCourse) o;

        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both rely on key alone.
        return key.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "TrafficInfoCourse{" +
                "key='" + key + '\'' +
                ", origin='" + origin + '\'' +
                ", direction='" + direction + '\'' +
                '}';
    }
}
