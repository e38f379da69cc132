/*
 * The transit backend stand-in's timetable endpoints: place search (search, searchStation).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Timetable {

    private static final int MAX_RESULTS = 10;

    private Timetable() {
    }

    static void register(TransitBackend backend) {
        TransitData data = backend.data;
        // Stations, addresses and points of interest whose name holds the typed words: nearest
        // first from a given position, else stations, addresses, then points of interest.
        backend.serve("search", request -> {
            String needle = request.require("needle");
            List<TransitData.Place> found = new ArrayList<>(TransitData.ordered(TransitData.matching(data.stations, needle), null, null));
            found.addAll(TransitData.ordered(TransitData.matching(data.addresses, needle), null, null));
            found.addAll(TransitData.ordered(TransitData.matching(data.pois, needle), null, null));
            Double latitude = optional(request, "latitude"), longitude = optional(request, "longitude");
            return locations(latitude != null && longitude != null ? TransitData.ordered(found, latitude, longitude) : found);
        });
        backend.serve("searchStation", request -> locations(TransitData.ordered(
                TransitData.matching(data.stations, request.require("needle")), null, null)));
    }

    private static Double optional(TransitBackend.Request request, String name) throws TransitBackend.HttpError {
        return request.param(name) != null ? request.number(name) : null;
    }

    /** Places as JsonHelper.readLocations reads them. */
    static JsonArray locations(List<? extends TransitData.Place> places) {
        JsonArray array = new JsonArray();
        for (TransitData.Place place : TransitData.first(places, MAX_RESULTS)) {
            array.add(location(place));
        }
        return array;
    }

    static JsonObject location(TransitData.Place place) {
        JsonObject json = new JsonObject();
        json.addProperty("type", place.type);
        json.addProperty("name", place.name);
        if (place.type.equals("poi")) {
            json.addProperty("id", place.key);
            json.add("coordinates", Journeys.coordinates(place));
        } else {
            json.addProperty("key", place.key);
            json.addProperty("latitude", place.latitude);
            json.addProperty("longitude", place.longitude);
        }
        if (place instanceof TransitData.Station) {
            json.addProperty("vehicle", ((TransitData.Station) place).vehicle);
        }
        return json;
    }
}
