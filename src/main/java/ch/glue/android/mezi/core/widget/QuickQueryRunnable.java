/*
 * Refreshes one QuickQuery's widget data on a background thread. run() picks a fetch method from
 * queryType; each method calls a web endpoint through executeGetRequest, parses the JSON and
 * writes rows (qqelements), disruptions, error flags and queryTime straight back into the
 * QuickQuery it was given. Route-type queries (QUERY, GEOPOINT, TAKEMEHOME) share
 * setupRoutingResult, while STATION and NEARESTSTATION build up to ten sorted departure rows. The
 * constructor raises isUpdating, and run() lowers it before passing the same object to the
 * subclass's finished().
 */
package ch.glue.android.mezi.core.widget;

import android.content.Context;

import ch.glue.android.mezi.R;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.MapHelper;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply finished(), which receives the very QuickQuery passed to the constructor, now
 * updated in place rather than copied.
 */
public abstract class QuickQueryRunnable implements Runnable {

    /**
     * Callback method to be implemented when the system is done processing the quickquery.
     *
     * @param quickquery
     */
    protected abstract void finished(QuickQuery quickquery);

    public static final String TAG = "QuickQueryRunnable";

    private Context context;
    /**
     * Mutated directly by every fetch method, so callers see results through their own reference
     * to this object.
     */
    private QuickQuery query;

    public QuickQueryRunnable(QuickQuery query, Context context) {
        this.query = query;
        this.context = context;
        // Set at construction, not when run() starts, so the flag is already true while the thread
        // is still queued.
        this.query.isUpdating = true;
    }

    @Override
    public void run() {
        // ADDRESS and a null type match no branch: nothing is fetched and finished() still runs
        // with the query unchanged.
        if (query.queryType == QuickQuery.Type.QUERY) {
            routeQQ();
        } else if (query.queryType == QuickQuery.Type.STATION) {
            departureQQ();
        } else if (query.queryType == QuickQuery.Type.TAKEMEHOME) {
            takeMeHomeQQ();
        } else if (query.queryType == QuickQuery.Type.NEARESTSTATION) {
            nearestStationQQ();
        } else if (query.queryType == QuickQuery.Type.GEOPOINT) {
            geoPointQQ();
        }

        // Reached only when the fetch method returns normally; an exception escaping departureQQ
        // or nearestStationQQ skips both this reset and finished().
        query.isUpdating = false;
        finished(query);
    }

    private void routeQQ() {
        Date nowTime = Calendar.getInstance().getTime();
        List<QQElement> qqe = this.query.qqelements;
        if (qqe != null && !qqe.isEmpty()) {
            QQElement qqelement = qqe.get(0);
            // The first row's queryTime is the scheduled departure of the first cached connection,
            // set in setupRoutingResult, so cached rows are kept until it has passed. Example: the
            // first connection leaves at 08:15; at 08:10 this returns without a request, and at
            // 08:16 it refetches.
            if (nowTime.before(qqelement.getQueryTime())) {
                return;
            }
        }

        ArrayList<RoutingResult> results = null;

        Map<String, String> routeParamMap = new HashMap<>();
        // When the origin shows the current-location label, originHid holds a location key and
        // goes out as fromLoc; otherwise it is sent as a station key under from.
        if (query.stationName.equals(context.getString(R.string.routing_current_loc))) {
            routeParamMap.put("fromLoc", query.originHid);
        } else {
            routeParamMap.put("from", query.originHid);
        }
        if (query.destinationStationName.equals(context.getString(R.string.routing_current_loc))) {
            routeParamMap.put("toLoc", query.destinationHid);
        } else {
            routeParamMap.put("to", query.destinationHid);
        }
        routeParamMap.put("mode", query.mode + "");
        // Minute precision: seconds are dropped from the request time.
        routeParamMap.put("dateTime", DateUtil.format(nowTime, "yyyyMMddHHmm"));

        try {
            HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/routing");
            // Passing false means an offline device yields null here, so results stay null,
            // setupRoutingResult keeps the old rows and networkError is not touched.
            String jvr = executeGetRequest(context, httpHelper, routeParamMap, false);
            if (jvr != null) {
                results = JsonHelper.readRoutingResults(jvr);
            }
        } catch (Exception e) {
            // Any failure in the request or the parsing is logged and handled like an empty
            // response.
            Logger.e(TAG, "Error retrieving data for route favorite", e);
        }

        setupRoutingResult(results);
    }

    private void geoPointQQ() {
        Date nowTime = Calendar.getInstance().getTime();
        List<QQElement> qqe = this.query.qqelements;
        if (qqe != null && !qqe.isEmpty()) {
            QQElement qqelement = qqe.get(0);
            if (nowTime.before(qqelement.getQueryTime())) {
                return;
            }
        }

        GeoPoint gp = new GeoPoint();
        LatLng ll = Helper.getLastKnownLocation(context);

        // Without a last known position the refresh ends silently: no request, no error flag, old
        // rows kept.
        if (ll == null) return;

        // Overwritten before the request, so the origin reads as current location even if the
        // request then fails.
        query.stationName = context.getString(R.string.routing_current_loc);
        gp.setLatLng(ll);
        ArrayList<RoutingResult> results = null;

        Map<String, String> routeParamMap = new HashMap<>();
        routeParamMap.put("fromLoc", gp.getKey());
        // GEOPOINT sends its destination as a location key (toLoc), while takeMeHomeQQ sends it as
        // to.
        routeParamMap.put("toLoc", query.destinationHid);
        routeParamMap.put("mode", query.mode + "");
        routeParamMap.put("dateTime", DateUtil.format(nowTime, "yyyyMMddHHmm"));

        try {
            HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/routing");
            String jvr = executeGetRequest(context, httpHelper, routeParamMap, false);
            if (jvr != null) {
                if (jvr.equals("NO_CONNECTION")) {
                    query.networkError = true;
                    return;
                }
                results = JsonHelper.readRoutingResults(jvr);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error retrieving data for GeoPoint favorite", e);
        }

        setupRoutingResult(results);
    }

    private void takeMeHomeQQ() {
        Date nowTime = Calendar.getInstance().getTime();
        List<QQElement> qqe = this.query.qqelements;
        if (qqe != null && !qqe.isEmpty()) {
            QQElement qqelement = qqe.get(0);
            if (nowTime.before(qqelement.getQueryTime())) {
                return;
            }
        }

        GeoPoint gp = new GeoPoint();
        LatLng ll = Helper.getLastKnownLocation(context);

        // Same silent early exit as geoPointQQ when no position is known.
        if (ll == null) return;

        query.stationName = context.getString(R.string.routing_current_loc);
        gp.setLatLng(Helper.getLastKnownLocation(context));
        ArrayList<RoutingResult> results = null;

        Map<String, String> routeParamMap = new HashMap<>();
        routeParamMap.put("fromLoc", gp.getKey());
        // The home destination goes out under to, not toLoc as in geoPointQQ.
        routeParamMap.put("to", query.destinationHid);
        routeParamMap.put("mode", query.mode + "");
        routeParamMap.put("dateTime", DateUtil.format(nowTime, "yyyyMMddHHmm"));

        try {
            HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/routing");
            String jvr = executeGetRequest(context, httpHelper, routeParamMap, false);
            if (jvr != null) {
                if (jvr.equals("NO_CONNECTION")) {
                    query.networkError = true;
                    return;
                }
                results = JsonHelper.readRoutingResults(jvr);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error retrieving data for TakeMeHome favorite", e);
        }

        setupRoutingResult(results);
    }

    /**
     * Null results leave everything as it was. Otherwise both error flags are cleared first, then
     * qqelements, disruptions and queryTime are replaced wholesale.
     */
    private void setupRoutingResult(List<RoutingResult> results) {
        // A null result leaves the query untouched.
        if (results != null) {
            query.networkError = false;
            query.noRouteError = false;
            List<QQElement> qqelements = new ArrayList<>();
            Map<String, Message> disruptions = new HashMap<>();
            // Exactly one result is treated as a single departure query. With two or more results,
            // a "0sec." duration is kept as an ordinary row.
            boolean isDepartureRouteQuery = results.size() == 1;
            for (RoutingResult res : results) {
                Segment startSegment = res.getStart();
                Segment endSegment = res.getEnd();
                String from = startSegment.getDepartureString();
                String to = endSegment.getArrivalString();
                String duration = res.getDuration();
                if (isDepartureRouteQuery && duration.equals("0sec.")) {
                    // Returns before the lists are replaced, so the old rows remain, with
                    // noRouteError true and networkError already cleared.
                    query.noRouteError = true;
                    return;
                }
                StringBuilder line = new StringBuilder();
                List<Segment> segments = res.getSegments();
                int segmentCount = segments.size();

                for (int i = 0; i < segmentCount; i++) {
                    Segment segment = segments.get(i);
                    Route route = segment.getRoute();
                    // Switch and walk segments add neither a name nor messages. Example: bus 12, a
                    // walk, then train S3 gives "12 | S3".
                    if (!route.isSwitchRoute() && !route.isWalkRoute()) {
                        if (line.length() != 0) {
                            line.append(" | ");
                        }
                        line.append(route.getName());
                        java.util.Set<Message> messages = segment.getMessages();
                        Iterator<Message> iterator = messages.iterator();
                        while (iterator.hasNext()) {
                            Message msg = iterator.next();
                            // Keyed by short text, so equal texts across segments and results
                            // collapse to one entry; the last message seen wins.
                            disruptions.put(msg.getShortText(), msg);
                        }
                    }
                }
                QQElement qqelement = new QQElement(from, to, duration);
                qqelement.setM2Text(line.toString());
                // This scheduled departure is what the freshness check at the start of each route
                // method compares against.
                qqelement.setQueryTime(res.getDeparture());
                if (res.getRealDeparture() != null) {
                    // Only a positive delay is shown. Example: planned 10:00, real 10:03 gives
                    // 180000 ms for getDelayString; an early or punctual departure leaves the text
                    // unset.
                    long delayDe = res.getRealDeparture().getTime() - res.getDeparture().getTime();
                    if (delayDe > 0L) {
                        qqelement.setDelAbText(DateUtil.getDelayString(delayDe));
                    }
                }
                if (res.getRealArrival() != null) {
                    long delayAn = res.getRealArrival().getTime() - res.getArrival().getTime();
                    if (delayAn > 0L) {
                        qqelement.setDelayAnText(DateUtil.getDelayString(delayAn));
                    }
                }
                qqelements.add(qqelement);
            }
            query.qqelements = qqelements;
            query.disruptions = new HashSet<>(disruptions.values());
            // Stamped only on success. QuickQueryWorker skips a query whose stamp is under 30
            // seconds old unless networkError is set.
            query.queryTime = System.currentTimeMillis();
        } else {

            Logger.d(TAG, "No route or routing result is null");
        }
    }

    private void nearestStationQQ() {
        // Caps the widget at ten departure rows.
        int depMax = 10;
        LatLng ll = Helper.getLastKnownLocation(context);
        if (ll == null) return;

        boolean tooLarge = MapHelper.isLocationTooFarAway(ll);
        // Positions that MapHelper flags as too far away end the refresh with no request and no
        // flag change.
        if (tooLarge) return;

        Map<String, String> nstParamMap = new HashMap<>();
        nstParamMap.put("latitude", ll.getLatitude() + "");
        nstParamMap.put("longitude", ll.getLongitude() + "");
        nstParamMap.put("tickets", "true");
        nstParamMap.put("mfk", "true");

        HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/nearestStation");
        // Passing true makes an offline device yield the NO_CONNECTION sentinel, which sets
        // networkError below.
        String jvr = executeGetRequest(context, httpHelper, nstParamMap, true);
        if (jvr != null) {
            if (jvr.equals("NO_CONNECTION")) {
                query.networkError = true;
                return;
            }
            query.networkError = false;
            query.noRouteError = false;
            StationExtra stationExtra = JsonHelper.readStationExtra(jvr);

            if (stationExtra != null) {
                query.disruptions = new HashSet<>();
                query.disruptions.addAll(stationExtra.getMessages());
                List<Departure> departures = new ArrayList<>();
                // Unlike departureQQ, the origin fields are overwritten with the station that was
                // found, so the query now points at that station.
                query.stationName = stationExtra.getName();
                query.originHid = stationExtra.getHid();
                query.latitude = stationExtra.getLatLng().getLatitude();
                query.longitude = stationExtra.getLatLng().getLongitude();

                for (RouteExtra re : stationExtra.getRoutes()) {
                    this.query.disruptions.addAll(re.getMessages());
                    departures.addAll(re.getDepartures());
                }

                // Sorted with Departure's own ordering; the first ten after sorting become rows.
                Collections.sort(departures);
                int count = 0;
                List<QQElement> qqelements = new ArrayList<>();
                for (Departure departure : departures) {

                    // Post-increment admits counts 0 to 9, so the eleventh departure breaks the
                    // loop.
                    if (count++ < depMax) {
                        Route route = departure.getRoute();
                        QQElement qqelement = new QQElement(route.getName(), departure.getDirection(),
                                departure.getDepartureDateString());
                        qqelement.setLtbColor(route.getBColor());
                        qqelement.setLtfColor(route.getFColor());
                        qqelement.setLtborderColor(route.getBorderColor());
                        qqelement.setOnTime(true);
                        qqelement.setRaText(departure.getDepartureDateString());
                        qqelements.add(qqelement);
                    } else break;
                }
                query.qqelements = qqelements;
                query.queryTime = System.currentTimeMillis();
            } else {
                // A response that parses to null replaces the disruptions with a single
                // no-departures message but keeps the old rows and queryTime.
                query.disruptions = new HashSet<>();
                query.disruptions.add(new Message(context.getString(R.string.no_departures)));
            }

        } else {
            // A null response while connected means the request itself returned nothing; this is
            // flagged as noRouteError, not networkError.
            query.noRouteError = true;
        }

    }

    private void departureQQ() {
        int depMax = 10;
        Map<String, String> depParamMap = new HashMap<>();
        // Only the station key is sent; the station's name and position are not updated from the
        // reply.
        depParamMap.put("hid", query.originHid);
        HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/station");
        // Only the two station requests attach the API key, so only there does going offline
        // return the "NO_CONNECTION" sentinel.
        String jvr = executeGetRequest(context, httpHelper, depParamMap, true);
        if (jvr != null) {
            if (jvr.equals("NO_CONNECTION")) {
                query.networkError = true;
                return;
            }
            query.networkError = false;
            query.noRouteError = false;
            StationExtra stationExtra = JsonHelper.readStationExtra(jvr);

            // Same row building as nearestStationQQ, without overwriting the origin fields.
            if (stationExtra != null) {
                query.disruptions = new HashSet<>();
                query.disruptions.addAll(stationExtra.getMessages());
                List<Departure> departures = new ArrayList<>();

                for (RouteExtra re : stationExtra.getRoutes()) {
                    this.query.disruptions.addAll(re.getMessages());
                    departures.addAll(re.getDepartures());
                }

                Collections.sort(departures);
                int count = 0;
                List<QQElement> qqelements = new ArrayList<>();
                for (Departure departure : departures) {

                    if (count++ < depMax) {
                        Route route = departure.getRoute();
                        QQElement qqelement = new QQElement(route.getName(), departure.getDirection(),
                                departure.getDepartureDateString());
                        qqelement.setLtbColor(route.getBColor());
                        qqelement.setLtfColor(route.getFColor());
                        qqelement.setLtborderColor(route.getBorderColor());
                        qqelement.setOnTime(true);
                        qqelement.setRaText(departure.getDepartureDateString());
                        qqelements.add(qqelement);
                    } else break;
                }
                query.qqelements = qqelements;
                query.queryTime = System.currentTimeMillis();
            } else {
                // As in nearestStationQQ, old rows survive and only the disruptions are replaced.
                query.disruptions = new HashSet<>();
                query.disruptions.add(new Message(context.getString(R.string.no_departures)));
            }
        } else {
            // A null reply from a connected device is reported as noRouteError, leaving
            // networkError as it was.
            query.noRouteError = true;
        }

    }

    /**
     * No request is made when the device is offline or not interactive; then the result is the
     * sentinel if attachApiKey is true, else null. Otherwise doGet's response is returned as is
     * and may itself be null.
     */
    private String executeGetRequest(Context context, HttpHelper httpHelper, Map<String, String> paramMap, boolean attachApiKey) {
        if (!ConnectivityHelper.isConnected(context) || !ConnectivityHelper.isDeviceInteractive(context)) {
            return attachApiKey ? "NO_CONNECTION" : null;
        }
        return httpHelper.doGet(paramMap);
    }
}
