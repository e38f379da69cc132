/*
 * Schedules a periodic WorkManager job that runs SwissPassMobileUpdater once every 24 hours while
 * a network connection is present. The settings travel to the worker as Gson JSON next to a force
 * flag, and a unique work name keeps at most one such job queued. stop cancels it by tag.
 */
package ch.sbb.spc;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwissPassMobileUpdateDailyJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileUpdateDailyJob.class);

    private static final String SWISSPASS_DAILY_JOB = "swisspass_daily_job";

    public static void start(SwissPassMobileSettings settings, boolean activeRefresh) {
        LOGGER.info("start daily update");
        // Gson writes the settings' fields, including the environment as its enum name, so the
        // worker can rebuild them from "settings_json".
        String settingsJson = new Gson().toJson(settings);


        final Data input = new Data.Builder()
                .putBoolean("force_update", activeRefresh)
                .putString("settings_json", settingsJson)
                .build();

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 24 hours is the repeat interval; each run also waits for the CONNECTED constraint.
        final PeriodicWorkRequest spcUpdateDailyJob =
                new PeriodicWorkRequest.Builder(SwissPassMobileUpdater.class, 24, TimeUnit.HOURS)
                        .setInputData(input)
                        .setConstraints(constraints)
                        .addTag(SWISSPASS_DAILY_JOB)
                        .build();

        // With KEEP, calling start while the job is already queued leaves the old request in
        // place, so new settings or a new force flag take effect only after stop and a fresh
        // start.
        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork(SWISSPASS_DAILY_JOB, ExistingPeriodicWorkPolicy.KEEP, spcUpdateDailyJob);
    }

    public static void stop() {
        LOGGER.info("stop daily update");
        // The tag and the unique work name are the same string, so this cancels the job queued by
        // start.
        WorkManager.getInstance().cancelAllWorkByTag(SWISSPASS_DAILY_JOB);
    }


}
