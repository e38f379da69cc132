/*
 * Journey search from one QLocation to another, with a mode (MODE_AB or MODE_AN) and a date-time.
 * Java serialization stores only from and to: mode and dateTime are transient, and readObject
 * resets them to MODE_AB and the current time. The parcel form carries all four, with -1 standing
 * for a missing date. Equality and hash use only from and to, and those compare by key. As a
 * favorite, its display name shows both descriptions on two lines.
 */
package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import ch.glue.fagime.R;
import ch.glue.fagime.util.DateUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class Query implements Serializable, IFavorite, Parcelable {

    private static final long serialVersionUID = 0L;

    public static final int MODE_AB = 1;
    public static final int MODE_AN = 2;

    private QLocation from;
    private QLocation to;

    private transient int mode;
    private transient Date dateTime;

    public Query() {
        this.mode = MODE_AB;
        this.dateTime = new Date();
    }

    /**
     * A -1 time, written when dateTime was null, is restored as the current time rather than as
     * null.
     */
    protected Query(Parcel in) {
        from = in.readParcelable(QLocation.class.getClassLoader());
        to = in.readParcelable(QLocation.class.getClassLoader());
        mode = in.readInt();
        long timeInMillis = in.readLong();
        dateTime = timeInMillis == -1 ? new Date() : new Date(timeInMillis);
    }

    /**
     * The favorite description is the destination's name, or "" when no destination is set.
     */
    @Override
    public String getDescription() {
        return getToName();
    }

    /**
     * Copies references only. The Date and the locations become shared with the other query, so
     * mutating one affects both.
     */
    public void set(Query query) {
        this.from = query.from;
        this.to = query.to;
        this.mode = query.mode;
        this.dateTime = query.dateTime;
    }

    /**
     * True only when exactly one end is set and that end is a Station. With both ends set, or
     * neither, it returns false.
     */
    public boolean isDepartureMode() {
        if (isFromSet() && !isToSet()) {
            return from instanceof Station;
        } else if (isToSet() && !isFromSet()) {
            return to instanceof Station;
        } else
            return false;
    }

    public boolean canFromBeSearched() {
        return isFromSet() && from instanceof Station;
    }

    /**
     * Prefers from over to, and returns null when neither end is a Station.
     */
    public Station getAStation() {
        return from instanceof Station ? (Station) from : to instanceof Station ? (Station) to : null;
    }

    /**
     * Compares by reference, not equals, so a different object with the same key does not match.
     */
    public boolean contains(QLocation qLocation) {
        return from == qLocation || to == qLocation;
    }

    public boolean areFromAndToSet() {
        return isFromSet() && isToSet();
    }

    /**
     * Both ends must be set and both must carry a non-null key.
     */
    public boolean isKeysSet() {
        return areFromAndToSet() && from.getKey() != null && to.getKey() != null;
    }

    /**
     * Formats dateTime with the pattern yyyyMMddHHmm through DateUtil.
     */
    public String getDate() {
        return DateUtil.format(dateTime, "yyyyMMddHHmm");
    }

    public QLocation getFrom() {
        return from;
    }

    public void setFrom(QLocation from) {
        this.from = from;
    }

    public boolean isFromSet() {
        return from != null;
    }

    public String getFromName() {
        return from != null ? from.getName() : "";
    }

    public boolean isToSet() {
        return to != null;
    }

    public QLocation getTo() {
        return to;
    }

    public void setTo(QLocation to) {
        this.to = to;
    }

    public String getToName() {
        return to != null ? to.getName() : "";
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public CharSequence getName(Context context) {
        // Builds "<from> <label>" and then "<to>" on a new line. The grey span is set on the label
        // before any insertion. Because the span is EXCLUSIVE_EXCLUSIVE, it does not grow over the
        // from text inserted at its start or the text appended at its end. Both ends must be set,
        // or dereferencing them throws.
        SpannableStringBuilder spannable = new SpannableStringBuilder(context.getString(R.string.connection_nach));
        int c = context.getResources().getColor(R.color.fg_grey_text);
        spannable.setSpan(new ForegroundColorSpan(c), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.insert(0, " ").insert(0, from.getDescription()).append("\n").append(to.getDescription());
        return spannable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Query))
            return false;

        Query query = (Query) o;

        if (this.from != null ? !this.from.equals(query.from) : query.from != null)
            return false;

        return !(this.to != null ? !this.to.equals(query.to) : query.to != null);

    }

    @Override
    public int hashCode() {
        // Combines the two key-based hashes as 31 * from + to, which stays consistent with equals.
        return (this.from != null ? this.from.hashCode() : 0) * 31 + (this.to != null ? this.to.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(from, 0);
        dest.writeParcelable(to, 0);
        dest.writeInt(mode);
        // Writes -1 for a null date, which the parcel constructor turns back into the current
        // time.
        dest.writeLong(dateTime != null ? dateTime.getTime() : -1);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_verbindung_l;
    }

    public static final Creator<Query> CREATOR = new Creator<Query>() {
        @Override
        public Query createFromParcel(Parcel in) {
            return new Query(in);
        }

        @Override
        public Query[] newArray(int size) {
            return new Query[size];
        }
    };

    /**
     * defaultReadObject restores only from and to. Without these assignments, mode would be 0 and
     * dateTime null.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        mode = MODE_AB;
        dateTime = new Date();
    }

    @Override
    public String toString() {
        return "Query{" +
                "from=" + from +
                ", to=" + to +
                ", mode=" + mode +
                ", dateTime=" + dateTime +
                '}';
    }
}
