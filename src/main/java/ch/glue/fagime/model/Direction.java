/*
 * Holds three strings that describe a route direction and carries them through an Android Parcel.
 * writeToParcel writes key, kid and name in that order, and CREATOR reads them back in the same
 * order into a new instance built with the implicit constructor.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One direction of a route at a station. Departures name their direction by its key; the stop
 * served in this direction is named by its kid.
 */
public class Direction implements Parcelable {

    private String key;
    private String kid;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static final Creator<Direction> CREATOR = new Creator<Direction>() {
        @Override
        public Direction createFromParcel(Parcel in) {
            Direction direction = new Direction();
            direction.key = in.readString();
            direction.kid = in.readString();
            direction.name = in.readString();
            return direction;
        }

        @Override
        public Direction[] newArray(int size) {
            return new Direction[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(kid);
        dest.writeString(name);
    }
}
