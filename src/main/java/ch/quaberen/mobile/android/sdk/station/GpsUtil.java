package ch.quaberen.mobile.android.sdk.station;

/**
 * @hide
 */
public class GpsUtil {

    /**
     * Flat-plane approximation, suited to short distances; null arguments throw on unboxing.
     * Example: at mean latitude 47, one degree of longitude is 94 * -1.415 / 2 + 142.327 ≈ 75.8
     * km.
     */
    public static int getDistanceInMeters(Double lat1, Double lng1, Double lat2, Double lng2) {

        // lng is longitude
        // lat is latitude

        // 1 lat in meters
        double latitude_to_meters = 111200.0; // no conversion based on a location

        // 1 lng in kilometers
        // needs conversion based on the location => the formula is based on the mean
        // latitude
        double longitude_to_kilometers = (lat1 + lat2) * -1.415 / 2.0 + 142.327;

        double deltaLatitude_meters = Math.abs(lat1 - lat2) * latitude_to_meters;
        double deltaLongitude_meters = longitude_to_kilometers * Math.abs(lng1 - lng2) * 1000.0;

        double distance = Math.sqrt(Math.pow(deltaLatitude_meters, 2.0) + Math.pow(deltaLongitude_meters, 2.0));

        // Truncates toward zero, so 99.9 m becomes 99.
        return (int) distance;
    }
}
