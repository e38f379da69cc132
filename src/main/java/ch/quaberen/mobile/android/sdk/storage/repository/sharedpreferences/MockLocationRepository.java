/*
 * Stores one android Location through GenericRepository. The getter treats a Location whose time
 * is 0 as nothing stored and returns null instead.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import android.location.Location;

import ch.quaberen.mobile.android.sdk.storage.repository.base.GenericRepository;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class MockLocationRepository extends GenericRepository<Location> {

    @Override
    protected Type getTypeToken() {
        return new TypeToken<Location>() {}.getType();
    }

    public synchronized Location getLastMockLocation() {
        Location location = super.readData();
        // For example, a saved Location that still has time 0 reads back as null, whatever its
        // coordinates are.
        if (isLocationEmpty(location))  {
            return null;
        }
        return location;
    }

    public synchronized void saveLastMockLocation( Location location) {
        super.save(location);
    }

    private boolean isLocationEmpty(Location location) {
        // The check dereferences the location, so a null from readData would throw here.
        return location.getTime() == 0;
    }

    @Override
    protected String getPreferenceKey() {
        return "MockLocationRepository";
    }

    @Override
    public String getTag() {
        return "MockLocationRepository";
    }
}
