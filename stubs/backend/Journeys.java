/*
 * The transit backend stand-in's journey endpoints, computed from TransitData's timetable:
 * connections between two places (routing), the departures of a station or of the station nearest
 * to a position (station, nearestStation), the runs of a line from a station and the stops of one
 * run (routedepartures, trip), the lines with their courses (routes) and the address at a position
 * (node).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Journeys {

    /** The stand-in's "now" for departures and runs; tests may fix it. */
    public static volatile Clock clock = Clock.systemDefaultZone();

    /** Vehicle id of a walk, as the app knows it (ch.glue.fagime.model.Vehicle). */
    static final int WALK = 10;
    private static final double WALK_METRES_PER_MINUTE = 75;
    private static final double MAX_ACCESS_WALK = 2000, MAX_TRANSFER_WALK = 400, MAX_NODE_DISTANCE = 500;
    private static final int CHANGE_MINUTES = 2;
    private static final int DEFAULT_RESULTS = 4, MAX_SEARCHES = 80;
    private static final int ARRIVE_BY_WINDOW_MINUTES = 6 * 60, SEARCH_HORIZON_MINUTES = 24 * 60;
    private static final int DEPARTURE_WINDOW_MINUTES = 120, MAX_DEPARTURES_PER_ROUTE = 12, MAX_RUN_DEPARTURES = 8;
    private static final int STATION_ZOOM_LEVEL = 13;

    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter BACKEND_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CLOCK_TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** How a line looks and what it tells riders: colours, attributes and messages. */
    private static final class LineLook {
        final String fColor, bColor;
        final String[][] attributes; // {attr, text}
        final String[][] messages; // {title, short text, long text}

        LineLook(String fColor, String bColor, String[][] attributes, String[][] messages) {
            this.fColor = fColor;
            this.bColor = bColor;
            this.attributes = attributes;
            this.messages = messages;
        }
    }

    private static final Map<String, LineLook> LOOKS = new HashMap<>();

    static {
        LOOKS.put("S1", new LineLook("#FFFFFF", "#1A5CA8",
                new String[][]{{"VR", "Bicycles: reservation not possible"}, {"NF", "Low-floor access"}},
                new String[0][]));
        LOOKS.put("1", new LineLook("#FFFFFF", "#D6001C",
                new String[][]{{"NF", "Low-floor access"}},
                new String[][]{{"Tilleul/Cathédrale: stop moved",
                        "The stop Tilleul/Cathédrale is moved 50 m towards the cathedral.",
                        "Because of works in the Rue de Lausanne, line 1 stops 50 m further towards the cathedral."}}));
    }

    private final TransitData data;

    private Journeys(TransitData data) {
        this.data = data;
    }

    static void register(TransitBackend backend) {
        Journeys journeys = new Journeys(backend.data);
        backend.serve("routing", request -> {
            JsonArray results = (JsonArray) journeys.routing(request);
            // Asked for, each connection carries the tickets offered for it (see Tickets).
            if ("true".equals(request.param("tickets"))) {
                JsonArray offers = Tickets.of(backend).connectionOffers(request);
                for (JsonElement result : results) {
                    result.getAsJsonObject().add("tickets", offers);
                }
            }
            return results;
        });
        backend.serve("station", request -> journeys.stationExtra(journeys.station(request.require("hid")), now()));
        backend.serve("nearestStation", request -> {
            TransitData.Station station = journeys.nearest(request.number("latitude"), request.number("longitude"));
            JsonObject json = journeys.stationExtra(station, now());
            // Asked for, the station carries its tickets as ticket/ticketForStation offers them (see Tickets).
            if ("true".equals(request.param("tickets"))) {
                json.add("tickets", Tickets.of(backend).offers(station, null, new java.util.Date()));
            }
            return json;
        });
        backend.serve("routedepartures", journeys::routeDepartures);
        backend.serve("trip", journeys::trip);
        backend.serve("routes", journeys::routes);
        backend.serve("node", journeys::node);
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(clock).withSecond(0).withNano(0);
    }

    // ---------------------------------------------------------------------------------------------
    // The timetable as runs and hops

    /** One run of a line in one direction (0: its stops in order, 1: back), leaving its first stop at start. */
    private static final class Run {
        final TransitData.Line line;
        final int direction;
        final LocalDateTime start;
        final List<TransitData.Station> stops;
        final int[] offsets;

        Run(TransitData.Line line, int direction, LocalDateTime start) {
            this.line = line;
            this.direction = direction;
            this.start = start;
            this.stops = stopsOf(line, direction);
            offsets = new int[stops.size()];
            for (int i = 1; i < offsets.length; i++) {
                int hop = direction == 0 ? i - 1 : offsets.length - 1 - i;
                offsets[i] = offsets[i - 1] + line.minutesToNext[hop];
            }
        }

        LocalDateTime at(int index) {
            return start.plusMinutes(offsets[index]);
        }

        String id() {
            return line.id + "." + direction + "." + start.format(QUERY_TIME);
        }

        TransitData.Station terminal() {
            return stops.get(stops.size() - 1);
        }
    }

    /** The ride of a run from one stop to the next. */
    private static final class Hop {
        final Run run;
        final int index;
        final long departure, arrival;

        Hop(Run run, int index) {
            this.run = run;
            this.index = index;
            departure = minutes(run.at(index));
            arrival = minutes(run.at(index + 1));
        }

        TransitData.Station from() {
            return run.stops.get(index);
        }

        TransitData.Station to() {
            return run.stops.get(index + 1);
        }
    }

    private static List<TransitData.Station> stopsOf(TransitData.Line line, int direction) {
        List<TransitData.Station> stops = new ArrayList<>(line.stops);
        if (direction == 1) {
            Collections.reverse(stops);
        }
        return stops;
    }

    /** Wall-clock minutes, for comparing times. */
    private static long minutes(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC) / 60;
    }

    private static LocalDateTime time(long minutes) {
        return LocalDateTime.ofEpochSecond(minutes * 60, 0, ZoneOffset.UTC);
    }

    /** The runs of every line that are under way at some time between from and to. */
    private List<Run> runs(LocalDateTime from, LocalDateTime to) {
        List<Run> runs = new ArrayList<>();
        for (TransitData.Line line : data.lines) {
            int length = 0;
            for (int minutes : line.minutesToNext) {
                length += minutes;
            }
            for (LocalDateTime day = from.toLocalDate().minusDays(1).atStartOfDay();
                 !day.isAfter(to); day = day.plusDays(1)) {
                for (int minute = line.firstDeparture; minute <= line.lastDeparture; minute += line.headway) {
                    LocalDateTime start = day.plusMinutes(minute);
                    if (!start.isAfter(to) && !start.plusMinutes(length).isBefore(from)) {
                        runs.add(new Run(line, 0, start));
                        runs.add(new Run(line, 1, start));
                    }
                }
            }
        }
        return runs;
    }

    /** The run a trip id names, if the line has one then. */
    private Run run(String id) throws TransitBackend.HttpError {
        String[] parts = id.split("\\.");
        if (parts.length == 3) {
            for (TransitData.Line line : data.lines) {
                if (line.id.equals(parts[0]) && (parts[1].equals("0") || parts[1].equals("1"))) {
                    LocalDateTime start = parse(parts[2], QUERY_TIME, "trip");
                    int minute = start.getHour() * 60 + start.getMinute();
                    if (minute >= line.firstDeparture && minute <= line.lastDeparture
                            && (minute - line.firstDeparture) % line.headway == 0) {
                        return new Run(line, Integer.parseInt(parts[1]), start);
                    }
                }
            }
        }
        throw new TransitBackend.HttpError(404, "no run " + id);
    }

    private static LocalDateTime parse(String text, DateTimeFormatter format, String what) throws TransitBackend.HttpError {
        try {
            return LocalDateTime.parse(text, format);
        } catch (DateTimeParseException e) {
            throw new TransitBackend.HttpError(400, "not a time: " + what);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Places and walks

    private TransitData.Station station(String key) throws TransitBackend.HttpError {
        for (TransitData.Station station : data.stations) {
            if (station.key.equals(key)) {
                return station;
            }
        }
        throw new TransitBackend.HttpError(404, "no station " + key);
    }

    private TransitData.Station nearest(double latitude, double longitude) throws TransitBackend.HttpError {
        List<TransitData.Station> stations = TransitData.ordered(data.stations, latitude, longitude);
        if (stations.isEmpty()) {
            throw new TransitBackend.HttpError(404, "no station");
        }
        return stations.get(0);
    }

    /**
     * The place a routing end names: a station, address or point of interest by its key, a position
     * "latitude,longitude" (sent as fromLoc/toLoc), or a converted Google place "G:lat:lng:name".
     */
    private TransitData.Place place(String key, boolean position) throws TransitBackend.HttpError {
        if (position || key.startsWith("G:")) {
            String[] parts = position ? key.split(",") : key.split(":", 4);
            try {
                double latitude = Double.parseDouble(parts[position ? 0 : 1]);
                double longitude = Double.parseDouble(parts[position ? 1 : 2]);
                if (position) {
                    TransitData.Place address = nearestAddress(latitude, longitude);
                    String name = address != null ? address.name
                            : String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
                    return new TransitData.Place("coordinate", key, name, latitude, longitude);
                }
                return new TransitData.Place("google", key, parts.length > 3 ? parts[3] : key, latitude, longitude);
            } catch (RuntimeException e) {
                throw new TransitBackend.HttpError(400, "not a position: " + key);
            }
        }
        List<TransitData.Place> places = new ArrayList<>(data.stations);
        places.addAll(data.addresses);
        places.addAll(data.pois);
        for (TransitData.Place place : places) {
            if (place.key.equals(key)) {
                return place;
            }
        }
        throw new TransitBackend.HttpError(404, "no place " + key);
    }

    private TransitData.Place nearestAddress(double latitude, double longitude) {
        List<TransitData.Place> addresses = TransitData.ordered(data.addresses, latitude, longitude);
        return !addresses.isEmpty() && addresses.get(0).distanceTo(latitude, longitude) <= MAX_NODE_DISTANCE
                ? addresses.get(0) : null;
    }

    private static int walkMinutes(TransitData.Place from, TransitData.Place to) {
        return walkMinutes(from.distanceTo(to.latitude, to.longitude));
    }

    private static int walkMinutes(double metres) {
        return Math.max(1, (int) Math.ceil(metres / WALK_METRES_PER_MINUTE));
    }

    /** The stations one walks to from a place (a station itself in no time), with the minutes it takes. */
    private Map<TransitData.Station, Integer> walks(TransitData.Place place) {
        Map<TransitData.Station, Integer> walks = new LinkedHashMap<>();
        double reach = place instanceof TransitData.Station ? MAX_TRANSFER_WALK : MAX_ACCESS_WALK;
        for (TransitData.Station station : data.stations) {
            if (station == place) {
                walks.put(station, 0);
            } else if (place.distanceTo(station.latitude, station.longitude) <= reach) {
                walks.put(station, walkMinutes(place, station));
            }
        }
        return walks;
    }

    // ---------------------------------------------------------------------------------------------
    // Connections (routing)

    /** A leg of a journey: a walk between two places, or a ride of a run from one stop to another. */
    private static final class Leg {
        final TransitData.Place from, to;
        final Run run;
        final int board, alight;
        long departure, arrival;

        Leg(TransitData.Place from, TransitData.Place to, long departure, long arrival) {
            this.from = from;
            this.to = to;
            this.departure = departure;
            this.arrival = arrival;
            run = null;
            board = alight = -1;
        }

        Leg(Run run, int board, int alight) {
            this.run = run;
            this.board = board;
            this.alight = alight;
            from = run.stops.get(board);
            to = run.stops.get(alight);
            departure = minutes(run.at(board));
            arrival = minutes(run.at(alight));
        }
    }

    private static final class Journey {
        final List<Leg> legs;

        Journey(List<Leg> legs) {
            this.legs = legs;
        }

        long departure() {
            return legs.get(0).departure;
        }

        long arrival() {
            return legs.get(legs.size() - 1).arrival;
        }

        int rides() {
            int rides = 0;
            for (Leg leg : legs) {
                rides += leg.run != null ? 1 : 0;
            }
            return rides;
        }
    }

    /** How one got to a station ready to board: walking from the start, riding, or walking on after a ride. */
    private static final class Ready {
        final long time;
        final TransitData.Station walkedFrom; // the station one rode to before walking, or null
        final int walk;
        final boolean rode;

        Ready(long time, TransitData.Station walkedFrom, int walk, boolean rode) {
            this.time = time;
            this.walkedFrom = walkedFrom;
            this.walk = walk;
            this.rode = rode;
        }
    }

    private Object routing(TransitBackend.Request request) throws TransitBackend.HttpError {
        boolean fromPosition = request.param("fromLoc") != null, toPosition = request.param("toLoc") != null;
        TransitData.Place from = place(request.require(fromPosition ? "fromLoc" : "from"), fromPosition);
        TransitData.Place to = place(request.require(toPosition ? "toLoc" : "to"), toPosition);
        LocalDateTime when = parse(request.require("dateTime"), QUERY_TIME, "dateTime");
        boolean arriveBy = "2".equals(request.param("mode"));
        int count = DEFAULT_RESULTS;
        if (request.param("preferredResultSize") != null) {
            count = Math.max(1, (int) request.number("preferredResultSize"));
        }

        List<Journey> journeys = new ArrayList<>();
        if (!from.key.equals(to.key)) {
            long time = minutes(when);
            long start = arriveBy ? time - ARRIVE_BY_WINDOW_MINUTES : time;
            List<Hop> hops = hops(time(start), time(time + SEARCH_HORIZON_MINUTES));
            Integer directWalk = from.distanceTo(to.latitude, to.longitude) <= MAX_ACCESS_WALK
                    ? walkMinutes(from, to) : null;
            for (int search = 0; search < MAX_SEARCHES; search++) {
                Journey journey = earliest(from, to, start, hops);
                if (journey == null || (arriveBy && journey.arrival() > time)
                        || journey.arrival() > time + SEARCH_HORIZON_MINUTES) {
                    break;
                }
                // A journey is kept only where walking all the way is not as quick, and it replaces
                // those it beats: leaving no earlier and arriving no later.
                if (directWalk == null || journey.departure() + directWalk > journey.arrival()) {
                    while (!journeys.isEmpty() && journeys.get(journeys.size() - 1).arrival() >= journey.arrival()) {
                        journeys.remove(journeys.size() - 1);
                    }
                    journeys.add(journey);
                }
                // One more is searched: of two with the same arrival, the later departure is kept.
                if (!arriveBy && journeys.size() > count) {
                    break;
                }
                start = journey.departure() + 1;
            }
            if (journeys.size() > count) {
                journeys = arriveBy ? journeys.subList(journeys.size() - count, journeys.size()) : journeys.subList(0, count);
            }
            if (directWalk != null) {
                long walkStart = arriveBy ? time - directWalk : time;
                journeys.add(0, new Journey(Collections.singletonList(new Leg(from, to, walkStart, walkStart + directWalk))));
            }
        }

        JsonArray results = new JsonArray();
        for (Journey journey : journeys) {
            results.add(json(journey));
        }
        return results;
    }

    private List<Hop> hops(LocalDateTime from, LocalDateTime to) {
        List<Hop> hops = new ArrayList<>();
        for (Run run : runs(from, to)) {
            for (int i = 0; i + 1 < run.stops.size(); i++) {
                hops.add(new Hop(run, i));
            }
        }
        hops.sort(Comparator.comparingLong((Hop hop) -> hop.departure).thenComparingLong(hop -> hop.arrival));
        return hops;
    }

    /**
     * The journey that arrives first, leaving at or after start: the hops are scanned in order of
     * departure, boarding where one is ready (at the start's walk, two minutes after a ride, or after
     * a walk from a ride's stop), then traced back from the best arrival.
     */
    private Journey earliest(TransitData.Place from, TransitData.Place to, long start, List<Hop> hops) {
        Map<TransitData.Station, Integer> access = walks(from), egress = walks(to);
        Map<TransitData.Station, Ready> ready = new HashMap<>();
        Map<TransitData.Station, Hop[]> rideTo = new HashMap<>();
        Map<Run, Hop> boarded = new HashMap<>();
        for (Map.Entry<TransitData.Station, Integer> walk : access.entrySet()) {
            ready.put(walk.getKey(), new Ready(start + walk.getValue(), null, walk.getValue(), false));
        }
        for (Hop hop : hops) {
            if (hop.departure < start) {
                continue;
            }
            // A journey never passes its origin again: a run coming there is boarded there, if at all.
            if (hop.to() == from) {
                boarded.remove(hop.run);
                continue;
            }
            Hop boarding = boarded.get(hop.run);
            if (boarding == null) {
                Ready here = ready.get(hop.from());
                if (here == null || here.time > hop.departure) {
                    continue;
                }
                boarded.put(hop.run, boarding = hop);
            }
            Hop[] best = rideTo.get(hop.to());
            if (best == null || hop.arrival < best[1].arrival) {
                rideTo.put(hop.to(), new Hop[]{boarding, hop});
                improve(ready, hop.to(), new Ready(hop.arrival + CHANGE_MINUTES, null, 0, true));
                for (Map.Entry<TransitData.Station, Integer> walk : walks(hop.to()).entrySet()) {
                    if (walk.getKey() != hop.to()) {
                        improve(ready, walk.getKey(), new Ready(hop.arrival + walk.getValue(), hop.to(), walk.getValue(), false));
                    }
                }
            }
        }

        TransitData.Station end = null;
        long arrival = Long.MAX_VALUE;
        for (Map.Entry<TransitData.Station, Integer> walk : egress.entrySet()) {
            Hop[] ride = rideTo.get(walk.getKey());
            if (ride != null && ride[1].arrival + walk.getValue() < arrival) {
                arrival = ride[1].arrival + walk.getValue();
                end = walk.getKey();
            }
        }
        if (end == null) {
            return null;
        }

        Deque<Leg> legs = new ArrayDeque<>();
        if (egress.get(end) > 0) {
            long leave = rideTo.get(end)[1].arrival;
            legs.add(new Leg(end, to, leave, leave + egress.get(end)));
        }
        TransitData.Station at = end;
        while (true) {
            Hop[] ride = rideTo.get(at);
            legs.addFirst(new Leg(ride[0].run, ride[0].index, ride[1].index + 1));
            TransitData.Station boardedAt = ride[0].from();
            Ready how = ready.get(boardedAt);
            if (how.rode) {
                at = boardedAt;
            } else if (how.walkedFrom != null) {
                long leave = rideTo.get(how.walkedFrom)[1].arrival;
                legs.addFirst(new Leg(how.walkedFrom, boardedAt, leave, leave + how.walk));
                at = how.walkedFrom;
            } else {
                if (how.walk > 0) {
                    long board = ride[0].departure;
                    legs.addFirst(new Leg(from, boardedAt, board - how.walk, board));
                }
                break;
            }
        }
        return new Journey(new ArrayList<>(legs));
    }

    private static void improve(Map<TransitData.Station, Ready> ready, TransitData.Station station, Ready candidate) {
        Ready current = ready.get(station);
        if (current == null || candidate.time < current.time) {
            ready.put(station, candidate);
        }
    }

    /** A journey as JsonHelper.readRoutingResult reads it. */
    private JsonObject json(Journey journey) {
        JsonObject result = new JsonObject();
        result.addProperty("switched", Math.max(0, journey.rides() - 1));
        JsonArray segments = new JsonArray();
        for (Leg leg : journey.legs) {
            segments.add(leg.run != null ? rideSegment(leg) : walkSegment(leg));
        }
        result.add("segments", segments);
        return result;
    }

    private JsonObject walkSegment(Leg leg) {
        JsonObject segment = new JsonObject();
        segment.add("lineInfo", lineInfo("walk", "#FFFFFF", "#666666"));
        segment.addProperty("vehicle", WALK);
        JsonArray subsegments = new JsonArray();
        subsegments.add(subsegment(leg.from, leg.to, null, null, leg.departure, leg.arrival, true));
        segment.add("subsegments", subsegments);
        segment.add("attributes", new JsonArray());
        return segment;
    }

    private JsonObject rideSegment(Leg leg) {
        Run run = leg.run;
        LineLook look = look(run.line);
        JsonObject segment = new JsonObject();
        segment.add("lineInfo", lineInfo(run.line.name, look.fColor, look.bColor));
        segment.addProperty("vehicle", run.line.vehicle);
        segment.addProperty("headsign", run.terminal().name);
        // The whole run, with the part ridden active.
        JsonArray subsegments = new JsonArray();
        for (int i = 0; i + 1 < run.stops.size(); i++) {
            subsegments.add(subsegment(run.stops.get(i), run.stops.get(i + 1), platform(run), platform(run),
                    minutes(run.at(i)), minutes(run.at(i + 1)), i >= leg.board && i < leg.alight));
        }
        segment.add("subsegments", subsegments);
        JsonArray attributes = new JsonArray();
        for (String[] attribute : look.attributes) {
            JsonObject json = new JsonObject();
            json.addProperty("attr", attribute[0]);
            json.addProperty("text", attribute[1]);
            attributes.add(json);
        }
        segment.add("attributes", attributes);
        segment.add("messages", messages(run.line));
        return segment;
    }

    private static JsonObject lineInfo(String name, String fColor, String bColor) {
        JsonObject lineInfo = new JsonObject();
        lineInfo.addProperty("name", name);
        lineInfo.addProperty("bColor", Integer.parseInt(bColor.substring(1), 16));
        lineInfo.addProperty("fColor", Integer.parseInt(fColor.substring(1), 16));
        return lineInfo;
    }

    private static JsonObject subsegment(TransitData.Place from, TransitData.Place to, String fromPlatform,
                                         String toPlatform, long departure, long arrival, boolean active) {
        JsonObject subsegment = new JsonObject();
        subsegment.add("from", endpoint(from, fromPlatform));
        subsegment.add("to", endpoint(to, toPlatform));
        subsegment.addProperty("points", MapData.polyline(List.of(from, to)));
        subsegment.addProperty("activ", active);
        subsegment.addProperty("departure", time(departure).format(BACKEND_TIME));
        subsegment.addProperty("arrival", time(arrival).format(BACKEND_TIME));
        return subsegment;
    }

    private static JsonObject endpoint(TransitData.Place place, String platform) {
        JsonObject json;
        if (place.type.equals("coordinate") || place.type.equals("google")) {
            json = new JsonObject();
            json.addProperty("type", place.type);
            json.addProperty("name", place.name);
            json.addProperty("key", place.key);
            json.addProperty("latitude", place.latitude);
            json.addProperty("longitude", place.longitude);
        } else {
            json = Timetable.location(place);
        }
        if (platform != null) {
            json.addProperty("gleis", platform);
        }
        return json;
    }

    /** Trains stop at platform 1 on the way out and 2 on the way back; buses have none. */
    private static String platform(Run run) {
        return run.line.vehicle == TransitData.RAIL ? String.valueOf(run.direction + 1) : null;
    }

    private static LineLook look(TransitData.Line line) {
        LineLook look = LOOKS.get(line.id);
        return look != null ? look : new LineLook("#FFFFFF", line.vehicle == TransitData.RAIL ? "#333333" : "#00796B",
                new String[0][], new String[0][]);
    }

    private static JsonArray messages(TransitData.Line line) {
        JsonArray messages = new JsonArray();
        for (String[] text : look(line).messages) {
            JsonObject message = new JsonObject();
            message.addProperty("title", text[0]);
            message.addProperty("shortMessage", text[1]);
            message.addProperty("longMessage", text[2]);
            messages.add(message);
        }
        return messages;
    }

    // ---------------------------------------------------------------------------------------------
    // Departures (station, nearestStation, routedepartures) and runs (trip)

    /** The stop point a line's runs in one direction leave a station from. */
    private static String kid(TransitData.Station station, TransitData.Line line, int direction) {
        return station.key + ":" + (line.vehicle == TransitData.RAIL ? String.valueOf(direction + 1)
                : direction == 0 ? "A" : "B");
    }

    private static String directionKey(TransitData.Line line, int direction) {
        return line.id + "." + direction;
    }

    /** The directions in which a line leaves the station (none where its runs end). */
    private static List<Integer> directionsFrom(TransitData.Line line, TransitData.Station station) {
        List<Integer> directions = new ArrayList<>();
        for (int direction = 0; direction < 2; direction++) {
            List<TransitData.Station> stops = stopsOf(line, direction);
            int index = stops.indexOf(station);
            if (index >= 0 && index < stops.size() - 1) {
                directions.add(direction);
            }
        }
        return directions;
    }

    /** The runs of a line in one direction leaving the station from now on, first the next. */
    private List<Run> leaving(TransitData.Line line, int direction, TransitData.Station station, LocalDateTime now,
                              int windowMinutes, int max) {
        List<Run> leaving = new ArrayList<>();
        for (Run run : runs(now, now.plusMinutes(windowMinutes))) {
            if (run.line == line && run.direction == direction) {
                LocalDateTime time = run.at(run.stops.indexOf(station));
                if (!time.isBefore(now) && !time.isAfter(now.plusMinutes(windowMinutes))) {
                    leaving.add(run);
                }
            }
        }
        leaving.sort(Comparator.comparing(run -> run.at(run.stops.indexOf(station))));
        return leaving.size() > max ? leaving.subList(0, max) : leaving;
    }

    /**
     * A departure as JsonHelper.readDeparture reads it; its trip id also names the station, its
     * polyline is the run's course from the station on.
     */
    private JsonObject departure(Run run, TransitData.Station station) {
        LocalDateTime time = run.at(run.stops.indexOf(station));
        JsonObject departure = new JsonObject();
        departure.addProperty("departureTripId", run.id() + "@" + station.key);
        departure.addProperty("departureTime", time.format(CLOCK_TIME));
        departure.addProperty("departureDate", time.atZone(clock.getZone()).toInstant().toEpochMilli());
        departure.addProperty("kid", kid(station, run.line, run.direction));
        departure.addProperty("direction", run.terminal().name);
        departure.addProperty("directionKey", directionKey(run.line, run.direction));
        String platform = platform(run);
        if (platform != null) {
            departure.addProperty("perron", platform);
        }
        departure.add("messages", messages(run.line));
        departure.add("polylines", MapData.polylines(run.stops.subList(run.stops.indexOf(station), run.stops.size())));
        return departure;
    }

    /** A station with its stop points and the departures of its lines, as JsonHelper.readStationExtra reads it. */
    private JsonObject stationExtra(TransitData.Station station, LocalDateTime now) {
        JsonObject json = new JsonObject();
        json.addProperty("hid", station.key);
        json.addProperty("name", station.name);
        json.add("coordinates", coordinates(station));
        json.addProperty("maxZoomLevel", STATION_ZOOM_LEVEL);
        JsonArray vehicles = new JsonArray();
        vehicles.add(station.vehicle);
        json.add("vehicles", vehicles);
        JsonArray stops = new JsonArray(), routes = new JsonArray();
        for (TransitData.Line line : data.lines) {
            List<Integer> directionsHere = directionsFrom(line, station);
            if (directionsHere.isEmpty()) {
                continue;
            }
            JsonArray directions = new JsonArray();
            List<Run> runs = new ArrayList<>();
            for (int direction : directionsHere) {
                List<TransitData.Station> order = stopsOf(line, direction);
                TransitData.Station next = order.get(order.indexOf(station) + 1);
                JsonObject stop = new JsonObject();
                stop.addProperty("kid", kid(station, line, direction));
                stop.addProperty("bearing", bearing(station, next));
                stop.add("coordinates", coordinates(station));
                stops.add(stop);
                JsonObject directionJson = new JsonObject();
                directionJson.addProperty("key", directionKey(line, direction));
                directionJson.addProperty("kid", kid(station, line, direction));
                directionJson.addProperty("name", order.get(order.size() - 1).name);
                directions.add(directionJson);
                runs.addAll(leaving(line, direction, station, now, DEPARTURE_WINDOW_MINUTES, MAX_DEPARTURES_PER_ROUTE));
            }
            runs.sort(Comparator.comparing(run -> run.at(run.stops.indexOf(station))));
            JsonArray departures = new JsonArray();
            for (Run run : runs.subList(0, Math.min(runs.size(), MAX_DEPARTURES_PER_ROUTE))) {
                departures.add(departure(run, station));
            }
            JsonObject route = route(line);
            route.add("departures", departures);
            route.add("directions", directions);
            routes.add(route);
        }
        json.add("stops", stops);
        json.add("routes", routes);
        json.add("messages", new JsonArray());
        return json;
    }

    /** The next runs of a line's course from a station, the first with its stops (JsonHelper.readTripExtra). */
    private Object routeDepartures(TransitBackend.Request request) throws TransitBackend.HttpError {
        String routeId = request.require("routeId");
        String courseKey = request.require("courseKey");
        TransitData.Station station = station(request.require("hid"));
        TransitData.Line line = null;
        for (TransitData.Line candidate : data.lines) {
            if (candidate.id.equals(routeId)) {
                line = candidate;
            }
        }
        if (line == null) {
            throw new TransitBackend.HttpError(404, "no route " + routeId);
        }
        JsonArray departures = new JsonArray();
        for (int direction : directionsFrom(line, station)) {
            if (!directionKey(line, direction).equals(courseKey)) {
                continue;
            }
            for (Run run : leaving(line, direction, station, now(), SEARCH_HORIZON_MINUTES, MAX_RUN_DEPARTURES)) {
                JsonObject departure = departure(run, station);
                if (departures.size() == 0) {
                    departure.add("trip", trip(run, run.stops.indexOf(station)));
                }
                departures.add(departure);
            }
        }
        return departures;
    }

    private Object trip(TransitBackend.Request request) throws TransitBackend.HttpError {
        String id = request.require("departureTripId");
        int at = id.indexOf('@');
        Run run = run(at >= 0 ? id.substring(0, at) : id);
        int start = at >= 0 ? run.stops.indexOf(station(id.substring(at + 1))) : 0;
        return trip(run, Math.max(start, 0));
    }

    /** The stops of a run with their times, as JsonHelper.readTrip reads them; one boards at start. */
    private JsonObject trip(Run run, int start) {
        JsonObject trip = new JsonObject();
        JsonArray stops = new JsonArray();
        for (int i = 0; i < run.stops.size(); i++) {
            TransitData.Station station = run.stops.get(i);
            JsonObject stop = new JsonObject();
            stop.addProperty("stationName", station.name);
            stop.add("coordinates", coordinates(station));
            stop.addProperty("dateTime", run.at(i).atZone(clock.getZone()).toInstant().toEpochMilli());
            stop.addProperty("delay", 0);
            stop.addProperty("realtime", false);
            stop.addProperty("departureStart", i == start);
            stops.add(stop);
        }
        trip.add("stops", stops);
        trip.add("messages", messages(run.line));
        return trip;
    }

    // ---------------------------------------------------------------------------------------------
    // Lines (routes) and the address at a position (node)

    private JsonObject route(TransitData.Line line) {
        LineLook look = look(line);
        JsonObject route = new JsonObject();
        route.addProperty("routeId", line.id);
        route.addProperty("name", line.name);
        route.addProperty("vehicleId", line.vehicle);
        route.addProperty("fcolor", look.fColor);
        route.addProperty("bcolor", look.bColor);
        return route;
    }

    /** The lines of an agency with their two courses, as JsonHelper.readRouteCourses reads them. */
    private Object routes(TransitBackend.Request request) {
        String agency = request.param("agency");
        JsonArray routes = new JsonArray();
        for (TransitData.Line line : data.lines) {
            if (agency != null && !agency.equals(line.agency)) {
                continue;
            }
            JsonObject route = route(line);
            JsonArray courses = new JsonArray();
            for (int direction = 0; direction < 2; direction++) {
                List<TransitData.Station> stops = stopsOf(line, direction);
                JsonObject course = new JsonObject();
                course.addProperty("key", directionKey(line, direction));
                course.addProperty("origin", stops.get(0).name);
                course.addProperty("direction", stops.get(stops.size() - 1).name);
                JsonArray stations = new JsonArray();
                for (TransitData.Station station : stops) {
                    JsonObject json = new JsonObject();
                    json.addProperty("hid", station.key);
                    json.addProperty("name", station.name);
                    json.add("coordinates", coordinates(station));
                    stations.add(json);
                }
                course.add("stations", stations);
                courses.add(course);
            }
            route.add("courses", courses);
            routes.add(route);
        }
        return routes;
    }

    private Object node(TransitBackend.Request request) throws TransitBackend.HttpError {
        TransitData.Place address = nearestAddress(request.number("latitude"), request.number("longitude"));
        if (address == null) {
            throw new TransitBackend.HttpError(404, "no address near the position");
        }
        return Timetable.location(address);
    }

    static JsonObject coordinates(TransitData.Place place) {
        JsonObject coordinates = new JsonObject();
        coordinates.addProperty("latitude", place.latitude);
        coordinates.addProperty("longitude", place.longitude);
        return coordinates;
    }

    /** Compass bearing in degrees from one place to another. */
    private static double bearing(TransitData.Place from, TransitData.Place to) {
        double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
