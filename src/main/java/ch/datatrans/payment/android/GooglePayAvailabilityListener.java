package ch.datatrans.payment.android;

/**
 * Told whether Google Pay can be used on this device.
 */
public interface GooglePayAvailabilityListener {

    void onGooglePayAvailable(boolean available);
}
