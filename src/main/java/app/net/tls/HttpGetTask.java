/*
 * Runs an HTTP GET and delivers the outcome to a Handler or only to the debug log. The request
 * carries headers built from the app id, app version, transaction id and merchant id. run() and
 * execute() both fill the shared headers map through addHeaders() and send it with a GetRequest
 * from DeviceReporter.reporter. readUrl() is a separate path that opens an HttpURLConnection
 * itself and returns the body text. Header names, the header format, the method name and log
 * prefixes all come from STRINGS, which is built once when the class loads.
 */
package app.net.tls;

import app.device.info.AppInfo;
import app.device.info.DeviceReporter;
import app.device.util.DeviceUtils;
import app.net.http.GetRequest;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpGetTask extends BaseTask {
    /**
     * Filled by str() during class initialization, before any constructor runs, so every method
     * can index slots 0 to 10 directly.
     */
    static private final String[] STRINGS = str();
    static private final String TAG = HttpGetTask.class.getSimpleName();
    public static final int MSG_ERROR = 21; // Message.what:int value for error message
    public static final int MSG_URL = 20; // Message.what:int value for url message
    public static final int MSG_BODY = 22; // Message.what:int value (message is string body)
    private static final int HTTP_OK = 200; // HTTP response: OK (success)
    private static final int READ_TIMEOUT = 60000; // stream read timeout (ms)
    private static final int CONNECT_TIMEOUT = 60000; // stream connect timeout (ms)
    private Handler handler; // sends & receives messages
    private String url; // the request url
    private String transactionId; // the transaction id
    private String merchantId;
    private AppInfo appInfo; // application id and version
    private Map<String, String> headers; // http connection headers


    /**
     * No argument is checked here. The headers map starts empty and is filled only when
     * addHeaders() runs.
     */
    public HttpGetTask(String url, String merchantId, String transactionId, AppInfo appInfo, Handler handler) {
        super();

        this.handler = handler;
        this.url = url;
        this.merchantId = merchantId;
        this.transactionId = transactionId;
        this.appInfo = appInfo;
        this.headers = new HashMap<String, String>(); // http connection headers
    }

    /**
     * Sets the web site connection headers.
     */
    private void addHeaders() {
        // The STRINGS[2] format takes four arguments in the order app id, app version, transaction
        // id, merchant id. HashMap.put replaces an existing key, so calling this again keeps the
        // same two entries instead of adding more.
        headers.put(STRINGS[1], String.format(STRINGS[2], //
                appInfo.getAppId(), appInfo.getAppVersion(), transactionId, merchantId));
        headers.put(STRINGS[0], STRINGS[3]);
    }

    /**
     * Gets the response text from the url.
     *
     * @param urlString the url to read the text from
     * @return the response text from the url
     */
    public String readUrl(String urlString) {
        // Starts empty, so an empty string is returned when the request fails before any line is
        // read.
        String data = "";
        URL url = null;
        BufferedReader streamIn = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Both limits are 60000 ms, that is 60 seconds each.
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod(STRINGS[6]);
            // Sets the same two headers as addHeaders(), but directly on the connection, so the
            // shared headers map is not touched.
            conn.setRequestProperty(STRINGS[1], String.format(STRINGS[2], //
                    appInfo.getAppId(), appInfo.getAppVersion(), transactionId, merchantId));
            conn.setRequestProperty(STRINGS[0], STRINGS[3]);

            // The request is sent here. The code is only logged and never compared with HTTP_OK.
            // For an error status, getInputStream() below throws and control goes to the catch
            // block.
            int responseCode = conn.getResponseCode();
            DeviceUtils.logDebug(TAG, STRINGS[10] + url);
            DeviceUtils.logDebug(TAG, STRINGS[9] + responseCode);

            streamIn = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // readLine() strips each line terminator, so a body of "a\nb" comes back as "ab".
            for (String line; (line = streamIn.readLine()) != null; ) {
                data += line; // line ends are discarded
            }
            DeviceUtils.logDebug(TAG, data);
        } catch (Exception e) {
            // Failures are posted with what value 1 and the exception as obj. If reading fails
            // part way, data still holds the lines read so far and that text is returned.
            handler.sendMessage(Message.obtain(handler, 1, e));
        } finally {
            // This runs after success and after failure, so the reader is closed and the
            // connection released on both paths.
            DeviceUtils.closeQuietly(streamIn);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    /**
     * Same request as run(), but the result goes only to the debug log, and the handler is never
     * used on this path.
     */
    @Override
    public void execute() {

        addHeaders();
        try {
            GetRequest request = DeviceReporter.reporter.newGetRequest();
            request.setUrl(Uri.parse(url));
            request.setHeaders(headers);
            request.setMethod(STRINGS[6]);
            int responseCode = request.execute();
            // The STRINGS[4] charset name decodes the body. An unknown name throws
            // UnsupportedEncodingException, which the catch below logs.
            String body = new String(request.getResponseBody(), STRINGS[4]);
            DeviceUtils.logDebug(TAG, String.format(STRINGS[2], //
                    appInfo.getAppId(), appInfo.getAppVersion(), transactionId, merchantId));

            if (responseCode == HTTP_OK) {
                DeviceUtils.logDebug(TAG, STRINGS[8] + body);
            } else {
                DeviceUtils.logDebug(TAG, STRINGS[7] + responseCode);
            }
        } catch (Exception e) {
            // Every failure here, whether network, parsing or decoding, is logged with a null
            // message and then dropped, and nothing is returned to the caller.
            DeviceUtils.logDebugWithError(TAG, null, e);
        }
    }

    @Override
    public void run() {
        // Without a handler there is nowhere to report to. Returning here also skips the finally
        // block, so release() is not called.
        if (handler == null) {
            return;
        }
        try {
            addHeaders();
            GetRequest request = DeviceReporter.reporter.newGetRequest();
            request.setUrl(Uri.parse(url));
            request.setHeaders(headers);
            request.setMethod(STRINGS[6]);
            int responseCode = request.execute();
            // A status other than 200 is turned into an exception so that the single catch reports
            // it as MSG_ERROR. Its message is STRINGS[5] followed by the code, for example
            // STRINGS[5] + 404.
            if (responseCode != HTTP_OK) {
                throw new Exception(STRINGS[5] + responseCode);
            }
            String body = new String(request.getResponseBody(), STRINGS[4]);
            // MSG_BODY is queued before MSG_URL on the same handler, so a receiver gets the body
            // first.
            handler.sendMessage(Message.obtain(handler, MSG_BODY, body));
            handler.sendMessage(Message.obtain(handler, MSG_URL, url));
            DeviceUtils.logDebug(TAG, String.format(STRINGS[2], //
                    appInfo.getAppId(), appInfo.getAppVersion(), transactionId, merchantId));
        } catch (Exception e) {
            handler.sendMessage(Message.obtain(handler, MSG_ERROR, e));
        } finally {
            // Called after a reported result or a reported error alike.
            release();
        }
    }

    /**
     * Decodes the 11 constants that fill STRINGS.
     */
    private static String[] str() {
        final String[] strings = new String[11];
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
        return strings;
    }

    /**
     * Reverses the XOR obfuscation of a string constant.
     */
    private static String decode(String value) {
        // Each char is XORed with a key chosen by its index mod 5, cycling through 0x5B, 0x8, 0x4,
        // 0x37, 0xD. For example, index 7 gives 7 % 5 = 2 and uses key 0x4. XOR with the same key
        // restores the input, and intern() returns the shared String instance.
        char[] chars = value.toCharArray();
        int i = 0;
        do {
            switch (i % 0x5) {
                case 0x0:
                    chars[i] ^= 0x5B;
                    break;
                case 0x1:
                    chars[i] ^= 0x8;
                    break;
                case 0x2:
                    chars[i] ^= 0x4;
                    break;
                case 0x3:
                    chars[i] ^= 0x37;
                    break;
                default:
                    chars[i] ^= 0xD;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
