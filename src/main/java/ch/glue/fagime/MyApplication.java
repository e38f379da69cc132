package ch.glue.fagime;

import android.app.Application;

import ch.glue.fagime.util.LifecycleTracker;

/**
 * The app's Application, named in the manifest.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // counts the app's activities for LifecycleTracker's listeners
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }
}
