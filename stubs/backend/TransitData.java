/*
 * The data set of the transit backend stand-in: a handful of stations with coordinates, the lines
 * that join them with their timetable, addresses and points of interest.
 */
package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class TransitData {

    /** Vehicle ids as the app knows them (ch.glue.fagime.model.Vehicle). */
    static final int BUS = 1, RAIL = 4;

    static class Place {
        final String key, name, type;
        final double latitude, longitude;

        Place(String type, String key, String name, double latitude, double longitude) {
            this.type = type;
            this.key = key;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** Distance in metres. */
        double distanceTo(double lat, double lon) {
            double dLat = Math.toRadians(lat - latitude), dLon = Math.toRadians(lon - longitude);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
    }

    static final class Station extends Place {
        final int vehicle;

        Station(String key, String name, double latitude, double longitude, int vehicle) {
            super("station", key, name, latitude, longitude);
            this.vehicle = vehicle;
        }
    }

    /** A line runs its stops in order, and back, every headway minutes from first to last. */
    static final class Line {
        final String id, name, agency;
        final int vehicle;
        final List<Station> stops;
        final int[] minutesToNext;
        final int firstDeparture, lastDeparture, headway;

        Line(String id, String name, String agency, int vehicle, List<Station> stops, int[] minutesToNext,
             int firstDeparture, int lastDeparture, int headway) {
            this.id = id;
            this.name = name;
            this.agency = agency;
            this.vehicle = vehicle;
            this.stops = stops;
            this.minutesToNext = minutesToNext;
            this.firstDeparture = firstDeparture;
            this.lastDeparture = lastDeparture;
            this.headway = headway;
        }
    }

    final List<Station> stations = new ArrayList<>();
    final List<Place> addresses = new ArrayList<>();
    final List<Place> pois = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    final List<Product> products = new ArrayList<>();

    /** A ticket product: its id, name and price in centimes. */
    static final class Product {
        final String id;
        final String name;
        final int priceInCents;

        Product(String id, String name, int priceInCents) {
            this.id = id;
            this.name = name;
            this.priceInCents = priceInCents;
        }
    }

    TransitData() {
        Station bern = station("8507000", "Bern", 46.94898, 7.43903, RAIL);
        Station flamatt = station("8504030", "Flamatt", 46.89060, 7.32210, RAIL);
        Station duedingen = station("8504086", "Düdingen", 46.84940, 7.18920, RAIL);
        Station fribourg = station("8504100", "Fribourg/Freiburg", 46.80320, 7.15100, RAIL);
        Station romont = station("8504014", "Romont FR", 46.69660, 6.91890, RAIL);
        Station gare = station("8577737", "Fribourg, Gare", 46.80280, 7.15180, BUS);
        Station tilleul = station("8577738", "Fribourg, Tilleul/Cathédrale", 46.80620, 7.16170, BUS);
        Station stLeonard = station("8577740", "Fribourg, St-Léonard", 46.81550, 7.15550, BUS);
        Station portes = station("8577741", "Granges-Paccot, Portes-de-Fribourg", 46.82330, 7.14700, BUS);

        lines.add(new Line("S1", "S1", "000827", RAIL, Arrays.asList(bern, flamatt, duedingen, fribourg, romont),
                new int[]{9, 8, 6, 18}, 5 * 60 + 30, 23 * 60 + 30, 30));
        lines.add(new Line("1", "1", "000827", BUS, Arrays.asList(gare, tilleul, stLeonard, portes),
                new int[]{4, 5, 4}, 5 * 60 + 45, 23 * 60 + 45, 15));

        addresses.add(new Place("address", "address:1", "Rue de Romont 10, Fribourg", 46.80410, 7.15430));
        addresses.add(new Place("address", "address:2", "Bahnhofplatz 1, Bern", 46.94850, 7.43990));
        pois.add(new Place("poi", "poi:cathedral", "Cathédrale Saint-Nicolas", 46.80610, 7.16290));
        pois.add(new Place("poi", "poi:parliament", "Bundeshaus", 46.94660, 7.44400));

        products.add(new Product("single-2-full", "Single ticket, 2nd class", 480));
        products.add(new Product("single-2-half", "Single ticket, 2nd class, half fare", 240));
        products.add(new Product("single-1-full", "Single ticket, 1st class", 820));
        products.add(new Product("day-2-full", "Day pass, 2nd class", 1300));
    }

    private Station station(String key, String name, double latitude, double longitude, int vehicle) {
        Station station = new Station(key, name, latitude, longitude, vehicle);
        stations.add(station);
        return station;
    }

    /** The places whose name holds every word of the text (case and accents aside). */
    static <P extends Place> List<P> matching(List<P> places, String text) {
        List<P> found = new ArrayList<>();
        String[] words = fold(text).split("\\s+");
        for (P place : places) {
            String name = fold(place.name);
            boolean all = true;
            for (String word : words) {
                all &= name.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        return found;
    }

    /** Nearest first from the given position, or by name without one. */
    static <P extends Place> List<P> ordered(List<P> places, Double lat, Double lon) {
        List<P> sorted = new ArrayList<>(places);
        if (lat != null && lon != null) {
            sorted.sort((a, b) -> Double.compare(a.distanceTo(lat, lon), b.distanceTo(lat, lon)));
        } else {
            sorted.sort((a, b) -> a.name.compareTo(b.name));
        }
        return sorted;
    }

    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    static <T> List<T> first(List<T> list, int count) {
        return list.size() <= count ? list : Collections.unmodifiableList(list.subList(0, count));
    }
}
