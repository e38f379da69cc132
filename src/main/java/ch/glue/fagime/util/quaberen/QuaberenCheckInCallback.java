/*
 * Check-in listener with three outcomes: success with a possibly null track, ignored, or error.
 */
package ch.glue.fagime.util.quaberen;

import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.track.model.Track;

public interface QuaberenCheckInCallback {

    void onCheckInSuccess(@Nullable Track checkedInTrack);
    void onCheckInIgnored();

    void onCheckInError(Throwable error);
}
