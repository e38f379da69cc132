/*
 * Stand-in for the transit backend's registration of an installation and of its mobile number
 * (".../geo/ticket/register", ".../geo/ticket/registration/start", ".../validate", ".../checkstatus"
 * and ".../unregister"), in the "response"/"error" JSON that JsonHelper reads.
 * The SMS is stood in for by the server's output: the code it issues is printed and kept
 * (issuedCode), and only that code confirms the number.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Registration {

    private static final Map<TransitBackend, Registration> BY_BACKEND = new WeakHashMap<>();

    private final SecureRandom random = new SecureRandom();
    /** installation id -> e-mail of the registered installations */
    private final Map<String, String> installations = new HashMap<>();
    /** mobile number -> installation id it is registered to */
    private final Map<String, String> numbers = new HashMap<>();
    /** installation id -> number and code waiting for confirmation */
    private final Map<String, String[]> pending = new HashMap<>();

    static void register(TransitBackend backend) {
        Registration registration = new Registration();
        synchronized (BY_BACKEND) {
            BY_BACKEND.put(backend, registration);
        }
        backend.serve("ticket/register", registration::registerInstallation);
        backend.serve("ticket/registration/start", registration::start);
        backend.serve("ticket/registration/validate", registration::validate);
        backend.serve("ticket/registration/checkstatus", registration::checkStatus);
        backend.serve("ticket/registration/unregister", registration::unregister);
    }

    static Registration of(TransitBackend backend) {
        synchronized (BY_BACKEND) {
            return BY_BACKEND.get(backend);
        }
    }

    /** Whether the installation is registered under this e-mail. */
    boolean isRegistered(String email, String installationId) {
        return email != null && installationId != null && email.equals(installations.get(installationId));
    }

    /** The e-mail an installation is registered under, or null. */
    String email(String installationId) {
        return installations.get(installationId);
    }

    /** The mobile number registered to an installation, or null. */
    String number(String installationId) {
        for (Map.Entry<String, String> entry : numbers.entrySet()) {
            if (entry.getValue().equals(installationId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The installation a mobile number (normalized or as typed) is registered to, or null. */
    String installation(String mobileNumber) {
        String number = normalize(mobileNumber);
        return number != null ? numbers.get(number) : null;
    }

    /** The code last sent by "SMS" to this number (normalized or as typed), or null. */
    public static String issuedCode(TransitBackend backend, String mobileNumber) {
        Registration registration;
        synchronized (BY_BACKEND) {
            registration = BY_BACKEND.get(backend);
        }
        synchronized (backend) {
            String number = normalize(mobileNumber);
            for (String[] numberAndCode : registration.pending.values()) {
                if (numberAndCode[0].equals(number)) {
                    return numberAndCode[1];
                }
            }
            return null;
        }
    }

    private Object registerInstallation(TransitBackend.Request request) throws TransitBackend.HttpError {
        String installationId = request.require("installationId");
        String email = request.param("email");
        installations.put(installationId, email != null ? email : "");
        return response(object("installationId", installationId, "email", email));
    }

    private Object start(TransitBackend.Request request) throws TransitBackend.HttpError {
        String installationId = request.require("installationId");
        if (!installations.containsKey(installationId)) {
            return error("NOT_REGISTERED", "Registration", "This installation is not registered.");
        }
        String number = normalize(request.param("mobilenbr"));
        if (number == null) {
            return error("PHONENUMBER_INVALID", "Mobile number", "This is not a valid mobile number.");
        }
        String owner = numbers.get(number);
        if (owner != null && !owner.equals(installationId) && !"true".equals(request.param("force"))) {
            return error("PHONENUMBER_REGISTERED", "Mobile number",
                    "This number is registered on another device. Continue to move it to this device.");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        pending.put(installationId, new String[] {number, code});
        System.out.println("SMS to " + number + ": code " + code);
        return response(new JsonObject());
    }

    private Object validate(TransitBackend.Request request) throws TransitBackend.HttpError {
        String installationId = request.require("installationId");
        String[] numberAndCode = pending.get(installationId);
        if (numberAndCode == null || !numberAndCode[1].equals(request.param("smscode"))) {
            return error("SMSCODE_INVALID", "Code", "The code is not valid.");
        }
        pending.remove(installationId);
        numbers.put(numberAndCode[0], installationId);
        return response(object("mobileNumber", numberAndCode[0]));
    }

    private Object checkStatus(TransitBackend.Request request) throws TransitBackend.HttpError {
        String installationId = request.require("installationId");
        String number = normalize(request.param("mobilenbr"));
        if (number == null || !installationId.equals(numbers.get(number))) {
            return error("PHONE_NOT_REGISTERED", "Mobile number", "This number is not registered on this device.");
        }
        return response(object("mobileNumber", number));
    }

    private Object unregister(TransitBackend.Request request) throws TransitBackend.HttpError {
        Object status = checkStatus(request);
        if (((JsonObject) status).has("response")) {
            numbers.remove(normalize(request.param("mobilenbr")));
        }
        return status;
    }

    /**
     * A Swiss number (0xx xxx xx xx) or an international one (+ or 00, 9 to 14 digits) in the
     * form +<digits>; spaces, dashes, dots and slashes are ignored. Anything else gives null.
     */
    static String normalize(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[\\s./-]", "");
        if (digits.matches("0[1-9]\\d{8}")) {
            return "+41" + digits.substring(1);
        }
        if (digits.matches("00[1-9]\\d{8,13}")) {
            return "+" + digits.substring(2);
        }
        if (digits.matches("\\+[1-9]\\d{8,13}")) {
            return digits;
        }
        return null;
    }

    private static JsonObject response(JsonObject value) {
        JsonObject json = new JsonObject();
        json.add("response", value);
        return json;
    }

    private static JsonObject error(String code, String title, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("title", title);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                json.addProperty((String) keysAndValues[i], (Number) value);
            } else if (value != null) {
                json.addProperty((String) keysAndValues[i], value.toString());
            }
        }
        return json;
    }
}
