/*
 * A named group of traffic info routes, identified by a key. It counts how many distinct message
 * ids its routes reference. Equality and hashing use the key only. It is parcelled as key, name,
 * then the typed route list.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TrafficInfo may be grouped into e.g. line traffic info, tunnel traffic info, set-point traffic info, ...
 */
public class TrafficInfoGroup implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<TrafficInfoGroup> CREATOR = new Parcelable.Creator<TrafficInfoGroup>() {
        @Override
        public TrafficInfoGroup createFromParcel(Parcel in) {
            return new TrafficInfoGroup(in);
        }

        @Override
        public TrafficInfoGroup[] newArray(int size) {
            return new TrafficInfoGroup[size];
        }
    };

    @NonNull
    private String key = "";
    @Nullable
    private String name;
    /**
     * Starts empty, so routes is never null unless setRoutes is given null, which throws before
     * assigning.
     */
    @NonNull
    private List<TrafficInfoRoute> routes = new ArrayList<>(0);

    public TrafficInfoGroup() {
    }

    protected TrafficInfoGroup(Parcel in) {
        String readKey = in.readString();
        // Maps a null key from the parcel to "", keeping the non-null rule.
        key = readKey == null ? "" : readKey;
        name = in.readString();
        in.readTypedList(routes, TrafficInfoRoute.CREATOR);
    }

    public TrafficInfoGroup(@NonNull TrafficInfoGroup o) {
        key = o.key;
        name = o.name;
        // Routes are copied into a new list, but the TrafficInfoRoute objects are shared with o.
        setRoutes(o.routes);
    }

    public TrafficInfoGroup(@NonNull String key, String name, List<TrafficInfoRoute> routes) {
        this.key = key;
        this.name = name;
        setRoutes(routes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeTypedList(routes);
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Contains a list with info about all routes for a group.
     */
    @NonNull
    public List<TrafficInfoRoute> getRoutes() {
        return routes;
    }

    /**
     * Copies into a new ArrayList, so later changes to the argument do not show here. new
     * ArrayList(null) throws NullPointerException.
     */
    public void setRoutes(List<TrafficInfoRoute> routes) {
        this.routes = new ArrayList<>(routes);
    }

    /**
     * Returns the number of unique messages for all routes of this group.
     */
    public int countNumberOfUniqueMessages() {
        // Collects the ids in a set, so a message referenced by several routes counts once. E.g.
        // routes referencing {m1, m2} and {m2, m3} give 3. With no routes the result is 0.
        Set<String> ids = new HashSet<>();
        for (TrafficInfoRoute r : routes) {
            ids.addAll(r.getMessageReferences());
        }

        return ids.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrafficInfoGroup that = (TrafficInfoGroup) o;

        // Name and routes are ignored, so groups with the same key compare equal even when their
        // contents differ.
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "TrafficInfoGroup{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", routes=" + routes +
                '}';
    }
}
