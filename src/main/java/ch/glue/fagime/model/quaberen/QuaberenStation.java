/*
 * Copies a station's didok, name and distance out of the SDK Station model into a Parcelable value
 * that can travel in Android bundles and intents. The Parcel constructor and CREATOR rebuild it by
 * reading the same three fields in the order writeToParcel writes them.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.station.model.Station;

public class QuaberenStation implements Parcelable {

    private int didok;
    private String name;
    /**
     * Stays -1 when the object is built with the no-argument constructor and no distance is set.
     */
    private int distanceFromHere = -1;

    public QuaberenStation() {
    }

    /**
     * Reads didok, name and distance in exactly the order writeToParcel writes them; reordering
     * either side shifts every later field.
     */
    private QuaberenStation(Parcel in) {
        didok = in.readInt();
        name = in.readString();
        distanceFromHere = in.readInt();
    }

    /**
     * Copies the values out, so later changes to the SDK station do not reach this object.
     */
    public QuaberenStation(@NonNull final Station station) {
        this.didok = station.getDidok();
        this.name = station.getName();
        this.distanceFromHere = station.getDistanceFromHere();
    }

    public int getDidok() {
        return didok;
    }

    public void setDidok(int didok) {
        this.didok = didok;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDistanceFromHere() {
        return distanceFromHere;
    }

    public void setDistanceFromHere(int distanceFromHere) {
        this.distanceFromHere = distanceFromHere;
    }

    @Override
    public String toString() {
        return "QuaberenStation{" + "didok=" + didok + ", name='" + name + '\'' + ", distanceFromHere=" + distanceFromHere + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(didok);
        parcel.writeString(name);
        parcel.writeInt(distanceFromHere);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Describes whether station was changed automatically or manually.
     */
    public enum StationChangeState {
        /**
         * Automated change.
         */
        AUTOMATIC,
        /**
         * Manual change by user.
         */
        MANUALLY
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<QuaberenStation> CREATOR = new Parcelable.Creator<QuaberenStation>() {

        public QuaberenStation createFromParcel(Parcel in) {
            return new QuaberenStation(in);
        }

        public QuaberenStation[] newArray(int size) {
            return new QuaberenStation[size];
        }
    };
}
