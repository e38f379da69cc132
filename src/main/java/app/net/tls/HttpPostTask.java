/*
 * Sends a set of parameters as an URL-encoded request body through a PostRequest from
 * DeviceReporter.resolver, and reports the outcome to a Handler or only to the debug log. run()
 * first posts MSG_STARTED with the url, then MSG_RESULT with the response body or MSG_FAILED with
 * the exception, and finally calls release(). When usePost is false, run() sends nothing over the
 * network and posts the fixed text STRINGS[11] as the result. execute() always sends the request
 * and only logs the outcome.
 */
package app.net.tls;

import app.device.info.DeviceReporter;
import app.device.util.DeviceUtils;
import app.net.post.PostRequest;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPostTask extends BaseTask {

    static private final String[] STRINGS = str();
    /**
     * The tag is taken from DeviceReporter, not from this class, so these log lines appear under
     * that name.
     */
    static private final String TAG = DeviceReporter.class.getSimpleName();
    private static final int HTTP_OK = 200; // HTTP response: OK (success)
    public static final int MSG_FAILED = 1; // Message.what:int value for failed message
    public static final int MSG_RESULT = 2; // Message.what:int value for result message
    public static final int MSG_STARTED = 0; // Message.what:int value for started message
    private Handler handler; // sends & receives messages
    private String url; // the request url
    private boolean usePost; // whether the request is sent; otherwise a fixed result is reported
    private HashMap<String, String> params; // http connection parameters
    private Map<String, String> headers; // http connection headers


    public HttpPostTask(String url, HashMap<String, String> params, Handler handler) {
        // Defaults usePost to true, so the request is really sent.
        this(url, params, handler, true);
    }


    public HttpPostTask(String url, HashMap<String, String> params, Handler handler, boolean usePost) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<String, String>(); // http connection headers
        this.handler = handler;
        this.usePost = usePost;
    }

    /**
     * Encodes and URL-escapes the parameters for the request body.
     *
     * @param params the parameters to encode
     * @return the given parameters encoded
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Pairs follow HashMap iteration order, not insertion order. The first flag skips the
        // separator before the first pair. Keys and values are each encoded with URLEncoder using
        // the charset named by STRINGS[0].
        StringBuilder encodedParams = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                encodedParams.append("");
            }

            encodedParams.append(URLEncoder.encode(entry.getKey(), STRINGS[0]));
            encodedParams.append("");
            encodedParams.append(URLEncoder.encode(entry.getValue(), STRINGS[0]));
        }
        return encodedParams.toString();
    }

    /**
     * Adds the web site connection headers.
     */
    private void addHeaders() {
        // This extra header is added only when no request will be sent. The other three are added
        // in every case, and STRINGS[7] is the value of two of them.
        if (!usePost) {
            headers.put(STRINGS[10], STRINGS[5]);
        }
        headers.put(STRINGS[6], STRINGS[7]);
        headers.put(STRINGS[4], STRINGS[7]);
        headers.put(STRINGS[9], STRINGS[8]);
    }

    @Override
    public void execute() {
        addHeaders();
        try {
            PostRequest request = DeviceReporter.resolver.newPostRequest();
            request.setUrl(Uri.parse(url));
            request.setHeaders(headers);
            request.setMethod(STRINGS[2]);
            // The encoded parameter string becomes the body bytes through the same STRINGS[0]
            // charset, and execute returns the HTTP status.
            int responseCode = request.execute(encodeParams(params).getBytes(STRINGS[0]));
            String body = new String(request.getResponseBody(), STRINGS[0]);

            if (responseCode == HTTP_OK) {
                DeviceUtils.logDebug(TAG, STRINGS[1] + body);
            } else {
                DeviceUtils.logDebug(TAG, STRINGS[3] + responseCode);
            }
        } catch (Exception e) {
            // Failures are logged with a null message and go no further.
            DeviceUtils.logDebugWithError(TAG, null, e);
        }
    }

    @Override
    public void run() {
        // Returning here bypasses the finally block, so release() is not reached without a
        // handler.
        if (handler == null) {
            return;
        }
        try {
            // This is sent before any header or request work, so a receiver sees MSG_STARTED even
            // when a later step fails.
            handler.sendMessage(Message.obtain(handler, MSG_STARTED, url));
            addHeaders();

            if (usePost) {
                PostRequest request = DeviceReporter.resolver.newPostRequest();
                request.setUrl(Uri.parse(url));
                request.setHeaders(headers);
                request.setMethod(STRINGS[2]);
                int responseCode = request.execute(encodeParams(params).getBytes(STRINGS[0]));

                if (responseCode != HTTP_OK) {
                    // A status other than 200 is raised as an exception with the STRINGS[12]
                    // prefix, so it reaches the receiver as MSG_FAILED.
                    throw new Exception(STRINGS[12] + responseCode);
                }
                String body = new String(request.getResponseBody(), STRINGS[0]);

                // Only a 200 response reaches this point, and its body is decoded with the
                // STRINGS[0] charset.
                handler.sendMessage(Message.obtain(handler, MSG_RESULT, body));
            } else {
                // no request is sent; a fixed result is reported
                handler.sendMessage(Message.obtain(handler, MSG_RESULT, STRINGS[11]));
            }

        } catch (Exception e) {
            handler.sendMessage(Message.obtain(handler, MSG_FAILED, e));
        } finally {
            // Runs after MSG_RESULT or MSG_FAILED has been posted.
            release();
        }
    }

    private static String[] str() {
        final String[] strings = new String[13];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        return strings;
    }

    /**
     * Reverses the XOR obfuscation of a string constant.
     */
    private static String decode(String value) {
        // Same scheme as the other tasks but with keys 0x3D, 0x53, 0x2C, 0x7, 0x9. Index i uses
        // the key at i % 5, so index 5 wraps back to 0x3D.
        char[] chars = value.toCharArray();
        int i = 0;
        do {
            switch (i % 0x5) {
                case 0x0:
                    chars[i] ^= 0x3D;
                    break;
                case 0x1:
                    chars[i] ^= 0x53;
                    break;
                case 0x2:
                    chars[i] ^= 0x2C;
                    break;
                case 0x3:
                    chars[i] ^= 0x7;
                    break;
                default:
                    chars[i] ^= 0x9;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
