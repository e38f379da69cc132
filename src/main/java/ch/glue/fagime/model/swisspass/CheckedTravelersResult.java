/*
 * Pairs the list of travelers marked as checked with a summary string. It is Serializable through
 * both fields. The count and first-traveler accessors both read the one stored list, so they
 * always agree with getCheckedTravelers.
 */
package ch.glue.fagime.model.swisspass;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

public class CheckedTravelersResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Traveler> mCheckedTravelers;
    private String mSummaryString;

    /**
     * Stores the given list reference itself, not a copy, so later changes made by the caller show
     * through every getter.
     */
    public CheckedTravelersResult(@NonNull List<Traveler> mCheckedTravelers, @NonNull String mSummaryString) {
        this.mCheckedTravelers = mCheckedTravelers;
        this.mSummaryString = mSummaryString;
    }

    public int getCheckedCount() {
        return mCheckedTravelers.size();
    }

    @Nullable
    public Traveler getFirstCheckedTraveler() {
        // An empty list yields null instead of throwing IndexOutOfBoundsException.
        return mCheckedTravelers.isEmpty() ? null : mCheckedTravelers.get(0);
    }

    @NonNull
    public List<Traveler> getCheckedTravelers() {
        return mCheckedTravelers;
    }

    @NonNull
    public String getSummaryString() {
        return mSummaryString;
    }

    @NonNull
    @Override
    public String toString() {
        return "CheckedTravelersResult{" +
                "checkedTravelers=" + (mCheckedTravelers == null ? "null" : mCheckedTravelers) +
                ", summaryString=" + (mSummaryString == null ? "null" : "\"" + mSummaryString + "\"") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CheckedTravelersResult that = (CheckedTravelersResult) o;

        // The lists are equal when they hold equal travelers in the same order, and Traveler
        // equality compares only the id.
        if (mCheckedTravelers != null ? !mCheckedTravelers.equals(that.mCheckedTravelers) : that.mCheckedTravelers != null)
            return false;
        return mSummaryString != null ? mSummaryString.equals(that.mSummaryString) : that.mSummaryString == null;

    }

    @Override
    public int hashCode() {
        // Uses only the list. This stays consistent with equals, because two equal results always
        // have equal lists.
        return mCheckedTravelers != null ? mCheckedTravelers.hashCode() : 0;
    }
}
