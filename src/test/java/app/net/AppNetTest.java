package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.info.AppInfo;
import app.device.info.DeviceReporter;
import app.net.http.GetRequest;
import app.net.tls.HttpGetTask;
import app.net.tls.HttpPostTask;
import app.net.tls.SessionStartTask;

/**
 * The app.net library's public calls against a server on loopback. Their texts (request
 * method, headers, charset) are hidden and every entry is empty, so each call stops before a request
 * is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNetTest {

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The tasks decode their hidden tables by reading the first character of each entry: on the
     * empty entries their loading fails, so the caller gets the error and its Handler no message.
     */
    @Test
    public void theTasksStopWhereTheirHiddenStringsAreLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("a", "1");

        assertStopsAtHiddenStrings(assertThrows(LinkageError.class, () -> new HttpGetTask("http://" + base,
                "merchant", "transaction", new AppInfo(context), handler).run()));
        assertStopsAtHiddenStrings(assertThrows(LinkageError.class,
                () -> new HttpPostTask("http://" + base, params, handler).run()));
        assertStopsAtHiddenStrings(assertThrows(LinkageError.class,
                () -> new SessionStartTask(context, "{}", handler).run()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(messages.isEmpty());
        assertEquals(0, requests.get());
    }

    /**
     * The GET request the tasks make (HttpFetcher) stops at its hidden request method, before connecting.
     */
    @Test
    public void theFetcherStopsAtItsHiddenRequestMethod() {
        GetRequest request = DeviceReporter.reporter.newGetRequest();
        request.setUrl(android.net.Uri.parse("https://" + base));
        request.setHeaders(new HashMap<>());

        assertThrows(ProtocolException.class, request::execute);
        assertEquals(0, requests.get());
    }

    private static void assertStopsAtHiddenStrings(LinkageError stop) {
        assertTrue(stop instanceof ExceptionInInitializerError || stop instanceof NoClassDefFoundError);
        if (stop instanceof ExceptionInInitializerError) {
            assertTrue(stop.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }
}
