/*
 * Holds a list of traffic info groups and a map of messages keyed by id. Constructors and setters
 * copy the given collections into a new ArrayList or HashMap, so later changes to the caller's
 * collections do not reach this object. The getters return the internal collections themselves. A
 * parcel holds the typed group list, then the message count, then key/value pairs.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding a complete set of traffic infos, split into groups. Each group contains one or more routes. Each
 * route references one or more {@link TrafficInfoMessage}.
 *
 * A {@link TrafficInfoMessage} is a single message of the whole traffic info call. A {@link TrafficInfoGroup}
 * strings routes together.
 */
public class TrafficInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<TrafficInfo> CREATOR = new Parcelable.Creator<TrafficInfo>() {
        @Override
        public TrafficInfo createFromParcel(Parcel in) {
            return new TrafficInfo(in);
        }

        @Override
        public TrafficInfo[] newArray(int size) {
            return new TrafficInfo[size];
        }
    };

    @NonNull
    private List<TrafficInfoGroup> groups = new ArrayList<>(0);
    @NonNull
    private Map<String, TrafficInfoMessage> messages = new HashMap<>();

    public TrafficInfo() {
    }

    /**
     * Reads groups first, then an int count, then that many pairs of id string and message
     * parcelable, using this class's class loader.
     */
    protected TrafficInfo(Parcel in) {
        in.readTypedList(groups, TrafficInfoGroup.CREATOR);

        ClassLoader classLoader = getClass().getClassLoader();
        for (int i = 0, size = in.readInt(); i < size; i++) {
            messages.put(in.readString(), in.readParcelable(classLoader));
        }
    }

    /**
     * The groups and messages go into new containers, but the TrafficInfoGroup and
     * TrafficInfoMessage objects themselves are shared with o.
     */
    public TrafficInfo(@NonNull TrafficInfo o) {
        setGroups(o.groups);
        setMessages(o.messages);
    }

    public TrafficInfo(@NonNull List<TrafficInfoGroup> groups, @NonNull List<TrafficInfoMessage> messages) {
        setGroups(groups);
        setMessages(messages);
    }

    public TrafficInfo(@NonNull List<TrafficInfoGroup> groups, @NonNull Map<String, TrafficInfoMessage> messages) {
        setGroups(groups);
        setMessages(messages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(groups);

        // The count comes first so the reader knows how many pairs follow. E.g. two messages give:
        // 2, id1, msg1, id2, msg2.
        dest.writeInt(messages.size());
        for (Map.Entry<String, TrafficInfoMessage> entry : messages.entrySet()) {
            dest.writeString(entry.getKey());
            // Each message is written with flags 0, whatever flags the caller passed.
            dest.writeParcelable(entry.getValue(), 0);
        }
    }

    /**
     * Groups the list of routes together from the overall traffic info call.
     */
    @NonNull
    public List<TrafficInfoGroup> getGroups() {
        return groups;
    }

    public void setGroups(@NonNull List<TrafficInfoGroup> groups) {
        this.groups = new ArrayList<>(groups);
    }

    /**
     * Contains a list with all messages contained in the traffic infos.
     */
    @NonNull
    public Map<String, TrafficInfoMessage> getMessages() {
        return messages;
    }

    public void setMessages(@NonNull Map<String, TrafficInfoMessage> messages) {
        this.messages = new HashMap<>(messages);
    }

    /**
     * Keys each message by getId(). If two messages share an id, the later one in the list
     * replaces the earlier.
     */
    public void setMessages(@NonNull List<TrafficInfoMessage> messages) {
        this.messages = new HashMap<>();
        for (TrafficInfoMessage message : messages) {
            this.messages.put(message.getId(), message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof, so a subclass instance is never equal to a plain
        // TrafficInfo.
        if (o == null || getClass() != o.getClass()) return false;

        TrafficInfo that = (TrafficInfo) o;

        if (!groups.equals(that.groups)) return false;
        return messages.equals(that.messages);
    }

    @Override
    public int hashCode() {
        // Combines the two collection hashes with the usual multiplier of 31, matching the fields
        // equals compares.
        int result = groups.hashCode();
        result = 31 * result + messages.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "TrafficInfo{" +
                "groups=" + groups +
                ", messages=" + messages +
                '}';
    }
}
