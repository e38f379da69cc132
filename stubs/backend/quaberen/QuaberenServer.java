/*
 * Stand-in for the check-in/check-out backend that the quaberen SDK talks to through Retrofit
 * (SDKConfiguration.getServerURL()). It answers the calls of the SDK's service definitions from the
 * requests and its own data set (QuaberenData): registration, master data, check-in (opens a track
 * at the given station), tracking points, check-out (closes the track and adds the journey to the
 * travel day), travel days, travel cards, events and the connection state. It charges nothing:
 * every travel day stays unpaid (invoice state open).
 *
 * Start: QuaberenServer.main [port] (see README), or QuaberenServer.start(0) in-process.
 */
package backend.quaberen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class QuaberenServer {

    /**
     * The SDK's Gson date format.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZ";
    private static final int DEFAULT_PORT = 8480;

    // application error codes the SDK knows (APIError.Code)
    private static final int AUTORISATION_ERROR = 101;
    private static final int START_STATION_NULL = 103;
    private static final int NO_TRACK_FOUND = 202;
    private static final int TRACK_ALREADY_CHECKED_OUT = 203;
    private static final int DUPLICATED_CHECKIN = 207;
    private static final int PHONE_NUMBER_NO_CORRECT_FORMAT = 400;
    private static final int WRONG_TOKEN = 402;
    private static final int ABO_NR_NOT_IN_KUBA = 600;
    private static final int ABO_ADDED_TWICE = 602;
    private static final int NO_BIRTHDATE_GIVEN = 701;
    private static final int NO_NAME_GIVEN = 704;
    // message codes of journeys (MessageCode)
    private static final int TO_SHORT_IN_DISTANCE = 508;

    private HttpServer server;
    private ExecutorService executor;
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextTrackId = new AtomicLong(1000);
    private final Map<String, Customer> customers = new HashMap<>();
    private final List<JsonObject> receivedEvents = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    private QuaberenServer() {
        route("GET", "state", false, (c, r) -> ok(object("connection", "OK")));
        route("GET", "masterdata/stations", false, this::getStations);
        route("GET", "masterdata/verbunde", false, this::getVerbunde);
        route("POST", "customer/register", false, this::register);
        route("POST", "customer/validationToken", true, this::requestValidationToken);
        route("POST", "customer/validateToken", true, this::confirmValidationToken);
        route("PUT", "customer/update", true, this::updateCustomer);
        route("GET", "customer", true, (c, r) -> ok(c.data));
        route("DELETE", "customer/swisspass", true, (c, r) -> {
            c.data.remove("ckm");
            c.data.remove("swissPassValidationPlz");
            return ok(null);
        });
        route("POST", "support/form", true, (c, r) -> ok(null));
        route("POST", "events", false, this::postEvents);
        route("POST", "tracks/checkin", true, this::checkin);
        route("POST", "tracks/(\\d+)/points", true, this::addPoints);
        route("POST", "tracks/(\\d+)/checkout", true, this::checkout);
        route("GET", "tracks/current", true, this::currentTrack);
        route("GET", "tracks/currentId", true, (c, r) -> ok(object("trackId", c.openTrack != null ? c.openTrack.id : null)));
        route("GET", "travelDays/current", true, (c, r) -> ok(object("day", startOfDay(new Date()))));
        route("GET", "travelDays", true, this::travelDays);
        route("GET", "abos", true, (c, r) -> ok(array(c.abos)));
        route("POST", "abos", true, this::addAbo);
        route("DELETE", "abos/(\\d+)", true, this::deleteAbo);
    }

    /**
     * Starts a server on 127.0.0.1; port 0 picks a free port.
     */
    public static QuaberenServer start(int port) throws IOException {
        QuaberenServer quaberenServer = new QuaberenServer();
        quaberenServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        quaberenServer.executor = Executors.newFixedThreadPool(4);
        quaberenServer.server.setExecutor(quaberenServer.executor);
        quaberenServer.server.createContext("/", quaberenServer::handle);
        quaberenServer.server.start();
        return quaberenServer;
    }

    /**
     * Serves the endpoints under the path of another stand-in server (the transit backend's, which
     * answers for every ".example" host).
     */
    public static QuaberenServer attach(HttpServer server, String path) {
        QuaberenServer quaberenServer = new QuaberenServer();
        server.createContext(path, quaberenServer::handle);
        return quaberenServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL for SDKConfiguration, ending in "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * The events the SDK has posted so far, oldest first.
     */
    public synchronized List<JsonObject> getReceivedEvents() {
        return new ArrayList<>(receivedEvents);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        QuaberenServer quaberenServer = start(port);
        System.out.println("quaberen backend stand-in listening on " + quaberenServer.getUrl());
    }

    // region routing

    private interface Handler {
        Reply handle(Customer customer, Request request) throws ApiException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean needsCustomer;
        final Handler handler;

        Route(String method, Pattern pattern, boolean needsCustomer, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.needsCustomer = needsCustomer;
            this.handler = handler;
        }
    }

    private static final class Request {
        Matcher path;
        Map<String, String> query;
        Headers headers;
        JsonElement body;

        JsonObject bodyObject() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class ApiException extends Exception {
        final int status;
        final int errorCode;

        ApiException(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /**
     * Routes match the end of the path, so the server answers under any base path of the URL.
     */
    private void route(String method, String path, boolean needsCustomer, Handler handler) {
        routes.add(new Route(method, Pattern.compile("(?:.*/)?" + path), needsCustomer, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (ApiException e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.errorCode);
            error.addProperty("errorMessage", e.getMessage());
            reply = new Reply(e.status, error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, null);
        }
        byte[] bytes = reply.body != null ? gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8) : new byte[0];
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (reply.body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        boolean noBody = bytes.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException, ApiException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                Request request = new Request();
                request.path = matcher;
                request.query = parseQuery(exchange.getRequestURI().getRawQuery());
                request.headers = exchange.getRequestHeaders();
                request.body = readBody(exchange.getRequestBody());
                synchronized (this) {
                    Customer customer = authenticate(request.headers);
                    if (route.needsCustomer && customer == null) {
                        throw new ApiException(401, AUTORISATION_ERROR, "Unknown customer or wrong secret");
                    }
                    return route.handler.handle(customer, request);
                }
            }
        }
        return new Reply(404, null);
    }

    private Customer authenticate(Headers headers) {
        Customer customer = customers.get(headers.getFirst("X-Customer-Id"));
        if (customer != null && customer.secret.equals(headers.getFirst("X-Customer-secret"))) {
            return customer;
        }
        return null;
    }

    private static JsonElement readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return null;
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    // endregion

    // region master data

    private Reply getStations(Customer customer, Request request) {
        JsonArray stations = new JsonArray();
        for (QuaberenData.Station station : QuaberenData.STATIONS) {
            JsonObject json = new JsonObject();
            json.addProperty("didok", station.didok);
            json.addProperty("name", station.name);
            json.addProperty("lat", station.lat);
            json.addProperty("lng", station.lng);
            stations.add(json);
        }
        return masterData(stations, request);
    }

    private Reply getVerbunde(Customer customer, Request request) {
        JsonArray verbunde = new JsonArray();
        for (QuaberenData.Verbund verbund : QuaberenData.VERBUNDE) {
            verbunde.add(object("id", verbund.id, "name", verbund.name));
        }
        return masterData(verbunde, request);
    }

    /**
     * The hash is the SHA-1 of the list; a client that sends the current hash gets 304.
     */
    private Reply masterData(JsonArray list, Request request) {
        String hash = sha1(gson.toJson(list));
        if (hash.equals(request.headers.getFirst("X-Masterdata-Hash"))) {
            return new Reply(304, null);
        }
        Reply reply = ok(list);
        reply.headers.put("X-Masterdata-Hash", hash);
        return reply;
    }

    // endregion

    // region customer

    private static final class Customer {
        String id;
        String secret;
        JsonObject data = new JsonObject();
        String pendingPhone;
        String pendingToken;
        final List<JsonObject> abos = new ArrayList<>();
        int nextAboId = 1;
        Track openTrack;
        final List<Long> closedTrackIds = new ArrayList<>();
        final List<JourneyRecord> journeys = new ArrayList<>();
    }

    private Reply register(Customer ignored, Request request) throws ApiException {
        JsonObject body = request.bodyObject();
        if (isBlank(body, "forename") || isBlank(body, "surname")) {
            throw new ApiException(400, NO_NAME_GIVEN, "Forename and surname are required");
        }
        if (isBlank(body, "birthdate")) {
            throw new ApiException(400, NO_BIRTHDATE_GIVEN, "The birthdate is required");
        }
        Customer customer = new Customer();
        customer.id = UUID.randomUUID().toString();
        customer.secret = UUID.randomUUID().toString();
        customer.data = body.deepCopy();
        customers.put(customer.id, customer);
        return ok(object("customerId", customer.id, "customerSecret", customer.secret));
    }

    private Reply updateCustomer(Customer customer, Request request) {
        for (Map.Entry<String, JsonElement> field : request.bodyObject().entrySet()) {
            if (!field.getValue().isJsonNull()) {
                customer.data.add(field.getKey(), field.getValue());
            }
        }
        return ok(null);
    }

    /**
     * Stands in for the SMS: the token is printed on the server's output.
     */
    private Reply requestValidationToken(Customer customer, Request request) throws ApiException {
        String phone = string(request.bodyObject(), "phone");
        if (phone == null || !phone.replace(" ", "").matches("\\+?\\d{9,15}")) {
            throw new ApiException(400, PHONE_NUMBER_NO_CORRECT_FORMAT, "Phone number has no correct format");
        }
        customer.pendingPhone = phone;
        customer.pendingToken = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("SMS to " + phone + ": validation token " + customer.pendingToken);
        return ok(null);
    }

    private Reply confirmValidationToken(Customer customer, Request request) throws ApiException {
        JsonObject body = request.bodyObject();
        String phone = string(body, "phone");
        String token = string(body, "token");
        if (customer.pendingToken == null || !customer.pendingToken.equals(token) || !customer.pendingPhone.equals(phone)) {
            throw new ApiException(400, WRONG_TOKEN, "Wrong validation token");
        }
        customer.data.addProperty("phone", phone);
        customer.pendingToken = null;
        return ok(null);
    }

    // endregion

    // region events

    private Reply postEvents(Customer customer, Request request) {
        if (request.body != null && request.body.isJsonArray()) {
            for (JsonElement event : request.body.getAsJsonArray()) {
                receivedEvents.add(event.getAsJsonObject());
            }
        }
        return ok(null);
    }

    // endregion

    // region tracks

    private static final class Track {
        long id;
        QuaberenData.Station start;
        Date checkinTime;
        int startChangeState;
        int travellingClass;
        boolean reduced;
        JsonObject json;
        final List<JsonObject> points = new ArrayList<>();
    }

    private static final class JourneyRecord {
        QuaberenData.Station start;
        QuaberenData.Station end;
        int startChangeState;
        int endChangeState;
        Date checkinTime;
        Date checkoutTime;
        int travellingClass;
        boolean reduced;
        BigDecimal price;
        Integer messageCode;
        String message;
    }

    private Reply checkin(Customer customer, Request request) throws ApiException {
        JsonObject body = request.bodyObject();
        if (customer.openTrack != null) {
            throw new ApiException(400, DUPLICATED_CHECKIN, "There is already an open track");
        }
        Integer didok = integer(body, "startStationDidok");
        QuaberenData.Station start = didok != null ? QuaberenData.station(didok) : null;
        if (start == null) {
            throw new ApiException(400, START_STATION_NULL, "No known start station given");
        }
        Track track = new Track();
        track.id = nextTrackId.incrementAndGet();
        track.start = start;
        Date timestamp = date(body, "timestamp");
        track.checkinTime = timestamp != null ? timestamp : new Date();
        track.startChangeState = intOr(body, "startStationChangeState", 1);
        track.travellingClass = intOr(body, "travellingClass", 2);
        track.reduced = "R".equals(string(body, "fareReduction"));
        if (body.has("trackingPointGeoData") && body.get("trackingPointGeoData").isJsonObject()) {
            track.points.add(body.getAsJsonObject("trackingPointGeoData"));
        }

        int barcodeSize = intOr(body, "barcodeDimensionInPixels", 300);
        JsonObject controlTicket = controlTicket(track, Math.max(100, Math.min(barcodeSize, 1000)));
        JsonObject json = new JsonObject();
        json.addProperty("trackId", track.id);
        json.addProperty("startStationDidok", start.didok);
        json.addProperty("startStationName", start.name);
        json.addProperty("checkinTime", format(track.checkinTime));
        json.add("controlTicket", controlTicket);
        json.add("verbundAbos", array(abosValidAt(customer, start)));
        track.json = json;
        customer.openTrack = track;
        return ok(json);
    }

    /**
     * The control ticket is valid from check-in to the end of the operating day (05:00 next
     * morning); its barcode is a QR code of the ticket data, as a PNG of the display width.
     */
    private JsonObject controlTicket(Track track, int barcodeSize) {
        QuaberenData.Verbund verbund = QuaberenData.verbund(track.start.verbundId);
        Calendar validUntil = Calendar.getInstance();
        validUntil.setTime(startOfDay(track.checkinTime));
        validUntil.add(Calendar.DAY_OF_MONTH, 1);
        validUntil.set(Calendar.HOUR_OF_DAY, 5);
        String ticketId = "T" + track.id;
        String fqCode = String.format("%08d", (track.id * 7919L) % 100_000_000L);

        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticketId", ticketId);
        ticket.addProperty("validFrom", format(track.checkinTime));
        ticket.addProperty("validUntil", format(validUntil.getTime()));
        ticket.addProperty("fare", track.reduced ? "R" : "F");
        ticket.addProperty("travellingClass", track.travellingClass);
        ticket.addProperty("fqCode", fqCode);
        ticket.addProperty("validityArea", verbund.name + ", all zones");
        ticket.addProperty("articleName", "Check-in ticket " + track.travellingClass + ". class" + (track.reduced ? ", half fare" : ""));
        ticket.addProperty("barcodeMimeType", "image/png");
        ticket.addProperty("barcodeBase64", qrCodePng(ticketId + ";" + fqCode + ";" + track.start.didok + ";" + format(track.checkinTime), barcodeSize));
        return ticket;
    }

    private Reply addPoints(Customer customer, Request request) throws ApiException {
        Track track = openTrack(customer, Long.parseLong(request.path.group(1)));
        JsonObject body = request.bodyObject();
        if (body.has("trackingPoint") && body.get("trackingPoint").isJsonArray()) {
            for (JsonElement point : body.getAsJsonArray("trackingPoint")) {
                track.points.add(point.getAsJsonObject());
            }
        }
        return ok(null);
    }

    /**
     * Without an end station the station nearest to the last tracking point is taken. A journey
     * that ends where it started costs nothing and carries message 508.
     */
    private Reply checkout(Customer customer, Request request) throws ApiException {
        long trackId = Long.parseLong(request.path.group(1));
        Track track = openTrack(customer, trackId);
        JsonObject body = request.bodyObject();

        Integer endDidok = integer(body, "endStationDidok");
        QuaberenData.Station end = endDidok != null ? QuaberenData.station(endDidok) : null;
        if (end == null) {
            end = track.start;
            if (!track.points.isEmpty()) {
                JsonObject last = track.points.get(track.points.size() - 1);
                if (last.has("lat") && last.has("lng")) {
                    end = QuaberenData.nearestStation(last.get("lat").getAsDouble(), last.get("lng").getAsDouble());
                }
            }
        }
        Date timestamp = date(body, "timestamp");

        JourneyRecord journey = new JourneyRecord();
        journey.start = track.start;
        journey.end = end;
        journey.startChangeState = track.startChangeState;
        journey.endChangeState = intOr(body, "endStationChangeState", 1);
        journey.checkinTime = track.checkinTime;
        journey.checkoutTime = timestamp != null ? timestamp : new Date();
        journey.travellingClass = track.travellingClass;
        journey.reduced = track.reduced;
        if (end.didok == track.start.didok) {
            journey.price = BigDecimal.ZERO.setScale(2);
            journey.messageCode = TO_SHORT_IN_DISTANCE;
            journey.message = "Start and end station are the same";
        } else {
            journey.price = QuaberenData.journeyPrice(track.start, end, track.travellingClass, track.reduced);
        }
        customer.journeys.add(journey);
        customer.openTrack = null;
        customer.closedTrackIds.add(trackId);

        JsonObject response = new JsonObject();
        response.addProperty("trackId", trackId);
        response.addProperty("checkoutTime", format(journey.checkoutTime));
        if (journey.messageCode != null) {
            response.add("message", object("messageCode", journey.messageCode, "message", journey.message));
        }
        return ok(response);
    }

    private Reply currentTrack(Customer customer, Request request) throws ApiException {
        if (customer.openTrack == null) {
            throw new ApiException(404, NO_TRACK_FOUND, "No open track");
        }
        return ok(customer.openTrack.json);
    }

    private static Track openTrack(Customer customer, long trackId) throws ApiException {
        if (customer.openTrack != null && customer.openTrack.id == trackId) {
            return customer.openTrack;
        }
        if (customer.closedTrackIds.contains(trackId)) {
            throw new ApiException(400, TRACK_ALREADY_CHECKED_OUT, "The track is already checked out");
        }
        throw new ApiException(404, NO_TRACK_FOUND, "No such track");
    }

    // endregion

    // region travel days

    /**
     * One travel day per day with journeys between from and until (yyyy-MM-dd). The best price is
     * the day pass when the single fares cost more; then the day pass is the day's only ticket.
     */
    private Reply travelDays(Customer customer, Request request) throws ApiException {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date from;
        Date until;
        try {
            from = dayFormat.parse(request.query.get("from"));
            until = dayFormat.parse(request.query.get("until"));
        } catch (ParseException | NullPointerException e) {
            throw new ApiException(400, 100, "from and until must be yyyy-MM-dd");
        }

        Map<Date, List<JourneyRecord>> days = new LinkedHashMap<>();
        for (JourneyRecord journey : customer.journeys) {
            Date day = startOfDay(journey.checkinTime);
            if (!day.before(from) && !day.after(until)) {
                days.computeIfAbsent(day, d -> new ArrayList<>()).add(journey);
            }
        }

        JsonArray result = new JsonArray();
        for (Map.Entry<Date, List<JourneyRecord>> day : days.entrySet()) {
            result.add(travelDay(day.getKey(), day.getValue()));
        }
        return ok(result);
    }

    private JsonObject travelDay(Date day, List<JourneyRecord> journeys) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        int travellingClass = 2;
        boolean allReduced = true;
        JsonArray journeysJson = new JsonArray();
        for (JourneyRecord journey : journeys) {
            sum = sum.add(journey.price);
            travellingClass = Math.min(travellingClass, journey.travellingClass);
            allReduced &= journey.reduced;
            journeysJson.add(journeyJson(journey));
        }
        BigDecimal dayPass = QuaberenData.dayPassPrice(travellingClass, allReduced);

        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTime(day);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        endOfDay.set(Calendar.HOUR_OF_DAY, 5);

        JsonArray tickets = new JsonArray();
        BigDecimal best;
        if (sum.compareTo(dayPass) > 0) {
            best = dayPass;
            tickets.add(ticket("Day pass", "All zones of the day's networks", travellingClass, allReduced, dayPass,
                    day, endOfDay.getTime(), journeys.get(0).start.verbundId));
        } else {
            best = sum;
            for (JourneyRecord journey : journeys) {
                if (journey.messageCode == null) {
                    tickets.add(ticket("Single ticket", journey.start.name + " - " + journey.end.name, journey.travellingClass,
                            journey.reduced, journey.price, journey.checkinTime, journey.checkoutTime, journey.start.verbundId));
                }
            }
        }

        JsonObject json = new JsonObject();
        json.addProperty("day", format(day));
        json.addProperty("sumPrice", sum);
        json.addProperty("bestPrice", best);
        // nothing is charged by the stand-in: the invoice stays open
        json.addProperty("invoiceState", "0");
        json.add("tickets", tickets);
        json.add("journeys", journeysJson);
        return json;
    }

    private JsonObject ticket(String title, String detail, int travellingClass, boolean reduced, BigDecimal price,
                              Date validFrom, Date validUntil, int verbundId) {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticketTitle", title);
        ticket.addProperty("detail", detail);
        ticket.addProperty("fare", reduced ? "R" : "F");
        ticket.addProperty("travellingClass", travellingClass);
        ticket.addProperty("price", price);
        ticket.addProperty("validFrom", format(validFrom));
        ticket.addProperty("validUntil", format(validUntil));
        ticket.addProperty("verbundId", verbundId);
        return ticket;
    }

    private JsonObject journeyJson(JourneyRecord journey) {
        JsonObject json = new JsonObject();
        json.addProperty("startStationDidok", journey.start.didok);
        json.addProperty("startStationName", journey.start.name);
        json.addProperty("startStationChangeState", String.valueOf(journey.startChangeState));
        json.addProperty("endStationDidok", journey.end.didok);
        json.addProperty("endStationName", journey.end.name);
        json.addProperty("endStationChangeState", String.valueOf(journey.endChangeState));
        json.addProperty("checkinTime", format(journey.checkinTime));
        json.addProperty("checkoutTime", format(journey.checkoutTime));

        JsonObject section = new JsonObject();
        section.addProperty("startStationDidok", journey.start.didok);
        section.addProperty("startStationName", journey.start.name);
        section.addProperty("endStationDidok", journey.end.didok);
        section.addProperty("endStationName", journey.end.name);
        section.addProperty("departureTime", format(journey.checkinTime));
        section.addProperty("arrivalTime", format(journey.checkoutTime));
        JsonArray sections = new JsonArray();
        sections.add(section);
        json.add("sections", sections);

        JsonArray messages = new JsonArray();
        if (journey.messageCode != null) {
            messages.add(object("messageCode", journey.messageCode, "message", journey.message));
        }
        json.add("messages", messages);
        return json;
    }

    // endregion

    // region travel cards (abos)

    /**
     * A card number is looked up in the data set's card register; a card given by hand needs a
     * known network and zones.
     */
    private Reply addAbo(Customer customer, Request request) throws ApiException {
        JsonObject body = request.bodyObject();
        int aboNo = intOr(body, "aboNo", 0);
        int verbundId;
        String zones;
        int travellingClass;
        if (aboNo != 0) {
            QuaberenData.KnownAbo known = QuaberenData.knownAbo(aboNo);
            if (known == null) {
                throw new ApiException(400, ABO_NR_NOT_IN_KUBA, "Unknown travel card number");
            }
            for (JsonObject abo : customer.abos) {
                if (abo.get("aboNo").getAsInt() == aboNo) {
                    throw new ApiException(400, ABO_ADDED_TWICE, "The travel card is already added");
                }
            }
            verbundId = known.verbundId;
            zones = known.zones;
            travellingClass = known.travellingClass;
        } else {
            verbundId = intOr(body, "verbundId", 0);
            travellingClass = intOr(body, "travellingclass", 2);
            List<String> zoneList = new ArrayList<>();
            if (body.has("zones") && body.get("zones").isJsonArray()) {
                for (JsonElement zone : body.getAsJsonArray("zones")) {
                    zoneList.add(zone.getAsString());
                }
            }
            zoneList.sort(null);
            zones = String.join(",", zoneList);
        }
        QuaberenData.Verbund verbund = QuaberenData.verbund(verbundId);
        if (verbund == null) {
            throw new ApiException(400, 601, "Travel card of an unsupported network");
        }

        Date usableFrom = startOfDay(new Date());
        Calendar usableTo = Calendar.getInstance();
        usableTo.setTime(usableFrom);
        usableTo.add(Calendar.YEAR, 1);
        Date requestedUntil = date(body, "usableTo");

        JsonObject abo = new JsonObject();
        abo.addProperty("id", customer.nextAboId++);
        abo.addProperty("aboNo", aboNo);
        abo.addProperty("aboTyp", string(body, "aboTyp") != null ? string(body, "aboTyp") : "ZONEN_ABO");
        abo.addProperty("verbundId", verbundId);
        abo.addProperty("verbundName", verbund.name);
        abo.addProperty("articleDescription", verbund.name + " zones " + zones);
        abo.addProperty("travellingclass", travellingClass);
        abo.addProperty("validZonesSorted", zones);
        abo.addProperty("usableFrom", format(usableFrom));
        abo.addProperty("usableTo", format(requestedUntil != null ? requestedUntil : usableTo.getTime()));
        abo.addProperty("lokalnetz", intOr(body, "lokalnetz", 0));
        abo.addProperty("lokalnetzName", "");
        abo.addProperty("fromSwissPass", false);
        customer.abos.add(abo);
        return ok(abo);
    }

    private Reply deleteAbo(Customer customer, Request request) throws ApiException {
        int aboId = Integer.parseInt(request.path.group(1));
        if (!customer.abos.removeIf(abo -> abo.get("id").getAsInt() == aboId)) {
            throw new ApiException(404, 100, "No such travel card");
        }
        return ok(null);
    }

    private static List<JsonObject> abosValidAt(Customer customer, QuaberenData.Station station) {
        List<JsonObject> valid = new ArrayList<>();
        for (JsonObject abo : customer.abos) {
            if (abo.get("verbundId").getAsInt() == station.verbundId
                    && QuaberenData.zonesOf(abo.get("validZonesSorted").getAsString()).contains(station.zone)) {
                valid.add(abo);
            }
        }
        return valid;
    }

    // endregion

    // region helpers

    private String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date date(JsonObject body, String name) {
        String value = string(body, name);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private static Integer integer(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && !value.isJsonNull() ? value.getAsInt() : null;
    }

    private static int intOr(JsonObject body, String name, int fallback) {
        Integer value = integer(body, name);
        return value != null ? value : fallback;
    }

    private static boolean isBlank(JsonObject body, String name) {
        String value = string(body, name);
        return value == null || value.trim().isEmpty();
    }

    private JsonObject object(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.add((String) keysAndValues[i], value instanceof Date ? gson.toJsonTree(format((Date) value))
                    : value == null ? JsonNull.INSTANCE : gson.toJsonTree(value));
        }
        return json;
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object);
        }
        return array;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String qrCodePng(String content, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
