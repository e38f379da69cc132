package ch.glue.fagime.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the app as a whole becomes visible or invisible (some activity started
 * or none) and when it comes to the foreground or goes to the background (some activity resumed
 * or none). It counts the activities through the callbacks it gets as the application's
 * ActivityLifecycleCallbacks (registered by MyApplication).
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = LifecycleTracker.class.getSimpleName();

    /**
     * Between one activity's pause and the next one's resume no other activity is resumed; the
     * background is only reported when none is resumed after this delay.
     */
    private static final long BACKGROUND_DELAY = 500;

    public interface LifecycleListener {
        void onAppVisible();

        void onAppInvisible();

        void onAppInForeground();

        void onAppInBackground();
    }

    private static final List<LifecycleListener> listeners = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startedActivities;
    private int resumedActivities;
    private boolean inForeground;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (resumedActivities == 0 && inForeground) {
                inForeground = false;
                Logger.d(TAG, "App in background");
                for (LifecycleListener listener : copyOfListeners()) {
                    listener.onAppInBackground();
                }
            }
        }
    };

    public static synchronized void registerLifeCycleListener(LifecycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregisterLifeCycleListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    private static synchronized List<LifecycleListener> copyOfListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedActivities == 1) {
            Logger.d(TAG, "App visible");
            for (LifecycleListener listener : copyOfListeners()) {
                listener.onAppVisible();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
        handler.removeCallbacks(backgroundCheck);
        if (!inForeground) {
            inForeground = true;
            Logger.d(TAG, "App in foreground");
            for (LifecycleListener listener : copyOfListeners()) {
                listener.onAppInForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities = Math.max(resumedActivities - 1, 0);
        if (resumedActivities == 0) {
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(startedActivities - 1, 0);
        if (startedActivities == 0) {
            Logger.d(TAG, "App invisible");
            for (LifecycleListener listener : copyOfListeners()) {
                listener.onAppInvisible();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
