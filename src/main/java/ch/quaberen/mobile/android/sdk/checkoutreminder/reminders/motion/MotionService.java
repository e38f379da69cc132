/*
 * Detects sustained walking from the accelerometer and, once found, reports it on the injected
 * motionDetectionEvent subject and stops itself. Step times from StepDetector flow through an
 * Observable into overlapping time windows. Each window is evaluated after removing steps that
 * came too close together. The sensor listener and the buffered subscription are created in
 * onCreate and released together in onDestroy.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

public class MotionService extends Service {

    /**
     * Each 30-second window starts 10 seconds after the previous one, so windows overlap and one
     * step can be counted in up to three evaluations.
     */
    public static final int EVALUATION_TIMESPAN_SEK = 30;
    public static final int EVALUATION_RATE_SEK = 10;
    /**
     * A step followed by another within this many milliseconds counts as shaking, and the earlier
     * step of the pair is dropped.
     */
    public static final int MS_BETWEEN_SHAKE_EVENTS = 300;

    /**
     * A window fires only with more than this many filtered steps, so at least 11.
     */
    public static final int MIN_STEPS_TO_FIRE_MOTION = 10;


    public static final String MOTION_DETECTION_EVENT = "MOTION_DETECTION_EVENT";

    @Inject
    @Named(MOTION_DETECTION_EVENT)
    PublishSubject<Object> motionDetectionEvent;


    public static final String TAG = "motion";
    private StepDetector mStepDetector;
    private SensorManager sensorManager;
    private Disposable bufferedSubscription;

    /**
     * Injection happens at construction, so LibraryComponent must already be set up when the
     * system creates the service.
     */
    public MotionService() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    @Override
    public void onCreate() {

        // Must be assigned before the subscription below, because subscribing runs the create
        // block that registers with sensorManager.
        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);

        Logger.d("geofence: started motion detection service");

        Observable<Long> longObservable = createMotionObservable();

        bufferedSubscription = longObservable
                .buffer(EVALUATION_TIMESPAN_SEK, EVALUATION_RATE_SEK, TimeUnit.SECONDS)
                .subscribe((List<Long> l) -> evaluateBufferedEvents(l));


    }

    private Observable<Long> createMotionObservable() {
        // The detector is created and registered only on subscription. Steps arriving after
        // disposal are dropped by the isDisposed check.
        return Observable.create(emitter -> {
            mStepDetector = new StepDetector();
            mStepDetector.addStepListener(s -> {
                if (emitter.isDisposed()) {
                    return;
                }
                emitter.onNext(s);
            });
            sensorManager.registerListener(mStepDetector,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST);

        });
    }

    private void evaluateBufferedEvents(List<Long> buffer) {
        Logger.d("got Event from StepDetector (unfiltered)");

        List<Long> filteredEvents = filterOutShakeEvents(buffer);
        if (filteredEvents == null) return;
        if ((filteredEvents.size() > MIN_STEPS_TO_FIRE_MOTION)) {
            // stopSelf leads to onDestroy, which disposes the buffer and unregisters the sensor.
            // The event below is still emitted after this call.
            stopSelf();
            Logger.d("Geofence: detected active motion");
            motionDetectionEvent.onNext(new Object());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate again and restarts detection.
        return START_STICKY;
    }

    /**
     * Marks each step followed by another within 300 ms, removes those values from the list in
     * place, and returns the same list. Example: [1000, 1200, 2000] marks 1000 (200 ms gap) and
     * keeps 1200 (800 ms gap). The last step is only ever compared as a follower, so the result is
     * [1200, 2000]. Empty or single-step buffers pass through unchanged.
     */
    private List<Long> filterOutShakeEvents(List<Long> buffer) {
        List<Long> shakeEvents = new ArrayList<Long>();
        for (int i = 0; i < buffer.size() - 1; i++) {
            long firstValue = buffer.get(i);
            long nextValue = buffer.get(i + 1);
            if (nextValue - firstValue < MS_BETWEEN_SHAKE_EVENTS) shakeEvents.add(firstValue);
        }
        buffer.removeAll(shakeEvents);

        Logger.d("geofence: step events in last buffer:  " + buffer.size() + ", false shakes: " + shakeEvents.size());
        return buffer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("geofence: destroyed motion detection service");
        if (bufferedSubscription != null) {
            bufferedSubscription.dispose();
            sensorManager.unregisterListener(mStepDetector);
        }

    }
}
