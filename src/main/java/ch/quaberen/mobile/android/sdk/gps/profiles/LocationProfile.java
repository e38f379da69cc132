package ch.quaberen.mobile.android.sdk.gps.profiles;

/**
 * Units differ between methods: interval and max age are in milliseconds, search time in seconds,
 * accuracy in meters.
 */
public interface LocationProfile {

	String getActionName();

	/**
	 * Get the update interval in millisecond.
	 */
	int getUpdateInterval();

	/**
	 * Get accuracy in meter.
	 */
	double getMaxAccuracy();

	/**
	 * Get max age of cached updates in msec.
	 * 
	 * @return max age
	 */
	int getMaxAge();

	/**
	 * Get search time of gps locations updates in seconds.
	 */
	int getMaxSearchTime();

}
