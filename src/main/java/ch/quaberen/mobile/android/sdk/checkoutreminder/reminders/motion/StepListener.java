package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion;

/**
 * Receives one call per detected step, with its time as timeMs.
 */
public interface StepListener {
    void onStep(long timeMs);
}
