/*
 * The transit backend stand-in's payment endpoints: the payment methods of the requested providers
 * (ticket/transaction/methods), a transaction for ticket products (ticket/transaction/create) and its
 * completion (ticket/transaction/complete), which issues the tickets only if the payment provider
 * (PaymentProvider, a billing stand-in) says the transaction was paid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Payments {

    /** The payment methods each provider offers: method id, name. */
    private static final Map<String, String[][]> METHODS = new LinkedHashMap<>();
    private static final Map<TransitBackend, Payments> INSTANCES = new WeakHashMap<>();

    static {
        METHODS.put("datatrans", new String[][]{{"VIS", "Visa"}, {"ECA", "Mastercard"}, {"AMX", "American Express"}, {"PFC", "PostFinance Card"}});
        METHODS.put("datatrans2", new String[][]{{"PP", "PayPal"}});
        METHODS.put("datatranstwint", new String[][]{{"TWI", "TWINT"}});
        METHODS.put("datatransreka", new String[][]{{"REK", "Reka"}});
        METHODS.put("datatranssamsung", new String[][]{{"SAM", "Samsung Pay"}});
    }

    private static final class Transaction {
        final String id;
        final String email;
        final String installationId;
        final List<TransitData.Product> products;
        boolean completed;

        Transaction(String id, String email, String installationId, List<TransitData.Product> products) {
            this.id = id;
            this.email = email;
            this.installationId = installationId;
            this.products = products;
        }
    }

    private final PaymentProvider provider = new PaymentProvider();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, List<JsonObject>> ticketsByUser = new HashMap<>();
    private int nextId = 1;

    private Payments() {
    }

    /** The payment provider stand-in the backend asks. */
    public static PaymentProvider provider(TransitBackend backend) {
        return INSTANCES.get(backend).provider;
    }

    /** The tickets issued to a user (by e-mail), oldest first. */
    public static List<JsonObject> tickets(TransitBackend backend, String email) {
        List<JsonObject> tickets = INSTANCES.get(backend).ticketsByUser.get(email);
        return tickets == null ? new ArrayList<>() : new ArrayList<>(tickets);
    }

    static void register(TransitBackend backend) {
        Payments payments = new Payments();
        INSTANCES.put(backend, payments);
        TransitData data = backend.data;
        backend.serve("ticket/transaction/methods", request -> {
            JsonArray options = new JsonArray();
            for (String provider : request.params("provider")) {
                String[][] methods = METHODS.get(provider);
                if (methods == null) {
                    continue;
                }
                for (String[] method : methods) {
                    JsonObject option = new JsonObject();
                    option.addProperty("provider", provider);
                    option.addProperty("merchantId", "merchant-" + provider);
                    option.addProperty("id", method[0]);
                    option.addProperty("name", method[1]);
                    option.addProperty("testing", true);
                    options.add(option);
                }
            }
            return response(options);
        });
        backend.serve("ticket/transaction/create", request -> {
            JsonObject body = json(request);
            String email = string(body, "email");
            String installationId = string(body, "installationId");
            if (email == null || installationId == null) {
                return error("INVALID_CREDENTIALS", "Unknown user.");
            }
            String method = string(body, "method");
            String provider = string(body, "provider");
            if (method == null || !offers(provider, method)) {
                return error("UNKNOWN", "The payment method is not offered.");
            }
            List<TransitData.Product> products = new ArrayList<>();
            int price = 0;
            JsonArray ids = body.has("productIds") ? body.getAsJsonArray("productIds") : new JsonArray();
            for (JsonElement id : ids) {
                TransitData.Product product = find(data, id.getAsString());
                if (product == null) {
                    return error("TICKET_ID_NOT_VALID", "Unknown ticket " + id.getAsString() + ".");
                }
                products.add(product);
                price += product.priceInCents;
            }
            if (products.isEmpty()) {
                return error("TICKET_ID_NOT_VALID", "No ticket chosen.");
            }
            Transaction transaction = new Transaction("T" + (payments.nextId++), email, installationId, products);
            payments.transactions.put(transaction.id, transaction);
            JsonObject answer = new JsonObject();
            answer.addProperty("transactionId", transaction.id);
            answer.addProperty("currency", "CHF");
            answer.addProperty("merchantId", "merchant-" + provider);
            answer.addProperty("price", price);
            answer.addProperty("productId", products.get(0).id);
            answer.addProperty("priceDescription", products.size() + " x " + products.get(0).name);
            answer.addProperty("testing", true);
            return response(answer);
        });
        backend.serve("ticket/transaction/complete", request -> {
            JsonObject body = json(request);
            Transaction transaction = payments.transactions.get(string(body, "transactionId"));
            if (transaction == null || !transaction.email.equals(string(body, "email"))
                    || !transaction.installationId.equals(string(body, "installationId"))) {
                return error("UNKNOWN", "Unknown transaction.");
            }
            if (transaction.completed) {
                return error("UNKNOWN", "The transaction is already completed.");
            }
            if (!payments.provider.isPaid(transaction.id)) {
                return error("NOT_PAID", "The payment was not authorized.");
            }
            transaction.completed = true;
            JsonObject ticket = null;
            for (TransitData.Product product : transaction.products) {
                ticket = new JsonObject();
                ticket.addProperty("id", payments.nextId++);
                ticket.addProperty("productId", product.id);
                ticket.addProperty("title", product.name);
                ticket.addProperty("body", product.name + ", CHF " + String.format("%d.%02d", product.priceInCents / 100, product.priceInCents % 100));
                ticket.addProperty("shortCode", transaction.id);
                ticket.addProperty("longCode", transaction.id + ":" + product.id);
                payments.ticketsByUser.computeIfAbsent(transaction.email, e -> new ArrayList<>()).add(ticket);
            }
            JsonObject answer = new JsonObject();
            answer.add("ticket", ticket);
            return response(answer);
        });
    }

    private static boolean offers(String provider, String method) {
        String[][] methods = METHODS.get(provider);
        if (methods != null) {
            for (String[] m : methods) {
                if (m[0].equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TransitData.Product find(TransitData data, String id) {
        for (TransitData.Product product : data.products) {
            if (product.id.equals(id)) {
                return product;
            }
        }
        return null;
    }

    private static JsonObject json(TransitBackend.Request request) throws TransitBackend.HttpError {
        try {
            return JsonParser.parseString(request.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new TransitBackend.HttpError(400, "not a JSON object");
        }
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonObject response(JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add("response", value);
        return answer;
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
