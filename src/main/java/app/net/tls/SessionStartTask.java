/*
 * Builds a ReportConfig from a Context and a payload string and hands it to a Handler. run() posts
 * MSG_STARTED with the payload, then MSG_SESSION with the new config, and posts MSG_FAILED with
 * the exception if construction throws. After either outcome it calls release() and writes a
 * closing log line.
 */
package app.net.tls;

import app.device.info.ReportConfig;
import app.device.util.DeviceUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class SessionStartTask extends BaseTask {

    static private final String[] STRINGS = str();
    static private final String TAG = SessionStartTask.class.getSimpleName();
    public static final int MSG_FAILED = 11; // Message.what:int value for failed message
    public static final int MSG_STARTED = 10; // Message.what:int value for started message
    public static final int MSG_SESSION = 12; // Message.what:int value for session message
    private Handler handler; // sends & receives messages
    private String payload;
    private Context context;  // the context to use

    public SessionStartTask(Context context, String payload, Handler handler) {
        this.context = context;
        this.payload = payload;
        this.handler = handler;
    }

    @Override
    public void run() {

        // Logged before the handler check, so it appears even when the task then does nothing.
        DeviceUtils.logDebug(TAG, STRINGS[2]);
        // An early return here skips release() and the closing log line.
        if (handler == null) {
            return;
        }

        try {
            handler.sendMessage(Message.obtain(handler, MSG_STARTED, payload));
            // Any exception from this constructor lands in the catch below, after MSG_STARTED has
            // already been posted.
            ReportConfig reportConfig = new ReportConfig(context, payload);
            handler.sendMessage(Message.obtain(handler, MSG_SESSION, reportConfig));

        } catch (Exception e) {
            // The failure is logged and also posted, so the receiver gets the exception object as
            // obj.
            DeviceUtils.logDebugWithError(TAG, STRINGS[0], e);
            handler.sendMessage(Message.obtain(handler, MSG_FAILED, e));
        } finally {
            release();
        }
        // Reached after either outcome, because the catch does not rethrow.
        DeviceUtils.logDebug(TAG, STRINGS[1]);
    }

    private static String[] str() {
        final String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        return strings;
    }

    /**
     * Reverses the XOR obfuscation of a string constant.
     */
    private static String decode(String value) {
        // Keys here are 0x49, 0x33, 0x26, 0x41, 0x59, chosen by index mod 5. For example, index 3
        // gives 3 % 5 = 3 and uses key 0x41.
        char[] chars = value.toCharArray();
        int i = 0;
        do {
            switch (i % 0x5) {
                case 0x0:
                    chars[i] ^= 0x49;
                    break;
                case 0x1:
                    chars[i] ^= 0x33;
                    break;
                case 0x2:
                    chars[i] ^= 0x26;
                    break;
                case 0x3:
                    chars[i] ^= 0x41;
                    break;
                default:
                    chars[i] ^= 0x59;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
