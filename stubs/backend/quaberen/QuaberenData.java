/*
 * Data set of the stand-in for the check-in/check-out backend (see QuaberenServer): stations, fare
 * networks (Verbunde), known travel cards and the fare rules the stand-in prices journeys with.
 */
package backend.quaberen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class QuaberenData {

    static final class Verbund {
        final int id;
        final String name;

        Verbund(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Station {
        final int didok;
        final String name;
        final double lat;
        final double lng;
        final int verbundId;
        final int zone;

        Station(int didok, String name, double lat, double lng, int verbundId, int zone) {
            this.didok = didok;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.verbundId = verbundId;
            this.zone = zone;
        }
    }

    /**
     * A travel card as the card register knows it, by its number.
     */
    static final class KnownAbo {
        final int aboNo;
        final int verbundId;
        final String zones;
        final int travellingClass;

        KnownAbo(int aboNo, int verbundId, String zones, int travellingClass) {
            this.aboNo = aboNo;
            this.verbundId = verbundId;
            this.zones = zones;
            this.travellingClass = travellingClass;
        }
    }

    static final List<Verbund> VERBUNDE = Collections.unmodifiableList(Arrays.asList(
            new Verbund(470, "Libero"),
            new Verbund(471, "ZVV"),
            new Verbund(472, "Passepartout")));

    static final List<Station> STATIONS = Collections.unmodifiableList(Arrays.asList(
            new Station(8507000, "Bern", 46.948825, 7.439130, 470, 100),
            new Station(8516161, "Bern Wankdorf", 46.967820, 7.465367, 470, 101),
            new Station(8507002, "Bern Bümpliz Nord", 46.944460, 7.387470, 470, 101),
            new Station(8507001, "Ostermundigen", 46.956860, 7.487900, 470, 102),
            new Station(8507100, "Thun", 46.754829, 7.629583, 470, 130),
            new Station(8503000, "Zürich HB", 47.378177, 8.540212, 471, 110),
            new Station(8503003, "Zürich Stadelhofen", 47.366600, 8.548460, 471, 110),
            new Station(8503006, "Zürich Oerlikon", 47.411527, 8.544088, 471, 110),
            new Station(8505000, "Luzern", 47.050168, 8.310184, 472, 10),
            new Station(8505004, "Luzern Verkehrshaus", 47.051990, 8.336680, 472, 10)));

    static final List<KnownAbo> KNOWN_ABOS = Collections.unmodifiableList(Arrays.asList(
            new KnownAbo(1000001, 470, "100,101", 2),
            new KnownAbo(1000002, 471, "110", 1)));

    /**
     * Fares of 2nd class at full price: a base price plus a price per kilometer of straight
     * distance, never below the minimum, rounded up to 20 centimes. The day pass caps a travel
     * day. 1st class costs 1.7 times, a reduced fare half (rounded up again).
     */
    static final BigDecimal BASE_PRICE = new BigDecimal("1.60");
    static final BigDecimal PRICE_PER_KM = new BigDecimal("0.35");
    static final BigDecimal MIN_PRICE = new BigDecimal("2.80");
    static final BigDecimal DAY_PASS_PRICE = new BigDecimal("13.60");
    static final BigDecimal FIRST_CLASS_FACTOR = new BigDecimal("1.7");
    static final BigDecimal REDUCED_FACTOR = new BigDecimal("0.5");

    private QuaberenData() {
    }

    static Station station(int didok) {
        for (Station station : STATIONS) {
            if (station.didok == didok) {
                return station;
            }
        }
        return null;
    }

    static Verbund verbund(int id) {
        for (Verbund verbund : VERBUNDE) {
            if (verbund.id == id) {
                return verbund;
            }
        }
        return null;
    }

    static KnownAbo knownAbo(int aboNo) {
        for (KnownAbo abo : KNOWN_ABOS) {
            if (abo.aboNo == aboNo) {
                return abo;
            }
        }
        return null;
    }

    static Station nearestStation(double lat, double lng) {
        Station nearest = null;
        double best = Double.MAX_VALUE;
        for (Station station : STATIONS) {
            double distance = distanceKm(lat, lng, station.lat, station.lng);
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        return nearest;
    }

    /**
     * Great-circle distance in kilometers.
     */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static BigDecimal journeyPrice(Station from, Station to, int travellingClass, boolean reduced) {
        BigDecimal km = BigDecimal.valueOf(distanceKm(from.lat, from.lng, to.lat, to.lng));
        BigDecimal price = BASE_PRICE.add(PRICE_PER_KM.multiply(km)).max(MIN_PRICE);
        return applyClassAndFare(price, travellingClass, reduced);
    }

    static BigDecimal dayPassPrice(int travellingClass, boolean reduced) {
        return applyClassAndFare(DAY_PASS_PRICE, travellingClass, reduced);
    }

    private static BigDecimal applyClassAndFare(BigDecimal price, int travellingClass, boolean reduced) {
        if (travellingClass == 1) {
            price = price.multiply(FIRST_CLASS_FACTOR);
        }
        if (reduced) {
            price = price.multiply(REDUCED_FACTOR);
        }
        return roundUpTo20Centimes(price);
    }

    static BigDecimal roundUpTo20Centimes(BigDecimal price) {
        return price.multiply(BigDecimal.valueOf(5)).setScale(0, RoundingMode.CEILING)
                .divide(BigDecimal.valueOf(5), 2, RoundingMode.UNNECESSARY);
    }

    static List<Integer> zonesOf(String zones) {
        List<Integer> result = new ArrayList<>();
        for (String zone : zones.split(",")) {
            if (!zone.trim().isEmpty()) {
                result.add(Integer.parseInt(zone.trim()));
            }
        }
        return result;
    }
}
