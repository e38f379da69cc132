/*
 * Sends one request with a byte body over HttpURLConnection. Set the url, the method and any
 * headers first, then call execute. It writes the body, reads the status code and stores the
 * response body for getResponseBody. The answer is read only on status 200; any other status
 * stores an empty array. A failure to connect, write or read escapes as IOException and leaves the
 * previous response body in place.
 */
package app.net.post;

import app.device.util.DeviceUtils;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A request that sends a body to a url; execute() returns the HTTP status code. The response body
 * is kept when the server answers OK, else it is empty.
 */
public class PostRequest {

    private static final int BUFFER_SIZE = 1024;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int CONNECT_TIMEOUT_MS = 60000;
    private Uri url;
    private Map<String, String> headers;
    private String method;
    /**
     * Null until the first execute that gets a status code; each such call replaces it.
     */
    private byte[] responseBody;

    public void setUrl(Uri url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int execute(byte[] body) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The url must be set before execute; a null url throws NullPointerException here.
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // An unknown method name makes setRequestMethod throw ProtocolException, which is an
            // IOException.
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Output must be enabled before getOutputStream is called, or that call throws.
            connection.setDoOutput(true);
            out = connection.getOutputStream();
            out.write(body);
            out.flush();

            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                // Copies at most 1024 bytes per read until -1 marks the end, so a 2500-byte answer
                // takes at least three reads.
                while ((length = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }
                responseBody = baos.toByteArray();
            } else {
                responseBody = new byte[0];
            }
            return statusCode;
        } finally {
            // The streams are closed quietly so that a close error cannot replace the status code
            // or an exception already thrown; disconnect then releases the connection.
            DeviceUtils.closeQuietly(out);
            DeviceUtils.closeQuietly(in);
            if (connection != null) connection.disconnect();
        }
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
