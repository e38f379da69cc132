package ch.quaberen.mobile.android.sdk.track.model;

/**
 * Simple class to pack TrackState response
 */
public class TrackStateResponse {

    /**
     * Package-private field; defaults to false when unset.
     */
    boolean checkedOut;

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public void setCheckedOut(boolean checkedOut) {
        this.checkedOut = checkedOut;
    }
}
