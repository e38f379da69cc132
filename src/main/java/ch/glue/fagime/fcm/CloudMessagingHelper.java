/*
 * Keeps a local record of route topic subscriptions in shared preferences, builds topic names from
 * route ids, and moves users off an older push setup. The subscribe, unsubscribe and isSubscribed
 * methods only read or rewrite the string set stored under subscribed_topics and never contact a
 * server. registerInstallationAndMigrateTopicsAsync configures the CloudMessaging singleton and
 * registers the installation; only after that succeeds does it translate the legacy topic string
 * through ROUTE_NAME_MAP, send the result to the server and record accepted topics locally.
 * unregisterLegacyGcmInstallation separately posts the old registration id on a background task
 * and clears the old preference entries once the post completes without throwing.
 */
package ch.glue.fagime.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.TrafficInfoRoute;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessagingHelper {

    private static final String TAG = "CloudMessagingHelper";

    /**
     * Preference key for the current topics, stored as a string set whose elements look like
     * "route_<suffix>".
     */
    private static final String KEY_SUBSCRIBED_TOPICS = "subscribed_topics";
    /**
     * Preference key of the older format: one string of topic names joined by ';', read and
     * removed only by migrateLegacyGcmTopics.
     */
    private static final String KEY_LEGACY_SUBSCRIBED_TOPICS = "pushTags";

    /**
     * Maps a legacy line name (group 1 of the migration pattern) to the part of the new topic name
     * after "route_". It is filled by the static block at the end of the class, which runs after
     * this initializer because static initializers run in source order; the 140 entries fit the
     * initial capacity without a resize at the default load factor.
     */
    private static final Map<String, String> ROUTE_NAME_MAP = new HashMap<>(140);

    /**
     * True only if a stored set exists and contains the topic name built from this route; with no
     * stored set the route counts as not subscribed.
     */
    public static boolean isSubscribedToRoute(@NonNull Context context, Route route) {
        Set<String> subscribedTopics = getSubscribedTopics(context);
        return subscribedTopics != null && subscribedTopics.contains(getTopicNameForRoute(route));
    }

    /**
     * Same check for a TrafficInfoRoute, whose topic name is built from getId instead of
     * getRouteId.
     */
    public static boolean isSubscribedToRoute(@NonNull Context context, TrafficInfoRoute route) {
        Set<String> subscribedTopics = getSubscribedTopics(context);
        return subscribedTopics != null && subscribedTopics.contains(getTopicNameForRoute(route));
    }

    /**
     * Records the topic in preferences only; no server request is made here.
     */
    public static void subscribeToRoute(@NonNull Context context, Route route) {
        subscribeToTopic(context, getTopicNameForRoute(route));
    }

    public static void subscribeToRoute(@NonNull Context context, TrafficInfoRoute route) {
        subscribeToTopic(context, getTopicNameForRoute(route));
    }

    /**
     * Removes the topic from the stored set; a route that was never subscribed leaves preferences
     * untouched.
     */
    public static void unsubscribeFromRoute(@NonNull Context context, TrafficInfoRoute route) {
        unsubscribeFromTopic(context, getTopicNameForRoute(route));
    }

    /**
     * Returns a copy because the set returned by SharedPreferences.getStringSet must not be
     * modified, and the callers here add to or remove from the result before writing it back.
     * Returns null, not an empty set, while nothing has been stored yet, so callers must handle
     * null.
     */
    public static Set<String> getSubscribedTopics(@NonNull Context context) {
        Set<String> subscribedTopics = Helper.getPreferences(context).getStringSet(KEY_SUBSCRIBED_TOPICS, null);
        if (subscribedTopics != null) {
            subscribedTopics = new HashSet<>(subscribedTopics);
        }

        return subscribedTopics;
    }

    /**
     * Overwrites the whole stored set in one write; null is stored as an empty set, so a later
     * getSubscribedTopics returns an empty set instead of null.
     */
    public static void setSubscribedTopics(@NonNull Context context, Set<String> subscribedTopics) {
        if (subscribedTopics == null) {
            subscribedTopics = new HashSet<>(0);
        }

        Helper.getPreferences(context)
            .edit()
            .putStringSet(KEY_SUBSCRIBED_TOPICS, subscribedTopics)
            .apply();
    }

    /**
     * Read-modify-write on the copy from getSubscribedTopics; a missing set starts as a new empty
     * one.
     */
    public static void subscribeToTopic(@NonNull Context context, String topic) {
        Set<String> subscribedTopics = getSubscribedTopics(context);
        if (subscribedTopics == null) {
            subscribedTopics = new HashSet<>(1);
        }

        // add returns false for a topic already present, so a duplicate causes no write. apply
        // updates the in-memory preferences at once and writes to disk in the background, which
        // lets the migration loop call this method repeatedly and see each earlier addition.
        if (subscribedTopics.add(topic)) {
            Helper.getPreferences(context)
                .edit()
                .putStringSet(KEY_SUBSCRIBED_TOPICS, subscribedTopics)
                .apply();
        }
    }

    public static void unsubscribeFromTopic(@NonNull Context context, String topic) {
        Set<String> subscribedTopics = getSubscribedTopics(context);
        // Writes only when a stored set exists and actually contained the topic; otherwise nothing
        // changes.
        if (subscribedTopics != null && subscribedTopics.remove(topic)) {
            Helper.getPreferences(context)
                .edit()
                .putStringSet(KEY_SUBSCRIBED_TOPICS, subscribedTopics)
                .apply();
        }
    }

    /**
     * Prefixes "route_" and turns every ':' in the route id into '_', e.g. id "a:b:c" becomes
     * "route_a_b_c"; migrated topics use the same "route_" prefix, so both kinds are found by the
     * same lookups.
     */
    public static String getTopicNameForRoute(@NonNull Route route) {
        return "route_" + route.getRouteId().replace(':', '_');
    }

    /**
     * Same rule, applied to getId of a TrafficInfoRoute.
     */
    public static String getTopicNameForRoute(@NonNull TrafficInfoRoute route) {
        return "route_" + route.getId().replace(':', '_');
    }

    /**
     * Configures the CloudMessaging singleton from string resources and the current user, then
     * starts registration. Migration of legacy topics is chained into the success callback, so it
     * runs only after the installation is registered; a failed registration is only logged.
     */
    public static void registerInstallationAndMigrateTopicsAsync(@NonNull final Context context) {
        CloudMessaging cloudMessaging = CloudMessaging.getInstance(context);

        String applicationId = context.getString(R.string.cloud_messaging_application_id);
        // Each setter is called only for a non-empty value, so an empty resource or alias leaves
        // the client's setting untouched by this method.
        if (!TextUtils.isEmpty(applicationId)) {
            cloudMessaging.setApplicationId(applicationId);
        }

        String baseUrl = context.getString(R.string.cloud_messaging_base_url);
        if (!TextUtils.isEmpty(baseUrl)) {
            cloudMessaging.setBaseUrl(baseUrl);
        }

        String alias = UserHelper.getCurrentUser(context).getRegistrationId();
        if (!TextUtils.isEmpty(alias)) {
            cloudMessaging.setAlias(alias);
        }

        // Milliseconds since boot, used as an id that ties together the start, success and error
        // log lines of this call (printed in hex).
        long callId = SystemClock.elapsedRealtime();

        Logger.d(TAG, "Registering with cloud messaging server (callId = 0x" + Long.toHexString(callId) + ")");
        cloudMessaging.registerInstallationAsync(callId, new AsyncCallback<String>() {
            @Override
            public void onSuccess(long callId, String result) {
                Logger.d(TAG, "Successfully registered with cloud messaging server (callId = 0x" + Long.toHexString(callId) + ", result = " + result + ")");

                // After we have successfully registered with the cloud messaging backend server, we check if there are any
                // old Google Cloud Messaging topics to migrate to the Firebase backend server.
                migrateLegacyGcmTopics(context);
            }

            @Override
            public void onError(long callId, Throwable error) {
                // No retry is scheduled and migration does not run; the legacy topic string stays
                // stored until a later registration succeeds.
                Logger.e(TAG, "Failed to register with cloud messaging server (callId = 0x" + Long.toHexString(callId) + ")", error);
            }
        });
    }

    /**
     * Any non-empty installation id held by the client counts as registered; the id is logged on
     * every call.
     */
    public static boolean isInstallationRegistered(@NonNull Context context) {
        String installationId = CloudMessaging.getInstance(context).getInstallationId();
        Logger.d(TAG, "installationId = " + installationId);
        return !TextUtils.isEmpty(installationId);
    }

    /**
     * Does nothing without a stored legacy registration id. Otherwise the request runs on an
     * AsyncTask, so this method returns before it finishes.
     */
    public static void unregisterLegacyGcmInstallation(@NonNull Context context) {
        Logger.d(TAG, "Unregistering from GCM backend");

        // GcmUnregisterTask removes this key only after its post succeeds, so after a failed
        // attempt the next call starts a new task.
        String gcmRegistrationId = Helper.getPreferences(context).getString("registration_id", null);
        if (!TextUtils.isEmpty(gcmRegistrationId)) {
            Logger.d(TAG, "GCM registration ID found (" + gcmRegistrationId + "), unregistering from GCM");

            new GcmUnregisterTask(context, gcmRegistrationId).execute();
        }
    }

    private static void migrateLegacyGcmTopics(@NonNull final Context context) {
        final SharedPreferences preferences = Helper.getPreferences(context);
        String oldSubscribedTopicsString = preferences.getString(KEY_LEGACY_SUBSCRIBED_TOPICS, null);
        if (oldSubscribedTopicsString == null) {
            Logger.d(TAG, "No GCM topics found, nothing to migrate");
            return;
        }

        Logger.d(TAG, "Migrating GCM topics to FCM");

        // An empty stored string splits into one empty element, which fails the pattern, so it
        // ends in the branch that just removes the legacy entry.
        final String[] oldSubscribedTopics = oldSubscribedTopicsString.split(";");
        final Set<String> topicsToBeSubscribed = new HashSet<>();
        // matches() requires the whole topic to fit, so topics of any other shape are skipped.
        // Group 1 is greedy and captures everything up to the last '_' before one of the seven
        // listed suffixes, e.g. "line_BE S8_Mo" gives "BE S8".
        Pattern pattern = Pattern.compile("line_(.+)_(Mo|Di|Mi|Do|Fr|Sa|So)");
        for (String topic : oldSubscribedTopics) {
            Matcher matcher = pattern.matcher(topic);
            if (matcher.matches()) {
                String oldRouteName = matcher.group(1);
                // Line names without a map entry are dropped and are not carried over when the
                // legacy key is removed later.
                String newRouteName = ROUTE_NAME_MAP.get(oldRouteName);
                if (newRouteName != null) {
                    topicsToBeSubscribed.add("route_" + newRouteName);
                }
            }
        }

        Logger.d(TAG, "oldSubscribedTopics:  " + Arrays.toString(oldSubscribedTopics));
        Logger.d(TAG, "topicsToBeSubscribed: " + topicsToBeSubscribed);

        // With nothing to subscribe, the legacy entry is removed without any server call, so later
        // registrations do not try the migration again.
        if (!topicsToBeSubscribed.isEmpty()) {
            CloudMessaging cloudMessagingClient = CloudMessaging.getInstance(context);
            // A fresh elapsedRealtime value serves as the call id; the callbacks use the context
            // and preferences captured from this method.
            cloudMessagingClient.updateTopicSubscriptionsAsync(SystemClock.elapsedRealtime(), topicsToBeSubscribed, new AsyncCallback<TopicSubscriptionResult>() {
                @Override
                public void onSuccess(long callId, TopicSubscriptionResult result) {
                    Set<String> successfulTopics = result.getSuccessfulTopics();
                    Set<String> failedTopics = result.getFailedTopics();

                    Logger.d(TAG, "Successfully migrated topic(s): " + (successfulTopics.isEmpty() ? "<none>" : successfulTopics));
                    Logger.d(TAG, "Unsuccessfully migrated topic(s): " + (failedTopics.isEmpty() ? "<none>" : failedTopics));

                    // One accepted topic is enough: the whole legacy entry is removed, so topics
                    // in failedTopics are not retried, and each accepted topic is then added to
                    // the local set one by one.
                    if (!successfulTopics.isEmpty()) {
                        Logger.d(TAG, "Removing old subscribed topics from shared preferences");
                        preferences.edit().remove(KEY_LEGACY_SUBSCRIBED_TOPICS).apply();
                        for (String topic : successfulTopics) {
                            subscribeToTopic(context, topic);
                        }
                    } else {
                        // With no accepted topic the legacy entry stays, so the next successful
                        // registration repeats the migration.
                        Logger.e(TAG, "Failed to migrate topics --> Keeping old topics in shared preferences");
                    }
                }

                // A failed request also keeps the legacy entry for a later attempt.
                @Override
                public void onError(long callId, Throwable error) {
                    Logger.e(TAG, "Failed to migrate topics --> Keeping old topics in shared preferences", error);
                }
            });
        } else {
            Logger.d(TAG, "No topics to be subscribed --> Removing old shared preferences entry");
            preferences.edit().remove(KEY_LEGACY_SUBSCRIBED_TOPICS).apply();
        }
    }

    /**
     * Background task that posts the legacy registration id to a fixed unregister endpoint and,
     * only if the post does not throw, clears the two local markers of the old registration. It
     * returns true on that path and false on every early exit.
     */
    private static class GcmUnregisterTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Held weakly so a pending task does not keep the context alive; if it has been collected
         * by the time the task runs, the task gives up.
         */
        private WeakReference<Context> contextRef;
        private String registrationId;

        GcmUnregisterTask(@NonNull Context context, @NonNull String registrationId) {
            contextRef = new WeakReference<>(context);
            this.registrationId = registrationId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                Logger.e(TAG, "No context for unregistering from GCM, cannot unregister from GCM");
                return false;
            }

            // The body carries the stored token, the value of Helper.getAndroidId and fixed
            // platform, production and app values.
            JSONObject jsonObject = new JSONObject();
            String requestBody;
            try {
                jsonObject.put("deviceToken", registrationId);
                jsonObject.put("deviceId", Helper.getAndroidId(context));
                jsonObject.put("plattform", "android");
                jsonObject.put("production", true);
                jsonObject.put("app", "fagime");
                requestBody = jsonObject.toString();
            } catch (JSONException e) {
                Logger.e(TAG, "Error building JSON body for unregistering from GCM", e);
                return false;
            }

            // Any exception from HttpHelper, checked or unchecked, is logged and turned into
            // false, leaving both preference entries below in place.
            try {
                HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/unregisterDevice");
                httpHelper.doPost(requestBody);
            } catch (Exception e) {
                Logger.e(TAG, "Error unregistering from GCM", e);
                return false;
            }

            // With this key gone, later calls to unregisterLegacyGcmInstallation no longer start a
            // task.
            Logger.d(TAG, "Removing GCM registration ID from shared preferences");
            Helper.getPreferences(context)
                .edit()
                .remove("registration_id")
                .apply();

            // The flag is kept in a separately named preferences file opened directly with
            // context.getSharedPreferences.
            Logger.d(TAG, "Removing push MFK flag from shared preferences");
            context.getSharedPreferences("push_mfk_transfer", Context.MODE_PRIVATE)
                .edit()
                .remove("push_mfk_transfer_registered")
                .apply();

            return true;
        }
    }

    static {
        // Legacy line name to new topic suffix. Each value is the key with a prefix "85_<n>_" in
        // front, and the middle number differs between lines ("10" goes under 827, "100" under 3),
        // so each entry is spelled out rather than computed.
        ROUTE_NAME_MAP.put("10", "85_827_10"); // 85_827_10
        ROUTE_NAME_MAP.put("100", "85_3_100"); // 85_3_100
        ROUTE_NAME_MAP.put("101", "85_3_101"); // 85_3_101
        ROUTE_NAME_MAP.put("102", "85_3_102"); // 85_3_102
        ROUTE_NAME_MAP.put("103", "85_3_103"); // 85_3_103
        ROUTE_NAME_MAP.put("104", "85_3_104"); // 85_3_104
        ROUTE_NAME_MAP.put("105", "85_3_105"); // 85_3_105
        ROUTE_NAME_MAP.put("106", "85_3_106"); // 85_3_106
        ROUTE_NAME_MAP.put("107", "85_3_107"); // 85_3_107
        ROUTE_NAME_MAP.put("11", "85_827_11"); // 85_827_11
        ROUTE_NAME_MAP.put("12", "85_827_12"); // 85_827_12
        ROUTE_NAME_MAP.put("121", "85_3_121"); // 85_3_121
        ROUTE_NAME_MAP.put("122", "85_3_122"); // 85_3_122
        ROUTE_NAME_MAP.put("125", "85_3_125"); // 85_3_125
        ROUTE_NAME_MAP.put("130", "85_3_130"); // 85_3_130
        ROUTE_NAME_MAP.put("131", "85_3_131"); // 85_3_131
        ROUTE_NAME_MAP.put("16", "85_827_16"); // 85_827_16
        ROUTE_NAME_MAP.put("160", "85_827_160"); // 85_827_160
        ROUTE_NAME_MAP.put("161", "85_3_161"); // 85_3_161
        ROUTE_NAME_MAP.put("162", "85_3_162"); // 85_3_162
        ROUTE_NAME_MAP.put("163", "85_3_163"); // 85_3_163
        ROUTE_NAME_MAP.put("165", "85_3_165"); // 85_3_165
        ROUTE_NAME_MAP.put("166", "85_3_166"); // 85_3_166
        ROUTE_NAME_MAP.put("167", "85_3_167"); // 85_3_167
        ROUTE_NAME_MAP.put("168", "85_827_168"); // 85_827_168
        ROUTE_NAME_MAP.put("17", "85_827_17"); // 85_827_17
        ROUTE_NAME_MAP.put("19", "85_827_19"); // 85_827_19
        ROUTE_NAME_MAP.put("20", "85_827_20"); // 85_827_20
        ROUTE_NAME_MAP.put("21", "85_827_21"); // 85_827_21
        ROUTE_NAME_MAP.put("22", "85_827_22"); // 85_827_22
        ROUTE_NAME_MAP.put("26", "85_827_26"); // 85_827_26
        ROUTE_NAME_MAP.put("27", "85_827_27"); // 85_827_27
        ROUTE_NAME_MAP.put("28", "85_827_28"); // 85_827_28
        ROUTE_NAME_MAP.put("29", "85_827_29"); // 85_827_29
        ROUTE_NAME_MAP.put("3", "85_827_3"); // 85_827_3
        ROUTE_NAME_MAP.put("30", "85_827_30"); // 85_827_30
        ROUTE_NAME_MAP.put("31", "85_827_31"); // 85_827_31
        ROUTE_NAME_MAP.put("32", "85_827_32"); // 85_827_32
        ROUTE_NAME_MAP.put("320", "85_3_320"); // 85_3_320
        ROUTE_NAME_MAP.put("321", "85_3_321"); // 85_3_321
        ROUTE_NAME_MAP.put("322", "85_3_322"); // 85_3_322
        ROUTE_NAME_MAP.put("323", "85_3_323"); // 85_3_323
        ROUTE_NAME_MAP.put("33", "85_850_33"); // 85_850_33
        ROUTE_NAME_MAP.put("331", "85_827_331"); // 85_827_331
        ROUTE_NAME_MAP.put("332", "85_827_332"); // 85_827_332
        ROUTE_NAME_MAP.put("34", "85_850_34"); // 85_850_34
        ROUTE_NAME_MAP.put("340", "85_3_340"); // 85_3_340
        ROUTE_NAME_MAP.put("36", "85_850_36"); // 85_850_36
        ROUTE_NAME_MAP.put("361", "85_3_361"); // 85_3_361
        ROUTE_NAME_MAP.put("362", "85_850_362"); // 85_850_362
        ROUTE_NAME_MAP.put("363", "85_3_363"); // 85_3_363
        ROUTE_NAME_MAP.put("364", "85_850_364"); // 85_850_364
        ROUTE_NAME_MAP.put("365", "85_3_365"); // 85_3_365
        ROUTE_NAME_MAP.put("366", "85_7044_366"); // 85_7044_366
        ROUTE_NAME_MAP.put("367", "85_850_367"); // 85_850_367
        ROUTE_NAME_MAP.put("368", "85_850_368"); // 85_850_368
        ROUTE_NAME_MAP.put("38", "85_850_38"); // 85_850_38
        ROUTE_NAME_MAP.put("40", "85_850_40"); // 85_850_40
        ROUTE_NAME_MAP.put("41", "85_850_41"); // 85_850_41
        ROUTE_NAME_MAP.put("43", "85_850_43"); // 85_850_43
        ROUTE_NAME_MAP.put("44", "85_850_44"); // 85_850_44
        ROUTE_NAME_MAP.put("451", "85_3_451"); // 85_3_451
        ROUTE_NAME_MAP.put("46", "85_850_46"); // 85_850_46
        ROUTE_NAME_MAP.put("47", "85_850_47"); // 85_850_47
        ROUTE_NAME_MAP.put("472", "85_3_472"); // 85_3_472
        ROUTE_NAME_MAP.put("48", "85_850_48"); // 85_850_48
        ROUTE_NAME_MAP.put("521", "85_3_521"); // 85_3_521
        ROUTE_NAME_MAP.put("525", "85_3_525"); // 85_3_525
        ROUTE_NAME_MAP.put("526", "85_3_526"); // 85_3_526
        ROUTE_NAME_MAP.put("527", "85_3_527"); // 85_3_527
        ROUTE_NAME_MAP.put("541", "85_3_541"); // 85_3_541
        ROUTE_NAME_MAP.put("547", "85_3_547"); // 85_3_547
        ROUTE_NAME_MAP.put("550", "85_3_550"); // 85_3_550
        ROUTE_NAME_MAP.put("56", "85_3_56"); // 85_3_56
        ROUTE_NAME_MAP.put("560", "85_3_560"); // 85_3_560
        ROUTE_NAME_MAP.put("570", "85_3_570"); // 85_3_570
        ROUTE_NAME_MAP.put("571", "85_3_571"); // 85_3_571
        ROUTE_NAME_MAP.put("6", "85_827_6"); // 85_827_6
        ROUTE_NAME_MAP.put("611", "85_3_611"); // 85_3_611
        ROUTE_NAME_MAP.put("612", "85_3_612"); // 85_3_612
        ROUTE_NAME_MAP.put("614", "85_3_614"); // 85_3_614
        ROUTE_NAME_MAP.put("615", "85_3_615"); // 85_3_615
        ROUTE_NAME_MAP.put("621", "85_3_621"); // 85_3_621
        ROUTE_NAME_MAP.put("631", "85_3_631"); // 85_3_631
        ROUTE_NAME_MAP.put("7", "85_827_7"); // 85_827_7
        ROUTE_NAME_MAP.put("74", "85_3_74"); // 85_3_74
        ROUTE_NAME_MAP.put("781", "85_3_781"); // 85_3_781
        ROUTE_NAME_MAP.put("782", "85_3_782"); // 85_3_782
        ROUTE_NAME_MAP.put("791", "85_3_791"); // 85_3_791
        ROUTE_NAME_MAP.put("792", "85_3_792"); // 85_3_792
        ROUTE_NAME_MAP.put("793", "85_3_793"); // 85_3_793
        ROUTE_NAME_MAP.put("794", "85_3_794"); // 85_3_794
        ROUTE_NAME_MAP.put("795", "85_3_795"); // 85_3_795
        ROUTE_NAME_MAP.put("8", "85_827_8"); // 85_827_8
        ROUTE_NAME_MAP.put("86", "85_3_86"); // 85_3_86
        ROUTE_NAME_MAP.put("87", "85_3_87"); // 85_3_87
        ROUTE_NAME_MAP.put("871", "85_850_871"); // 85_850_871
        ROUTE_NAME_MAP.put("882", "85_3_882"); // 85_3_882
        ROUTE_NAME_MAP.put("884", "85_850_884"); // 85_850_884
        ROUTE_NAME_MAP.put("885", "85_3_885"); // 85_3_885
        ROUTE_NAME_MAP.put("886", "85_3_886"); // 85_3_886
        ROUTE_NAME_MAP.put("898", "85_850_898"); // 85_850_898
        ROUTE_NAME_MAP.put("9", "85_827_9"); // 85_827_9
        // Keys may contain a space, and the value keeps it, so this line migrates to the topic
        // "route_85_850_BE S8".
        ROUTE_NAME_MAP.put("BE S8", "85_850_BE S8"); // 85_850_BE S8
        ROUTE_NAME_MAP.put("EXT", "85_88_EXT"); // 85_88_EXT
        ROUTE_NAME_MAP.put("M1", "85_850_M1"); // 85_850_M1
        ROUTE_NAME_MAP.put("M13", "85_146_M13"); // 85_146_M13
        ROUTE_NAME_MAP.put("M15", "85_146_M15"); // 85_146_M15
        ROUTE_NAME_MAP.put("M16", "85_827_M16"); // 85_827_M16
        ROUTE_NAME_MAP.put("M17", "85_827_M17"); // 85_827_M17
        ROUTE_NAME_MAP.put("M18", "85_827_M18"); // 85_827_M18
        ROUTE_NAME_MAP.put("M2", "85_850_M2"); // 85_850_M2
        ROUTE_NAME_MAP.put("M20", "85_827_M20"); // 85_827_M20
        ROUTE_NAME_MAP.put("M23", "85_146_M23"); // 85_146_M23
        ROUTE_NAME_MAP.put("M24", "85_146_M24"); // 85_146_M24
        ROUTE_NAME_MAP.put("M25", "85_146_M25"); // 85_146_M25
        ROUTE_NAME_MAP.put("M26", "85_146_M26"); // 85_146_M26
        ROUTE_NAME_MAP.put("M27", "85_146_M27"); // 85_146_M27
        ROUTE_NAME_MAP.put("M28", "85_146_M28"); // 85_146_M28
        ROUTE_NAME_MAP.put("M3", "85_827_M3"); // 85_827_M3
        ROUTE_NAME_MAP.put("M31", "85_827_M31"); // 85_827_M31
        ROUTE_NAME_MAP.put("M32", "85_827_M32"); // 85_827_M32
        ROUTE_NAME_MAP.put("M4", "85_827_M4"); // 85_827_M4
        ROUTE_NAME_MAP.put("M42", "85_827_M42"); // 85_827_M42
        ROUTE_NAME_MAP.put("M5", "85_827_M5"); // 85_827_M5
        ROUTE_NAME_MAP.put("M55", "85_827_M55"); // 85_827_M55
        ROUTE_NAME_MAP.put("M6", "85_827_M6"); // 85_827_M6
        ROUTE_NAME_MAP.put("M7", "85_827_M7"); // 85_827_M7
        ROUTE_NAME_MAP.put("M8", "85_827_M8"); // 85_827_M8
        ROUTE_NAME_MAP.put("M88", "85_827_M88"); // 85_827_M88
        ROUTE_NAME_MAP.put("M9", "85_827_M9"); // 85_827_M9
        ROUTE_NAME_MAP.put("M92", "85_827_M92"); // 85_827_M92
        ROUTE_NAME_MAP.put("M93", "85_827_M93"); // 85_827_M93
        ROUTE_NAME_MAP.put("M94", "85_827_M94"); // 85_827_M94
        ROUTE_NAME_MAP.put("M98", "85_827_M98"); // 85_827_M98
        ROUTE_NAME_MAP.put("RE", "85_88_RE"); // 85_88_RE
        ROUTE_NAME_MAP.put("S", "85_88_S"); // 85_88_S
        ROUTE_NAME_MAP.put("S7", "85_88_S7"); // 85_88_S7
        ROUTE_NAME_MAP.put("S8", "85_88_S8"); // 85_88_S8
        ROUTE_NAME_MAP.put("S9", "85_88_S9"); // 85_88_S9
    }
}
