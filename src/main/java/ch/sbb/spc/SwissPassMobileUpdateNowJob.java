/*
 * Queues a single run of SwissPassMobileUpdater that starts once a network connection is present,
 * passing the settings as Gson JSON and a force flag. stop cancels every pending run under this
 * tag.
 */
package ch.sbb.spc;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwissPassMobileUpdateNowJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileUpdateNowJob.class);

    private static final String SWISSPASS_UPDATE_NOW_JOB = "swisspass_update_now_job";

    public static void start(SwissPassMobileSettings settings, boolean activeRefresh) {
        LOGGER.info("start update now");
        // The worker reads these values back under the same keys as the daily job, "force_update"
        // and "settings_json".
        String settingsJson = new Gson().toJson(settings);


        final Data input = new Data.Builder()
                .putBoolean("force_update", activeRefresh)
                .putString("settings_json", settingsJson)
                .build();

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final WorkRequest spcUpdateNowJob =
                new OneTimeWorkRequest.Builder(SwissPassMobileUpdater.class)
                        .setInputData(input)
                        .setConstraints(constraints)
                        .addTag(SWISSPASS_UPDATE_NOW_JOB)
                        .build();

        // Plain enqueue is not unique, so each start adds another run; one stop cancels all of
        // them because they share the tag.
        WorkManager.getInstance().enqueue(spcUpdateNowJob);
    }

    public static void stop() {
        LOGGER.info("stop update now");
        WorkManager.getInstance().cancelAllWorkByTag(SWISSPASS_UPDATE_NOW_JOB);
    }


}
