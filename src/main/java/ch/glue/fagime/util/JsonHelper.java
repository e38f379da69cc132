/*
 * Converts JSON text from the backend into the app's model objects: map info with stations, POIs
 * and icons, trips and departures, locations and routing results, menus, disruptions, news,
 * traffic info and ticketing data. Each public entry point builds a JSONObject or JSONArray from a
 * string. It then descends through private helpers, one per nested structure, and these share a
 * few leaf readers for messages, coordinates, stations, routes and price infos. Many transit
 * readers catch JSONException, log it and return null, an empty result or a partial one. Several
 * ticketing parsers instead declare the exception and report a backend error object through error
 * message and code fields. The class holds only constants and static methods, so no call depends
 * on an earlier one.
 */
package ch.glue.fagime.util;

import android.graphics.Color;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.Attribute;
import ch.glue.fagime.model.Course;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.Disruption;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.InfoExtended;
import ch.glue.fagime.model.JsonParselable;
import ch.glue.fagime.model.MenuItem;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.MobileError;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.News;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.PoiIcon;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteCourse;
import ch.glue.fagime.model.RouteDisruption;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationDisruption;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.StopExtra;
import ch.glue.fagime.model.SubSegment;
import ch.glue.fagime.model.SystemTimeResponse;
import ch.glue.fagime.model.TrafficInfo;
import ch.glue.fagime.model.TrafficInfoCourse;
import ch.glue.fagime.model.TrafficInfoGroup;
import ch.glue.fagime.model.TrafficInfoMessage;
import ch.glue.fagime.model.TrafficInfoRoute;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.model.TripExtra;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketContainer;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.PaymentInfoMap;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.PriceInfoOption;
import ch.glue.fagime.model.ticketing.PriceInfoValue;
import ch.glue.fagime.model.ticketing.PriceTicket;
import ch.glue.fagime.model.ticketing.TicketValidity;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser object for all JSON data structures.
 */
public final class JsonHelper {

    /**
     * Tag passed to Logger by every log call in this class except the catch in parseMobileTicket,
     * which logs under its own tag.
     */
    private static final String TAG = "JsonHelper";

    // The date time pattern used by the backend
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";


    //region regular methods

    /**
     * Read the "/infoExtended" result
     *
     * @param jsonString
     * @param mapZoomLevel
     *
     * @return parsed {@code InfoExtended} object
     */
    public static InfoExtended readInfoExtended(String jsonString, float mapZoomLevel) {
        // Builds the result step by step, so a failure keeps whatever was set before it. The
        // optional message is read first. Then comes the required stations array, whose absence
        // throws and skips pois and icons. The caught JSONException is only logged, so callers
        // always get a non-null InfoExtended, possibly without stations. mapZoomLevel is handed to
        // both the station and the POI filtering.
        Logger.d(TAG, "readInfoExtended()");
        InfoExtended info = new InfoExtended();

        try {
            JSONObject rootJson = new JSONObject(jsonString);

            // message ok?
            JSONObject messageJson = rootJson.optJSONObject("message");
            if (messageJson != null) {
                info.setMessage(readMessage(messageJson));
            }

            // stations ok?
            List<StationExtra> stationExtras = readStationExtras(rootJson.getJSONArray("stations"), mapZoomLevel);
            // readStationExtras returns null instead of throwing when an element is not an object,
            // so both the size log and the setter must accept null.
            Logger.d(TAG, "stationExtras.size() == " + (stationExtras != null ? stationExtras.size() : "<null>"));
            info.setStationExtras(stationExtras);

            // pois ok?
            JSONArray poisJson = rootJson.optJSONArray("pois");
            // pois is optional; readPois itself returns null on a malformed element, and that null
            // is stored as is.
            if (poisJson != null) {
                List<Poi> pois = readPois(poisJson, mapZoomLevel);
                Logger.d(TAG, "pois.size() == " + (pois != null ? pois.size() : "<null>"));
                info.setPois(pois);
            }

            // icons ok?
            JSONObject iconsJson = rootJson.optJSONObject("icons");
            // icons is an object mapping each icon key to its value, not an array; a value of
            // another type is treated as absent by optJSONObject.
            if (iconsJson != null) {
                List<PoiIcon> poiIcons = readPoiIcons(iconsJson);
                Logger.d(TAG, "poiIcons.size() == " + (poiIcons != null ? poiIcons.size() : "<null>"));
                info.setPoiIcons(poiIcons);
            }

        } catch (JSONException je) {
            Logger.e(TAG, "Reading info extended failed!", je);
        }

        return info;
    }

    /**
     * Read POI icons from a "{ "icons": { ... } }" result
     *
     * @param jsonString
     *
     * @return the list of parsed POI icons
     */
    public static List<PoiIcon> readPoiIcons(String jsonString) {
        Logger.d(TAG, "readPoiIcons()");
        // Returns null, not an empty list, when the text is null, is not valid JSON or has no
        // icons object, so a null result means no data rather than an empty icon set.
        List<PoiIcon> poiIcons = null;
        try {
            if (jsonString != null) {
                JSONObject rootJson = new JSONObject(jsonString);
                JSONObject iconsJson = rootJson.optJSONObject("icons");
                if (iconsJson != null) {
                    poiIcons = readPoiIcons(iconsJson);
                }
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading POI icons failed!", je);
        }
        return poiIcons;
    }

    /**
     * Read POI icons
     *
     * @param jsonObject
     *
     * @return the list of parsed POI icons
     */
    private static List<PoiIcon> readPoiIcons(JSONObject jsonObject) {
        if (jsonObject == null) {
            Logger.d(TAG, "readPoiIcons: jsonObject == null");
            return null;
        }
        // One PoiIcon per key of the object, in the order the key iterator yields them; for
        // example {"bus": "a", "bike": "b"} gives two icons, each holding its key and its string
        // value.
        List<PoiIcon> icons = new ArrayList<PoiIcon>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The try sits inside the loop, so one unreadable value is logged and skipped while
            // the remaining keys still load.
            try {
                icons.add(new PoiIcon(key, jsonObject.getString(key)));
            } catch (JSONException je) {
                Logger.e(TAG, "Error parsing icons", je);
            }
        }
        return icons;
    }

    /**
     * Read the POIs that are visible at the given map zoom level
     *
     * @param jsonArray
     * @param mapZoomLevel
     *
     * @return parsed {@code Poi} array
     */
    @Nullable
    public static List<Poi> readPois(JSONArray jsonArray, float mapZoomLevel) {
        if (jsonArray == null) {
            Logger.d(TAG, "readPois: jsonArray == null");
            return null;
        }

        // Limit number of POI objects by a hard limit
        int length = Math.min(jsonArray.length(), 50);
        // The cap of 50 applies to the entries examined, not to those kept, so entries after the
        // fiftieth are never looked at, even when earlier ones were dropped by the zoom test.
        Logger.d(TAG, "readPois: poiCount = " + length);

        List<Poi> pois = new ArrayList<Poi>(length);
        try {
            for (int i = 0; i < length; i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                // A missing or non-integer maxZoomlevel (spelled here with a lower-case l) yields
                // Integer.MIN_VALUE, which marks the POI as shown at every zoom. Otherwise the POI
                // is kept once the map zoom has reached the value. With maxZoomlevel 15, zoom 14.5
                // drops it, while zoom 15 or 16 adds it.
                int maxzoomlevel = getIntegerPropertySafe(json, "maxZoomlevel", Integer.MIN_VALUE);
                if (maxzoomlevel == Integer.MIN_VALUE || maxzoomlevel <= mapZoomLevel) {
                    Poi poi = readPoi(json);
                    Logger.d(TAG, "readPois: Adding POI " + poi);
                    pois.add(poi);
                }
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading POIs failed!", je);
            // Any malformed element, such as a non-object entry or a POI without id or name,
            // discards the whole list and returns null rather than a partial one.
            return null;
        }
        return pois;
    }

    /**
     * @param jsonString
     *
     * @return the parsed {@code Poi} object
     */
    public static Poi readPoi(String jsonString) {
        // Catches every Exception, not only JSONException, so any failure while parsing the text
        // or the POI yields null after logging.
        Poi poi = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            poi  = readPoi(json);
        } catch (Exception e) {
            Logger.e(TAG, "Reading POI failed!", e);
        }
        return poi;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed {@code Poi} object
     *
     * @throws JSONException
     */
    private static Poi readPoi(JSONObject jsonObject) throws JSONException {
        // id and name are required and throw when absent. A missing coordinates object leaves the
        // LatLng null, but one without latitude or longitude throws. iconSelector falls back to an
        // empty string, url to null and lastUpdate to 0 when missing or of another JSON type.
        Poi poi = new Poi();
        poi.setKey(jsonObject.getString("id"));
        poi.setName(jsonObject.getString("name"));
        poi.setLatLng(readCoordinates(jsonObject));
        poi.setIconSelector(getStringPropertySafe(jsonObject, "iconSelector", ""));
        poi.setUrl(getStringPropertySafe(jsonObject, "url", null));
        poi.setLastUpdate(getLongPropertySafe(jsonObject, "lastUpdate", 0L));
        return poi;
    }

    /**
     * Read station extras from any result containing station extras
     *
     * @param jsonArray    JSON array that contains station extras a the objects
     * @param mapZoomLevel
     * @return the list of parsed station extras
     */
    public static List<StationExtra> readStationExtras(JSONArray jsonArray, float mapZoomLevel) {
        // Unlike readPois, the cap of 50 counts the station extras actually added, and the loop
        // ends as soon as 50 are collected. Every visited element is still fetched as an object,
        // so a non-object element returns null even at low zoom. jsonArray must not be null, as
        // its length is read directly.
        List<StationExtra> stationExtras = new ArrayList<StationExtra>();
        try {
            for (int i = 0; i < jsonArray.length() && stationExtras.size() < 50; i++) {
                JSONObject stationExtraJson = jsonArray.getJSONObject(i);
                // The zoom test depends only on mapZoomLevel, not on the element: at zoom 12.9 the
                // result is an empty list, at 13 or above up to 50 extras are read.
                if (13 <= mapZoomLevel) {
                    stationExtras.add(readStationExtra(stationExtraJson));
                }
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading station extras failed!", je);
            return null;
        }
        return stationExtras;
    }

    /**
     * Read the specified station extra information bundle.
     *
     * @param jsonString
     *
     * @return the parsed station extra object
     */
    public static StationExtra readStationExtra(String jsonString) {
        // Catches any Exception, so bad JSON or a missing required field such as maxZoomLevel
        // yields null after logging.
        StationExtra stationExtra = null;
        try {
            JSONObject stationExtraJson = new JSONObject(jsonString);
            stationExtra = readStationExtra(stationExtraJson);
        } catch (Exception e) {
            Logger.e(TAG, "Reading station extra failed!", e);
        }
        return stationExtra;
    }

    /**
     * Read a trip
     *
     * @param jsonString
     *
     * @return the parsed trip
     */
    public static Trip readTrip(String jsonString) {
        // Returns null when the text is not a JSON object or a stop lacks its required stationName
        // or dateTime; the JSONException is logged, not passed on.
        Trip trip = null;
        try {
            JSONObject tripJson = new JSONObject(jsonString);
            trip = readTrip(tripJson);
        } catch (JSONException je) {
            Logger.e(TAG, "Reading trip failed!", je);
        }
        return trip;
    }

    /**
     * Read a trip extra
     *
     * @param jsonString
     *
     * @return the parsed trip extra object
     */
    public static TripExtra readTripExtra(String jsonString) {
        TripExtra tripExtra = null;
        try {
            // The text is a JSON array of departures. The result is built in a local object and
            // assigned only after the loop, so any failure returns null instead of a half-filled
            // TripExtra. An empty array gives a TripExtra with an empty departure list and no
            // trip.
            TripExtra parsedTripExtra = new TripExtra();

            List<Departure> departures = new ArrayList<Departure>();
            parsedTripExtra.setDepartures(departures);
            JSONArray departuresJson = new JSONArray(jsonString);
            for (int i = 0; i < departuresJson.length(); i++) {
                JSONObject departureJson = departuresJson.getJSONObject(i);
                // Passing null as the message set keeps each departure's messages only on that
                // Departure, without gathering them in a shared set.
                Departure departure = readDeparture(departureJson, null);
                departures.add(departure);
                // Only the first element supplies the trip: its nested trip object is parsed and
                // given that departure's trip id. For example, a first element with
                // departureTripId "T1" yields a trip whose id is "T1". The trip objects of later
                // elements are not read.
                if (i == 0) {
                    Trip trip = readTrip(departureJson.getJSONObject("trip"));
                    trip.setId(departure.getTripId());
                    parsedTripExtra.setTrip(trip);
                }
            }
            tripExtra = parsedTripExtra;
        } catch (JSONException je) {
            Logger.e(TAG, "Reading trip extra failed!", je);
        }
        return tripExtra;
    }

    /**
     * @param jsonString
     *
     * @return the list of parsed {@code QLocation} objects
     */
    public static List<QLocation> readLocations(String jsonString) {
        // Items are appended as they parse, so a failure keeps the ones before it: if the third
        // element lacks a name, the first two are returned. Invalid JSON or a text that is not an
        // array gives an empty list.
        List<QLocation> locations = new ArrayList<QLocation>();
        try {
            JSONArray locationsJson = new JSONArray(jsonString);
            for (int i = 0; i < locationsJson.length(); i++) {
                locations.add(readLocation(locationsJson.getJSONObject(i)));
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading query locations failed!", je);
        }
        return locations;
    }

    /**
     * @param jsonString
     *
     * @return the list of parsed {@code RoutingResult} objects
     */
    public static ArrayList<RoutingResult> readRoutingResults(String jsonString) {
        // Same partial-result rule as readLocations: each routing result is added only once fully
        // read, and a JSONException stops the loop while keeping earlier results.
        ArrayList<RoutingResult> routingResults = new ArrayList<RoutingResult>();
        try {
            JSONArray resultsJson = new JSONArray(jsonString);
            for (int i = 0; i < resultsJson.length(); i++) {
                routingResults.add(readRoutingResult(resultsJson.getJSONObject(i)));
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading routing results failed!", je);
        }
        return routingResults;
    }

    /**
     * @param jsonString
     *
     * @return the parsed {@code QLocation} object
     */
    public static QLocation readLocation(String jsonString) {
        // Returns null on invalid JSON, on a missing name or on any other JSONException raised
        // while reading the location.
        QLocation location = null;
        try {
            JSONObject locationJson = new JSONObject(jsonString);
            location = readLocation(locationJson);
        } catch (JSONException je) {
            Logger.e(TAG, "Reading location failed!", je);
        }
        return location;
    }

    /**
     * Uses "de" as the language of the link group to pick.
     */
    public static List<MenuItem> readMenu(String rootMenuString) {
        return readMenu(rootMenuString, "de");
    }

    /**
     * @param rootMenuString
     *
     * @return the list of parsed {@code MenuItem} objects
     */
    public static List<MenuItem> readMenu(String rootMenuString, String language) {
        // Picks only the first link group whose language matches ignoring case, so "DE" matches a
        // group tagged "de". That group's links become the top-level items, and the loop then
        // breaks. No matching group gives an empty list, and a parse error keeps the items read so
        // far. language must be non-null, since equalsIgnoreCase is called on it.
        List<MenuItem> menuItems = new ArrayList<>();
        try {
            JSONObject linkJson = new JSONObject(rootMenuString);
            JSONArray linkGroups = linkJson.getJSONArray("linkGroups");
            for (int i = 0; i < linkGroups.length(); i++) {
                JSONObject linkGroupJson = linkGroups.getJSONObject(i);
                if (language.equalsIgnoreCase(linkGroupJson.getString("language"))) {
                    JSONArray languageLinks = linkGroupJson.getJSONArray("links");
                    for (int namedLinkGroupIndex = 0;
                         namedLinkGroupIndex < languageLinks.length(); namedLinkGroupIndex++) {
                        JSONObject menuItemJson = languageLinks.getJSONObject(namedLinkGroupIndex);
                        menuItems.add((readMenuItem(menuItemJson)));
                    }
                    break;
                }
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading menu failed!", je);
        }
        return menuItems;
    }

    /**
     * @param jsonString
     *
     * @return the list of parsed {@code RouteCourse} objects
     */
    public static List<RouteCourse> readRouteCourses(String jsonString) {
        List<RouteCourse> routeCourses = new ArrayList<RouteCourse>();
        try {
            JSONArray routeCoursesJson = new JSONArray(jsonString);
            for (int i = 0; i < routeCoursesJson.length(); i++) {
                routeCourses.add(readRouteCourse(routeCoursesJson.getJSONObject(i)));
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading route courses failed!", je);
        }
        return routeCourses;
    }

    /**
     * systemTime defaults to 0 when absent or not convertible to a number. A refreshedTicket
     * object, when present, is parsed by the same rules as any ticket, and its failures reach the
     * caller as JSONException.
     */
    public static SystemTimeResponse readSystemTime(JSONObject systemTimeJson) throws JSONException {
        SystemTimeResponse response = new SystemTimeResponse();
        response.setSystemTime(systemTimeJson.optLong("systemTime"));

        if (systemTimeJson.has("refreshedTicket")) {
            response.setRefreshedTicket(parseSingleMobileTicket(systemTimeJson.getJSONObject("refreshedTicket")));
        }
        return response;
    }

    /**
     * @param response
     *
     * @return the parsed mobile response
     */
    public static MobileResponse readMobileResponse(String response, JsonParselable toParse) {
        // Always returns a MobileResponse, which stays empty when the text is null or empty. The
        // response and error keys are read independently, so one reply may carry both a parsed
        // payload and an error. The payload is parsed only when toParse is given; without it, a
        // response key is ignored.
        MobileResponse mobileResponse = new MobileResponse();
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.has("response")) {
                    if (toParse != null) {
                        mobileResponse.setResponse(toParse.parseJson(responseJson.getJSONObject("response")));
                    }
                }
                if (responseJson.has("error")) {
                    JSONObject error = responseJson.getJSONObject("error");
                    // Missing error fields become empty strings through optString; note the
                    // constructor takes code, message and title in that order.
                    String code = error.optString("code");
                    String title = error.optString("title");
                    String message = error.optString("message");
                    MobileError mobileError = new MobileError(code, message, title);
                    mobileResponse.setMobileError(mobileError);
                }
            } catch (JSONException je) {
                // A JSONException thrown while parsing the payload skips the error part as well,
                // leaving a response with neither payload nor error set.
                Logger.e(TAG, "Reading mobile response failed!", je);
            }
        }
        return mobileResponse;
    }

    /**
     * @param jsonString
     *
     * @return the list of parsed disruptions
     */
    public static List<Disruption> readDisruptions(String jsonString) {
        // Station disruptions are appended first and route disruptions after them in one list, so
        // station entries always precede route entries. Both arrays are optional. A parse error
        // keeps the disruptions read so far.
        List<Disruption> disruptions = new ArrayList<Disruption>();
        try {
            JSONObject rootJson = new JSONObject(jsonString);
            JSONArray stationMessages = rootJson.optJSONArray("stationMessages");
            if (stationMessages != null) {
                for (int i = 0; i < stationMessages.length(); i++) {
                    JSONObject stationMessageJson = stationMessages.getJSONObject(i);
                    disruptions.add(readStationDisruption(stationMessageJson));
                }
            }

            JSONArray routeMessages = rootJson.optJSONArray("routeMessages");
            if (routeMessages != null) {
                for (int i = 0; i < routeMessages.length(); i++) {
                    JSONObject routeMessageJson = routeMessages.getJSONObject(i);
                    disruptions.add(readRouteDisruption(routeMessageJson));
                }
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading disruptions failed!", je);
        }
        return disruptions;
    }

    /**
     * @param jsonString
     *
     * @return the parsed news object
     */
    public static News readNews(String jsonString) {
        // A reply without identifier is treated as no news and gives null, as do invalid JSON and
        // a missing title or htmlText. getInt accepts an integer or a numeric string for
        // identifier.
        try {
            JSONObject rootJson = new JSONObject(jsonString);
            if (rootJson.has("identifier")) {
                News news = new News();
                news.setId(rootJson.getInt("identifier"));
                news.setTitle(rootJson.getString("title"));
                news.setText(rootJson.getString("htmlText"));
                return news;
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading news failed!", je);
        }
        return null;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed station disruption
     *
     * @throws JSONException
     */
    private static StationDisruption readStationDisruption(JSONObject jsonObject)
            throws JSONException {
        // The station fields sit directly on the message object, not in a nested station. Only the
        // first entry of vehicles is used, so an empty or missing vehicles array throws
        // JSONException.
        StationDisruption stationDisruption = new StationDisruption();
        stationDisruption.setStation(readStation(jsonObject));
        stationDisruption.setMessages(readMessages(jsonObject));

        JSONArray vehicles = jsonObject.getJSONArray("vehicles");
        stationDisruption.setVehicleId(vehicles.getInt(0));
        return stationDisruption;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed route disruption
     *
     * @throws JSONException
     */
    private static RouteDisruption readRouteDisruption(JSONObject jsonObject)
            throws JSONException {
        // Route fields sit directly on the object, and origin and direction come from the first
        // course only, so an empty courses array throws.
        RouteDisruption routeDisruption = new RouteDisruption();
        routeDisruption.setRoute(readRoute(jsonObject));
        routeDisruption.setMessages(readMessages(jsonObject));

        JSONArray courses = jsonObject.getJSONArray("courses");
        routeDisruption.setOrigin(courses.getJSONObject(0).getString("origin"));
        routeDisruption.setDirection(courses.getJSONObject(0).getString("direction"));
        return routeDisruption;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed trip
     *
     * @throws JSONException
     */
    private static Trip readTrip(JSONObject jsonObject) throws JSONException {
        // Stops and messages become empty lists when their keys are absent; polylines are set only
        // when present, so otherwise the Trip keeps its own value.
        Trip trip = new Trip();
        trip.setStops(readStopExtras(jsonObject));
        trip.setMessages(readMessages(jsonObject));
        // The trip may contain a list of polylines
        if (jsonObject.has("polylines")) {
            trip.setPolyLines(readPolyLines(jsonObject.getJSONArray("polylines")));
        }
        return trip;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed route course
     *
     * @throws JSONException
     */
    private static RouteCourse readRouteCourse(JSONObject jsonObject) throws JSONException {
        // The route fields and the courses array are read from the same object.
        RouteCourse routeCourse = new RouteCourse();
        routeCourse.setRoute(readRoute(jsonObject));
        routeCourse.setCourses(readCourses(jsonObject));
        return routeCourse;
    }

    /**
     * @param jsonObject
     *
     * @return the list of parsed {@code Course} objects
     *
     * @throws JSONException
     */
    private static List<Course> readCourses(JSONObject jsonObject) throws JSONException {
        // courses is required, and each course needs key, origin, direction and a stations array.
        List<Course> courses = new ArrayList<Course>();
        JSONArray coursesJson = jsonObject.getJSONArray("courses");
        for (int i = 0; i < coursesJson.length(); i++) {
            courses.add(readCourse(coursesJson.getJSONObject(i)));
        }
        return courses;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed course
     *
     * @throws JSONException
     */
    private static Course readCourse(JSONObject jsonObject) throws JSONException {
        Course course = new Course();
        course.setKey(jsonObject.getString("key"));
        course.setOrigin(jsonObject.getString("origin"));
        course.setDirection(jsonObject.getString("direction"));
        course.setStations(readStations(jsonObject));
        return course;
    }

    /**
     * @param jsonObject
     *
     * @return a list of parsed {@code Station} objects
     *
     * @throws JSONException
     */
    private static List<Station> readStations(JSONObject jsonObject) throws JSONException {
        // stations is required, while each entry is read leniently: readStation turns a missing
        // hid or name into an empty string.
        List<Station> stations = new ArrayList<Station>();
        JSONArray stationsJson = jsonObject.getJSONArray("stations");
        for (int i = 0; i < stationsJson.length(); i++) {
            stations.add(readStation(stationsJson.getJSONObject(i)));
        }
        return stations;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed menu item
     *
     * @throws JSONException
     */
    private static MenuItem readMenuItem(JSONObject jsonObject) throws JSONException {
        // navigationTitle and imgString are required at every level. A non-empty sublinks array
        // makes the item a group whose children are read recursively, and its own link is not
        // read. An item without sublinks, or with an empty array, must have a link.
        MenuItem menuItem = new MenuItem();
        menuItem.setTitle(jsonObject.getString("navigationTitle"));
        menuItem.setBase64Icon(jsonObject.getString("imgString"));

        JSONArray sublinks = jsonObject.optJSONArray("sublinks");
        if (sublinks != null && sublinks.length() > 0) {
            for (int i = 0; i < sublinks.length(); i++) {
                menuItem.addSubItem(readMenuItem(sublinks.getJSONObject(i)));
            }
        } else {
            menuItem.setLink(jsonObject.getString("link"));
        }
        return menuItem;
    }

    /**
     * @param jsonArray
     *
     * @return a list of encoded polylines
     *
     * @throws JSONException
     */
    private static List<String> readPolyLines(JSONArray jsonArray) throws JSONException {
        // Polylines are kept as the encoded strings the backend sends; nothing is decoded here.
        List<String> polylines = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            polylines.add(jsonArray.getString(i));
        }
        return polylines;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed routing result
     *
     * @throws JSONException
     */
    private static RoutingResult readRoutingResult(JSONObject jsonObject) throws JSONException {
        // switched is a required integer passed to the constructor, and segments is required.
        // Tickets, when present, are appended in array order to the list the RoutingResult already
        // holds.
        RoutingResult routingResult = new RoutingResult(jsonObject.getInt("switched"));
        JSONArray segments = jsonObject.getJSONArray("segments");
        for (int i = 0; i < segments.length(); i++) {
            routingResult.addSegment(readSegment(segments.getJSONObject(i)));
        }

        // The routing result contains a list of tickets
        if (jsonObject.has("tickets")) {
            JSONArray tickets = jsonObject.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                PriceInfo priceInfo = parsePriceInfo(tickets.getJSONObject(i));
                routingResult.getTickets().add(priceInfo);
            }

        }

        return routingResult;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed segment
     *
     * @throws JSONException
     */
    private static Segment readSegment(JSONObject jsonObject) throws JSONException {
        // lineInfo, vehicle, subsegments and attributes are required and throw when missing;
        // messages is optional and skipped when absent or not an array.
        Segment segment = new Segment();
        Route route = readLineInfo(jsonObject);
        // The vehicle id comes from the segment object, not from lineInfo, and is set on the Route
        // built from lineInfo.
        route.setVehicleId(jsonObject.getInt("vehicle"));
        segment.setRoute(route);

        JSONArray subSegments = jsonObject.getJSONArray("subsegments");
        for (int i = 0; i < subSegments.length(); i++) {
            segment.add(readSubSegment(subSegments.getJSONObject(i)));
        }

        JSONArray attributes = jsonObject.getJSONArray("attributes");
        for (int i = 0; i < attributes.length(); i++) {
            segment.addAttribute(readAttribute(attributes.getJSONObject(i)));
        }

        JSONArray messages = jsonObject.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                segment.addMessage(readMessage(messages.getJSONObject(i)));
            }
        }

        // isNull is true both for a missing key and for an explicit JSON null, so the head sign
        // stays unset in either case.
        if (!jsonObject.isNull("headsign")) {
            segment.setHeadSign(jsonObject.getString("headsign"));
        }

        return segment;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed attribute
     *
     * @throws JSONException
     */
    private static Attribute readAttribute(JSONObject jsonObject) throws JSONException {
        // All three fields are optional and left unset when missing, so an empty object yields an
        // empty Attribute.
        Attribute attribute = new Attribute();
        if (jsonObject.has("attr")) {
            attribute.setAttr(jsonObject.getString("attr"));
        }

        if (jsonObject.has("sym")) {
            attribute.setSym(jsonObject.getString("sym"));
        }

        if (jsonObject.has("text")) {
            attribute.setText(jsonObject.getString("text"));
        }

        return attribute;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed sub segment
     *
     * @throws JSONException
     */
    private static SubSegment readSubSegment(JSONObject jsonObject) throws JSONException {
        SubSegment subSegment = new SubSegment();

        // from and to are full location objects read by readLocation; each may also carry a gleis
        // string, stored separately for that end.
        JSONObject fromJson = jsonObject.getJSONObject("from");
        subSegment.setFrom(readLocation(fromJson));
        if (fromJson.has("gleis")) {
            subSegment.setFromRail(fromJson.getString("gleis"));
        }

        JSONObject toJson = jsonObject.getJSONObject("to");
        subSegment.setTo(readLocation(toJson));
        if (toJson.has("gleis")) {
            subSegment.setToRail(toJson.getString("gleis"));
        }

        // points is stored as the raw string, without decoding.
        if (jsonObject.has("points")) {
            subSegment.setPoints(jsonObject.getString("points"));
        }

        // activ, spelled that way, is required and must be a boolean or a string getBoolean can
        // read as one.
        subSegment.setActive(jsonObject.getBoolean("activ"));

        // All four times are optional and are parsed by DateUtil with DATE_TIME_PATTERN, so
        // planned and real times share one format.
        if (jsonObject.has("departure")) {
            subSegment.setDeparture(
                    DateUtil.parse(jsonObject.getString("departure"), DATE_TIME_PATTERN));
        }

        if (jsonObject.has("arrival")) {
            subSegment.setArrival(
                    DateUtil.parse(jsonObject.getString("arrival"), DATE_TIME_PATTERN));
        }

        if (jsonObject.has("realDeparture")) {
            subSegment.setRealDeparture(
                    DateUtil.parse(jsonObject.getString("realDeparture"), DATE_TIME_PATTERN));
        }

        if (jsonObject.has("realArrival")) {
            subSegment.setRealArrival(
                    DateUtil.parse(jsonObject.getString("realArrival"), DATE_TIME_PATTERN));
        }

        return subSegment;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed route
     *
     * @throws JSONException
     */
    private static Route readLineInfo(JSONObject jsonObject) throws JSONException {
        // Colors here are integers, unlike readRoute, which parses color strings. toRGB forces
        // them opaque, so bColor 0x336699 becomes 0xFF336699.
        JSONObject lineInfo = jsonObject.getJSONObject("lineInfo");

        Route route = new Route();
        route.setName(lineInfo.getString("name"));
        route.setBColor(toRGB(lineInfo.getInt("bColor")));
        route.setFColor(toRGB(lineInfo.getInt("fColor")));
        return route;
    }

    /**
     * @param jsonObject
     *
     * @return the list of parsed messages
     *
     * @throws JSONException
     */
    private static List<Message> readMessages(JSONObject jsonObject) throws JSONException {
        // Returns an empty list, never null, when messages is absent, JSON null or not an array.
        List<Message> messages = new ArrayList<Message>();
        if (jsonObject.has("messages")) {
            JSONArray messagesJson = jsonObject.optJSONArray("messages");
            if (messagesJson != null) {
                for (int i = 0; i < messagesJson.length(); i++) {
                    messages.add(readMessage(messagesJson.getJSONObject(i)));
                }
            }
        }
        return messages;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed message
     *
     * @throws JSONException
     */
    private static Message readMessage(JSONObject jsonObject) throws JSONException {
        // Missing fields do not throw: title, longMessage and infoMessage default to empty
        // strings. shortMessage takes priority, and when it is absent the plain message key is
        // used. For example, {"message": "Delay"} gives the short text "Delay".
        Message message = new Message();
        message.setTitle(jsonObject.optString("title"));
        message.setLongText(jsonObject.optString("longMessage"));
        if (jsonObject.has("shortMessage")) {
            message.setShortText(jsonObject.getString("shortMessage"));
        } else {
            message.setShortText(jsonObject.optString("message", ""));
        }
        message.setInfoMessage(jsonObject.optString("infoMessage"));
        return message;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed location object
     *
     * @throws JSONException
     */
    private static QLocation readLocation(JSONObject jsonObject) throws JSONException {

        // The type key picks the subclass, tested in this order: station, then any location whose
        // key or id starts with poi: ignoring case, then address and coordinate. A missing or
        // unrecognised type gives a plain QLocation. For example, type address with key POI:12
        // becomes a Poi, because the prefix test runs before the address test.
        QLocation location = null;
        if (jsonObject.has("type")) {
            String locationType = jsonObject.getString("type");

            if (locationType.equalsIgnoreCase("station")) {
                // A station takes its vehicle id from vehicle, or -1 when that is absent or not
                // numeric.
                location = new Station();
                ((Station) location).setVehicleId(jsonObject.optInt("vehicle", -1));

            } else if (getStringPropertySafe(jsonObject, "key", "").toLowerCase(Locale.US).startsWith("poi:") ||
                       getStringPropertySafe(jsonObject, "id", "").toLowerCase(Locale.US).startsWith("poi:")) {
                // The prefix test lower-cases with Locale.US so the result does not depend on the
                // device locale; iconSelector is copied only when it is a string.
                location = new Poi();
                // A "poi:" prefixed key or id marks the location as a POI
                String iconSelector = getStringPropertySafe(jsonObject, "iconSelector", null);
                if (iconSelector != null) {
                    ((Poi) location).setIconSelector(iconSelector);
                }

            } else if (locationType.equalsIgnoreCase("address")) {
                location = new Address();
            } else if (locationType.equalsIgnoreCase("coordinate")) {
                location = new GeoPoint();
            }
        }

        // Ensures a non-null location for the shared fields set below.
        if (location == null) {
            location = new QLocation();
        }

        // The location may contain a list of tickets
        if (jsonObject.has("tickets")) {
            // The ticket list is created on the first ticket, so an empty tickets array leaves the
            // location with the list it started with.
            JSONArray tickets = jsonObject.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                PriceInfo priceInfo = parsePriceInfo(tickets.getJSONObject(i));
                if (location.getTickets() == null) {
                    location.setTickets(new ArrayList<PriceInfo>());
                }
                location.getTickets().add(priceInfo);
            }
        }

        // name is the only field read here without a presence check and throws when absent; the
        // key prefers key over id.
        location.setName(jsonObject.getString("name"));
        // QLocations have a "key" key, while POIs have an "id" key
        if (jsonObject.has("key")) {
            location.setKey(jsonObject.getString("key"));
        } else if (jsonObject.has("id")) {
            location.setKey(jsonObject.getString("id"));
        }
        // QLocations have a latitude/longitude, while POIs have a "coordinates" object
        if (jsonObject.has("latitude")) {
            // Top-level latitude wins over a nested coordinates object. With neither, the LatLng
            // stays unset. A latitude without longitude throws.
            location.setLatLng(readLatLng(jsonObject));
        } else if (jsonObject.has("coordinates")) {
            location.setLatLng(readCoordinates(jsonObject));
        }

        return location;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed list of stop extras
     *
     * @throws JSONException
     */
    private static List<StopExtra> readStopExtras(JSONObject jsonObject) throws JSONException {
        // Returns an empty list when stops is absent.
        List<StopExtra> stopExtras = new ArrayList<StopExtra>();
        if (jsonObject.has("stops")) {
            JSONArray stopsJson = jsonObject.getJSONArray("stops");
            for (int i = 0; i < stopsJson.length(); i++) {
                stopExtras.add(readStopExtra(stopsJson.getJSONObject(i)));
            }
        }
        return stopExtras;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed stop extra
     *
     * @throws JSONException
     */
    private static StopExtra readStopExtra(JSONObject jsonObject) throws JSONException {
        // stationName and dateTime are required. Missing coordinates leave the stop's LatLng null.
        // delay defaults to 0, and realtime and departureStart are set only when present.
        StopExtra stopExtra = new StopExtra();

        Stop stop = new Stop();
        stop.setLatLng(readCoordinates(jsonObject));
        stop.setStationName(jsonObject.getString("stationName"));
        stopExtra.setStop(stop);
        stopExtra.setDateTime(jsonObject.getLong("dateTime"));
        stopExtra.setDelay(jsonObject.optLong("delay", 0L));

        if (jsonObject.has("realtime")) {
            stopExtra.setRealtime(jsonObject.getBoolean("realtime"));
        }

        if (jsonObject.has("departureStart")) {
            stopExtra.setDepartureStart(jsonObject.getBoolean("departureStart"));
        }

        return stopExtra;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed station extra
     *
     * @throws JSONException
     */
    private static StationExtra readStationExtra(JSONObject jsonObject) throws JSONException {
        // The station is attached first and its vehicle id is set at the end; this works because
        // the same Station instance is changed afterwards. maxZoomLevel is required here, unlike
        // the lenient maxZoomlevel lookup in readPois.
        StationExtra stationExtra = new StationExtra();
        Station station = readStation(jsonObject);
        stationExtra.setStation(station);
        stationExtra.setMaxZoomLevel(jsonObject.getInt("maxZoomLevel"));
        stationExtra.setStops(readStops(jsonObject));
        stationExtra.setRoutes(readRoutes(jsonObject));
        stationExtra.setMessages(readMessages(jsonObject));

        // Only the first vehicle is used, and a first entry that is not numeric gives -1; an
        // absent or empty array leaves the station's vehicle id untouched.
        JSONArray vehicles = jsonObject.optJSONArray("vehicles");
        if (vehicles != null && vehicles.length() != 0) {
            station.setVehicleId(vehicles.optInt(0, -1));
        }
        return stationExtra;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed station
     *
     * @throws JSONException
     */
    private static Station readStation(JSONObject jsonObject) throws JSONException {
        // A missing hid or name becomes an empty string through optString, and missing coordinates
        // give a null LatLng.
        Station station = new Station();
        station.setHid(jsonObject.optString("hid"));
        station.setName(jsonObject.optString("name"));
        station.setLatLng(readCoordinates(jsonObject));

        // The station may contain a list of tickets
        if (jsonObject.has("tickets")) {
            // Same lazily created ticket list as in readLocation.
            JSONArray tickets = jsonObject.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                PriceInfo priceInfo = parsePriceInfo(tickets.getJSONObject(i));
                if (station.getTickets() == null) {
                    station.setTickets(new ArrayList<PriceInfo>());
                }
                station.getTickets().add(priceInfo);
            }
        }

        return station;
    }

    /**
     * Read latitude and longitude from a "coordinates" object
     *
     * @param jsonObject
     *
     * @return the latitude and longitude of the object
     *
     * @throws JSONException
     */
    private static LatLng readCoordinates(JSONObject jsonObject) throws JSONException {
        // Returns null when coordinates is absent or not an object; when present, it must hold
        // both latitude and longitude.
        JSONObject coordinates = jsonObject.optJSONObject("coordinates");
        return coordinates != null ? readLatLng(coordinates) : null;
    }

    /**
     * Read latitude and longitude from a JSON object
     *
     * @param jsonObject
     *
     * @return the latitude and longitude of the object
     *
     * @throws JSONException
     */
    private static LatLng readLatLng(JSONObject jsonObject) throws JSONException {
        // getDouble also accepts whole numbers and numeric strings, so a latitude of 47 becomes
        // 47.0.
        return new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
    }

    /**
     * @param jsonObject
     *
     * @return the list of parsed stops
     *
     * @throws JSONException
     */
    private static List<Stop> readStops(JSONObject jsonObject) throws JSONException {
        // Returns an empty list when stops is absent.
        List<Stop> stops = new ArrayList<Stop>();
        if (jsonObject.has("stops")) {
            JSONArray stopsJson = jsonObject.getJSONArray("stops");
            for (int i = 0; i < stopsJson.length(); i++) {
                stops.add(readStop(stopsJson.getJSONObject(i)));
            }
        }
        return stops;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed stop
     *
     * @throws JSONException
     */
    private static Stop readStop(JSONObject jsonObject) throws JSONException {
        // kid and bearing are required, and bearing is read as a double.
        Stop stop = new Stop();
        stop.setKid(jsonObject.getString("kid"));
        stop.setBearing(jsonObject.getDouble("bearing"));
        stop.setLatLng(readCoordinates(jsonObject));
        return stop;
    }

    /**
     * Unlike the readers above, JSONException reaches the caller, for example for invalid JSON. An
     * error object ends parsing at once, so a reply holding both error and response yields only
     * the error fields.
     */
    public static MfkInfo parseMfkInfo(String mfkInfoString) throws JSONException {
        MfkInfo mfkInfo = new MfkInfo();
        JSONObject rootJson = new JSONObject(mfkInfoString);

        // Error response
        if (rootJson.has("error")) {
            JSONObject errorJson = rootJson.getJSONObject("error");
            if (errorJson.has("message")) {
                mfkInfo.setErrorMessage(errorJson.getString("message"));
            }
            if (errorJson.has("code")) {
                mfkInfo.setErrorCode(errorJson.getString("code"));
            }
            return mfkInfo;
        }

        // Do we have a positive response?
        if (rootJson.has("response")) {
            // Each of the three lists is created only when its key holds an array, so an absent
            // list keeps MfkInfo's default, and a present empty array gives an empty list.
            JSONObject responseJson = rootJson.getJSONObject("response");
            if (responseJson != null) {
                if (responseJson.has("plusId")) {
                    mfkInfo.setPlusId(responseJson.optString("plusId"));
                }

                if (responseJson.has("mfksForSending")) {
                    JSONArray mfksForSendingJson = responseJson.optJSONArray("mfksForSending");
                    if (mfksForSendingJson != null) {
                        mfkInfo.setMfksForSending(new ArrayList<MfkMobile>());
                        for (int i = 0; i < mfksForSendingJson.length(); i++) {
                            mfkInfo.getMfksForSending().add(parseMfkMobile(mfksForSendingJson.getJSONObject(i)));
                        }

                    }
                }

                if (responseJson.has("mfksInTransfer")) {
                    JSONArray mfksInTransferJson = responseJson.optJSONArray("mfksInTransfer");
                    if (mfksInTransferJson != null) {
                        mfkInfo.setMfksInTransfer(new ArrayList<MfkMobile>());
                        for (int i = 0; i < mfksInTransferJson.length(); i++) {
                            mfkInfo.getMfksInTransfer().add(parseMfkMobile(mfksInTransferJson.getJSONObject(i)));
                        }

                    }
                }

                if (responseJson.has("mfksForReceiving")) {
                    JSONArray mfksForReceivingJson = responseJson.optJSONArray("mfksForReceiving");
                    if (mfksForReceivingJson != null) {
                        mfkInfo.setMfksForReceiving(new ArrayList<MfkMobile>());
                        for (int i = 0; i < mfksForReceivingJson.length(); i++) {
                            mfkInfo.getMfksForReceiving().add(parseMfkMobile(mfksForReceivingJson.getJSONObject(i)));
                        }
                    }
                }
            }
        }
        return mfkInfo;
    }

    /**
     * Parse a {@code MfkMobile} object
     *
     * @param jsonObject
     *
     * @return the parsed mobile ticket
     *
     * @throws JSONException
     */
    private static MfkMobile parseMfkMobile(JSONObject jsonObject) throws JSONException {
        // Every field is optional. For a value that cannot be converted, optLong gives 0 and
        // optString an empty string, so an id of "abc" becomes 0.
        MfkMobile mfkMobile = new MfkMobile();
        if (jsonObject.has("id")) {
            mfkMobile.setId(jsonObject.optLong("id"));
        }
        if (jsonObject.has("title")) {
            mfkMobile.setTitle(jsonObject.optString("title"));
        }
        if (jsonObject.has("receiverId")) {
            mfkMobile.setReceiverId(jsonObject.optString("receiverId"));
        }
        if (jsonObject.has("senderId")) {
            mfkMobile.setSenderId(jsonObject.optString("senderId"));
        }
        if (jsonObject.has("transferId")) {
            mfkMobile.setTransferId(jsonObject.optLong("transferId"));
        }
        return mfkMobile;
    }

    /**
     * The error object short-circuits as in parseMfkInfo. In a response, the ticket lists, the
     * single ticket and the image map are each filled only when their key is present. Any
     * malformed ticket throws out of the method.
     */
    public static UsersMobileTickets parseUsersMobileTicket(String ticketString) throws JSONException {
        UsersMobileTickets mobileTickets = new UsersMobileTickets();
        JSONObject rootJson = new JSONObject(ticketString);

        // Error response
        if (rootJson.has("error")) {
            JSONObject errorJson = rootJson.getJSONObject("error");
            if (errorJson.has("message")) {
                mobileTickets.setErrorMessage(errorJson.getString("message"));
            }
            if (errorJson.has("code")) {
                mobileTickets.setErrorCode(errorJson.getString("code"));
            }
            return mobileTickets;
        }

        // Do we have a positive response?
        if (rootJson.has("response")) {
            JSONObject responseJson = rootJson.getJSONObject("response");
            if (responseJson != null) {
                if (responseJson.has("activeTickets")) {
                    mobileTickets.setActiveTickets(parseMobileTickets(responseJson.getJSONArray("activeTickets")));
                }
                if (responseJson.has("oldTickets")) {
                    mobileTickets.setOldTickets(parseMobileTickets(responseJson.getJSONArray("oldTickets")));
                }
                if (responseJson.has("tickets")) {
                    mobileTickets.setTickets(parseMobileTickets(responseJson.getJSONArray("tickets")));
                }
                if (responseJson.has("ticket")) {
                    mobileTickets.setTicket(parseSingleMobileTicket(responseJson.getJSONObject("ticket")));
                }

                if (responseJson.has("images")) {
                    // images maps each key to a string, copied into a HashMap in iterator order;
                    // {"a": "x"} yields a map from a to x.
                    JSONObject imagesJson = responseJson.getJSONObject("images");
                    //noinspection unchecked
                    Iterator<String> it = imagesJson.keys();

                    HashMap<String, String> imageMap = new HashMap<String, String>();
                    while (it.hasNext()) {
                        String key = it.next();
                        imageMap.put(key, imagesJson.getString(key));
                    }
                    mobileTickets.setImages(imageMap);
                }
            }
        }
        return mobileTickets;
    }

    /**
     * Reads every element as a ticket and fails as a whole on the first element that is not an
     * object; an empty array gives an empty list.
     */
    public static List<MobileTicket> parseMobileTickets(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        List<MobileTicket> mobileTickets = new ArrayList<MobileTicket>();
        for (int i = 0; i < length; i++) {
            mobileTickets.add(parseSingleMobileTicket(jsonArray.getJSONObject(i)));
        }

        return mobileTickets;
    }

    /**
     * After the error check, response must be an array, so a response that is missing or is an
     * object throws JSONException.
     */
    public static MobileTicketContainer parseMobileTicketContainer(String jsonString) throws JSONException {
        MobileTicketContainer container = new MobileTicketContainer();
        List<MobileTicket> mobileTickets = new ArrayList<MobileTicket>();
        JSONObject rootJson = new JSONObject(jsonString);

        // Error response
        if (rootJson.has("error")) {
            JSONObject errorJson = rootJson.getJSONObject("error");
            if (errorJson.has("message")) {
                container.setErrorMessage(errorJson.getString("message"));
            }
            if (errorJson.has("code")) {
                container.setErrorCode(errorJson.getString("code"));
            }
            return container;
        }

        // Do we have a positive response?
        JSONArray responseJson = rootJson.getJSONArray("response");
        for (int i = 0; i < responseJson.length(); i++) {
            mobileTickets.add(parseSingleMobileTicket(responseJson.getJSONObject(i)));
        }
        container.setTickets(mobileTickets);
        return container;
    }

    /**
     * Returns null when the reply has no response; invalid JSON, or a response that is not an
     * object, throws.
     */
    public static PriceInfo parsePriceInfo(String jsonString) throws JSONException {
        PriceInfo priceInfo = null;
        JSONObject rootJson = new JSONObject(jsonString);
        if (rootJson.has("response")) {
            priceInfo = parsePriceInfo(rootJson.getJSONObject("response"));
        }
        return priceInfo;
    }

    /**
     * Uses "de" as the language for the info texts.
     */
    public static List<PaymentOption> parsePaymentOptions(String jsonString) throws JSONException {
        return parsePaymentOptions(jsonString, "de");
    }

    /**
     * response must be an array of option objects. Each field is optional and left unset when
     * missing, so even an empty object yields a PaymentOption in the list. The language only
     * affects the infoMap texts.
     */
    public static List<PaymentOption> parsePaymentOptions(String jsonString, String lang) throws JSONException {
        List<PaymentOption> options = new ArrayList<PaymentOption>();
        JSONObject rootJson = new JSONObject(jsonString);
        JSONArray responseJson = rootJson.getJSONArray("response");
        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject paymentOptionJson = responseJson.getJSONObject(i);
            PaymentOption option = new PaymentOption();
            if (paymentOptionJson.has("provider")) {
                option.setProvider(paymentOptionJson.getString("provider"));
            }
            if (paymentOptionJson.has("merchantId")) {
                option.setMerchantId(paymentOptionJson.getString("merchantId"));
            }
            if (paymentOptionJson.has("name")) {
                option.setName(paymentOptionJson.getString("name"));
            }
            if (paymentOptionJson.has("id")) {
                option.setId(paymentOptionJson.getString("id"));
            }
            if (paymentOptionJson.has("testing")) {
                option.setTesting(paymentOptionJson.getBoolean("testing"));
            }
            if (paymentOptionJson.has("infoMap")) {
                JSONObject infoMapJson = paymentOptionJson.getJSONObject("infoMap");

                option.setInfoMap(parsePaymentInfoMap(infoMapJson, lang));
            }
            options.add(option);
        }


        return options;
    }

    /**
     * Each of the four texts looks up the language-prefixed key first and falls back to the de_
     * variant. With language fr, it reads fr_text if present, else de_text, else leaves the text
     * unset. androidURL is copied without any language handling.
     */
    private static PaymentInfoMap parsePaymentInfoMap(JSONObject json, String language) throws JSONException {
        PaymentInfoMap infoMap = new PaymentInfoMap();

        if (json.has(language + "_text")) {
            infoMap.setDefaultText(json.getString(language + "_text"));
        } else if (json.has("de_text")) {
            infoMap.setDefaultText(json.getString("de_text"));
        }

        if (json.has(language + "_install")) {
            infoMap.setDefaultInstallText(json.getString(language + "_install"));
        } else if (json.has("de_install")) {
            infoMap.setDefaultInstallText(json.getString("de_install"));
        }

        if (json.has(language + "_cancel")) {
            infoMap.setDefaultCancelText(json.getString(language + "_cancel"));
        } else if (json.has("de_cancel")) {
            infoMap.setDefaultCancelText(json.getString("de_cancel"));
        }

        if (json.has(language + "_title")) {
            infoMap.setDefaultTitle(json.getString(language + "_title"));
        } else if (json.has("de_title")) {
            infoMap.setDefaultTitle(json.getString("de_title"));
        }

        if (json.has("androidURL")) {
            infoMap.setAndroidUrl(json.getString("androidURL"));
        }

        return infoMap;
    }

    /**
     * Never lets JSONException out. An error object fills errorMessage and errorCode. A reply with
     * neither error nor response, or a parse failure, stores the raw text as the message with code
     * UNKNOWN. If reading the ticket fails midway, the partly filled ticket is dropped, since the
     * result is replaced only after parseSingleMobileTicket returns.
     */
    public static MobileTicket parseMobileTicket(String jsonString) {
        MobileTicket mobileTicket = new MobileTicket();
        JSONObject rootJson = null;
        try {
            rootJson = new JSONObject(jsonString);
            if (rootJson.has("error")) {
                JSONObject errorJson = rootJson.getJSONObject("error");
                if (errorJson.has("message")) {
                    mobileTicket.setErrorMessage(errorJson.getString("message"));
                }
                if (errorJson.has("code")) {
                    mobileTicket.setErrorCode(errorJson.getString("code"));
                }
                return mobileTicket;
            }
            if (rootJson.has("response")) {
                JSONObject responseJson = rootJson.getJSONObject("response");

                mobileTicket = parseSingleMobileTicket(responseJson);
            } else {
                mobileTicket.setErrorMessage(jsonString);
                mobileTicket.setErrorCode("UNKNOWN");
            }
        } catch (JSONException e) {
            mobileTicket.setErrorCode("UNKNOWN");
            mobileTicket.setErrorMessage(jsonString);

            // Logs under a separate tag and also prints the stack trace.
            Logger.e("JSONParser", "", e);
            e.printStackTrace();
        }
        return mobileTicket;
    }

    /**
     * Each field is copied only when present, so missing values keep the MobileTicket defaults. A
     * present value of the wrong type, such as a non-numeric id, throws. noRenew is the exception:
     * it is always set, to false when absent or not a boolean.
     */
    private static MobileTicket parseSingleMobileTicket(JSONObject responseJson) throws JSONException {
        MobileTicket mobileTicket;
        mobileTicket = new MobileTicket();

        if (responseJson.has("id")) {
            mobileTicket.setUniqueId(responseJson.getLong("id"));
        }
        if (responseJson.has("productId")) {
            mobileTicket.setTicketId(responseJson.getString("productId"));
        }

        if (responseJson.has("longCode")) {
            mobileTicket.setLongCode(responseJson.getString("longCode"));
        }
        if (responseJson.has("shortCode")) {
            mobileTicket.setShortCode(responseJson.getString("shortCode"));
        }

        // Ignore "null" string for novaBase64 image string
        if (responseJson.has("novaBase64") && !responseJson.getString("novaBase64").equals("null")) {
            mobileTicket.setNovaBase64Image(responseJson.getString("novaBase64"));
        }
        // has() is also true for a key holding JSON null, so the text null is filtered out; the
        // image data and its type are checked independently of each other.
        if (responseJson.has("novaMimeType") && !responseJson.getString("novaMimeType").equals("null")) {
            mobileTicket.setNovaImageType(responseJson.getString("novaMimeType"));
        }

        if (responseJson.has("title")) {
            mobileTicket.setTitle(responseJson.getString("title"));
        }
        if (responseJson.has("body")) {
            mobileTicket.setBody(responseJson.getString("body"));
        }
        if (responseJson.has("validUntil")) {
            mobileTicket.setValidUntil(responseJson.getLong("validUntil"));
        }
        if (responseJson.has("validFrom")) {
            mobileTicket.setValidFrom(responseJson.getLong("validFrom"));
        }
        if (responseJson.has("width")) {
            mobileTicket.setWidth(responseJson.getInt("width"));
        }
        if (responseJson.has("height")) {
            mobileTicket.setHeight(responseJson.getInt("height"));
        }

        if (responseJson.has("imageKey")) {
            mobileTicket.setImageKey(responseJson.getString("imageKey"));
        }
        if (responseJson.has("mfkTicket")) {
            mobileTicket.setMfkTicket(responseJson.optBoolean("mfkTicket", false));
        }
        // Validities are appended in array order to the ticket's own list; optJSONArray returns
        // null for a value that is not an array, which then adds nothing.
        if (responseJson.has("validities") && responseJson.get("validities") != null && !responseJson.get("validities").equals("null")) {
            JSONArray validitiesJson = responseJson.optJSONArray("validities");
            if(validitiesJson != null){
                for (int i = 0; i < validitiesJson.length(); i++) {
                    JSONObject validityJson = validitiesJson.getJSONObject(i);

                    mobileTicket.getValidities().add(parseValidities(validityJson));
                }
            }
        }
        if (responseJson.has("maxValidities")) {
            // maxValidities falls back to 1 when present but not convertible to an int, and is
            // left untouched when absent.
            mobileTicket.setMaxValidities(responseJson.optInt("maxValidities", 1));
        }

        mobileTicket.setNoRenew(getBooleanPropertySafe(responseJson, "noRenew", false));
        return mobileTicket;
    }

    /**
     * Mirrors the ticket fields: codes, validity window and image data, each copied only when
     * present, with the text null ignored for the image fields.
     */
    private static TicketValidity parseValidities(JSONObject validityJson) throws JSONException {
        TicketValidity ticketValidity = new TicketValidity();

        if (validityJson.has("longCode")) {
            ticketValidity.setLongCode(validityJson.getString("longCode"));
        }
        if (validityJson.has("shortCode")) {
            ticketValidity.setShortCode(validityJson.getString("shortCode"));
        }
        if (validityJson.has("validUntil")) {
            ticketValidity.setValidUntil(validityJson.getLong("validUntil"));
        }
        if (validityJson.has("validFrom")) {
            ticketValidity.setValidFrom(validityJson.getLong("validFrom"));
        }
        if (validityJson.has("validFrom")) {
            ticketValidity.setValidFrom(validityJson.getLong("validFrom"));
        }

        // Ignore 'null' for novaBase64 image string
        if (validityJson.has("novaBase64") && !validityJson.getString("novaBase64").equals("null")) {
            ticketValidity.setNovaBase64Image(validityJson.getString("novaBase64"));
        }
        if (validityJson.has("novaMimeType") && !validityJson.getString("novaMimeType").equals("null")) {
            ticketValidity.setNovaImageType(validityJson.getString("novaMimeType"));
        }
        return ticketValidity;
    }

    /**
     * An error object fills only the error fields; otherwise each response field is copied when
     * present. A reply with neither yields an empty transaction. price must be an integer and
     * testing a boolean, and each throws when of another type.
     */
    public static MobileTicketTransaction parseMobileTicketTransaction(String jsonString) throws JSONException {
        MobileTicketTransaction mobileTicketTransaction = new MobileTicketTransaction();
        JSONObject rootJson;
        rootJson = new JSONObject(jsonString);
        if (rootJson.has("error")) {
            JSONObject errorJson = rootJson.getJSONObject("error");
            if (errorJson.has("message")) {
                mobileTicketTransaction.setErrorMessage(errorJson.getString("message"));
            }
            if (errorJson.has("code")) {
                mobileTicketTransaction.setErrorCode(errorJson.getString("code"));
            }
        } else {
            if (rootJson.has("response")) {
                JSONObject responseJson = rootJson.getJSONObject("response");
                if (responseJson.has("transactionId")) {
                    mobileTicketTransaction.setTransactionId(responseJson.getString("transactionId"));
                }
                if (responseJson.has("currency")) {
                    mobileTicketTransaction.setCurrency(responseJson.getString("currency"));
                }
                if (responseJson.has("merchantId")) {
                    mobileTicketTransaction.setMerchantId(responseJson.getString("merchantId"));
                }
                if (responseJson.has("priceDescription")) {
                    mobileTicketTransaction.setPriceDescription(responseJson.getString("priceDescription"));
                }
                if (responseJson.has("productId")) {
                    mobileTicketTransaction.setProductId(responseJson.getString("productId"));
                }
                if (responseJson.has("price")) {
                    mobileTicketTransaction.setPrice(responseJson.getInt("price"));
                }
                if (responseJson.has("testing")) {
                    mobileTicketTransaction.setTesting(responseJson.getBoolean("testing"));
                }

                // Twint token
                if (responseJson.has("twintToken")) {
                    mobileTicketTransaction.setTwintToken(responseJson.getString("twintToken"));
                }
                if (responseJson.has("twintOrderUUID")) {
                    mobileTicketTransaction.setTwintOrderUUID(responseJson.getString("twintOrderUUID"));
                }
                // isNull covers both a missing key and JSON null, so the flag is set only from an
                // actual value.
                if (!responseJson.isNull("showTwintToken")) {
                    mobileTicketTransaction.setShowTwintToken(responseJson.getBoolean("showTwintToken"));
                }
            }
        }
        return mobileTicketTransaction;
    }

    /**
     * @param jsonString
     *
     * @return the list of parsed price info objects
     *
     * @throws JSONException
     */
    public static List<PriceInfo> parsePriceInfos(String jsonString) throws JSONException {
        // Returns an empty list when response is missing; when present, response must be an array.
        List<PriceInfo> priceInfos = new ArrayList<PriceInfo>();
        JSONObject rootJson = new JSONObject(jsonString);
        if (rootJson.has("response")) {
            JSONArray responseJson = rootJson.getJSONArray("response");
            for (int i = 0; i < responseJson.length(); i++) {
                priceInfos.add(parsePriceInfo(responseJson.getJSONObject(i)));
            }
        }
        return priceInfos;
    }

    /**
     * @param jsonObject
     *
     * @return a list of parsed price info objects
     *
     * @throws JSONException
     */
    private static List<PriceInfo> readPriceInfos(JSONObject jsonObject) throws JSONException {
        // Returns an empty list when tickets is absent; otherwise the order follows the array.
        List<PriceInfo> priceInfos = new ArrayList<PriceInfo>();
        if (jsonObject.has("tickets")) {
            JSONArray tickets = jsonObject.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                priceInfos.add(parsePriceInfo(tickets.getJSONObject(i)));
            }
        }
        return priceInfos;
    }

    /**
     * @param jsonObject
     *
     * @return the list of parsed routes
     *
     * @throws JSONException
     */
    private static List<RouteExtra> readRoutes(JSONObject jsonObject) throws JSONException {
        // Returns an empty list when routes is absent.
        List<RouteExtra> routes = new ArrayList<RouteExtra>();
        if (jsonObject.has("routes")) {
            JSONArray routesJson = jsonObject.getJSONArray("routes");
            for (int i = 0; i < routesJson.length(); i++) {
                routes.add(readRouteExtra(routesJson.getJSONObject(i)));
            }
        }
        return routes;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed route extra object
     *
     * @throws JSONException
     */
    private static RouteExtra readRouteExtra(JSONObject jsonObject) throws JSONException {
        // The route is read before the departures because each departure is given that Route
        // instance. messages is a set shared with readDepartures, so a message repeated on several
        // departures is stored once, as far as Message's equals and hashCode treat the copies as
        // equal.
        RouteExtra routeExtra = new RouteExtra();
        Set<Message> messages = new HashSet<Message>();
        Route route = readRoute(jsonObject);
        routeExtra.setRoute(route);
        routeExtra.setDepartures(readDepartures(jsonObject, messages, route));
        routeExtra.setDirections(readDirections(jsonObject));
        routeExtra.setMessages(messages);
        return routeExtra;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed route
     *
     * @throws JSONException
     */
    private static Route readRoute(JSONObject jsonObject) throws JSONException {
        // routeId, name, vehicleId and both colors are required. Colors are strings parsed by
        // Color.parseColor, so #FF0000 gives 0xFFFF0000. An unknown color string throws
        // IllegalArgumentException, which is not a JSONException.
        Route route = new Route();
        route.setRouteId(jsonObject.getString("routeId"));
        route.setName(jsonObject.getString("name"));
        route.setVehicleId(jsonObject.getInt("vehicleId"));
        route.setFColor(Color.parseColor(jsonObject.getString("fcolor")));
        route.setBColor(Color.parseColor(jsonObject.getString("bcolor")));
        if (jsonObject.has("borderColor")) {
            int borderColor = Color.parseColor(jsonObject.optString("borderColor"));
            // parseColor returns -1 for opaque white, since #FFFFFF is 0xFFFFFFFF; in that case
            // the route keeps the border color it already had.
            if (borderColor == -1) {
                borderColor = route.getBorderColor();
            }
            route.setBorderColor(borderColor);
        }
        return route;
    }

    /**
     * @param jsonObject
     * @param messages
     * @param route
     *
     * @return a list of parsed departure objects
     *
     * @throws JSONException
     */
    private static List<Departure> readDepartures(JSONObject jsonObject,
                                                  Set<Message> messages,
                                                  Route route)
            throws JSONException {
        // departures is required, and every departure shares the one Route object passed in.
        List<Departure> departures = new ArrayList<Departure>();
        JSONArray departuresJson = jsonObject.getJSONArray("departures");
        for (int i = 0; i < departuresJson.length(); i++) {
            Departure departure = readDeparture(departuresJson.getJSONObject(i), messages);
            departure.setRoute(route);
            departures.add(departure);
        }
        return departures;
    }

    /**
     * @param jsonObject
     * @param messages
     *
     * @return the parsed departure
     *
     * @throws JSONException
     */
    private static Departure readDeparture(JSONObject jsonObject,
                                           Set<Message> messages)
            throws JSONException {
        // departureTripId, departureTime, departureDate, kid and direction are required.
        // departureDelay defaults to an empty string, and perron and directionKey default to null.
        Departure departure = new Departure();
        departure.setTripId(jsonObject.getString("departureTripId"));
        departure.setDepartureTime(jsonObject.getString("departureTime"));
        departure.setDepartureDelay(jsonObject.optString("departureDelay"));
        departure.setDepartureDate(jsonObject.getLong("departureDate"));
        departure.setKid(jsonObject.getString("kid"));
        departure.setDirection(jsonObject.getString("direction"));
        departure.setPerron(jsonObject.optString("perron", null));
        departure.setDirectionKey(jsonObject.optString("directionKey", null));
        departure.getMessages().addAll(readMessages(jsonObject));

        // Messages are parsed a second time for the shared set, so the set and the departure hold
        // separate Message objects; with a null set only the departure's list is filled.
        if (messages != null) {
            messages.addAll(readMessages(jsonObject));
        }

        // The departure may contain a list of polylines
        if (jsonObject.has("polylines")) {
            departure.setPolyLines(readPolyLines(jsonObject.getJSONArray("polylines")));
        }

        return departure;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed price info object
     *
     * @throws JSONException
     */
    private static PriceInfo parsePriceInfo(JSONObject jsonObject) throws JSONException {
        // Nearly every field goes through the safe getters, so missing or wrongly typed values
        // take the defaults shown instead of throwing; minPrice falls back to Integer.MAX_VALUE.
        // Keys such as minPriceFormated and detailText are read as spelled. The prices entries are
        // the strict part: each must carry price, formatedPrice, currency and id.
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.setDescription(getStringPropertySafe(jsonObject, "description", null));
        priceInfo.setTitle(getStringPropertySafe(jsonObject, "title", null));
        priceInfo.setValidDuration(getIntegerPropertySafe(jsonObject, "validDuration", 0));
        priceInfo.setUrl(getStringPropertySafe(jsonObject, "url", null));
        priceInfo.setMaxDateTime(getLongPropertySafe(jsonObject, "maximumPurchaseTimestamp", 0L));
        priceInfo.setShowOnlyDays(getBooleanPropertySafe(jsonObject, "showOnlyDays", false));
        // Mfk
        priceInfo.setMfkTicket(getBooleanPropertySafe(jsonObject, "mfkTicket", false));
        priceInfo.setMfkDescr(getStringPropertySafe(jsonObject, "mfkDescr", ""));
        priceInfo.setMinPrice(getIntegerPropertySafe(jsonObject, "minPrice", Integer.MAX_VALUE));
        priceInfo.setMinPriceFormatted(getStringPropertySafe(jsonObject, "minPriceFormated", ""));
        priceInfo.setTicketClassName(getStringPropertySafe(jsonObject, "ticketClassName", null));
        priceInfo.setMfkGroupTitle(getStringPropertySafe(jsonObject, "mfkGroupTitle", null));
        priceInfo.setValidUntilTime(getLongPropertySafe(jsonObject, "validUntilTime", 0L));
        priceInfo.setMinValidHourOfDay(getIntegerPropertySafe(jsonObject, "minValidHourOfDay", 0));

        // Renew info is kept as raw JSON
        JSONObject renewInfoJson = getJsonObjectProperty(jsonObject, "renewInfo");
        // renewInfo is stored as its JSON text and is null when the key is missing or not an
        // object.
        priceInfo.setRenewInfo(renewInfoJson != null ? renewInfoJson.toString() : null);

        // option keys
        JSONArray optionsJson = getJsonArrayProperty(jsonObject, "options");
        // Options keep the array order; a missing or non-array options value adds none.
        if (optionsJson != null) {
            for (int i = 0; i < optionsJson.length(); i++) {
                PriceInfoOption priceInfoOption = parsePriceInfoOption(optionsJson.getJSONObject(i));
                priceInfo.getOptions().add(priceInfoOption);
            }
        }

        // prices
        JSONObject prices = getJsonObjectProperty(jsonObject, "prices");
        // Entries are gathered in a local map and copied with one putAll, so a malformed price
        // throws before shortIdToPrice is touched. The map is keyed by the JSON key, which may
        // differ from the id stored inside the PriceTicket.
        if (prices != null) {
            Iterator<String> ids = prices.keys();
            Map<String, PriceTicket> idToPrice = new HashMap<String, PriceTicket>();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject ticketPrice = prices.getJSONObject(id);
                PriceTicket priceTicket = new PriceTicket();
                priceTicket.setPriceInCents(ticketPrice.getInt("price"));
                priceTicket.setFormatedPrice(ticketPrice.getString("formatedPrice"));
                priceTicket.setCurrency(ticketPrice.getString("currency"));
                priceTicket.setId(ticketPrice.getString("id"));

                idToPrice.put(id, priceTicket);
            }
            priceInfo.getShortIdToPrice().putAll(idToPrice);
        }

        // DV ticket
        priceInfo.setDvTicket(getBooleanPropertySafe(jsonObject, "dvTicket", false));
        priceInfo.setSparTicket(getBooleanPropertySafe(jsonObject, "sparTicket", false));
        priceInfo.setSparText(getStringPropertySafe(jsonObject, "sparText", null));
        priceInfo.setDetailsText(getStringPropertySafe(jsonObject, "detailText", null));

        priceInfo.setTimeFixed(getBooleanPropertySafe(jsonObject, "timeFixed", false));
        priceInfo.setUserNeeded(getBooleanPropertySafe(jsonObject, "userNeeded", false));

        return priceInfo;
    }

    /**
     * Parse a price info option object
     *
     * @param jsonObject
     *
     * @return the parsed pric info option
     *
     * @throws JSONException
     */
    private static PriceInfoOption parsePriceInfoOption(JSONObject jsonObject) throws JSONException {
        // All scalar fields are lenient, and optionIDOrder and maxvalue default to 0. Values keep
        // the array order and are parsed leniently as well.
        PriceInfoOption priceInfoOption = new PriceInfoOption();
        priceInfoOption.setKey(getStringPropertySafe(jsonObject, "key", null));
        priceInfoOption.setOptionOrder(getIntegerPropertySafe(jsonObject, "optionIDOrder", 0));
        priceInfoOption.setLastPurchasedValueId(getStringPropertySafe(jsonObject, "lastPurchaseValueId", null));
        priceInfoOption.setMaxValue(getIntegerPropertySafe(jsonObject, "maxvalue", 0));

        // Price info option values
        JSONArray valuesJson = getJsonArrayProperty(jsonObject, "values");
        if (valuesJson != null) {
            for (int i = 0; i < valuesJson.length(); i++) {
                PriceInfoValue priceInfoValue = parsePriceInfoValue(valuesJson.getJSONObject(i));
                priceInfoOption.getValues().add(priceInfoValue);
            }
        }

        return priceInfoOption;
    }

    /**
     * Parse a price info value object
     *
     * @param jsonObject
     *
     * @return the parsed price info value object
     *
     * @throws JSONException
     */
    private static PriceInfoValue parsePriceInfoValue(JSONObject jsonObject) throws JSONException {
        // id and name default to null, and preSelected defaults to false.
        PriceInfoValue priceInfoValue = new PriceInfoValue();
        priceInfoValue.setId(getStringPropertySafe(jsonObject, "id", null));
        priceInfoValue.setName(getStringPropertySafe(jsonObject, "name", null));
        priceInfoValue.setPreSelected(getBooleanPropertySafe(jsonObject, "preSelected", false));
        return priceInfoValue;
    }

    /**
     * @param jsonObject
     *
     * @return the list of parsed directions
     *
     * @throws JSONException
     */
    private static List<Direction> readDirections(JSONObject jsonObject) throws JSONException {
        // directions is required, and each entry needs key, kid and name.
        List<Direction> directions = new ArrayList<Direction>();
        JSONArray directionsJson = jsonObject.getJSONArray("directions");
        for (int i = 0; i < directionsJson.length(); i++) {
            directions.add(readDirection(directionsJson.getJSONObject(i)));
        }
        return directions;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed direction object
     *
     * @throws JSONException
     */
    private static Direction readDirection(JSONObject jsonObject) throws JSONException {
        Direction direction = new Direction();
        direction.setKey(jsonObject.getString("key"));
        direction.setKid(jsonObject.getString("kid"));
        direction.setName(jsonObject.getString("name"));
        return direction;
    }
    //endregion

    //region traffic info methods
    public static TrafficInfo readTrafficInfo(String jsonString) {
        // Unlike most readers, any JSONException discards everything and returns null, as does a
        // null text. Groups and messages are both optional and leave their fields unset when
        // absent.
        if (jsonString == null) {
            return null;
        }

        TrafficInfo trafficInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);

            // Create object to put parsed data
            trafficInfo = new TrafficInfo();

            // Parse groups, if available
            JSONArray groupsJson = json.optJSONArray("groups");
            if (groupsJson != null) {
                List<TrafficInfoGroup> groups = new ArrayList<TrafficInfoGroup>();
                for (int i = 0; i < groupsJson.length(); i++) {
                    TrafficInfoGroup trafficInfoGroup = readTrafficInfoGroup(groupsJson.getJSONObject(i));
                    groups.add(trafficInfoGroup);
                }
                trafficInfo.setGroups(groups);
            }

            // Parse messages, if available
            JSONObject messagesJson = json.optJSONObject("messages");
            if (messagesJson != null) {
                ArrayList<TrafficInfoMessage> messages = new ArrayList<TrafficInfoMessage>();
                // messages is an object keyed by message id rather than an array. names() returns
                // null for an empty object, and the loop guard turns that into an empty list. Each
                // value must itself be an object.
                JSONArray messageNames = messagesJson.names();
                for (int i = 0; messageNames != null && i < messageNames.length(); i++) {
                    TrafficInfoMessage message = readTrafficInfoMessage(messagesJson.getJSONObject(messageNames.getString(i)));
                    messages.add(message);
                }
                trafficInfo.setMessages(messages);
            }
        } catch (JSONException je) {
            Logger.e(TAG, "Reading traffic info failed!", je);
            trafficInfo = null;
        }

        return trafficInfo;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed traffic info group
     *
     * @throws JSONException
     */
    private static TrafficInfoGroup readTrafficInfoGroup(JSONObject jsonObject) throws JSONException {
        // key is required and name is lenient; routes is optional, but each route listed must have
        // a routeId.
        TrafficInfoGroup trafficInfoGroup = new TrafficInfoGroup();
        trafficInfoGroup.setKey(jsonObject.getString("key"));
        trafficInfoGroup.setName(getStringPropertySafe(jsonObject, "name", null));

        // Read routes
        JSONArray routesJson = jsonObject.optJSONArray("routes");
        if (routesJson != null) {
            List<TrafficInfoRoute> routes = new ArrayList<TrafficInfoRoute>(routesJson.length());
            for (int i = 0; i < routesJson.length(); i++) {
                routes.add(readTrafficInfoRoute(routesJson.getJSONObject(i)));
            }
            trafficInfoGroup.setRoutes(routes);
        }
        return trafficInfoGroup;
    }

    private static TrafficInfoRoute readTrafficInfoRoute(JSONObject jsonObject) throws JSONException {
        TrafficInfoRoute trafficInfoRoute = new TrafficInfoRoute();

        // routeId is required; the other scalars fall back to null, or to 0 for vehicleId.
        trafficInfoRoute.setId(jsonObject.getString("routeId"));
        trafficInfoRoute.setAgencyId(getStringPropertySafe(jsonObject, "agencyId", null));
        trafficInfoRoute.setName(getStringPropertySafe(jsonObject, "name", null));
        trafficInfoRoute.setVehicleId(getIntegerPropertySafe(jsonObject, "vehicleId", 0));

        String fgColor = getStringPropertySafe(jsonObject, "fcolor", "#ffffff"); // White
        // Each color has two fallbacks. A missing or non-string value yields the default string. A
        // string that parseColor rejects leaves the preset int, which equals that default. So
        // fcolor given as the number 255 ends as white, and fcolor "#zzzzzz" also ends as
        // 0xFFFFFFFF.
        int fgColorValue = 0xFFFFFFFF;
        try {
            fgColorValue = Color.parseColor(fgColor);
        } catch (IllegalArgumentException e) {
            // Parsing error - Nothing to do
        }
        trafficInfoRoute.setForegroundColor(fgColorValue);

        String bgColor = getStringPropertySafe(jsonObject, "bcolor", "#808080"); // Grey
        int bgColorValue = 0xFF808080;
        try {
            bgColorValue = Color.parseColor(bgColor);
        } catch (IllegalArgumentException iae) {
            // Parsing error - Nothing to do
        }
        trafficInfoRoute.setBackgroundColor(bgColorValue);

        String borderColor = getStringPropertySafe(jsonObject, "borderColor", "#ffffff"); // White
        int borderColorValue = 0xFFFFFFFF;
        try {
            borderColorValue = Color.parseColor(borderColor);
        } catch (IllegalArgumentException iae) {
            // Parsing error - Nothing to do
        }
        trafficInfoRoute.setBorderColor(borderColorValue);

        // Read courses, if available
        JSONArray coursesJson = jsonObject.optJSONArray("courses");
        if (coursesJson != null) {
            List<TrafficInfoCourse> courses = new ArrayList<TrafficInfoCourse>(coursesJson.length());
            for (int i = 0; i < coursesJson.length(); i++) {
                courses.add(readTrafficInfoCourse(coursesJson.getJSONObject(i)));
            }
            trafficInfoRoute.setCourses(courses);
        }

        // Read message references, if available
        JSONArray messageReferencesJson = jsonObject.optJSONArray("messageReferences");
        if (messageReferencesJson != null) {
            // References are kept as plain strings; nothing here checks them against the parsed
            // messages.
            List<String> messageReferences = new ArrayList<String>(messageReferencesJson.length());
            for (int i = 0; i < messageReferencesJson.length(); i++) {
                messageReferences.add(messageReferencesJson.getString(i));
            }
            trafficInfoRoute.setMessageReferences(messageReferences);
        }

        return trafficInfoRoute;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed traffic info course
     *
     * @throws JSONException
     */
    private static TrafficInfoCourse readTrafficInfoCourse(JSONObject jsonObject) throws JSONException {
        TrafficInfoCourse trafficInfoCourse = new TrafficInfoCourse();
        // key is required; origin and direction default to null.
        trafficInfoCourse.setKey(jsonObject.getString("key"));
        trafficInfoCourse.setOrigin(getStringPropertySafe(jsonObject, "origin", null));
        trafficInfoCourse.setDirection(getStringPropertySafe(jsonObject, "direction", null));
        return trafficInfoCourse;
    }

    /**
     * @param jsonObject
     *
     * @return the parsed traffic info message
     *
     * @throws JSONException
     */
    private static TrafficInfoMessage readTrafficInfoMessage(JSONObject jsonObject) throws JSONException {
        TrafficInfoMessage trafficInfoMessage = new TrafficInfoMessage();
        // id is required; the texts default to null, unlike readMessage, which uses empty strings.
        trafficInfoMessage.setId(jsonObject.getString("id"));
        trafficInfoMessage.setTitle(getStringPropertySafe(jsonObject, "title", null));
        trafficInfoMessage.setShortText(getStringPropertySafe(jsonObject, "shortMessage", null));
        trafficInfoMessage.setLongText(getStringPropertySafe(jsonObject, "longMessage", null));
        trafficInfoMessage.setInfoMessage(getStringPropertySafe(jsonObject, "infoMessage", null));
        return trafficInfoMessage;
    }
    //endregion

    //region safe parsing methods
    // Lookup helpers that never throw and fall back to the given default value.

    public static Boolean getBooleanPropertySafe(JSONObject json, String key, Boolean defaultValue) {
        // Only a real JSON boolean counts; the string "true" or a JSON null returns defaultValue.
        Object property = getProperty(json, key);
        return property instanceof Boolean ? (Boolean) property : defaultValue;
    }

    public static Integer getIntegerPropertySafe(JSONObject json, String key, Integer defaultValue) {
        // Reads through getLongPropertySafe and rejects values outside the int range: 3000000000
        // arrives as a Long and returns defaultValue, while 42 returns 42. Decimals and numeric
        // strings also give the default.
        Long value = getLongPropertySafe(json, key, null);
        return value != null && Integer.MIN_VALUE <= value && value <= Integer.MAX_VALUE ? value.intValue() : defaultValue;
    }

    public static Long getLongPropertySafe(JSONObject json, String key, Long defaultValue) {
        // Accepts the Integer and Long forms the parser produces for whole numbers; a Double such
        // as 3.0, a numeric string or JSON null gives defaultValue.
        Object property = getProperty(json, key);
        if (property != null) {
            if (property instanceof Long) {
                return (Long) property;
            } else if (property instanceof Integer) {
                return ((Integer) property).longValue();
            }
        }
        return defaultValue;
    }

    public static Float getFloatPropertySafe(JSONObject json, String key, Float defaultValue) {
        // Narrows the double only when it fits the float range, so 1e300 returns defaultValue.
        Double value = getDoublePropertySafe(json, key, null);
        return value != null && -Float.MAX_VALUE <= value && value <= Float.MAX_VALUE ? value.floatValue() : defaultValue;
    }

    public static Double getDoublePropertySafe(JSONObject json, String key, Double defaultValue) {
        // Only Double or Float values count, so a JSON number written without a fraction, such as
        // 5, arrives as an Integer and returns defaultValue.
        Object property = getProperty(json, key);
        if (property != null) {
            if (property instanceof Double) {
                return (Double) property;
            } else if (property instanceof Float) {
                return ((Float) property).doubleValue();
            }
        }
        return defaultValue;
    }

    public static String getStringPropertySafe(JSONObject json, String key, String defaultValue) {
        // Only real strings count; a number such as 5 or a JSON null returns defaultValue rather
        // than being converted.
        Object property = getProperty(json, key);
        return property instanceof String ? (String) property : defaultValue;
    }

    private static Object getProperty(JSONObject json, String key) {
        // Returns null for a null object or a missing key, swallowing the JSONException; a present
        // JSON null comes back as the library's NULL sentinel, which the typed getters then
        // reject.
        Object property = null;
        try {
            property = json != null ? json.get(key) : null;
        } catch (JSONException e) {
            // Nothing to do
        }
        return property;
    }

    private static JSONObject getJsonObjectProperty(JSONObject json, String key) {
        // Returns null when the key is missing or its value is not an object.
        JSONObject object = null;
        try {
            object = json != null ? json.getJSONObject(key) : null;
        } catch (JSONException e) {
            // Nothing to do
        }
        return object;
    }

    private static JSONArray getJsonArrayProperty(JSONObject json, String key) {
        // Returns null when the key is missing or its value is not an array.
        JSONArray array = null;
        try {
            array = json != null ? json.getJSONArray(key) : null;
        } catch (JSONException e) {
            // Nothing to do
        }
        return array;
    }
    //endregion

    private static int toRGB(int rgb) {
        // ORs in a full alpha byte, so a color int without alpha becomes opaque: 0x00336699
        // becomes 0xFF336699, and an int already carrying alpha keeps its RGB part with alpha
        // forced to FF.
        return rgb | 0xff000000;
    }
}
