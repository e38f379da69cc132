/*
 * Keeps one process-wide client for a cloud messaging backend. The application ID, base URL and
 * alias are set through chainable setters and held only in memory. The installation ID, the
 * current and previous messaging tokens and the badge count live in one private SharedPreferences
 * file. Each asynchronous backend call first runs checkIfInitialized and reports a failed check
 * straight to its callback. Otherwise it builds a Volley request, hands it to the shared
 * RequestManager, and answers the callback from the response or error listener with the caller's
 * call ID. A successful registration stores the returned installation ID, which the topic and
 * receipt calls then send as deviceId.
 */
package ch.glue.fagime.fcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.util.Logger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessaging {
    private static final String TAG = "CloudMessaging";

    /**
     * Sent to the backend as sdkVersion in the registration body.
     */
    private static final String SDK_VERSION_NAME = "1.1.0";

    /**
     * Holds the application context rather than the one passed to getInstance, so the singleton
     * keeps no reference to an Activity.
     */
    private Context applicationContext;
    /**
     * Every backend request built here is handed to this queue through enqueueRequest.
     */
    private RequestManager requestManager;

    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from building two
     * instances.
     */
    private static CloudMessaging instance;

    /**
     * These three values are lost when the process ends and must be set again, unlike the
     * installation ID and tokens kept in preferences.
     */
    private String applicationId;
    private String baseUrl;
    private String alias;

    /**
     * Only the context given on the first call is used; later calls ignore their argument and
     * return the existing instance.
     */
    public static synchronized CloudMessaging getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CloudMessaging(context);
        }
        return instance;
    }

    /**
     * The RequestManager is also obtained with the application context, not the caller's.
     */
    private CloudMessaging(@NonNull Context context) {
        applicationContext = context.getApplicationContext();
        requestManager = RequestManager.getInstance(applicationContext);
    }

    /**
     * Sent to the backend as platform in the registration body.
     */
    public String getPlatformName() {
        return "ANDROID";
    }

    public String getSdkVersion() {
        return SDK_VERSION_NAME;
    }

    /**
     * Reads versionName of this app's own package; any failure is logged and gives an empty string
     * instead of an exception, so registration still goes ahead.
     */
    public String getApplicationVersion() {
        try {
            return applicationContext.getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Logger.e(TAG, "Cannot determine application version", e);
            return "";
        }
    }

    /**
     * Returns this so setters can be chained; an empty value is accepted here but makes
     * checkIfInitialized fail later.
     */
    public CloudMessaging setApplicationId(@NonNull String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Paths such as /api/device/register are appended directly to this value, so it should not end
     * with a slash.
     */
    public CloudMessaging setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * A null alias is allowed; JSONObject.put with a null value removes the key, so the
     * registration body then carries no alias field.
     */
    public CloudMessaging setAlias(@Nullable String alias) {
        this.alias = alias;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Sets the badge count to the supplied value.
     *
     * @param badgeCount the requested badge count value
     */
    public void setBadgeCount(int badgeCount) {
        // All persistent state of this class shares this one private preferences file.
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Constants.BADGE_COUNT_PREFS_KEY, badgeCount);
        editor.apply();
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so an immediate getBadgeCount returns it.
        ShortcutBadger.applyCount(applicationContext, badgeCount);
    }

    /**
     * Removes the badge.
     */
    public void removeBadgeCount() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With the key gone, getBadgeCount and updateBadgeCount fall back to 0.
        editor.remove(Constants.BADGE_COUNT_PREFS_KEY);
        editor.apply();
        ShortcutBadger.removeCount(applicationContext);
    }

    /**
     * Returns the current badge count.
     *
     * @return the current badge count, 0 if no badge was set or present
     */
    public int getBadgeCount() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key, as after removeBadgeCount, yields 0.
        return prefs.getInt(Constants.BADGE_COUNT_PREFS_KEY, 0);
    }

    /**
     * Updates the badge count by adding the supplied delta value to the current value.
     *
     * @param delta the delta to add to the current badge count
     */
    public void updateBadgeCount(int delta) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing count starts from 0. For example, a stored 3 with delta -1 gives 2, and no
        // stored count with delta 2 gives 2. The sum is stored as it is, with no clamping.
        int value = prefs.getInt(Constants.BADGE_COUNT_PREFS_KEY, 0) + delta;
        editor.putInt(Constants.BADGE_COUNT_PREFS_KEY, value);
        editor.apply();
        ShortcutBadger.applyCount(applicationContext, value);
    }

    /**
     * Maps the Play Services availability code to three outcomes. SUCCESS gives AVAILABLE, a code
     * the user can resolve gives USER_ACTION_REQUIRED, and anything else gives NOT_AVAILABLE.
     */
    public PlayServicesStatus getPlayServicesStatus(@NonNull Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            Logger.d(TAG, "Play Services status: Services available");
            return PlayServicesStatus.AVAILABLE;
        }
        if (googleApiAvailability.isUserResolvableError(result)) {
            // This map only supplies readable log text and does not affect the returned status.
            String msg = new HashMap<Integer, String>() {{
                put(ConnectionResult.SERVICE_MISSING, "not installed on device");
                put(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, "update required");
                put(ConnectionResult.SERVICE_DISABLED, "disabled");
                put(ConnectionResult.SERVICE_UPDATING, "update ongoing");
                put(ConnectionResult.SERVICE_INVALID, "not authentic");
                put(ConnectionResult.SERVICE_MISSING_PERMISSION, "permission missing");
            }}.get(result);
            // For example, SERVICE_VERSION_UPDATE_REQUIRED is logged as "update required", while a
            // resolvable code missing from the map is logged as its number.
            Logger.w(TAG, "Play Services status: Services not available (" + ((msg == null) ? result : msg) + ")");
            return PlayServicesStatus.USER_ACTION_REQUIRED;
        } else {
            Logger.w(TAG, "Play Services status: Services not available (problem not resolvable by user)");
            return PlayServicesStatus.NOT_AVAILABLE;
        }
    }

    /**
     * Shows the Play Services resolution dialog only when the code is not SUCCESS and the user can
     * resolve it. Returns true only if a dialog was actually shown. requestCode is passed to
     * getErrorDialog for the activity result of the resolution.
     */
    public boolean showPlayServicesErrorDialog(@NonNull Activity activity, int requestCode,
                                               @Nullable DialogInterface.OnCancelListener cancelListener) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(result)) {
            Dialog dialog = googleApiAvailability.getErrorDialog(activity, result, requestCode);
            if (dialog != null) {
                // Any exception from setting the listener or showing the dialog is swallowed, and
                // the method then returns false.
                try {
                    if (cancelListener != null) {
                        dialog.setOnCancelListener(cancelListener);
                    }
                    dialog.show();
                    return true;
                } catch (Exception ignore) {
                }
            }
        }
        return false;
    }

    /**
     * The Play Services version this client library was built against, for comparison with
     * getPlayServicesVersionCode.
     */
    public int getRequiredPlayServicesVersionCode() {
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    /**
     * Reads versionCode of the installed Play Services package. A missing package makes
     * getPackageInfo throw, which is caught, so 0 means not installed or unreadable.
     */
    public int getPlayServicesVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Cannot determine installed Play Services version", e);
        }
        return versionCode;
    }

    /**
     * Posts platform, versions, application ID, stored installation ID, current and previous
     * tokens and alias to /api/device/register. On success it stores the returned deviceId as the
     * installation ID and passes it to onSuccess. callId takes no part in the request; it is only
     * echoed to the callback and logs so the caller can match answers to calls.
     */
    public void registerInstallationAsync(final long callId, @Nullable final AsyncCallback<String> asyncCallback) {
        Logger.d(TAG, "Registering app installation with cloud messaging backend (call 0x" + Long.toHexString(callId) + ")...");
        try {
            // A failed precondition reaches onError synchronously on the calling thread, and no
            // request is sent.
            checkIfInitialized();
        } catch (CloudMessagingException e) {
            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error: " + e.getMessage());
            if (asyncCallback != null) {
                asyncCallback.onError(callId, e);
            }
            return;
        }
        final String platform = getPlatformName();
        final String sdkVersion = getSdkVersion();
        final String applicationVersion = getApplicationVersion();
        final String applicationId = getApplicationId();
        // Null while no installation ID is stored; put then omits deviceId from the body.
        final String installationId = getInstallationId();
        final String applicationRegistrationId = getCurrentToken();
        // Set by updateTokens when a new token replaces an earlier one, so it stays null until a
        // second, different token arrives.
        final String oldApplicationRegistrationId = getOldToken();
        final String alias = getAlias();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("platform", platform);
            jsonBody.put("sdkVersion", sdkVersion);
            jsonBody.put("applicationVersion", applicationVersion);
            jsonBody.put("applicationId", applicationId);
            jsonBody.put("deviceId", installationId);
            jsonBody.put("registrationId", applicationRegistrationId);
            jsonBody.put("oldRegistrationId", oldApplicationRegistrationId);
            jsonBody.put("alias", alias);
        } catch (JSONException e) {
            Logger.e(TAG, "Error building JSON body to register", e);
        }
        Logger.d(TAG, "url = " + baseUrl + "/api/device/register");
        Logger.d(TAG, "jsonBody = " + jsonBody);
        // Both listeners run where Volley delivers responses, the main thread by default, not on
        // the thread that called this method.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                baseUrl + "/api/device/register",
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String installationId;
                        // Each failure branch calls onError once and returns, so a callback never
                        // receives both onError and onSuccess for one call.
                        if (response == null) {
                            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error: Empty response received");
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException("Empty response received"));
                            }
                            return;
                        }
                        // Success is recognised only by a response object in the body; without it
                        // the call fails even though the HTTP status was a success.
                        JSONObject responseObject = response.optJSONObject("response");
                        if (responseObject == null) {
                            String message = null;
                            JSONObject errorObject = response.optJSONObject("error");
                            if (errorObject != null) {
                                // The message is optional; without it the callback gets a
                                // CloudMessagingException carrying "Unknown error".
                                message = errorObject.optString("message", null);
                            }
                            if (message == null) {
                                message = "Unknown error";
                            }
                            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error: " + message);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(message));
                            }
                            return;
                        }
                        // A missing or empty deviceId is treated as failure below, so an empty ID
                        // is never stored.
                        installationId = responseObject.optString("deviceId", null);
                        if (TextUtils.isEmpty(installationId)) {
                            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error: " + "No app installation ID received");
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException("No app installation ID received"));
                            }
                            return;
                        }
                        // Stored before onSuccess runs, so the callback and any later topic or
                        // receipt call already read the new ID from getInstallationId.
                        CloudMessaging.this.setInstallationId(installationId);
                        Logger.d(TAG, "Registration call 0x" + Long.toHexString(callId) + " succeeded: App installation ID = " + installationId);
                        if (asyncCallback != null) {
                            asyncCallback.onSuccess(callId, installationId);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley errors without a message get a generic text, so the exception
                        // always has one.
                        String error = volleyError.getMessage();
                        if (TextUtils.isEmpty(error)) {
                            error = "Network error";
                        }
                        // networkResponse is present when the server answered with an error
                        // status; its status code is then added to the exception. With no server
                        // answer, only the message is passed on.
                        if (volleyError.networkResponse != null) {
                            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error #" + volleyError.networkResponse.statusCode + ": " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error, volleyError.networkResponse.statusCode));
                            }
                        } else {
                            Logger.e(TAG, "Registration call 0x" + Long.toHexString(callId) + " failed with error: " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error));
                            }
                        }
                    }
                });
        // Returns right after queuing; the outcome arrives only through asyncCallback.
        requestManager.enqueueRequest(jsonRequest);
    }

    /**
     * Posts the requested topic set to /api/device/topics/update and splits it by the response.
     * Topics that the response array lists count as accepted. Requested topics that it does not
     * list count as rejected.
     */
    public void updateTopicSubscriptionsAsync(final long callId, @NonNull Set<String> topicSubscriptions,
                                              @Nullable final AsyncCallback<TopicSubscriptionResult> asyncCallback) {
        Logger.d(TAG, "Updating topic subscriptions with cloud messaging backend (call 0x" + Long.toHexString(callId) + ")...");
        Logger.d(TAG, "Topic(s) to which to subscribe: " + topicSubscriptions);
        try {
            checkIfInitialized();
        } catch (CloudMessagingException e) {
            Logger.e(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " failed with error: " + e.getMessage());
            if (asyncCallback != null) {
                asyncCallback.onError(callId, e);
            }
            return;
        }
        JSONObject jsonBody = new JSONObject();
        final String applicationId = getApplicationId();
        final String installationId = getInstallationId();
        // Copied so that later changes to the caller's set alter neither the body nor the rejected
        // set computed in the listener.
        final Set<String> subscriptions = new HashSet<>(topicSubscriptions);
        try {
            jsonBody.put("applicationId", applicationId);
            jsonBody.put("deviceId", installationId);
            jsonBody.put("topics", new JSONArray(subscriptions));
        } catch (JSONException e) {
            Logger.e(TAG, "Error building JSON body", e);
        }
        Logger.d(TAG, "url = " + baseUrl + "/api/device/topics/update");
        Logger.d(TAG, "jsonBody = " + jsonBody);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                baseUrl + "/api/device/topics/update",
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray responseArray;
                        if (response == null) {
                            Logger.e(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " failed with error: Empty response received");
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException("Empty response received"));
                            }
                            return;
                        }
                        Logger.d(TAG, "response = " + response);
                        // Here the success payload is an array of accepted topic names, not an
                        // object as in registration.
                        responseArray = response.optJSONArray("response");
                        if (responseArray == null) {
                            String message = null;
                            JSONObject errorObject = response.optJSONObject("error");
                            if (errorObject != null) {
                                message = errorObject.optString("message", null);
                            }
                            if (message == null) {
                                message = "Unknown error";
                            }
                            Logger.e(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " failed with error: " + message);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(message));
                            }
                            return;
                        }
                        // Empty or missing entries are skipped. A topic returned by the backend
                        // counts as accepted even if it was not requested.
                        int length = responseArray.length();
                        Set<String> acceptedSubscriptions = new HashSet<>(length);
                        String subscription;
                        for (int i = 0; i < length; i++) {
                            subscription = responseArray.optString(i, null);
                            if (!TextUtils.isEmpty(subscription)) {
                                acceptedSubscriptions.add(subscription);
                            }
                        }
                        // Example: requesting {a, b, c} with the response [a, c] gives accepted
                        // {a, c} and rejected {b}.
                        Set<String> rejectedSubscriptions = new HashSet<>(subscriptions);
                        rejectedSubscriptions.removeAll(acceptedSubscriptions);
                        TopicSubscriptionResult result = new TopicSubscriptionResult(acceptedSubscriptions, rejectedSubscriptions);
                        Logger.d(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " succeeded");
                        Logger.d(TAG, "Succeeded topic subscription(s): " + acceptedSubscriptions);
                        Logger.d(TAG, "Failed topic subscription(s):    " + rejectedSubscriptions);
                        if (asyncCallback != null) {
                            asyncCallback.onSuccess(callId, result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Same error mapping as in registration: the status code is kept when the
                        // server answered, and a generic text is used when Volley gave no message.
                        String error = volleyError.getMessage();
                        if (TextUtils.isEmpty(error)) {
                            error = "Network error";
                        }
                        if (volleyError.networkResponse != null) {
                            Logger.e(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " failed with error #" + volleyError.networkResponse.statusCode + ": " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error, volleyError.networkResponse.statusCode));
                            }
                        } else {
                            Logger.e(TAG, "Topic subscriptions update call 0x" + Long.toHexString(callId) + " failed with error: " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error));
                            }
                        }
                    }
                });
        requestManager.enqueueRequest(jsonRequest);
    }

    /**
     * Fetches the installation's topics with a GET that carries application ID and installation ID
     * in the query string. The non-empty names from the response array go to onSuccess as a set,
     * so duplicates collapse into one entry.
     */
    public void retrieveTopicSubscriptionsAsync(final long callId, @Nullable final AsyncCallback<Set<String>> asyncCallback) {
        Logger.d(TAG, "Retrieving topic subscriptions from cloud messaging backend (call 0x" + Long.toHexString(callId) + ")...");
        try {
            checkIfInitialized();
        } catch (CloudMessagingException e) {
            Logger.e(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " failed with error: " + e.getMessage());
            if (asyncCallback != null) {
                asyncCallback.onError(callId, e);
            }
            return;
        }
        final String applicationId = getApplicationId();
        final String installationId = getInstallationId();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                baseUrl + "/api/device/topics/list?applicationId=" + applicationId + "&deviceId=" + installationId,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray responseArray;
                        if (response == null) {
                            Logger.e(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " failed with error: Empty response received");
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException("Empty response received"));
                            }
                            return;
                        }
                        responseArray = response.optJSONArray("response");
                        if (responseArray == null) {
                            String message = null;
                            JSONObject errorObject = response.optJSONObject("error");
                            if (errorObject != null) {
                                message = errorObject.optString("message", null);
                            }
                            if (message == null) {
                                // When the error object gives no message, this call reports "Error
                                // response received" rather than "Unknown error".
                                message = "Error response received";
                            }
                            Logger.e(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " failed with error: " + message);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(message));
                            }
                            return;
                        }
                        int length = responseArray.length();
                        // Sized to the array length; the set can end up smaller, since empty and
                        // duplicate names are dropped.
                        Set<String> topicSubscriptions = new HashSet<String>(length);
                        String subscription;
                        for (int i = 0; i < length; i++) {
                            subscription = responseArray.optString(i, null);
                            if (!TextUtils.isEmpty(subscription)) {
                                topicSubscriptions.add(subscription);
                            }
                        }
                        Logger.d(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " succeeded");
                        Logger.d(TAG, "Subscribed topic(s): " + topicSubscriptions);
                        if (asyncCallback != null) {
                            asyncCallback.onSuccess(callId, topicSubscriptions);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures without a server answer carry no status code, so callers can
                        // tell network failures from server rejections.
                        String error = volleyError.getMessage();
                        if (TextUtils.isEmpty(error)) {
                            error = "Network error";
                        }
                        if (volleyError.networkResponse != null) {
                            Logger.e(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " failed with error #" + volleyError.networkResponse.statusCode + ": " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error, volleyError.networkResponse.statusCode));
                            }
                        } else {
                            Logger.e(TAG, "Topic subscriptions retrieval call 0x" + Long.toHexString(callId) + " failed with error: " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error));
                            }
                        }
                    }
                });
        requestManager.enqueueRequest(jsonRequest);
    }

    /**
     * Package-private; reports receipt of the given message ID to /api/message/confirm. The
     * response body is never read, so any success status counts as confirmed, and onSuccess
     * receives the message ID rather than the body.
     */
    void confirmMessageReceiptAsync(final long callId, @NonNull final String messageId, @Nullable final AsyncCallback<String> asyncCallback) {
        Logger.d(TAG, "Confirming receipt of message to cloud messaging backend (call 0x" + Long.toHexString(callId) + ")...");
        try {
            checkIfInitialized();
        } catch (CloudMessagingException e) {
            Logger.e(TAG, "Message receipt confirmation call 0x" + Long.toHexString(callId) + " failed with error: " + e.getMessage());
            if (asyncCallback != null) {
                asyncCallback.onError(callId, e);
            }
            return;
        }
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                baseUrl + "/api/message/confirm?messageId=" + messageId + "&deviceId=" + getInstallationId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Logger.d(TAG, "Message receipt confirmation call 0x" + Long.toHexString(callId) + " for message with ID " + messageId + " succeeded");
                        if (asyncCallback != null) {
                            asyncCallback.onSuccess(callId, messageId);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Same error mapping as the other calls, with the message ID added to the
                        // log lines.
                        String error = volleyError.getMessage();
                        if (TextUtils.isEmpty(error)) {
                            error = "Network error";
                        }
                        if (volleyError.networkResponse != null) {
                            Logger.e(TAG, "Message receipt confirmation call 0x" + Long.toHexString(callId) + " for message with ID " + messageId + " failed with error #" + volleyError.networkResponse.statusCode + ": " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error, volleyError.networkResponse.statusCode));
                            }
                        } else {
                            Logger.e(TAG, "Message receipt confirmation call 0x" + Long.toHexString(callId) + " for message with ID " + messageId + " failed with error: " + error);
                            if (asyncCallback != null) {
                                asyncCallback.onError(callId, new CloudMessagingException(error));
                            }
                        }
                    }
                }
        );
        // Like the other calls, returns at once; confirmation is signalled only through
        // asyncCallback.
        requestManager.enqueueRequest(stringRequest);
    }

    /**
     * Package-private and, within this class, written only after a successful registration. apply
     * updates the in-memory value at once and the disk asynchronously.
     */
    void setInstallationId(@NonNull String installationId) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.INSTALLATION_ID_PREFS_KEY, installationId);
        editor.apply();
    }

    /**
     * Null while no installation ID has been stored.
     */
    public String getInstallationId() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(Constants.INSTALLATION_ID_PREFS_KEY, null);
    }

    /**
     * Takes a new messaging token. An empty or unchanged token leaves storage as it is. Otherwise
     * the new token becomes current and the previous current token becomes old. For example,
     * current A with new B gives current B and old A, and a repeated B then changes nothing.
     * Synchronized on this instance, as are the token getters.
     */
    synchronized void updateTokens(String newToken) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(newToken)) {
            return;
        }
        // Without this check, a repeated delivery of the same token would overwrite the old token
        // with the current one and lose the previous value.
        if (newToken.equals(prefs.getString(Constants.CURRENT_TOKEN_PREFS_KEY, null))) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Read before the editor writes, so the value moved to the old-token key is the token
        // being replaced; on the first token it is null.
        String currentToken = prefs.getString(Constants.CURRENT_TOKEN_PREFS_KEY, null);
        editor.putString(Constants.CURRENT_TOKEN_PREFS_KEY, newToken);
        editor.putString(Constants.OLD_TOKEN_PREFS_KEY, currentToken);
        editor.apply();
    }

    /**
     * A ClassCastException means the key holds a non-string value, which is treated as no token.
     */
    public synchronized String getCurrentToken() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        try {
            return prefs.getString(Constants.CURRENT_TOKEN_PREFS_KEY, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Read by registration to send oldRegistrationId alongside the current token.
     */
    public synchronized String getOldToken() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(Constants.MESSAGING_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        try {
            return prefs.getString(Constants.OLD_TOKEN_PREFS_KEY, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The order of checks decides which message is reported when several things are missing.
     * Because of the token check, no backend call can proceed until updateTokens has stored a
     * token.
     */
    private void checkIfInitialized() throws CloudMessagingException {
        if (TextUtils.isEmpty(applicationId)) {
            throw new CloudMessagingException("Application ID for cloud messaging not set");
        }
        if (TextUtils.isEmpty(baseUrl)) {
            throw new CloudMessagingException("Cloud messaging base URL not set");
        }
        if (TextUtils.isEmpty(getCurrentToken())) {
            throw new CloudMessagingException("Cloud messaging token unknown");
        }
    }

    /**
     * Result of getPlayServicesStatus; USER_ACTION_REQUIRED is the case in which
     * showPlayServicesErrorDialog can offer a dialog.
     */
    public enum PlayServicesStatus {
        AVAILABLE,
        NOT_AVAILABLE,
        USER_ACTION_REQUIRED
    }
}
