/*
 * Base class for fused-location callbacks that gives subclasses a shared permission check and a
 * Location-to-TrackingPoint conversion. checkPermission reads ACCESS_FINE_LOCATION on API 23 and
 * above and reports the result through the abstract checkPermissionEvent hook. Below API 23
 * permission counts as granted and the hook is not called. Conversion copies fix data from the
 * Location and adds battery level and carrier from EnvironmentInfo.
 */
package ch.quaberen.mobile.android.sdk.gps.location.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Date;

public abstract class AbstractLocationProvider extends LocationCallback {

    protected final Context context;
    protected final EnvironmentInfo environmentInfo;
    protected final MockLocationUtil mockLocationUtil;


    public AbstractLocationProvider(Context context, EnvironmentInfo environmentInfo, MockLocationUtil mockLocationUtil) {
        this.context = context;
        this.environmentInfo = environmentInfo;
        this.mockLocationUtil = mockLocationUtil;
    }


    protected boolean checkPermission() {
        boolean hasPermissionState = true;

        // Runtime permissions only exist from API 23, so older devices keep the initial true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have ACCESS_FINE_LOCATION
            hasPermissionState = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            checkPermissionEvent(hasPermissionState);
        }

        return hasPermissionState;
    }

    protected abstract void checkPermissionEvent(boolean hasPermissionState);


    protected TrackingPoint convertLocationToTrackingPoint(Location location) {
        if (location == null) {
            return null;
        }
        TrackingPoint trackingPoint = new TrackingPoint();
        trackingPoint.setTime(location.getTime());
        // Timestamp is the device time at conversion, while time and gpsFixTimestamp hold the fix
        // time from the Location, so the two can differ by the delivery delay.
        trackingPoint.setTimestamp(new Date());
        trackingPoint.setAccuracy((double) location.getAccuracy());

        // A Location without a speed gives a null speed rather than 0.
        trackingPoint.setSpeed(!location.hasSpeed() ? null : location.getSpeed());
        trackingPoint.setBatteryLevel(environmentInfo.getBatteryLevel());
        trackingPoint.setAlt(location.getAltitude());

        trackingPoint.setConnectionType(location.getProvider());
        trackingPoint.setGpsFixTimestamp(new Date(location.getTime()));
        trackingPoint.setLat(location.getLatitude());
        trackingPoint.setLng(location.getLongitude());
        trackingPoint.setCarrier(environmentInfo.getCarrier());
        final boolean isMockLocation = mockLocationUtil.isMockLocation(location);
        // This later write decides the final connectionType, "mockProvider" for a mock location,
        // otherwise the provider name set earlier.
        trackingPoint.setConnectionType(isMockLocation ? "mockProvider" : location.getProvider());
        trackingPoint.setFromMockProvider(isMockLocation);
        return trackingPoint;
    }


    protected TrackingPoint convertLocationToTrackingPoint(LocationResult locationResult) {
        if (locationResult == null) {
            return null;
        }
        // Only the newest location of a batched result is converted; earlier ones in the same
        // result are dropped.
        Location lastLocation = locationResult.getLastLocation();
        return convertLocationToTrackingPoint(lastLocation);
    }
}
