/*
 * Receives Firebase Cloud Messaging events and turns data messages into user-facing effects. A
 * token refresh hands the new token to CloudMessaging and then triggers an asynchronous
 * installation registration. A data message needs a non-empty "id" and may carry flags, a badge
 * value and a JSON "data" string holding an "mfk" value. If an mfk arrives while a BaseActivity is
 * held in foregroundActivity, the message goes straight to that activity. Otherwise the badge is
 * updated, a notification is posted under a persisted, increasing ID, and a one-off job is
 * scheduled that ReceiptConfirmationService runs, with the message ID as the job tag.
 */
package ch.glue.fagime.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenHelper;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = CustomFirebaseMessagingService.class.getSimpleName();
    /**
     * All notifications from this class share this single channel. On Android O and later it is
     * created again for every message, using that message's importance and light, sound and
     * vibration settings.
     */
    private static final String CHANNEL_ID = "default";

    private static final int MIN_RECEIPT_CONFIRMATION_DELAY = 0;
    private static final int MAX_RECEIPT_CONFIRMATION_DELAY = 9;

    /**
     * Shared by all calls; it picks the random receipt-confirmation delay.
     */
    private static final Random random = new Random();

    /**
     * onMessageReceived checks and uses foregroundActivity only while holding this lock. Code that
     * assigns that field needs to hold the same lock so the check and the UI dispatch see the same
     * activity.
     */
    public static final Object FOREGROUND_ACTIVITY_LOCK = new Object();

    /**
     * This class never assigns it and only reads it under FOREGROUND_ACTIVITY_LOCK; it may be
     * null, or an activity that is not a BaseActivity.
     */
    public static Activity foregroundActivity;

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        CloudMessaging cloudMessaging = CloudMessaging.getInstance(this);
        // The new token is handed over first, and the installation registration follows it.
        cloudMessaging.updateTokens(newToken);

        // The elapsed-realtime value is passed as the first argument and null as the second.
        cloudMessaging.registerInstallationAsync(SystemClock.elapsedRealtime(), null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "Cloud message received from: " + remoteMessage.getFrom());

        final Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload are dropped entirely: no badge change, no notification
        // and no receipt confirmation.
        if (data == null || data.isEmpty()) {
            return;
        }

        Logger.d(TAG, "Message data payload: " + data);

        final String id = data.get("id");
        // The ID becomes the tag of the confirmation job, so a message whose id is missing or
        // empty is ignored completely.
        if (id == null || id.length() == 0) {
            return;
        }

        final String title = data.get("title");
        final String text = data.get("text");
        final String priority = data.get("priority");

        // A flag is on only for "true", "on", "yes" or "1", in any letter case; a missing key
        // leaves it off.
        boolean soundEnabled = isEquivalentToTrue(data.get("sound"));
        boolean lightsEnabled = isEquivalentToTrue(data.get("lights"));
        boolean vibrationEnabled = isEquivalentToTrue(data.get("vibrate"));

        final String dataString = data.get("data");

        // The payload is optional. Malformed JSON is logged and treated as absent, which leaves
        // mfk null.
        JSONObject payloadJson = null;
        if (dataString != null) {
            try {
                payloadJson = new JSONObject(dataString);
            } catch (JSONException ignore) {
                Logger.e(TAG, "Error parsing data payload as JSON");
            }
        }

        final String mfk;
        if (payloadJson != null) {
            // If the key is missing, the null fallback is returned, so mfk stays null.
            mfk = payloadJson.optString("mfk", null);
        } else {
            mfk = null;
        }

        synchronized(FOREGROUND_ACTIVITY_LOCK) {
            // When this branch is taken, the method returns early: the badge, the notification and
            // the receipt confirmation are all skipped for this message.
            if(mfk != null && foregroundActivity instanceof BaseActivity) {
                final BaseActivity baseActivity = (BaseActivity)foregroundActivity;
                // FCM calls onMessageReceived on a background thread, so the activity method is
                // posted to its UI thread.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.searchSentMfks(mfk);
                    }
                });
                return;
            }
        }

        // Update application badge count (if provided)
        String badgeString = data.get("badge");
        if (badgeString != null) {
            if (badgeString.length() >= 1) {
                try {
                    // A leading '+' or '-' makes the value relative. For example, "+5" becomes
                    // updateBadgeCount(5), "-2" becomes updateBadgeCount(-2), and "7" becomes
                    // setBadgeCount(7).
                    int badgeValue = Integer.parseInt(badgeString);
                    char firstBadgeChar = badgeString.charAt(0);
                    if (firstBadgeChar == '+' || firstBadgeChar == '-') {
                        // This is an increment (+5) or decrement (-2) value
                        Logger.d(TAG, "updateBadgeCount(" + badgeValue + ")");
                        CloudMessaging.getInstance(this).updateBadgeCount(badgeValue);
                    }
                    else {
                        Logger.d(TAG, "setBadgeCount(" + badgeValue + ")");
                        CloudMessaging.getInstance(this).setBadgeCount(badgeValue);
                    }
                } catch (NumberFormatException ex) {
                    // Values such as "abc" or a lone "+" end up here. Only the badge update is
                    // skipped; the notification still follows.
                    Logger.e(TAG, "Invalid badge value received for message with ID " + id + ": " + badgeString);
                }
            }
            else {
                Logger.e(TAG, "Empty badge value received for message with ID " + id);
            }
        }

        NotificationPriority notificationPriority;
        // Matching ignores letter case. A missing or unrecognised priority falls through to
        // NORMAL.
        if ("low".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationPriority.LOW;
        }
        else if ("high".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationPriority.HIGH;
        }
        else  {
            notificationPriority = NotificationPriority.NORMAL;
        }

        int notificationId = generateUnusedNotificationId();
        // A value of 0 makes showNotification use the default ic_stat_gcm icon.
        int iconResId = 0;
        showNotification(notificationId, title, text, mfk, iconResId, notificationPriority, lightsEnabled, soundEnabled, vibrationEnabled);

        // The bound passed to nextInt is exclusive, so the delay is 0 to 8 seconds inclusive.
        int delay = random.nextInt(MAX_RECEIPT_CONFIRMATION_DELAY);
        Logger.d(TAG, "Scheduling message receipt confirmation with a delay of " + delay + " second(s)");
        scheduleMessageReceiptConfirmation(id, delay);
    }

    /**
     * Builds a tap intent from the app's launcher intent and sets up the channel on Android O and
     * later. It then maps the flags and priority onto the builder and posts the notification under
     * notificationId. If there is no NotificationManager, nothing is shown.
     */
    private void showNotification(int notificationId, @Nullable String title, @Nullable String text, @Nullable String mfk, int iconResId, @NonNull NotificationPriority priority, boolean lightsEnabled, boolean soundEnabled, boolean vibrationEnabled) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.e(TAG, "Notification manager not available, cannot show notification with ID " + notificationId);
            return;
        }

        Context context = getApplicationContext();

        PendingIntent pendingIntent = null;
        String packageName = context.getPackageName();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // An mfk takes precedence over text and sends the tap to MainActivity with the
                // ticket extra. With neither value, the plain launcher intent is used.
                if(mfk != null) {
                    intent.putExtra("push_mfk_ticket_id", mfk);
                    intent.setClass(context, MainActivity.class);
                }
                else if(text != null) {
                    // The extra carries only the hash of the text, not the text itself.
                    intent.putExtra("push_telegram_id", text.hashCode());
                    intent.setClass(context, MainActivity.class);
                }
                // Using notificationId as the request code keeps the PendingIntents of separate
                // notifications apart. FLAG_ONE_SHOT lets each one fire only once.
                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
            } catch (Exception ex) {
                // On failure pendingIntent stays null, and the notification is still posted, just
                // without a tap action.
                Logger.e(TAG, "Cannot create pending intent for notification with ID " + notificationId, ex);
            }
        }

        NotificationCompat.Builder builder = null;

        // From Android O on, a channel is required and its importance controls how the
        // notification behaves. The channel is named after the app label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = CHANNEL_ID;
            String appName = Helper.getAppLabel(this);
            int importance;
            switch (priority) {
                case LOW:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case HIGH:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case NORMAL:
                default:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            createChannel(channelId, appName, null, importance, lightsEnabled, soundEnabled, vibrationEnabled, true);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // The builder priority matters on versions before O; on O and later the channel importance
        // set above applies.
        switch (priority) {
            case LOW:
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                break;
            case HIGH:
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                break;
            case NORMAL:
            default:
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        if (title != null) {
            builder.setContentTitle(title);
        }

        if (text != null) {
            builder.setContentText(text);
        }

        builder.setSmallIcon(iconResId != 0 ? iconResId : R.drawable.ic_stat_gcm);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.fg_default));
        }

        // The flags are combined into a bitmask. For example, lights plus sound gives
        // DEFAULT_LIGHTS | DEFAULT_SOUND, and 0 turns off all three defaults.
        int defaults = 0;
        if (lightsEnabled) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (vibrationEnabled) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (soundEnabled) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        // Posting again with an ID that is already shown would replace that notification;
        // generateUnusedNotificationId hands out a new ID each time.
        notificationManager.notify(notificationId, builder.build());
    }

    @SuppressWarnings("SameParameterValue")
    private void createChannel(@NonNull String channelId, @NonNull String channelName, @Nullable String channelDescription, int importance, boolean lightsEnabled, boolean soundEnabled, boolean vibrationEnabled, boolean showBadge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if(nm == null) {
                return;
            }

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            if (channelDescription != null) {
                channel.setDescription(channelDescription);
            }
            channel.enableLights(lightsEnabled);
            if (soundEnabled) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
                audioAttrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                channel.setSound(defaultSoundUri, audioAttrBuilder.build());
            } else {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrationEnabled);

            channel.setShowBadge(showBadge);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            nm.createNotificationChannel(channel);
        }
    }

    /**
     * The job tag carries messageId, which ReceiptConfirmationService reads back. Because
     * setReplaceCurrent is set, a second delivery of the same ID replaces a job that is still
     * pending instead of adding another confirmation.
     */
    private void scheduleMessageReceiptConfirmation(String messageId, int delay) {
        Context context = this;
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // The caller's delay opens an execution window of 1 second.
        JobTrigger.ExecutionWindowTrigger trigger = Trigger.executionWindow(delay, delay + 1);

        Job job = dispatcher.newJobBuilder()
                .setService(ReceiptConfirmationService.class)
                .setTag(messageId)
                .setReplaceCurrent(true) // If a job for the same message exists, replace it with the new one
                .setRecurring(false) // The job should be executed only once
                .setLifetime(Lifetime.FOREVER) // The job should get executed also after a device reboot
                .setTrigger(trigger) // The executions window is set via the trigger built from the given delay
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        // The result is only logged. A failed schedule means no confirmation is sent for this
        // message, and this method does not try again.
        int result = dispatcher.schedule(job);
        if (result == FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS) {
            Logger.d(TAG, "Scheduling job for message ID " + messageId + " succeeded");
        }
        else {
            String reason;
            switch (result) {
                case FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE:
                    reason = "bad service";
                    break;
                case FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE:
                    reason = "missing driver";
                    break;
                case FirebaseJobDispatcher.SCHEDULE_RESULT_UNSUPPORTED_TRIGGER:
                    reason = "unsupported trigger";
                    break;
                default:
                    reason = "an unknown reason";
            }
            Logger.e(TAG, "Scheduling job for message ID " + messageId + " failed due to " + reason);
        }
    }

    private boolean isEquivalentToTrue(@Nullable String value) {
        // Null gives false, because equalsIgnoreCase(null) is false.
        return ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
    }

    private @DrawableRes int getAppIconResourceId() {
        try {
            ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
            return applicationInfo.icon;
        }
        catch (Exception ex) {
            Logger.e(TAG, "Cannot determine resource ID of app icon", ex);
            return 0;
        }
    }

    private int generateUnusedNotificationId() {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The default -1 yields 0 for the first ID. Math.max resets to 0 when MAX_VALUE + 1 wraps
        // negative. IDs reserved by QuaberenHelper are skipped.
        int id = Math.max(sharedPreferences.getInt(Constants.NOTIFICATION_ID_PREFS_KEY, -1) + 1, 0);
        // For example, a stored value of 41 gives 42. If QuaberenHelper reserves 42, the loop
        // moves on to 43, and 43 is what gets stored and returned.
        while(QuaberenHelper.isNotificationIdUsedForQuaberen(id)) {
            ++id;
        }
        editor.putInt(Constants.NOTIFICATION_ID_PREFS_KEY, id);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so the next call already sees this ID.
        editor.apply();

        return id;
    }

    /**
     * Creates a JobTrigger which will start the job after a random delay and will open the
     * execution window only for 1 second.
     *
     * @param minDelayInSeconds The minimum delay in seconds after which the job should start
     * @param maxDelayInSeconds The maximum delay in seconds after which the job should start
     * @return The JobTrigger object which can be used when building a job
     */
    private JobTrigger.ExecutionWindowTrigger createTriggerWithRandomDelay(int minDelayInSeconds, int maxDelayInSeconds) {
        // For example, min 0 and max 9 give a delay from 0 to 8. If max is not greater than min,
        // nextInt throws IllegalArgumentException.
        int delay = random.nextInt(maxDelayInSeconds - minDelayInSeconds) + minDelayInSeconds;
        return Trigger.executionWindow(delay, delay + 1);
    }

    /**
     * Each value is mapped both to a channel importance (Android O and later) and to a builder
     * priority.
     */
    private enum NotificationPriority {
        LOW,
        NORMAL,
        HIGH
    }
}
