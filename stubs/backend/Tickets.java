/*
 * The transit backend stand-in's ticketing endpoints (the ticket shop without payment): the offers
 * and prices of a station, of a connection and of a search (ticket/ticketForStation,
 * ticket/ticketForConnection, ticket/search, ticket/info, ticket/offer), the user's profile
 * (ticket/saveprofile), the user's tickets (ticket/tickets/list|archived|listall) and the server
 * time, with the refreshed ticket whose journeys changed (ticket/systemtime). The users are the
 * installations Registration registered (with their mobile numbers).
 *
 * Prices follow the zones between the stations (one zone per started 10 km) from the ticket
 * products of TransitData; offers end with the travel day asked for. The tickets a user holds are
 * those Payments issued to them; Tickets gives each its validity when it is issued.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Tickets {

    /** A kind of ticket: its products are "<fare>-<class>-<full|half>@<from>[-<to>]". */
    static final class Fare {
        final String id, name;
        /** Validity of the ticket (of each journey of a card) in minutes; 0: to the end of the day. */
        final int validMinutes;
        /** Journeys of a multi-journey card, 0 for a plain ticket. */
        final int rides;
        /** Price of one zone, second class, full fare, in centimes. */
        final int zonePrice;
        /** Personal tickets are offered per traveller (ticket/offer). */
        final boolean personal;

        Fare(String id, String name, int validMinutes, int rides, int zonePrice, boolean personal) {
            this.id = id;
            this.name = name;
            this.validMinutes = validMinutes;
            this.rides = rides;
            this.zonePrice = zonePrice;
            this.personal = personal;
        }
    }

    /** A user: an installation registered (by Registration) under an e-mail. */
    static final class Account {
        final String email, installationId;

        Account(String email, String installationId) {
            this.email = email;
            this.installationId = installationId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Account && ((Account) o).installationId.equals(installationId);
        }

        @Override
        public int hashCode() {
            return installationId.hashCode();
        }
    }

    static final String CURRENCY = "CHF";
    private static final String CLASS_OPTION = "confort", DISCOUNT_OPTION = "discount";
    private static final Pattern PRODUCT = Pattern.compile("([a-z0-9]+)-([12])-(full|half)(?:@([^-]+)(?:-(.+))?)?");
    private static final Map<TransitBackend, Tickets> INSTANCES = new WeakHashMap<>();
    private static final int MAX_SEARCH_RESULTS = 10;
    private static final int QR_CODE_SIZE = 300;

    private final TransitData data;
    private final List<Fare> fares = new ArrayList<>();
    private final Registration registration;
    /** The receipt address of each installation that asked for receipts. */
    private final Map<String, String> receiptEmails = new HashMap<>();
    private final int firstClassPercent;

    private Tickets(TransitData data, Registration registration) {
        this.data = data;
        this.registration = registration;
        int single = product(data, "single-2-full").priceInCents;
        firstClassPercent = 100 * product(data, "single-1-full").priceInCents / single;
        fares.add(new Fare("single", "Single ticket", 60, 0, single, false));
        fares.add(new Fare("day", "Day pass", 0, 0, product(data, "day-2-full").priceInCents, true));
        fares.add(new Fare("mfk6", "Multi-journey card, 6 journeys", 60, 6, 6 * single * 90 / 100, false));
        fares.add(new Fare("mfk12", "Multi-journey card, 12 journeys", 60, 12, 12 * single * 80 / 100, false));
    }

    static Tickets of(TransitBackend backend) {
        return INSTANCES.get(backend);
    }

    static void register(TransitBackend backend) {
        Tickets tickets = new Tickets(backend.data, Registration.of(backend));
        INSTANCES.put(backend, tickets);

        backend.serve("ticket/ticketForStation", request ->
                response(tickets.offers(tickets.station(request.require("hid")), null, new java.util.Date())));
        backend.serve("ticket/ticketForConnection", request -> response(tickets.connectionOffers(request)));
        backend.serve("ticket/search", request -> {
            String needle = request.require("needle");
            List<TransitData.Station> found = TransitData.matching(backend.data.stations, needle);
            Double latitude = request.param("latitude") != null ? request.number("latitude") : null;
            Double longitude = request.param("longitude") != null ? request.number("longitude") : null;
            JsonArray locations = new JsonArray();
            for (TransitData.Station station : TransitData.first(TransitData.ordered(found, latitude, longitude), MAX_SEARCH_RESULTS)) {
                JsonObject location = Timetable.location(station);
                location.add("tickets", tickets.offers(station, null, new java.util.Date()));
                locations.add(location);
            }
            return locations;
        });
        backend.serve("ticket/info", request -> {
            if (tickets.account(request.param("email"), request.param("installationId")) == null) {
                return invalidCredentials();
            }
            Matcher product = PRODUCT.matcher(request.require("productId"));
            Fare fare = product.matches() ? tickets.fare(product.group(1)) : null;
            if (fare == null) {
                return error("TICKET_ID_NOT_VALID", "Unknown ticket.");
            }
            TransitData.Station from = product.group(4) != null ? tickets.station(product.group(4)) : null;
            TransitData.Station to = product.group(5) != null ? tickets.station(product.group(5)) : null;
            if (from == null) {
                from = backend.data.stations.get(0);
            }
            return response(tickets.priceInfo(fare, from, to, new java.util.Date()));
        });
        backend.serve("ticket/offer", request -> {
            JsonObject body = request.json();
            JsonObject renewInfo = body.has("renewInfo") ? body.getAsJsonObject("renewInfo") : new JsonObject();
            Fare fare = tickets.fare(string(renewInfo, "fare"));
            TransitData.Station from = tickets.station(string(renewInfo, "from"));
            TransitData.Station to = string(renewInfo, "to") != null ? tickets.station(string(renewInfo, "to")) : null;
            long startTime = body.has("startTime") ? body.get("startTime").getAsLong() : System.currentTimeMillis();
            JsonArray offers = new JsonArray();
            if (fare == null || startTime < startOfDay(System.currentTimeMillis())) {
                return response(offers);
            }
            JsonArray travelers = body.has("travelers") ? body.getAsJsonArray("travelers") : new JsonArray();
            for (JsonElement element : travelers) {
                JsonObject traveler = element.getAsJsonObject();
                boolean reduced = (traveler.has("reduced") && traveler.get("reduced").getAsBoolean())
                        || isChild(string(traveler, "birthdate"), startTime);
                for (String classId : new String[]{"2", "1"}) {
                    String productId = tickets.productId(fare, classId, reduced, from, to);
                    JsonObject offer = new JsonObject();
                    offer.addProperty("classId", classId);
                    offer.addProperty("travelerId", string(traveler, "id"));
                    offer.addProperty("productId", productId);
                    offer.addProperty("priceInCents", tickets.ensure(productId).priceInCents);
                    offer.addProperty("reduced", reduced);
                    offers.add(offer);
                }
            }
            return response(offers);
        });

        backend.serve("ticket/saveprofile", request -> {
            JsonObject body = request.json();
            String email = string(body, "email"), installationId = string(body, "installationId");
            if (empty(email) || empty(installationId)) {
                return error("INVALID_PARAMETERS", "E-mail and installation id are required.");
            }
            Account account = tickets.account(email, installationId);
            if (account == null) {
                return invalidCredentials();
            }
            boolean sendReceipt = body.has("sendReceipt") && body.get("sendReceipt").getAsBoolean();
            String receiptEmail = string(body, "receiptEmail");
            if (sendReceipt && (empty(receiptEmail) || !receiptEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                return error("INVALID_EMAIL", "A receipt needs a valid e-mail address.");
            }
            if (sendReceipt) {
                tickets.receiptEmails.put(account.installationId, receiptEmail);
            } else {
                tickets.receiptEmails.remove(account.installationId);
            }
            return response(new com.google.gson.JsonPrimitive("ok"));
        });

        backend.serve("ticket/tickets/list", request -> tickets.held(backend, request, true));
        backend.serve("ticket/tickets/archived", request -> tickets.held(backend, request, false));
        backend.serve("ticket/tickets/listall", request -> {
            Account account = tickets.account(request.param("email"), request.param("installationId"));
            if (account == null) {
                return invalidCredentials();
            }
            JsonArray active = new JsonArray(), old = new JsonArray();
            for (JsonObject ticket : Payments.held(backend, account.email)) {
                (isActive(ticket, System.currentTimeMillis()) ? active : old).add(ticket);
            }
            JsonObject answer = new JsonObject();
            answer.add("activeTickets", active);
            answer.add("oldTickets", old);
            answer.add("images", new JsonObject());
            return response(answer);
        });
        backend.serve("ticket/systemtime", request -> {
            long now = System.currentTimeMillis();
            JsonObject answer = new JsonObject();
            answer.addProperty("systemTime", now);
            Account account = tickets.account(request.param("email"), request.param("installationId"));
            if (account != null && request.param("ticketId") != null) {
                JsonObject ticket = ticket(backend, account.email, request.param("ticketId"));
                // The ticket is sent again when its journeys valid now are not those the app counts.
                if (ticket != null && validNow(ticket, now) != parseInt(request.param("validCount"))) {
                    answer.add("refreshedTicket", ticket);
                }
            }
            return response(answer);
        });
    }

    /**
     * Gives a ticket Payments issued for a product its validity from the start the transaction asked
     * for ("yyyyMMddHHmm", else now), its journeys if it is a multi-journey card, its QR code.
     */
    static void issued(TransitBackend backend, JsonObject ticket, TransitData.Product product, String start) {
        Tickets tickets = of(backend);
        Matcher matcher = PRODUCT.matcher(product.id);
        Fare fare = matcher.matches() ? tickets.fare(matcher.group(1)) : null;
        long from = date(start).getTime();
        ticket.addProperty("validFrom", from);
        ticket.addProperty("width", 300);
        ticket.addProperty("height", 200);
        ticket.addProperty("body", "<html><body style=\"font-family:sans-serif\"><h3>" + product.name + "</h3><p>"
                + ticket.get("shortCode").getAsString() + "</p></body></html>");
        if (fare != null && fare.rides > 0) {
            ticket.addProperty("mfkTicket", true);
            ticket.addProperty("maxValidities", fare.rides);
            ticket.add("validities", new JsonArray());
            ticket.addProperty("validUntil", from + 365L * 24 * 60 * 60 * 1000);
        } else {
            ticket.addProperty("validUntil", fare == null ? from + 60L * 60 * 1000
                    : fare.validMinutes == 0 ? endOfDay(from) : from + fare.validMinutes * 60L * 1000);
            ticket.addProperty("novaBase64", qrCode(ticket.get("longCode").getAsString(), QR_CODE_SIZE));
            ticket.addProperty("novaMimeType", "image/png");
        }
    }

    /**
     * The offers of a connection: from/to (station keys) or fromLoc/toLoc (positions, their nearest
     * stations), for the travel day of dateTime; none between places that are no stations.
     */
    JsonArray connectionOffers(TransitBackend.Request request) {
        boolean fromPosition = request.param("fromLoc") != null, toPosition = request.param("toLoc") != null;
        try {
            TransitData.Station from = station(request.param(fromPosition ? "fromLoc" : "from"));
            TransitData.Station to = station(request.param(toPosition ? "toLoc" : "to"));
            return offers(from, to, date(request.param("dateTime")));
        } catch (TransitBackend.HttpError e) {
            return new JsonArray();
        }
    }

    /** The fare of a fare id, or null. */
    Fare fare(String id) {
        for (Fare fare : fares) {
            if (fare.id.equals(id)) {
                return fare;
            }
        }
        return null;
    }

    /** The stations a multi-journey card's product is valid at: those within its zones of its start. */
    List<TransitData.Station> zoneStations(String productId) throws TransitBackend.HttpError {
        List<TransitData.Station> stations = new ArrayList<>();
        Matcher matcher = PRODUCT.matcher(productId);
        if (!matcher.matches() || matcher.group(4) == null) {
            return stations;
        }
        TransitData.Station from = station(matcher.group(4));
        TransitData.Station to = matcher.group(5) != null ? station(matcher.group(5)) : null;
        int zones = to != null ? zones(from, to) : 1;
        for (TransitData.Station station : data.stations) {
            if (zones(from, station) <= zones) {
                stations.add(station);
            }
        }
        return stations;
    }

    /** The user of this e-mail and installation, if Registration registered it so, or null. */
    Account account(String email, String installationId) {
        return registration.isRegistered(email, installationId) ? new Account(email, installationId) : null;
    }

    /** The user whose registered mobile number this is, or null. */
    Account holder(String mobileNumber) {
        String installationId = registration.installation(mobileNumber);
        return installationId != null ? new Account(registration.email(installationId), installationId) : null;
    }

    /** The mobile number the user registered, or null. */
    String mobileNumber(Account account) {
        return registration.number(account.installationId);
    }

    private JsonObject held(TransitBackend backend, TransitBackend.Request request, boolean active) {
        Account account = account(request.param("email"), request.param("installationId"));
        if (account == null) {
            return invalidCredentials();
        }
        JsonArray list = new JsonArray();
        for (JsonObject ticket : Payments.held(backend, account.email)) {
            if (isActive(ticket, System.currentTimeMillis()) == active) {
                list.add(ticket);
            }
        }
        return response(list);
    }

    /** The station of a key, or the one nearest to "latitude,longitude"; unknown keys are refused. */
    TransitData.Station station(String key) throws TransitBackend.HttpError {
        if (key != null) {
            for (TransitData.Station station : data.stations) {
                if (station.key.equals(key)) {
                    return station;
                }
            }
            String[] position = key.split(",");
            if (position.length == 2) {
                try {
                    return TransitData.ordered(data.stations, Double.parseDouble(position[0]), Double.parseDouble(position[1])).get(0);
                } catch (NumberFormatException ignored) {
                    // not a position
                }
            }
        }
        throw new TransitBackend.HttpError(404, "unknown station " + key);
    }

    /** One zone per started 10 km between two stations. */
    static int zones(TransitData.Station from, TransitData.Station to) {
        return 1 + (int) (from.distanceTo(to.latitude, to.longitude) / 10000);
    }

    String productId(Fare fare, String classId, boolean reduced, TransitData.Station from, TransitData.Station to) {
        return fare.id + "-" + classId + "-" + (reduced ? "half" : "full") + "@" + from.key + (to != null ? "-" + to.key : "");
    }

    /** The product of an id, priced from its fare and zones, added to the products Payments sells. */
    TransitData.Product ensure(String productId) throws TransitBackend.HttpError {
        for (TransitData.Product product : data.products) {
            if (product.id.equals(productId)) {
                return product;
            }
        }
        Matcher matcher = PRODUCT.matcher(productId);
        Fare fare = matcher.matches() ? fare(matcher.group(1)) : null;
        if (fare == null || matcher.group(4) == null) {
            throw new TransitBackend.HttpError(404, "unknown product " + productId);
        }
        TransitData.Station from = station(matcher.group(4));
        TransitData.Station to = matcher.group(5) != null ? station(matcher.group(5)) : null;
        int zones = to != null ? zones(from, to) : 1;
        int price = fare.zonePrice * zones;
        if (matcher.group(2).equals("1")) {
            price = price * firstClassPercent / 100;
        }
        if (matcher.group(3).equals("half")) {
            price = price / 2;
        }
        price = (price + 5) / 10 * 10;
        String name = fare.name + ", " + matcher.group(2) + (matcher.group(2).equals("1") ? "st" : "nd") + " class"
                + (matcher.group(3).equals("half") ? ", half fare" : "") + ", " + from.name + (to != null ? " – " + to.name : "");
        TransitData.Product product = new TransitData.Product(productId, name, price);
        data.products.add(product);
        return product;
    }

    /** The offers of a station (its zone) or of a connection, for the travel day of a date. */
    JsonArray offers(TransitData.Station from, TransitData.Station to, java.util.Date date) throws TransitBackend.HttpError {
        JsonArray offers = new JsonArray();
        if (to != null && from.key.equals(to.key) || date.getTime() < startOfDay(System.currentTimeMillis())) {
            return offers;
        }
        for (Fare fare : fares) {
            offers.add(priceInfo(fare, from, to, date));
        }
        return offers;
    }

    /** A fare's offer as JsonHelper.parsePriceInfo reads it: its options (class, fare) and their prices. */
    JsonObject priceInfo(Fare fare, TransitData.Station from, TransitData.Station to, java.util.Date date) throws TransitBackend.HttpError {
        JsonObject info = new JsonObject();
        String route = from.name + (to != null ? " – " + to.name : "");
        int zones = to != null ? zones(from, to) : 1;
        TransitData.Product cheapest = ensure(productId(fare, "2", true, from, to));
        String minPrice = price(cheapest.priceInCents);
        info.addProperty("title", "<b>" + fare.name + "</b><br/>" + route + ", " + zones + (zones == 1 ? " zone" : " zones"));
        info.addProperty("description", fare.name + ", " + route);
        info.addProperty("validDuration", fare.validMinutes);
        info.addProperty("maximumPurchaseTimestamp", endOfDay(date.getTime()));
        info.addProperty("showOnlyDays", fare.validMinutes == 0);
        if (fare.validMinutes == 0) {
            info.addProperty("validUntilTime", endOfDay(date.getTime()));
        }
        info.addProperty("minPrice", cheapest.priceInCents);
        info.addProperty("minPriceFormated", minPrice);
        info.addProperty("userNeeded", fare.personal);
        if (fare.rides > 0) {
            info.addProperty("mfkTicket", true);
            info.addProperty("mfkDescr", "<b>" + fare.rides + " journeys</b>, " + route + ", from " + minPrice);
            info.addProperty("mfkGroupTitle", "<b>Multi-journey cards</b><br/>" + route + ", from " + minPrice);
        }
        JsonObject renewInfo = new JsonObject();
        renewInfo.addProperty("fare", fare.id);
        renewInfo.addProperty("from", from.key);
        if (to != null) {
            renewInfo.addProperty("to", to.key);
        }
        info.add("renewInfo", renewInfo);

        JsonArray options = new JsonArray();
        options.add(option(CLASS_OPTION, 1, 1, new String[][]{{"2", "2nd class"}, {"1", "1st class"}}));
        options.add(option(DISCOUNT_OPTION, 2, fare.rides > 0 ? 1 : 5, new String[][]{{"0", "Full fare"}, {"1", "Half fare"}}));
        info.add("options", options);
        JsonObject prices = new JsonObject();
        for (String classId : new String[]{"2", "1"}) {
            for (String discount : new String[]{"0", "1"}) {
                TransitData.Product product = ensure(productId(fare, classId, discount.equals("1"), from, to));
                JsonObject price = new JsonObject();
                price.addProperty("price", product.priceInCents);
                price.addProperty("formatedPrice", price(product.priceInCents));
                price.addProperty("currency", CURRENCY);
                price.addProperty("id", product.id);
                prices.add(classId + "-" + discount, price);
            }
        }
        info.add("prices", prices);
        return info;
    }

    private static JsonObject option(String key, int order, int maxValue, String[][] values) {
        JsonObject option = new JsonObject();
        option.addProperty("key", key);
        option.addProperty("optionIDOrder", order);
        option.addProperty("maxvalue", maxValue);
        JsonArray array = new JsonArray();
        for (int i = 0; i < values.length; i++) {
            JsonObject value = new JsonObject();
            value.addProperty("id", values[i][0]);
            value.addProperty("name", values[i][1]);
            value.addProperty("preSelected", i == 0);
            array.add(value);
        }
        option.add("values", array);
        return option;
    }

    /** The user's ticket of an id, or null. */
    static JsonObject ticket(TransitBackend backend, String email, String id) {
        for (JsonObject ticket : Payments.held(backend, email)) {
            if (ticket.get("id").getAsString().equals(id)) {
                return ticket;
            }
        }
        return null;
    }

    /** Whether a ticket is still to be used: a card with journeys left or valid now, a ticket until its end. */
    static boolean isActive(JsonObject ticket, long now) {
        long validUntil = ticket.has("validUntil") ? ticket.get("validUntil").getAsLong() : 0;
        if (ticket.has("mfkTicket") && ticket.get("mfkTicket").getAsBoolean()) {
            int used = ticket.getAsJsonArray("validities").size();
            return validNow(ticket, now) > 0 || used < ticket.get("maxValidities").getAsInt() && now <= validUntil;
        }
        return now <= validUntil;
    }

    /** The journeys of a card valid at a time. */
    static int validNow(JsonObject ticket, long now) {
        int count = 0;
        if (ticket.has("validities")) {
            for (JsonElement element : ticket.getAsJsonArray("validities")) {
                JsonObject validity = element.getAsJsonObject();
                if (validity.get("validFrom").getAsLong() <= now && now <= validity.get("validUntil").getAsLong()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A PNG of the QR code of a text, Base64. */
    static String qrCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A start "yyyyMMddHHmm", or now. */
    static java.util.Date date(String text) {
        if (text != null) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).parse(text);
            } catch (ParseException ignored) {
                // no date: now
            }
        }
        return new java.util.Date();
    }

    static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static long endOfDay(long time) {
        return startOfDay(time) + 24L * 60 * 60 * 1000 - 1;
    }

    /** Under 16 at the start of the journey ("yyyy-MM-dd" or "dd.MM.yyyy"). */
    private static boolean isChild(String birthdate, long start) {
        if (birthdate == null) {
            return false;
        }
        for (String pattern : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
            try {
                Calendar born = Calendar.getInstance();
                born.setTime(new SimpleDateFormat(pattern, Locale.ROOT).parse(birthdate));
                born.add(Calendar.YEAR, 16);
                return born.getTimeInMillis() > start;
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return false;
    }

    static String price(int cents) {
        return String.format(Locale.ROOT, "%s %d.%02d", CURRENCY, cents / 100, cents % 100);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static TransitData.Product product(TransitData data, String id) {
        for (TransitData.Product product : data.products) {
            if (product.id.equals(id)) {
                return product;
            }
        }
        throw new IllegalStateException("no product " + id);
    }

    static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    static JsonObject response(JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add("response", value);
        return answer;
    }

    static JsonObject invalidCredentials() {
        return error("INVALID_CREDENTIALS", "Unknown user.");
    }

    static JsonObject error(String code, String message) {
        return error(code, null, message);
    }

    static JsonObject error(String code, String title, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        if (title != null) {
            error.addProperty("title", title);
        }
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
