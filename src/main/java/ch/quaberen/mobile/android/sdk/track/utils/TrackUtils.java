package ch.quaberen.mobile.android.sdk.track.utils;

import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

public class TrackUtils {

    /**
     * Convenience method to check if a local track exists.
     *
     * @return <code>true</code> if a local {@link ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO}
     * exists and has a track id, <code>false</code> otherwise.
     */
    public static boolean hasTrack(TrackRepository trackRepository) {
        // getLocalTrack() is called twice, and both calls must return a track. A stored track
        // whose id is null counts as no track.
        return (trackRepository.getLocalTrack() != null && trackRepository.getLocalTrack().getTrackId() != null);
    }

}
