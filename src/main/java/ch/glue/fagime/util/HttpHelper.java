package ch.glue.fagime.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's HTTP client: a GET with query parameters, or a POST of a JSON body, to one URL.
 * Each call answers the response body; when the request fails or the status is not 2xx, a GET
 * answers null and a POST throws.
 * <p>
 * The backend URLs name hosts under ".example". The system property {@value #BACKEND_PROPERTY},
 * a base URL such as http://127.0.0.1:8080, replaces their scheme and host, keeping path and
 * query; without it the URLs stay as written.
 */
public class HttpHelper {

    private static final String TAG = "HttpHelper";

    public static final String BACKEND_PROPERTY = "fagime.backend";

    private static final Pattern EXAMPLE_HOST = Pattern.compile("^https?://([^/:?#]+\\.example)(:\\d+)?(?=[/?#]|$)");
    private static final int TIMEOUT_MILLIS = 20000;

    private final String url;

    public HttpHelper(String url) {
        this.url = url;
    }

    /**
     * The URL with its ".example" host replaced by the backend setting, if one is set.
     */
    public static String resolveUrl(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty() || url == null) {
            return url;
        }
        Matcher matcher = EXAMPLE_HOST.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        if (backend.endsWith("/")) {
            backend = backend.substring(0, backend.length() - 1);
        }
        return backend + url.substring(matcher.end());
    }

    public String doGet(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                appendParam(query, param.getKey(), param.getValue());
            }
        }
        return get(query);
    }

    /**
     * A GET whose parameters may each have several values.
     */
    public String doGetMulti(Map<String, List<String>> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                List<String> values = param.getValue() != null ? param.getValue() : Collections.<String>emptyList();
                for (String value : values) {
                    appendParam(query, param.getKey(), value);
                }
            }
        }
        return get(query);
    }

    /**
     * POSTs the JSON body.
     *
     * @throws IOException if the request fails or the status is not 2xx
     */
    public String doPost(String body) throws IOException {
        return request("POST", new StringBuilder(), body);
    }

    private String get(StringBuilder query) {
        try {
            return request("GET", query, null);
        } catch (IOException e) {
            Logger.e(TAG, "GET " + url + " failed", e);
            return null;
        }
    }

    private static void appendParam(StringBuilder query, String key, String value) {
        if (key == null || value == null) {
            return;
        }
        try {
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String request(String method, StringBuilder query, String body) throws IOException {
        String target = resolveUrl(url);
        if (query.length() > 0) {
            target += (target.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(method + " " + target + " answered " + status);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                StreamHelper.StreamCopyResult copy = StreamHelper.copyStream(in, response, 8192, null, null);
                if (!copy.isSuccessful()) {
                    throw new IOException("reading the response failed", copy.getThrowable());
                }
            }
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
