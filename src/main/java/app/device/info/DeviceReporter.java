package app.device.info;

import app.net.http.GetRequest;
import app.net.http.HttpFetcher;
import app.net.post.PostRequest;

/**
 * Makes the requests the library's tasks send: {@link #reporter} their GET requests,
 * {@link #resolver} their POST requests.
 */
public class DeviceReporter {

    public static DeviceReporter reporter = new DeviceReporter();
    public static DeviceReporter resolver = reporter;

    public GetRequest newGetRequest() {
        return new HttpFetcher();
    }

    public PostRequest newPostRequest() {
        return new PostRequest();
    }
}
