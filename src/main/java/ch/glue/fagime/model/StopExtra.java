/*
 * Pairs a stop with its scheduled time in epoch milliseconds, a delay, a realtime flag and a
 * boarding flag, for Java serialization and Android parcels. The Parcel constructor and
 * writeToParcel share the order stop, time, delay, realtime, departureStart, and each boolean is
 * sent as one byte. The time reaches callers as a Date or as formatted text.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import ch.glue.fagime.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * A stop of a trip with its scheduled time and delay, both in milliseconds. The stop where the
 * passenger boards is flagged as departure start.
 */
public class StopExtra implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    /**
     * Stop is itself Serializable, so serializing a StopExtra includes its stop.
     */
    private Stop stop;
    private long dateTime;
    private long delay;
    private boolean realtime;
    private boolean departureStart;

    public StopExtra() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected StopExtra(Parcel in) {
        // A stop written as null reads back as null.
        stop = in.readParcelable(Stop.class.getClassLoader());
        dateTime = in.readLong();
        delay = in.readLong();
        // Any nonzero byte reads as true, which matches writing 1 for true and 0 for false.
        realtime = in.readByte() != 0;
        departureStart = in.readByte() != 0;
    }

    public static final Creator<StopExtra> CREATOR = new Creator<StopExtra>() {
        @Override
        public StopExtra createFromParcel(Parcel in) {
            return new StopExtra(in);
        }

        @Override
        public StopExtra[] newArray(int size) {
            return new StopExtra[size];
        }
    };

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * The scheduled time, without the delay.
     */
    public Date getDateTime() {
        // Returns a new Date on each call, so a caller that changes it does not change this
        // object. If dateTime was never set, it gives the epoch start.
        return new Date(dateTime);
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The scheduled time as "HH:mm".
     */
    public String getTimeString() {
        // Formats through DateUtil with the pattern for 24-hour hours and minutes. The delay is
        // not added.
        return DateUtil.format(getDateTime(), "HH:mm");
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        // The delay is stored apart from dateTime and is not applied to any time this class
        // returns.
        this.delay = delay;
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isDepartureStart() {
        return departureStart;
    }

    public void setDepartureStart(boolean departureStart) {
        this.departureStart = departureStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stop, flags);
        dest.writeLong(dateTime);
        dest.writeLong(delay);
        dest.writeByte((byte) (realtime ? 1 : 0));
        dest.writeByte((byte) (departureStart ? 1 : 0));
    }
}
