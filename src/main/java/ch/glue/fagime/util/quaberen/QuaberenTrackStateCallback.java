/*
 * Current track listener distinguishing a possibly null track, not registered, not checked in, and
 * error outcomes.
 */
package ch.glue.fagime.util.quaberen;

import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.track.model.Track;

public interface QuaberenTrackStateCallback {

    void onCurrentTrackSuccess(@Nullable Track currentTrack);

    void onCurrentTrackNotRegistered();
    void onCurrentTrackNotCheckedIn();

    void onCurrentTrackError(Throwable error);
}
