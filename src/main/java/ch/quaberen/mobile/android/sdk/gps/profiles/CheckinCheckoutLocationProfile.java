package ch.quaberen.mobile.android.sdk.gps.profiles;

/**
 * Location profile used for check-in and check-out.
 * 
 */
public class CheckinCheckoutLocationProfile  implements LocationProfile {
	public static final String ACTION_NAME = "CheckinCheckoutLocationProfile";
	  
	  @Override
	  public String getActionName() {
		 return ACTION_NAME;
	  }
	  

	  /**
	   * Get the update interval in milliseconds.
	   */
	  @Override
	  public int getUpdateInterval() {
	    // 1,000 ms, one update per second, sixty times the background rate.
	    return 1 * 1000;
	  }
	
	  /**
	   * Get accuracy in meter.
	   */
	  @Override
	  public double getMaxAccuracy() {
	    return 1500;
	  }
	
	  /**
	   * Get max age of cached updates in msec.
	   * 
	   * @return max age
	   */
	  @Override
	  public int getMaxAge() {
	    // 15 * 1000 = 15,000 ms, a quarter of the background profile's max age.
	    return 15 * 1000;
	  }
	
	  /**
	   * Get search time of gps locations updates in seconds.
	   */
	  @Override
	  public int getMaxSearchTime() {
	    // Seconds, not milliseconds.
	    return 5;
	  }

}
