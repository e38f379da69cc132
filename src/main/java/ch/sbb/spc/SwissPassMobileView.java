package ch.sbb.spc;

/**
 * SwissPassMobileView is an interface for a UI component used by the SwissPassMobileManager
 */
interface SwissPassMobileView {

	/**
	 * Depending on the activate boolean this method will enable/disable a viewPager
	 *
	 * @param activate whether to activate or deactivate the viewPager
	 */
	void activateViewPager(boolean activate);

}
