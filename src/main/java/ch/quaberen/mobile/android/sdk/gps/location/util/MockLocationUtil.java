package ch.quaberen.mobile.android.sdk.gps.location.util;

import android.location.Location;
import android.os.Bundle;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MockLocationRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

/**
 * Decides whether a location is mocked. The last mock location is kept in the repository, so
 * detection carries over to new instances.
 */
public class MockLocationUtil {
    
    /**
     * 5 non mock locations in a row are needed before a location is no longer detected as mocked.
     */
    private static final int MIN_NUMBER_OF_NON_MOCK_LOCATIONS = 5;
    
    /**
     * The last mock location is valid for 30 minutes. After that, a mock location is detected as 'expired'.
     */
    private static final int MAX_AGE_OF_MOCK_LOCATION_IN_MINUTES = 30;
    
    /**
     * If the last mock location has a distance of at least 1000m to the new location, the mock detection is released.
     */
    private static final int DIFFERENCE_IN_DISTANCE_TO_RELEASE_MOCK_DETECTION = 1000;
    
    private static final String LOG_TAG = "MOCK_LOCATION_DETECTION";
    
    private static final boolean ENABLE_LOGS = false;
    
    @Inject
    MockLocationRepository mockLocationRepository;
    
    private Location lastMockLocation;
    /**
     * Starts at the threshold, so a fresh instance accepts an unflagged location at once unless a
     * stored mock location is near and not expired.
     */
    private int numberOfNonMockLocations = MIN_NUMBER_OF_NON_MOCK_LOCATIONS;
    
    
    /**
     * The SDK component must exist before this is constructed; there is no null check here.
     */
    public MockLocationUtil() {
        LibraryComponent component = LibraryComponent.Holder.getLibraryComponent();
        component.inject(this);
    }
    
    
    /**
     * Returns true for a flagged location. An unflagged one also counts as mocked until five
     * unflagged locations arrive in a row and the last mock location is either at least 1000 m
     * away or older than 30 minutes. Releasing clears the stored mock location.
     */
    public boolean isMockLocation(Location location) {
        
        boolean extrasContainsMokenLocationInformation = false;
        boolean isMockLocation = true;
        
        Bundle extras = location.getExtras();
        if (extras != null) {
            extrasContainsMokenLocationInformation = extras.getBoolean("mockLocation", false);
        }

        // Reloaded on every call, so a mock location saved by another instance or before a restart
        // still counts.
        lastMockLocation = mockLocationRepository.getLastMockLocation();
        float distanceToLastMockLocation = getDistanceToLastMockLocation(location);
        
        /* If a location is provided by a real GPS receiver, the extras MUST NOT contain any information about 
         * mocked location. Or if the isFromMockProvider() method returns false, we have a non mock location... */
        if (extrasContainsMokenLocationInformation || location.isFromMockProvider()) {
            // Any flagged location resets the streak. The counter is capped at
            // MIN_NUMBER_OF_NON_MOCK_LOCATIONS, so it stays between 0 and 5.
            numberOfNonMockLocations = 0;
            lastMockLocation = location;
            mockLocationRepository.saveLastMockLocation(lastMockLocation);
        } else {
            if (numberOfNonMockLocations < MIN_NUMBER_OF_NON_MOCK_LOCATIONS) {
                numberOfNonMockLocations++;
            }
        }
        
        /* If a location is NOT flagged as mocked */
        if (!extrasContainsMokenLocationInformation && !location.isFromMockProvider()) {
            /* And if we have received MIN_NUMBER_OF_NON_MOCK_LOCATIONS non-mocked locations we assume that its not a mocked location */
            if (numberOfNonMockLocations >= MIN_NUMBER_OF_NON_MOCK_LOCATIONS) {
                /* But if the distance to the last mock location is smaller than 1000 m and it has not expired, we assume that its a "jumping" Mockgps location (not recognized as mockgps location) */
                if (distanceToLastMockLocation < DIFFERENCE_IN_DISTANCE_TO_RELEASE_MOCK_DETECTION) {
                    if (isLastMockLocationExpired(lastMockLocation)) {
                        isMockLocation = false;
                    } else {
                        isMockLocation = true;
                    }
                } else {
                    isMockLocation = false;
                }
            } else {
                isMockLocation = true;
            }
        }
        // Only a released location clears the stored mock location. A flagged location leaves
        // isMockLocation at its initial true.
        if (!isMockLocation) {
            clearLastMockLocation();
        }
        
        return isMockLocation;
    }
    
    private boolean isLastMockLocationExpired(Location lastMockLocation) {
        
        // No stored mock location counts as expired.
        if (lastMockLocation == null) {
            return true;
        }
        
        boolean isExpired = false;
        
        long now = System.currentTimeMillis();
        
        long time = lastMockLocation.getTime();
        
        // 30 * 60 * 1000 = 1,800,000 ms, well within int range.
        int maxAge = MAX_AGE_OF_MOCK_LOCATION_IN_MINUTES * 60 * 1000;
        long expires = now - maxAge;
        
        if (time < expires) {
            isExpired = true;
        }
        
        return isExpired;
    }
    
    /**
     * Gets the age of an location in minutes, or -1 if there is no location.
     */
    private int getAgeOfLocationInMinutes(Location location) {
        
        if (location == null) {
            return -1;
        }
        
        long now = System.currentTimeMillis();
        long time = location.getTime();
        
        return (int) (now - time) / 1000 / 60;
    }
    
    /**
     * Get the distance from last mock location to the current passed location.
     * 
     * @param location
     *            a location to calculate the distance
     */
    private float getDistanceToLastMockLocation(Location location) {
        
        // Float.MAX_VALUE makes the 1000 m release check pass when no mock location is stored.
        if (lastMockLocation == null) {
            return Float.MAX_VALUE;
        }
        return location.distanceTo(lastMockLocation);
    }
    
    private void clearLastMockLocation() {
        
        lastMockLocation = null;
        mockLocationRepository.saveLastMockLocation(null);
    }
}
