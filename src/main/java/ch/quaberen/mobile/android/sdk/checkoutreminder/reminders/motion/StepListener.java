package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion;

/**
 * Receives one call per detected step, with its time as timeNs.
 */
public interface StepListener {
    void onStep(long timeNs);
}
