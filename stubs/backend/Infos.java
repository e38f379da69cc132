/*
 * The transit backend stand-in's information endpoints: the app's menu (menu), disruption messages
 * of the asked agencies (messages), traffic info by line group (trafficinfo), the current news item
 * (news/current) and the update info (udpateInfo). Its own data: the menu entries, the notices on
 * lines and stations (each valid for a time), the news items and the released app versions.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class Infos {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** A menu entry, offered from a menu version on: a link, or sub-entries. */
    static final class Entry {
        final int fromMenuVersion;
        final String de, fr, link;
        final List<Entry> sub;

        Entry(int fromMenuVersion, String de, String fr, String link, Entry... sub) {
            this.fromMenuVersion = fromMenuVersion;
            this.de = de;
            this.fr = fr;
            this.link = link;
            this.sub = Arrays.asList(sub);
        }
    }

    /** A notice on a line (lineId) or at a station (stationKey), valid from..until. */
    static final class Notice {
        final String id, lineId, stationKey, title, shortText, longText, info;
        final long from, until;

        Notice(String id, String lineId, String stationKey, String title, String shortText, String longText,
               String info, long from, long until) {
            this.id = id;
            this.lineId = lineId;
            this.stationKey = stationKey;
            this.title = title;
            this.shortText = shortText;
            this.longText = longText;
            this.info = info;
            this.from = from;
            this.until = until;
        }

        boolean validAt(long time) {
            return from <= time && time < until;
        }
    }

    /** A news item for app versions (as NewsTask counts them) from fromVersion on. */
    static final class News {
        final int id, fromVersion;
        final String title, html;
        final long from, until;

        News(int id, int fromVersion, String title, String html, long from, long until) {
            this.id = id;
            this.fromVersion = fromVersion;
            this.title = title;
            this.html = html;
            this.from = from;
            this.until = until;
        }
    }

    /** The released app of a platform. */
    static final class Release {
        final String currentVersion, ticketingMinVersion, downloadUrl, marketUrl;

        Release(String currentVersion, String ticketingMinVersion, String downloadUrl, String marketUrl) {
            this.currentVersion = currentVersion;
            this.ticketingMinVersion = ticketingMinVersion;
            this.downloadUrl = downloadUrl;
            this.marketUrl = marketUrl;
        }
    }

    final List<Entry> menu = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final Release android = new Release("1.1", "1.0", "https://www.transit.example/app",
            "market://details?id=ch.glue.fagime");
    final Release ios = new Release("1.2", "1.0", "https://www.transit.example/app", null);
    /** Line colours: text, background. */
    private final String[][] colours = {{"S1", "#FFFFFF", "#1565C0"}, {"1", "#FFFFFF", "#C62828"}};

    private Infos(long now) {
        menu.add(new Entry(1, "Start", "Départ", "/start"));
        menu.add(new Entry(1, "Störungen", "Perturbations", "/infos"));
        menu.add(new Entry(4, "Verkehrsinfo", "Info trafic", "/infopush"));
        menu.add(new Entry(1, "Linien", "Lignes", "/routes"));
        menu.add(new Entry(1, "Favoriten", "Favoris", "/favorites"));
        menu.add(new Entry(5, "Zahlungsmittel", "Moyens de paiement", "/paymentmethods"));
        menu.add(new Entry(5, "Mehrfahrtenkarten", "Cartes multicourses", "/mfk"));
        menu.add(new Entry(6, "SwissPass", "SwissPass", "/swisspassmobile"));
        menu.add(new Entry(3, "Registrierung", "Enregistrement", "/registration"));
        menu.add(new Entry(1, "Hilfe", "Aide", null,
                new Entry(1, "Anleitung", "Mode d'emploi", "/howto"),
                new Entry(1, "Impressum", "Impressum", "/impressum")));

        notices.add(new Notice("n1", "S1", null, "Bauarbeiten Flamatt – Düdingen",
                "Ersatzbusse zwischen Flamatt und Düdingen.",
                "Wegen Bauarbeiten fahren zwischen Flamatt und Düdingen Ersatzbusse. Rechnen Sie mit 15 Minuten mehr Reisezeit.",
                "Velos können in den Ersatzbussen nicht mitgenommen werden.", now - 2 * DAY, now + 10 * DAY));
        notices.add(new Notice("n2", "1", null, "Umleitung St-Léonard",
                "Die Haltestelle St-Léonard wird nicht bedient.", "", "", now - DAY, now + 5 * DAY));
        notices.add(new Notice("n3", null, "8504100", "Lift ausser Betrieb",
                "Der Lift zu Gleis 2 ist ausser Betrieb.", "", "Bitte benutzen Sie die Rampe.", now - DAY, now + 3 * DAY));
        notices.add(new Notice("n4", "S1", null, "Streckenunterbruch Romont",
                "Kein Zugverkehr zwischen Fribourg und Romont.", "", "", now - 10 * DAY, now - 9 * DAY));
        notices.add(new Notice("n5", "1", null, "Fahrplanänderung",
                "Ab nächster Woche fährt die Linie 1 alle 10 Minuten.", "", "", now + 7 * DAY, now + 60 * DAY));

        news.add(new News(1, 0, "Willkommen", "<p>Willkommen in der neuen App.</p>", now - 90 * DAY, now - 30 * DAY));
        news.add(new News(2, 0, "Neu: Verkehrsinfo",
                "<p>Unter <b>Mehr</b> finden Sie jetzt die Verkehrsinfo, mit Meldungen zu jeder Linie.</p>",
                now - 2 * DAY, now + 30 * DAY));
        news.add(new News(3, 20000, "Neu: Check-in", "<p>Reisen mit Check-in und Check-out.</p>",
                now - DAY, now + 30 * DAY));
        news.add(new News(4, 0, "Fahrplanwechsel", "<p>Der neue Fahrplan gilt ab Sonntag.</p>",
                now + 20 * DAY, now + 40 * DAY));
    }

    static void register(TransitBackend backend) {
        TransitData data = backend.data;
        Infos infos = new Infos(System.currentTimeMillis());

        // The menu entries the asked menu version knows, in German and in French.
        backend.serve("menu", request -> {
            int menuVersion = (int) request.number("menuversion");
            JsonArray linkGroups = new JsonArray();
            for (String language : new String[]{"de", "fr"}) {
                JsonObject group = new JsonObject();
                group.addProperty("language", language);
                group.add("links", infos.links(infos.menu, menuVersion, language));
                linkGroups.add(group);
            }
            JsonObject json = new JsonObject();
            json.add("linkGroups", linkGroups);
            return json;
        });

        // The notices valid now on the lines of the asked agencies and at the stations they serve.
        backend.serve("messages", request -> {
            Set<String> agencies = new LinkedHashSet<>();
            for (String value : request.params("agencies")) {
                for (String agency : value.split(",")) {
                    if (!agency.trim().isEmpty()) {
                        agencies.add(agency.trim());
                    }
                }
            }
            if (agencies.isEmpty()) {
                throw new TransitBackend.HttpError(400, "missing parameter agencies");
            }
            long now = System.currentTimeMillis();
            JsonArray routeMessages = new JsonArray();
            JsonArray stationMessages = new JsonArray();
            for (TransitData.Line line : data.lines) {
                if (!agencies.contains(line.agency)) {
                    continue;
                }
                JsonArray messages = infos.messages(now, line.id, null);
                if (messages.size() > 0) {
                    JsonObject route = infos.route(line);
                    route.add("courses", courses(line, false));
                    route.add("messages", messages);
                    routeMessages.add(route);
                }
            }
            for (TransitData.Station station : data.stations) {
                List<TransitData.Line> serving = new ArrayList<>();
                for (TransitData.Line line : data.lines) {
                    if (agencies.contains(line.agency) && line.stops.contains(station)) {
                        serving.add(line);
                    }
                }
                JsonArray messages = infos.messages(now, null, station.key);
                if (!serving.isEmpty() && messages.size() > 0) {
                    JsonObject json = new JsonObject();
                    json.addProperty("hid", station.key);
                    json.addProperty("name", station.name);
                    json.add("coordinates", Journeys.coordinates(station));
                    JsonArray vehicles = new JsonArray();
                    vehicles.add(station.vehicle);
                    json.add("vehicles", vehicles);
                    json.add("messages", messages);
                    stationMessages.add(json);
                }
            }
            JsonObject json = new JsonObject();
            json.add("stationMessages", stationMessages);
            json.add("routeMessages", routeMessages);
            return json;
        });

        // Every line, grouped by train and bus, with references to its notices valid now.
        backend.serve("trafficinfo", request -> {
            long now = System.currentTimeMillis();
            JsonObject messages = new JsonObject();
            JsonArray groups = new JsonArray();
            String[][] kinds = {{"trains", "Züge", String.valueOf(TransitData.RAIL)},
                    {"buses", "Busse", String.valueOf(TransitData.BUS)}};
            for (String[] kind : kinds) {
                JsonArray routes = new JsonArray();
                for (TransitData.Line line : data.lines) {
                    if (line.vehicle != Integer.parseInt(kind[2])) {
                        continue;
                    }
                    JsonObject route = infos.route(line);
                    route.addProperty("agencyId", line.agency);
                    route.add("courses", courses(line, true));
                    JsonArray references = new JsonArray();
                    for (Notice notice : infos.notices) {
                        if (line.id.equals(notice.lineId) && notice.validAt(now)) {
                            references.add(notice.id);
                            messages.add(notice.id, message(notice, true));
                        }
                    }
                    route.add("messageReferences", references);
                    routes.add(route);
                }
                JsonObject group = new JsonObject();
                group.addProperty("key", kind[0]);
                group.addProperty("name", kind[1]);
                group.add("routes", routes);
                groups.add(group);
            }
            JsonObject json = new JsonObject();
            json.add("groups", groups);
            json.add("messages", messages);
            return json;
        });

        // The newest item valid now for the app's version that the app has not shown yet (an id
        // above lastNewsItem); an empty object when there is none.
        backend.serve("news/current", request -> {
            int lastShown = (int) request.number("lastNewsItem");
            int version = request.param("version") != null ? (int) request.number("version") : 0;
            long now = System.currentTimeMillis();
            News current = null;
            for (News item : infos.news) {
                if (item.id > lastShown && item.fromVersion <= version && item.from <= now && now < item.until
                        && (current == null || item.id > current.id)) {
                    current = item;
                }
            }
            JsonObject json = new JsonObject();
            if (current != null) {
                json.addProperty("identifier", current.id);
                json.addProperty("title", current.title);
                json.addProperty("htmlText", current.html);
            }
            return json;
        });

        // The released version of the asked platform, the least version that may sell tickets,
        // and where to get it.
        backend.serve("udpateInfo", request -> {
            String platform = request.require("plattform");
            Release release = platform.equals("android") ? infos.android : platform.equals("ios") ? infos.ios : null;
            if (release == null) {
                throw new TransitBackend.HttpError(404, "no release for " + platform);
            }
            JsonObject json = new JsonObject();
            json.addProperty("currentVersion", release.currentVersion);
            json.addProperty("ticketingMinVersion", release.ticketingMinVersion);
            json.addProperty("donwloadUrl", release.downloadUrl);
            if (release.marketUrl != null) {
                json.addProperty("marketDownloadUrl", release.marketUrl);
            }
            return json;
        });
    }

    /** Menu entries as JsonHelper.readMenuItem reads them; sub-menus left without entries drop out. */
    private JsonArray links(List<Entry> entries, int menuVersion, String language) {
        JsonArray links = new JsonArray();
        for (Entry entry : entries) {
            if (entry.fromMenuVersion > menuVersion) {
                continue;
            }
            JsonObject link = new JsonObject();
            link.addProperty("navigationTitle", language.equals("fr") ? entry.fr : entry.de);
            link.addProperty("imgString", "");
            if (entry.sub.isEmpty()) {
                link.addProperty("link", entry.link);
            } else {
                JsonArray sublinks = links(entry.sub, menuVersion, language);
                if (sublinks.size() == 0) {
                    continue;
                }
                link.add("sublinks", sublinks);
            }
            links.add(link);
        }
        return links;
    }

    private JsonArray messages(long now, String lineId, String stationKey) {
        JsonArray messages = new JsonArray();
        for (Notice notice : notices) {
            boolean concerns = lineId != null ? lineId.equals(notice.lineId) : stationKey.equals(notice.stationKey);
            if (concerns && notice.validAt(now)) {
                messages.add(message(notice, false));
            }
        }
        return messages;
    }

    private static JsonObject message(Notice notice, boolean withId) {
        JsonObject json = new JsonObject();
        if (withId) {
            json.addProperty("id", notice.id);
        }
        json.addProperty("title", notice.title);
        json.addProperty("shortMessage", notice.shortText);
        json.addProperty("longMessage", notice.longText);
        json.addProperty("infoMessage", notice.info);
        return json;
    }

    /** A line as JsonHelper's readRoute and readTrafficInfoRoute read it. */
    private JsonObject route(TransitData.Line line) {
        JsonObject json = new JsonObject();
        json.addProperty("routeId", line.id);
        json.addProperty("name", line.name);
        json.addProperty("vehicleId", line.vehicle);
        String fcolor = "#FFFFFF", bcolor = "#808080";
        for (String[] colour : colours) {
            if (colour[0].equals(line.id)) {
                fcolor = colour[1];
                bcolor = colour[2];
            }
        }
        json.addProperty("fcolor", fcolor);
        json.addProperty("bcolor", bcolor);
        json.addProperty("borderColor", bcolor);
        return json;
    }

    /** The line's course from its first to its last stop, and back if asked. */
    private static JsonArray courses(TransitData.Line line, boolean bothWays) {
        JsonArray courses = new JsonArray();
        String first = line.stops.get(0).name, last = line.stops.get(line.stops.size() - 1).name;
        courses.add(course(line.id + ":1", first, last));
        if (bothWays) {
            courses.add(course(line.id + ":2", last, first));
        }
        return courses;
    }

    private static JsonObject course(String key, String origin, String direction) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.addProperty("origin", origin);
        json.addProperty("direction", direction);
        return json;
    }
}
