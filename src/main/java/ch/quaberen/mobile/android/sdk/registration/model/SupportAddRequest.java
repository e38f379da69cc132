package ch.quaberen.mobile.android.sdk.registration.model;

import java.util.Date;

/**
 * Body of the support form: platform, its version, the app version, when it was written and the
 * user's message.
 */
public class SupportAddRequest {

    private final String platform;
    private final String osVersion;
    private final String appVersion;
    private final Date date;
    private final String message;

    public SupportAddRequest(String platform, String osVersion, String appVersion, Date date, String message) {
        this.platform = platform;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.date = date;
        this.message = message;
    }
}
