/*
 * Carries one route direction between screens as a Parcelable: the key, origin and direction
 * strings plus the stations, written and read back in one fixed sequence.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One direction of a route in the line list: from origin to direction, with the stations it
 * serves in order.
 */
public class Course implements Parcelable {

    private String key;
    private String origin;
    private String direction;
    /**
     * Starts empty so that a course built with the no-argument constructor has a list to add to;
     * setStations replaces it outright, null included.
     */
    private List<Station> stations = new ArrayList<>();

    public Course() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected Course(Parcel in) {
        key = in.readString();
        origin = in.readString();
        direction = in.readString();
        // Each station is rebuilt through Station.CREATOR; a null list written by writeTypedList
        // comes back null rather than empty.
        stations = in.createTypedArrayList(Station.CREATOR);
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Returns the list held, not a copy, so changes made by the caller change this course.
     */
    public List<Station> getStations() {
        return stations;
    }

    public void setStations(List<Station> stations) {
        this.stations = stations;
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
        // Any field added must be written here and read in the Parcel constructor at the same
        // position, or every later field is read out of place.
        dest.writeTypedList(stations);
    }
}
