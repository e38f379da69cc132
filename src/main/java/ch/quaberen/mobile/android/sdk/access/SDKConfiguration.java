package ch.quaberen.mobile.android.sdk.access;

import android.app.Notification;

/**
 * Every value is fixed at construction. Nothing is validated, so nulls are stored as given.
 */
public class SDKConfiguration {

    private final String appPassword;
    private final String appUsername;
    private final int channelId;
    private final String serverURL;
    private final LogLevel logLevel;
    private final NotificationCallback notificationCallback;
    private final LanguageCallback languageCallback;

    /**
     * Creates a new SDKConfiguration instance to specify the SDKs configuration.
     *
     * @param serverURL            the target backend url.
     * @param appUsername          the backend username required to interact with the API.
     * @param appPassword          the backend password required to interact with the API.
     * @param channelId            the channel id of the backend instance.
     * @param logLevel             specifies which level of logging is to be used by the SDK, see Enum LogLevel.
     * @param notificationCallback the instance, implementing the NotificationCallback, that provides the tracking notification.
     * @param languageCallback     the instance, implementing the LanguageCallback, that provides the preferred language from the user on the app side.
     */
    public SDKConfiguration(String serverURL, String appUsername, String appPassword, int channelId, LogLevel logLevel, NotificationCallback notificationCallback, LanguageCallback languageCallback) {
        // The constructor takes serverURL first, unlike the field order. Callers must follow the
        // parameter list, not the fields.
        this.appUsername = appUsername;
        this.appPassword = appPassword;
        this.channelId = channelId;
        this.serverURL = serverURL;
        this.logLevel = logLevel;
        this.notificationCallback = notificationCallback;
        this.languageCallback = languageCallback;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public String getAppUsername() {
        return appUsername;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getServerURL() {
        return serverURL;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * This calls the callback on every invocation and caches nothing. A null callback fails here,
     * not at construction.
     */
    public Notification getTrackingNotification() {
        return this.notificationCallback.getTrackingNotification();
    }

    /**
     * The callback itself is returned, so callers can ask it for the current language each time.
     */
    public LanguageCallback getLanguageCallback() {
        return this.languageCallback;
    }

}
