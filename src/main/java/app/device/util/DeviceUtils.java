package app.device.util;

import app.config.AppConstants;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Logging and stream helpers of the library. Debug output is written only when
 * {@link AppConstants#DEBUG} is set.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static void logDebug(String tag, String message) {
        if (AppConstants.DEBUG) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logDebugWithError(String tag, String message, Throwable error) {
        if (AppConstants.DEBUG) {
            Log.d(tag, String.valueOf(message), error);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the stream is not used any more
        }
    }
}
