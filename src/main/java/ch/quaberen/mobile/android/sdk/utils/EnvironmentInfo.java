/*
 * Reports two device facts taken from platform services through the given Context. The battery
 * charge is a fraction string that is re-read at most once per BATTERY_CHECK_DELAY. The SIM
 * operator name is read once and kept for the life of the instance.
 */
package ch.quaberen.mobile.android.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

public class EnvironmentInfo {

    /**
     * Cache lifetime of the battery value in milliseconds; 60_000 means a second call within one
     * minute returns the stored string without asking the system again.
     */
    public static final int BATTERY_CHECK_DELAY = 60_000;

    private final Context context;

    private String lastBatteryLevel = null;
    private Long lastBatteryRequestTime = null;

    private String carrier = null;

    public EnvironmentInfo(Context context) {
        this.context = context;
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver and divides level by
     * scale, so level 45 of scale 100 yields "0.45". Being synchronized keeps the stored value and
     * its timestamp updated together.
     */
    public synchronized String getBatteryLevel() {
        if (lastBatteryRequestTime == null || lastBatteryLevel == null
                || System.currentTimeMillis() - lastBatteryRequestTime > BATTERY_CHECK_DELAY) {

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, filter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            lastBatteryLevel = String.valueOf(((float) level / (float) scale));
            lastBatteryRequestTime = System.currentTimeMillis();
        }
        return lastBatteryLevel;
    }

    public String getCarrier() {
        // Once any value is stored, real or "unknown", the telephony service is not asked again.
        if (carrier == null) {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String operatorName = manager.getSimOperatorName();
            // Fall back to "unknown" if no operator name is available.
            if (operatorName != null && operatorName.length() > 0) {
                carrier = operatorName;
            } else {
                carrier = "unknown";
            }
        }
        return carrier;
    }

}
