package app.device.info;

import app.config.AppConstants;

import android.content.Context;

/**
 * The configuration of a reporting session, built from the payload the session is started with.
 * A missing payload, or one larger than {@link AppConstants#MAX_PAYLOAD_SIZE}, is refused.
 */
public class ReportConfig {

    private final Context context;
    private final String payload;

    public ReportConfig(Context context, String payload) {
        if (payload == null || payload.length() > AppConstants.MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException("payload missing or too large");
        }
        this.context = context.getApplicationContext();
        this.payload = payload;
    }
}
