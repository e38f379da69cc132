package ch.quaberen.mobile.android.sdk.gps.profiles;

/**
 * Location profile for background location updates.
 * 
 */
public class BackgroundLocationProfile implements LocationProfile {
	  public static final String ACTION_NAME = "BackgroundLocationProfile";
	  
	  @Override
	  public String getActionName() {
		 return ACTION_NAME;
	  }
	
	  /**
	   * Get the update interval in milliseconds.
	   */
	  @Override
	  public int getUpdateInterval() {
	    // 60 * 1000 = 60,000 ms, one update per minute.
	    return 60 * 1000;
	  }
	
	  /**
	   * Get accuracy in meter.
	   */
	  @Override
	  public double getMaxAccuracy() {
	    return 2000;
	  }
	
	  /**
	   * Get max age of cached updates in msec.
	   * 
	   * @return max age
	   */
	  @Override
	  public int getMaxAge() {
	    // Cached fixes up to one minute old are allowed, matching the update interval.
	    return 60 * 1000;
	  }
	
	  /**
	   * Get search time of gps locations updates in seconds.
	   */
	  @Override
	  public int getMaxSearchTime() {
	    // Seconds, unlike the millisecond interval and max age.
	    return 15;
	  }

}
