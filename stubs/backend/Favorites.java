/*
 * The transit backend stand-in's endpoints that only the favorites call: the address search of the
 * address and take-me-home editors (searchAddresss), and the check of stored place ids
 * (checknodes), which tells for each id the place it names now.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Favorites {

    private Favorites() {
    }

    static void register(TransitBackend backend) {
        TransitData data = backend.data;
        // Addresses whose name holds the typed words, by name.
        backend.serve("searchAddresss", request -> Timetable.locations(TransitData.ordered(
                TransitData.matching(data.addresses, request.require("needle")), null, null)));
        // {"nodeIds": [...]} -> {"nodes": {id: place}} for each id that names a place: its key, a
        // station's id also in the former form with leading zeros (e.g. "008507000"). Ids that name
        // no place are left out.
        backend.serve("checknodes", request -> {
            JsonObject nodes = new JsonObject();
            for (JsonElement id : request.json().getAsJsonArray("nodeIds")) {
                TransitData.Place place = place(data, id.getAsString());
                if (place != null) {
                    nodes.add(id.getAsString(), node(place));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("nodes", nodes);
            return answer;
        });
    }

    private static TransitData.Place place(TransitData data, String id) {
        for (TransitData.Station station : data.stations) {
            if (station.key.equals(id.replaceFirst("^0+", ""))) {
                return station;
            }
        }
        for (TransitData.Place address : data.addresses) {
            if (address.key.equals(id)) {
                return address;
            }
        }
        return null;
    }

    /** A place as NodeUpdateTask reads it: key, name, coordinates and a station's vehicle. */
    private static JsonObject node(TransitData.Place place) {
        JsonObject node = new JsonObject();
        node.addProperty("key", place.key);
        node.addProperty("name", place.name);
        node.add("coordinates", Journeys.coordinates(place));
        if (place instanceof TransitData.Station) {
            node.addProperty("vehicle", ((TransitData.Station) place).vehicle);
        }
        return node;
    }
}
