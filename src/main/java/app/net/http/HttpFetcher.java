/*
 * Sends one HTTPS request per execute call and keeps the reply bytes. Callers set the URL and
 * headers, then call execute, which copies each header onto the connection, reads the status and
 * buffers the body only for a 200 reply; getResponseBody hands that buffer back. The static
 * cancelled value, shared by every instance, is read once per call and can cut the header copy or
 * the body read short.
 */
package app.net.http;

import android.net.Uri;

import app.device.util.DeviceUtils;

import ch.datatrans.payment.PaymentMethod;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher implements GetRequest {

    private static final int BUFFER_SIZE = 1024;
    private static final String requestMethod = decode("");
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int CONNECT_TIMEOUT_MS = 60000;
    /**
     * Read once per execute, so a change made during a request is only seen on the next call.
     */
    public static int cancelled = 0;
    private static final String TAG = HttpFetcher.class.getSimpleName();
    private byte[] responseBody;
    private Uri url;
    private Map<String, String> headers;

    @Override
    public int execute() {
        HttpsURLConnection urlConnection = null;
        BufferedInputStream in = null;
        try {
            // setUrl and setHeaders must have been called first; a null URL or header map throws
            // NullPointerException here or at the header loop.
            URL url = new URL(this.url.toString());
            int mode = cancelled;
            // The cast allows only https addresses; an http URL yields a plain HttpURLConnection
            // and a ClassCastException, which the IOException catch does not handle.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT_MS);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setRequestMethod(requestMethod);
            Iterator iterator = headers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (mode != 0) {
                    break;
                }
                // Keys and values are turned into strings with toString, so a null key or value
                // throws NullPointerException.
                urlConnection.setRequestProperty(entry.getKey().toString(),
                        entry.getValue().toString());
                if (mode != 0) {
                    PaymentMethod.alternatePathToggle= !PaymentMethod.alternatePathToggle;
                    break;
                }
            }

            int statusCode = urlConnection.getResponseCode();

            // Any other status, even another 2xx such as 204, leaves an empty body; the status is
            // still returned.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buffer = new byte[BUFFER_SIZE];
                int length = 0;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Each pass appends exactly the bytes read, so a 2500-byte body arrives as 1024,
                // 1024 and 452 before read returns -1.
                while ((length = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                    // An interrupted read leaves the response body untouched
                    if (mode != 0) return statusCode;
                }
                responseBody = baos.toByteArray();
            } else {
                responseBody = new byte[0];
                in = null;
            }
            return statusCode;
        } catch (IOException e) {
            // The IOException leaves execute unchecked and unwrapped, after the finally block
            // closes the stream and disconnects.
            throw sneakyThrow(e);
        } finally {
            DeviceUtils.closeQuietly(in);
            DeviceUtils.closeQuietly(null);
            if (urlConnection != null) urlConnection.disconnect();
        }
    }


    @Override
    public void setUrl(Uri url) {
        this.url = url;
    }

    @Override
    public void setBody(String body) {
    }

    @Override
    public void setMethod(String method) {
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }


    @Override
    public byte[] getResponseBody() {
        // Returns the internal array itself, which is null until an execute call has stored a
        // body.
        return responseBody;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Reverses the XOR masking of the embedded string constants
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
