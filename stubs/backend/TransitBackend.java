/*
 * Stand-in for the transit backend (the app's ".example" hosts: /webplattform/mobile/geo/... and
 * /api/mobile/v2/...). A small HTTP server on loopback that serves the endpoints the app calls, in
 * the JSON the app's JsonHelper reads, computing each answer from the request and its own small
 * data set (TransitData). As the one base URL of the backend setting, it also serves the other
 * stand-ins under their paths (QUABEREN_PATH; the SwissPass sign-in, OAuth and card paths). Start:
 * see the README; tests start it in-process with start(0).
 */
package backend;

import backend.quaberen.QuaberenServer;
import backend.swisspass.SwissPassServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransitBackend {

    /** An endpoint's answer: a JSON value, or an HTTP error. */
    public interface Endpoint {
        Object answer(Request request) throws HttpError;
    }

    public static final class HttpError extends Exception {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a request carries: its query parameters and its body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        private final Map<String, List<String>> params;

        Request(String method, String path, Map<String, List<String>> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            return params.containsKey(name) ? params.get(name) : Collections.<String>emptyList();
        }

        public String require(String name) throws HttpError {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new HttpError(400, "missing parameter " + name);
            }
            return value;
        }

        public double number(String name) throws HttpError {
            try {
                return Double.parseDouble(require(name));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "not a number: " + name);
            }
        }

        public JsonObject json() throws HttpError {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "body is not a JSON object");
            }
        }
    }

    /** The path under which the quaberen backend stand-in answers. */
    public static final String QUABEREN_PATH = "/quaberen/";

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    final TransitData data = new TransitData();
    public final QuaberenServer quaberen;
    public final SwissPassServer swissPass;

    private TransitBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        quaberen = QuaberenServer.attach(server, QUABEREN_PATH);
        swissPass = SwissPassServer.attach(server, SwissPassServer.DEFAULT_APP_URL);
        Timetable.register(this);
        Registration.register(this);
        Journeys.register(this);
        Payments.register(this);
        Tickets.register(this);
        MultiRideCards.register(this);
        SwissPassPurchases.register(this);
        Messaging.register(this);
        Infos.register(this);
        Favorites.register(this);
        MapData.register(this);
    }

    /** Serves an endpoint under its name, the path after ".../geo/" or ".../v2/". */
    void serve(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Another endpoint's answer, for an endpoint that hands its request on. */
    Object answer(String name, Request request) throws HttpError {
        return endpoints.get(name).answer(request);
    }

    public static TransitBackend start(int port) throws IOException {
        TransitBackend backend = new TransitBackend(port);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.replaceFirst("^.*?/(geo|v2)/", "");
        int status = 200;
        String answer;
        try {
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                throw new HttpError(404, "no endpoint " + path);
            }
            Request request = new Request(exchange.getRequestMethod(), path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()));
            Object result;
            synchronized (this) {
                result = endpoint.answer(request);
            }
            answer = result instanceof JsonElement ? result.toString() : String.valueOf(result);
        } catch (HttpError e) {
            status = e.status;
            answer = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Starts the stand-in on the given port (default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        TransitBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Transit backend stand-in on " + backend.baseUrl()
                + " (run the app with -Dfagime.backend=" + backend.baseUrl() + ")");
    }
}
