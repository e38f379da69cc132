/*
 * Stand-in for the old Countly analytics client (ly.count.android.api), which no registry serves
 * (ly.count.android:sdk has another package). Analytics is an outside service: this plain
 * stand-in takes the app's calls and sends nothing.
 */
package ly.count.android.api;

public class Countly {

    private static final Countly INSTANCE = new Countly();

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
