/*
 * The transit backend stand-in's map endpoints (the map tab's overlay): the stations and points of
 * interest inside the visible bounds with the POI icons changed since the app's last update
 * (infoExtended), the POI icons alone (icons) and the details of a Google Places POI (poi); and the
 * course of a run as an encoded polyline, which Journeys' departures and sub-segments carry. Its
 * own data: each POI's icon selector, the icons (a small solid-colour PNG each, Base64) with the
 * time they last changed, and the Google Places POIs.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class MapData {

    /** When the icons last changed (1 January 2024, 00:00 UTC). */
    static final long ICONS_CHANGED = 1704067200000L;
    /** The least map zoom at which the app shows a POI (JsonHelper.readPois reads it as "maxZoomlevel"). */
    private static final int POI_ZOOM_LEVEL = 15;
    private static final int ICON_SIZE = 16;
    /** The prefix of a Google Places POI's id (GooglePoiHelper). */
    private static final String GOOGLE_PLACES_PREFIX = "poi:poigoogle:googleplaces:";

    /** The icon (an RGB colour) of each icon selector. */
    private final Map<String, Integer> icons = new LinkedHashMap<>();
    /** The icon selector of each POI of TransitData and of the Google Places POIs, by key. */
    private final Map<String, String> iconSelectors = new LinkedHashMap<>();
    /** The Google Places POIs, by place id. */
    private final Map<String, TransitData.Place> googlePlaces = new LinkedHashMap<>();

    private MapData() {
        icons.put("poi.culture", 0x7B1FA2);
        icons.put("poi.government", 0xC62828);
        icons.put("poi.food", 0xEF6C00);
        iconSelectors.put("poi:cathedral", "poi.culture");
        iconSelectors.put("poi:parliament", "poi.government");
        googlePlace("ChIJgutenberg", "Musée Gutenberg", 46.80640, 7.16250, "poi.culture");
        googlePlace("ChIJmarzilibad", "Café Marzili", 46.94410, 7.44330, "poi.food");
    }

    private void googlePlace(String placeId, String name, double latitude, double longitude, String iconSelector) {
        String key = GOOGLE_PLACES_PREFIX + placeId;
        googlePlaces.put(placeId, new TransitData.Place("poi", key, name, latitude, longitude));
        iconSelectors.put(key, iconSelector);
    }

    static void register(TransitBackend backend) {
        MapData map = new MapData();
        TransitData data = backend.data;

        // The stations and POIs inside the bounds (nearest the centre first); the icons when any
        // changed after lastIconsUpdate; the first notice on a line serving the area.
        backend.serve("infoExtended", request -> {
            double north = request.number("latNE"), south = request.number("latSW");
            double east = request.number("lngNE"), west = request.number("lngSW");
            double latitude = (north + south) / 2, longitude = (east + west) / 2;
            boolean addDepartures = "true".equals(request.param("addDepartures"));
            JsonObject notices = notices(backend, data);

            JsonArray stations = new JsonArray();
            Set<String> lines = new LinkedHashSet<>();
            for (TransitData.Station station : TransitData.ordered(data.stations, latitude, longitude)) {
                if (!inside(station, north, south, east, west)) {
                    continue;
                }
                stations.add(stationExtra(backend, station, addDepartures, notices));
                for (TransitData.Line line : data.lines) {
                    if (line.stops.contains(station)) {
                        lines.add(line.id);
                    }
                }
            }
            JsonArray pois = new JsonArray();
            for (TransitData.Place poi : TransitData.ordered(data.pois, latitude, longitude)) {
                if (inside(poi, north, south, east, west)) {
                    pois.add(map.poi(poi));
                }
            }

            JsonObject json = new JsonObject();
            json.add("stations", stations);
            json.add("pois", pois);
            if (map.iconsChangedAfter(request)) {
                json.add("icons", map.icons());
            }
            for (JsonElement route : notices.getAsJsonArray("routeMessages")) {
                JsonArray messages = route.getAsJsonObject().getAsJsonArray("messages");
                if (lines.contains(route.getAsJsonObject().get("routeId").getAsString()) && messages.size() > 0) {
                    json.add("message", messages.get(0));
                    break;
                }
            }
            return json;
        });

        // All icons when any changed after lastIconsUpdate (the app replaces its cache with them),
        // else none, so that the app keeps its cache.
        backend.serve("icons", request -> {
            JsonObject json = new JsonObject();
            if (map.iconsChangedAfter(request)) {
                json.add("icons", map.icons());
            }
            return json;
        });

        // A Google Places POI by its id.
        backend.serve("poi", request -> {
            String id = request.require("id");
            request.require("googleSessionId");
            TransitData.Place place = id.startsWith(GOOGLE_PLACES_PREFIX)
                    ? map.googlePlaces.get(id.substring(GOOGLE_PLACES_PREFIX.length())) : null;
            if (place == null) {
                throw new TransitBackend.HttpError(404, "no POI " + id);
            }
            return map.poi(place);
        });
    }

    private static boolean inside(TransitData.Place place, double north, double south, double east, double west) {
        return place.latitude <= north && place.latitude >= south && place.longitude <= east && place.longitude >= west;
    }

    /** The notices valid now on the lines and at the stations of every agency (Infos' messages). */
    private static JsonObject notices(TransitBackend backend, TransitData data) throws TransitBackend.HttpError {
        Set<String> agencies = new LinkedHashSet<>();
        for (TransitData.Line line : data.lines) {
            agencies.add(line.agency);
        }
        return (JsonObject) backend.answer("messages", request("messages", "agencies", String.join(",", agencies)));
    }

    /**
     * A station with its stops, lines and notices, as JsonHelper.readStationExtra reads it: the
     * station endpoint's answer, its departures left out unless asked for.
     */
    private static JsonObject stationExtra(TransitBackend backend, TransitData.Station station, boolean addDepartures,
                                           JsonObject notices) throws TransitBackend.HttpError {
        JsonObject json = (JsonObject) backend.answer("station", request("station", "hid", station.key));
        if (!addDepartures) {
            for (JsonElement route : json.getAsJsonArray("routes")) {
                route.getAsJsonObject().add("departures", new JsonArray());
            }
        }
        JsonArray messages = new JsonArray();
        for (JsonElement stationMessages : notices.getAsJsonArray("stationMessages")) {
            if (station.key.equals(stationMessages.getAsJsonObject().get("hid").getAsString())) {
                messages = stationMessages.getAsJsonObject().getAsJsonArray("messages");
            }
        }
        json.add("messages", messages);
        return json;
    }

    /** A request to another endpoint with one parameter. */
    private static TransitBackend.Request request(String endpoint, String name, String value) {
        return new TransitBackend.Request("GET", endpoint, Collections.singletonMap(name, Collections.singletonList(value)), "");
    }

    /** A POI as JsonHelper.readPoi reads it. */
    private JsonObject poi(TransitData.Place place) {
        JsonObject json = new JsonObject();
        json.addProperty("id", place.key);
        json.addProperty("name", place.name);
        json.add("coordinates", Journeys.coordinates(place));
        String iconSelector = iconSelectors.get(place.key);
        if (iconSelector != null) {
            json.addProperty("iconSelector", iconSelector);
        }
        json.addProperty("maxZoomlevel", POI_ZOOM_LEVEL);
        return json;
    }

    private boolean iconsChangedAfter(TransitBackend.Request request) throws TransitBackend.HttpError {
        return request.param("lastIconsUpdate") == null || (long) request.number("lastIconsUpdate") < ICONS_CHANGED;
    }

    /** Each icon selector with its icon, a Base64 PNG. */
    private JsonObject icons() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Integer> icon : icons.entrySet()) {
            json.addProperty(icon.getKey(), Base64.getEncoder().encodeToString(png(icon.getValue())));
        }
        return json;
    }

    /** A square PNG image of one colour (8-bit RGB). */
    private static byte[] png(int rgb) {
        byte[] row = new byte[1 + 3 * ICON_SIZE];
        for (int x = 0; x < ICON_SIZE; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < ICON_SIZE; y++) {
            pixels.writeBytes(row);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(ICON_SIZE).putInt(ICON_SIZE)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A course through places as a list of one encoded polyline, as a departure carries it. */
    static JsonArray polylines(List<? extends TransitData.Place> places) {
        JsonArray polylines = new JsonArray();
        polylines.add(polyline(places));
        return polylines;
    }

    /**
     * A course through places as one encoded polyline (points in 1e-6 degrees, each as the
     * difference to the one before), as MapHelper.coordsDecodePoly reads it.
     */
    static String polyline(List<? extends TransitData.Place> places) {
        StringBuilder encoded = new StringBuilder();
        long lastLatitude = 0, lastLongitude = 0;
        for (TransitData.Place place : places) {
            long latitude = Math.round(place.latitude * 1e6), longitude = Math.round(place.longitude * 1e6);
            encode(latitude - lastLatitude, encoded);
            encode(longitude - lastLongitude, encoded);
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
        return encoded.toString();
    }

    private static void encode(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1F)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
