/*
 * The transit backend stand-in's SwissPass purchase (ticket/transaction/createPurchase): tickets
 * for named travelers, each bought with the offer made for that traveler. The travelers are
 * checked, then the offers' products go to ticket/transaction/create (Payments), which checks the
 * user and payment method, prices the products from TransitData and opens the transaction that
 * ticket/transaction/complete finishes.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

final class SwissPassPurchases {

    private SwissPassPurchases() {
    }

    static void register(TransitBackend backend) {
        backend.serve("ticket/transaction/createPurchase", request -> {
            JsonObject body = request.json();
            JsonArray purchases = body.has("purchases") ? body.getAsJsonArray("purchases") : new JsonArray();
            JsonArray productIds = new JsonArray();
            for (JsonElement element : purchases) {
                JsonObject purchase = element.getAsJsonObject();
                JsonObject traveler = purchase.has("traveler") ? purchase.getAsJsonObject("traveler") : new JsonObject();
                JsonObject offer = purchase.has("offer") ? purchase.getAsJsonObject("offer") : new JsonObject();
                String travelerId = string(traveler, "id");
                if (travelerId == null || string(traveler, "firstname") == null || string(traveler, "lastname") == null
                        || string(traveler, "birthdate") == null) {
                    return error("UNKNOWN", "A traveler's name or date of birth is missing.");
                }
                if (!travelerId.equals(string(offer, "travelerId")) || string(offer, "productId") == null) {
                    return error("TICKET_ID_NOT_VALID", "No offer for " + string(traveler, "firstname") + " "
                            + string(traveler, "lastname") + ".");
                }
                productIds.add(string(offer, "productId"));
            }
            JsonObject transaction = new JsonObject();
            for (String name : new String[]{"email", "installationId", "provider", "method"}) {
                transaction.add(name, body.get(name));
            }
            transaction.add("productIds", productIds);
            return backend.answer("ticket/transaction/create", new TransitBackend.Request("POST", request.path,
                    Collections.emptyMap(), transaction.toString()));
        });
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
