package ch.datatrans.payment.android;

/**
 * Told whether Samsung Pay can be used on this device.
 */
public interface SamsungPayAvailabilityListener {

    void onSamsungPayAvailable();

    void onSamsungPayUnavailable(int reason);
}
