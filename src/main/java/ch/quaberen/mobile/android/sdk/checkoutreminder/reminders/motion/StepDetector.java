package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Detects steps in accelerometer readings. A step is counted when the magnitude of the
 * acceleration rises above STEP_THRESHOLD after it has fallen below RESET_THRESHOLD, so one
 * swing of the body gives one step. Each step is reported with the sensor time in milliseconds,
 * the unit MotionService's shake filter compares.
 */
public class StepDetector implements SensorEventListener {

    /**
     * Magnitudes in m/s². Resting on a table gives about SensorManager.GRAVITY_EARTH (9.81).
     */
    static final float STEP_THRESHOLD = SensorManager.GRAVITY_EARTH + 2.0f;
    static final float RESET_THRESHOLD = SensorManager.GRAVITY_EARTH + 0.5f;

    private final List<StepListener> stepListeners = new ArrayList<>();
    private boolean armed = true;

    public void addStepListener(StepListener listener) {
        stepListeners.add(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);

        if (armed && magnitude > STEP_THRESHOLD) {
            armed = false;
            long timeMs = TimeUnit.NANOSECONDS.toMillis(event.timestamp);
            for (StepListener listener : stepListeners) {
                listener.onStep(timeMs);
            }
        } else if (!armed && magnitude < RESET_THRESHOLD) {
            armed = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
