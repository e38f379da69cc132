/*
 * Holds the string constants that the package's messaging code shares: JSON property names for
 * requests, responses and message payloads, preference file and key names, and server path
 * strings. The preference names are built when the class loads from the package name, so moving
 * the class to another package would change them, and values stored under the old names would no
 * longer be read.
 */
package ch.glue.fagime.fcm;

class Constants {

    static final String BADGE_PROPERTY_NAME = "badge";
    static final String LIGHTS_PROPERTY_NAME = "lights";
    /**
     * The message id uses two different property names: "messageId" here for queries and "id"
     * (MESSAGE_ID_BODY_PROPERTY_NAME) for bodies.
     */
    static final String MESSAGE_ID_QUERY_PROPERTY_NAME = "messageId";
    static final String TOPICS_PROPERTY_NAME = "topics";
    static final String VIBRATE_PROPERTY_NAME = "vibrate";

    static final String MFK_PROPERTY_NAME = "mfk";
    static final String SOUND_PROPERTY_NAME = "sound";

    /**
     * Evaluates to "ch.glue.fagime.fcm.fcm"; the keys below follow the same pattern, e.g.
     * CURRENT_TOKEN_PREFS_KEY is "ch.glue.fagime.fcm.token.current".
     */
    static final String MESSAGING_PREFS_FILE_NAME = Constants.class.getPackage().getName() + ".fcm";
    static final String CURRENT_TOKEN_PREFS_KEY = Constants.class.getPackage().getName() + ".token.current";
    static final String OLD_TOKEN_PREFS_KEY = Constants.class.getPackage().getName() + ".token.old";
    static final String INSTALLATION_ID_PREFS_KEY = Constants.class.getPackage().getName() + ".installation.id";
    static final String ALIAS_PREFS_KEY = Constants.class.getPackage().getName() + ".alias";
    static final String BADGE_COUNT_PREFS_KEY = Constants.class.getPackage().getName() + ".badge.count";
    static final String NOTIFICATION_ID_PREFS_KEY = Constants.class.getPackage().getName() + ".notification.id";

    static final String PLATFORM_NAME = "ANDROID";

    static final String APPLICATION_VERSION_PROPERTY_NAME = "applicationVersion";
    /**
     * The JSON names differ from the constant names: the installation id goes out as "deviceId",
     * and the current and old tokens as "registrationId" and "oldRegistrationId".
     */
    static final String INSTALLATION_ID_PROPERTY_NAME = "deviceId";
    static final String APPLICATION_ID_PROPERTY_NAME = "applicationId";
    static final String CURRENT_TOKEN_PROPERTY_NAME = "registrationId";
    static final String OLD_TOKEN_PROPERTY_NAME = "oldRegistrationId";
    static final String PLATFORM_PROPERTY_NAME = "platform";
    static final String SDK_VERSION_PROPERTY_NAME = "sdkVersion";
    static final String PRIORITY_PROPERTY_NAME = "priority";
    static final String ALIAS_PROPERTY_NAME = "alias";
    static final String MESSAGE_ID_BODY_PROPERTY_NAME = "id";

    static final String ERROR_PROPERTY_NAME = "error";
    static final String ERROR_MESSAGE_PROPERTY_NAME = "message";
    static final String DATA_PROPERTY_NAME = "data";
    static final String RESPONSE_PROPERTY_NAME = "response";
    static final String TITLE_PROPERTY_NAME = "title";
    static final String TEXT_PROPERTY_NAME = "text";

    /* URLS */

    static final String REGISTER_APP_INSTALLATION_URL_PATH = "/api/device/register";
    /**
     * Paths begin with '/' and carry no host.
     */
    static final String CONFIRM_MESSAGE_RECEIPT_URL_PATH = "/api/message/confirm";

    static final String GET_TOPIC_SUBSCRIPTIONS_URL_PATH = "/api/device/topics/list";
    static final String UPDATE_TOPIC_SUBSCRIPTIONS_URL_PATH = "/api/device/topics/update";
}
