/*
 * The transit backend stand-in's multi-journey card endpoints: validating a journey of a card at a
 * station of its zones (ticket/transaction/validate, searchTVStation, nearestTVStation) and sending
 * a card to another user, named by the mobile number they registered (their Plus ID, see
 * Registration), who accepts or declines it (ticket/mkf/info|transfer|receiving|completeTransfer|cancelSendingTransfer|
 * cancelReceivingTransfer). The cards are the tickets Payments issued to the users.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class MultiRideCards {

    /** Maximum distance of the nearest station of a card's zones, in metres. */
    private static final double NEAREST_MAX_DISTANCE = 2000;
    private static final int MAX_SEARCH_RESULTS = 10;

    /** A card on its way from one user to another. */
    private static final class Transfer {
        final long id;
        final Tickets.Account sender, receiver;
        final JsonObject card;

        Transfer(long id, Tickets.Account sender, Tickets.Account receiver, JsonObject card) {
            this.id = id;
            this.sender = sender;
            this.receiver = receiver;
            this.card = card;
        }
    }

    private final List<Transfer> transfers = new ArrayList<>();
    private long nextTransferId = 1;

    private MultiRideCards() {
    }

    static void register(TransitBackend backend) {
        MultiRideCards cards = new MultiRideCards();

        backend.serve("ticket/transaction/validate", request -> {
            Tickets tickets = Tickets.of(backend);
            Tickets.Account account = tickets.account(request.param("email"), request.param("installationId"));
            if (account == null) {
                return Tickets.invalidCredentials();
            }
            JsonObject card = Tickets.ticket(backend, account.email, request.require("ticketId"));
            if (card == null || !card.has("mfkTicket") || cards.transfer(card) != null) {
                return Tickets.error("TICKET_ID_NOT_VALID", "This card cannot be validated.");
            }
            JsonArray validities = card.getAsJsonArray("validities");
            long now = System.currentTimeMillis();
            if (validities.size() >= card.get("maxValidities").getAsInt()) {
                return Tickets.error("NO_VALIDATIONS_LEFT", "No journey is left on this card.");
            }
            if (now > card.get("validUntil").getAsLong()) {
                return Tickets.error("TICKET_EXPIRED", "This card has expired.");
            }
            String stationId = request.require("stationId");
            TransitData.Station station = null;
            for (TransitData.Station candidate : tickets.zoneStations(card.get("productId").getAsString())) {
                if (candidate.key.equals(stationId)) {
                    station = candidate;
                }
            }
            if (station == null) {
                return Tickets.error("STATION_NOT_VALID", "The card is not valid at this station.");
            }
            int size = request.param("novaQRCodesize") != null ? (int) request.number("novaQRCodesize") : 300;
            String code = card.get("shortCode").getAsString() + "-" + (validities.size() + 1);
            JsonObject validity = new JsonObject();
            validity.addProperty("validFrom", now);
            validity.addProperty("validUntil", now + 60L * 60 * 1000);
            validity.addProperty("shortCode", code);
            validity.addProperty("longCode", card.get("longCode").getAsString() + ":" + station.key + ":" + now);
            validity.addProperty("novaBase64", Tickets.qrCode(validity.get("longCode").getAsString(), Math.max(size, 21)));
            validity.addProperty("novaMimeType", "image/png");
            validities.add(validity);
            JsonObject answer = new JsonObject();
            answer.add("ticket", card);
            answer.add("images", new JsonObject());
            return Tickets.response(answer);
        });
        backend.serve("searchTVStation", request -> {
            List<TransitData.Station> stations = TransitData.matching(
                    Tickets.of(backend).zoneStations(request.require("productId")), request.require("needle"));
            Double latitude = request.param("latitude") != null ? request.number("latitude") : null;
            Double longitude = request.param("longitude") != null ? request.number("longitude") : null;
            return Timetable.locations(TransitData.first(TransitData.ordered(stations, latitude, longitude), MAX_SEARCH_RESULTS));
        });
        backend.serve("nearestTVStation", request -> {
            double latitude = request.number("latitude"), longitude = request.number("longitude");
            List<TransitData.Station> stations = TransitData.ordered(
                    Tickets.of(backend).zoneStations(request.require("productId")), latitude, longitude);
            if (stations.isEmpty() || stations.get(0).distanceTo(latitude, longitude) > NEAREST_MAX_DISTANCE) {
                return Tickets.error("NO_STATION", "No station of the card is near.");
            }
            return Timetable.location(stations.get(0));
        });

        backend.serve("ticket/mkf/info", request -> {
            Tickets.Account account = Tickets.of(backend).account(request.param("email"), request.param("installationId"));
            return account == null ? Tickets.invalidCredentials() : cards.info(backend, Tickets.of(backend), account);
        });
        backend.serve("ticket/mkf/receiving", request -> {
            Tickets.Account account = Tickets.of(backend).account(request.param("email"), request.param("installationId"));
            return account == null ? Tickets.invalidCredentials() : cards.info(backend, Tickets.of(backend), account);
        });
        backend.serve("ticket/mkf/transfer", request -> {
            Tickets tickets = Tickets.of(backend);
            Tickets.Account sender = tickets.account(request.param("email"), request.param("installationId"));
            if (sender == null) {
                return Tickets.invalidCredentials();
            }
            if (tickets.mobileNumber(sender) == null) {
                return notRegistered();
            }
            JsonObject card = Tickets.ticket(backend, sender.email, request.require("ticketId"));
            if (card == null || !cards.sendable(card) || cards.transfer(card) != null) {
                return Tickets.error("TICKET_ID_NOT_VALID", "This card cannot be sent.");
            }
            Tickets.Account receiver = tickets.holder(request.param("plusId"));
            if (receiver == null || receiver.equals(sender)) {
                return Tickets.error("UNKNOWN_PLUS_ID", "No other user has this Plus ID.");
            }
            cards.transfers.add(new Transfer(cards.nextTransferId++, sender, receiver, card));
            return cards.info(backend, tickets, sender);
        });
        backend.serve("ticket/mkf/completeTransfer", request -> {
            Tickets.Account receiver = Tickets.of(backend).account(request.param("email"), request.param("installationId"));
            if (receiver == null) {
                return Tickets.invalidCredentials();
            }
            Transfer transfer = cards.transfer(request.require("transferId"));
            if (transfer == null || !transfer.receiver.equals(receiver)) {
                return Tickets.error("TRANSFER_NOT_VALID", "This transfer does not exist.");
            }
            cards.transfers.remove(transfer);
            Payments.held(backend, transfer.sender.email).remove(transfer.card);
            Payments.held(backend, receiver.email).add(transfer.card);
            JsonArray active = new JsonArray();
            for (JsonObject ticket : Payments.held(backend, receiver.email)) {
                if (Tickets.isActive(ticket, System.currentTimeMillis())) {
                    active.add(ticket);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("ticket", transfer.card);
            answer.add("activeTickets", active);
            return Tickets.response(answer);
        });
        backend.serve("ticket/mkf/cancelSendingTransfer", request -> {
            Tickets.Account sender = Tickets.of(backend).account(request.param("email"), request.param("installationId"));
            if (sender == null) {
                return Tickets.invalidCredentials();
            }
            Transfer transfer = cards.transfer(request.require("transferId"));
            if (transfer == null || !transfer.sender.equals(sender)) {
                return Tickets.error("TRANSFER_NOT_VALID", "This transfer does not exist.");
            }
            cards.transfers.remove(transfer);
            return cards.info(backend, Tickets.of(backend), sender);
        });
        backend.serve("ticket/mkf/cancelReceivingTransfer", request -> {
            Tickets.Account receiver = Tickets.of(backend).account(request.param("email"), request.param("installationId"));
            if (receiver == null) {
                return Tickets.invalidCredentials();
            }
            Transfer transfer = cards.transfer(request.require("transferId"));
            if (transfer == null || !transfer.receiver.equals(receiver)) {
                return Tickets.error("TRANSFER_NOT_VALID", "This transfer does not exist.");
            }
            cards.transfers.remove(transfer);
            return Tickets.response(new com.google.gson.JsonPrimitive("ok"));
        });
    }

    /** The user's Plus ID and cards: to send, being sent, to receive. */
    private JsonObject info(TransitBackend backend, Tickets tickets, Tickets.Account account) {
        String plusId = tickets.mobileNumber(account);
        if (plusId == null) {
            return notRegistered();
        }
        JsonArray forSending = new JsonArray(), inTransfer = new JsonArray(), forReceiving = new JsonArray();
        for (JsonObject card : Payments.held(backend, account.email)) {
            if (sendable(card) && transfer(card) == null) {
                forSending.add(mfkMobile(tickets, card, null));
            }
        }
        for (Transfer transfer : transfers) {
            if (transfer.sender.equals(account)) {
                inTransfer.add(mfkMobile(tickets, transfer.card, transfer));
            }
            if (transfer.receiver.equals(account)) {
                forReceiving.add(mfkMobile(tickets, transfer.card, transfer));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("plusId", plusId);
        answer.add("mfksForSending", forSending);
        answer.add("mfksInTransfer", inTransfer);
        answer.add("mfksForReceiving", forReceiving);
        return Tickets.response(answer);
    }

    /** A card can be sent while it is unused and not expired. */
    private boolean sendable(JsonObject card) {
        return card.has("mfkTicket") && card.getAsJsonArray("validities").size() == 0
                && System.currentTimeMillis() <= card.get("validUntil").getAsLong();
    }

    private Transfer transfer(JsonObject card) {
        for (Transfer transfer : transfers) {
            if (transfer.card == card) {
                return transfer;
            }
        }
        return null;
    }

    private Transfer transfer(String id) {
        for (Transfer transfer : transfers) {
            if (String.valueOf(transfer.id).equals(id)) {
                return transfer;
            }
        }
        return null;
    }

    private static JsonObject mfkMobile(Tickets tickets, JsonObject card, Transfer transfer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", card.get("id").getAsLong());
        json.addProperty("title", card.get("title").getAsString());
        if (transfer != null) {
            json.addProperty("transferId", transfer.id);
            json.addProperty("senderId", tickets.mobileNumber(transfer.sender));
            json.addProperty("receiverId", tickets.mobileNumber(transfer.receiver));
        }
        return json;
    }

    private static JsonObject notRegistered() {
        return Tickets.error("PHONE_NOT_REGISTERED", "Register your mobile number to send and receive multi-journey cards.");
    }
}
