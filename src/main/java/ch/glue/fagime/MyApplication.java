package ch.glue.fagime;

import android.app.Application;

import ch.glue.fagime.util.LifecycleTracker;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.sbb.spc.Environment;

/**
 * The app's Application, named in the manifest.
 */
public class MyApplication extends Application {

    /** The app's client id and provider at the SwissPass sign-in service. */
    private static final String SWISSPASS_CLIENT_ID = "fagime";
    private static final String SWISSPASS_PROVIDER = "fagime";
    /** Where the sign-in service sends the browser back (the intent filter of OAuthActivity). */
    private static final String SWISSPASS_REDIRECT_URI = "ch.glue.fagime://swisspass";

    @Override
    public void onCreate() {
        super.onCreate();
        // the SwissPass SDK, before any screen asks SwissPassHelper
        SwissPassHelper.initialize(this, SWISSPASS_CLIENT_ID, SWISSPASS_PROVIDER, SWISSPASS_REDIRECT_URI, Environment.PRODUCTION);
        // counts the app's activities for LifecycleTracker's listeners
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }
}
