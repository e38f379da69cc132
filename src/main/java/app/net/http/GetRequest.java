package app.net.http;

import android.net.Uri;

import java.util.Map;

/**
 * A request that reads a url; execute() sends it and returns the HTTP status code.
 */
public interface GetRequest {

    int execute();

    void setUrl(Uri url);

    void setBody(String body);

    void setHeaders(Map<String, String> headers);

    void setMethod(String method);

    byte[] getResponseBody();
}
