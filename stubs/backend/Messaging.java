/*
 * Stand-in for the push messaging backend (cloud_messaging_base_url: /api/device/register,
 * /api/device/topics/update, /api/device/topics/list, /api/message/confirm) and the legacy push
 * unregistration of the transit backend (.../geo/unregisterDevice), served by the transit backend
 * stand-in. It keeps the registered devices with their push token, alias and topics, and the
 * message receipts they confirm; it sends no push messages.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Messaging {

    /** The only kind of topic the app names: "route_" and a route id. */
    private static final String TOPIC_PREFIX = "route_";

    private static final Map<TransitBackend, Messaging> INSTANCES = new WeakHashMap<>();

    /** A registered app installation. */
    public static final class Device {
        public final String id;
        public final String applicationId;
        public String token;
        public String alias;
        public final Set<String> topics = new LinkedHashSet<>();

        Device(String id, String applicationId) {
            this.id = id;
            this.applicationId = applicationId;
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Push tokens of the installations registered with the legacy service. */
    private final Set<String> legacyDevices = new LinkedHashSet<>();
    /** Confirmed receipts: message id and device id. */
    private final List<String[]> receipts = new ArrayList<>();
    private int nextId = 1;

    private Messaging() {
    }

    public static Messaging of(TransitBackend backend) {
        return INSTANCES.get(backend);
    }

    public synchronized Device device(String id) {
        return devices.get(id);
    }

    /** An installation as the legacy push service knew it (registered by an older app). */
    public synchronized void addLegacyDevice(String token) {
        legacyDevices.add(token);
    }

    public synchronized boolean isLegacyDeviceRegistered(String token) {
        return legacyDevices.contains(token);
    }

    /** The receipts confirmed so far, oldest first, each {message id, device id}. */
    public synchronized List<String[]> receipts() {
        return new ArrayList<>(receipts);
    }

    static void register(TransitBackend backend) {
        Messaging messaging = new Messaging();
        INSTANCES.put(backend, messaging);
        // The paths below have no ".../geo/" or ".../v2/" part, so they arrive under their whole path.
        backend.serve("/api/device/register", request -> {
            JsonObject body = request.json();
            String applicationId = string(body, "applicationId");
            String token = string(body, "registrationId");
            if (applicationId == null || token == null) {
                return error("Application ID and registration ID are required");
            }
            synchronized (messaging) {
                Device device = messaging.devices.get(string(body, "deviceId"));
                if (device == null) {
                    // A known token, the current or the one it replaces, names the same installation.
                    device = messaging.byToken(token, string(body, "oldRegistrationId"));
                }
                if (device == null || !device.applicationId.equals(applicationId)) {
                    device = new Device("D" + (messaging.nextId++), applicationId);
                    messaging.devices.put(device.id, device);
                }
                device.token = token;
                device.alias = string(body, "alias");
                JsonObject answer = new JsonObject();
                answer.addProperty("deviceId", device.id);
                return response(answer);
            }
        });
        backend.serve("/api/device/topics/update", request -> {
            JsonObject body = request.json();
            synchronized (messaging) {
                Device device = messaging.find(string(body, "applicationId"), string(body, "deviceId"));
                if (device == null) {
                    return error("Unknown device");
                }
                // The request names every topic the device keeps; only route topics are accepted.
                device.topics.clear();
                JsonArray accepted = new JsonArray();
                JsonArray topics = body.has("topics") && body.get("topics").isJsonArray() ? body.getAsJsonArray("topics") : new JsonArray();
                for (JsonElement topic : topics) {
                    String name = topic.isJsonNull() ? "" : topic.getAsString();
                    if (name.startsWith(TOPIC_PREFIX) && name.length() > TOPIC_PREFIX.length() && device.topics.add(name)) {
                        accepted.add(name);
                    }
                }
                return response(accepted);
            }
        });
        backend.serve("/api/device/topics/list", request -> {
            synchronized (messaging) {
                Device device = messaging.find(request.param("applicationId"), request.param("deviceId"));
                if (device == null) {
                    return error("Unknown device");
                }
                JsonArray topics = new JsonArray();
                for (String topic : device.topics) {
                    topics.add(topic);
                }
                return response(topics);
            }
        });
        backend.serve("/api/message/confirm", request -> {
            String messageId = request.require("messageId");
            synchronized (messaging) {
                Device device = messaging.devices.get(request.param("deviceId"));
                if (device == null) {
                    throw new TransitBackend.HttpError(404, "unknown device");
                }
                messaging.receipts.add(new String[]{messageId, device.id});
                JsonObject answer = new JsonObject();
                answer.addProperty("id", messageId);
                return response(answer);
            }
        });
        backend.serve("unregisterDevice", request -> {
            JsonObject body = request.json();
            String token = string(body, "deviceToken");
            synchronized (messaging) {
                if (token == null || !messaging.legacyDevices.remove(token)) {
                    throw new TransitBackend.HttpError(404, "unknown device");
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("unregistered", token);
                return answer;
            }
        });
    }

    private Device find(String applicationId, String deviceId) {
        Device device = devices.get(deviceId);
        return device != null && device.applicationId.equals(applicationId) ? device : null;
    }

    private Device byToken(String token, String oldToken) {
        for (Device device : devices.values()) {
            if (device.token.equals(token) || device.token.equals(oldToken)) {
                return device;
            }
        }
        return null;
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() && !body.get(name).getAsString().isEmpty()
                ? body.get(name).getAsString() : null;
    }

    private static JsonObject response(JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add("response", value);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
