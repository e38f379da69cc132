/*
 * Fetches route suggestions for a Query in the background and delivers the parsed list to a
 * RoutingCallback on the UI thread. doInBackground first lets GooglePoiHelper refresh both
 * endpoints and writes them back into the query, which is modified in place. It then turns the
 * query into request parameters, calls HttpHelper.doGet and parses the body with JsonHelper.
 * Context and callback are held weakly, so a collected callback simply receives nothing.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutingTask extends AsyncTask<Query, Void, List<RoutingResult>> {
  private static final String TAG = RoutingTask.class.getSimpleName();
  private final HttpHelper httpHelper;
  private WeakReference<Context> contextWeakReference;
  private WeakReference<RoutingCallback> callbackWeakReference;
  private int resultSize;
  private boolean tickets;

  public RoutingTask(@NonNull Context context, @Nullable RoutingCallback callback,
                     int resultSize, boolean tickets) {
    contextWeakReference = new WeakReference<>(context);
    this.httpHelper =
        new HttpHelper("https://transit.example/webplattform/mobile/geo/routing");

    callbackWeakReference = new WeakReference<>(callback);
    this.resultSize = resultSize;
    this.tickets = tickets;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected List<RoutingResult> doInBackground(Query... queries) {
    // Only the first query is used, so execute needs at least one.
    Query query = queries[0];

    // update Google POI key
    updateGooglePoiQuery(query);

    Map<String, String> paramMap = generateParamMap(query);

    String responseString = httpHelper.doGet(paramMap);
    // A null body skips parsing and delivers null to the callback.
    if (responseString != null) {
      return JsonHelper.readRoutingResults(responseString);
    }

    return null;
  }

  @Override
  protected void onPostExecute(List<RoutingResult> routingResults) {
    RoutingCallback routingCallback = callbackWeakReference.get();
    if (routingCallback != null) {
      routingCallback.update(routingResults);
    }
  }

  /**
   * Runs only when both endpoints have a key and coordinates. The original keys and coordinates
   * are captured first, for comparison after the refresh and for finding the saved favorite.
   */
  private void updateGooglePoiQuery(@NonNull Query query) {
    QLocation from = query.getFrom();
    QLocation to = query.getTo();

    final String fromKey = from.getKey();
    final String toKey = to.getKey();

    final LatLng fromLatLng = from.getLatLng();
    final LatLng toLatLng = to.getLatLng();

    if (fromKey == null || toKey == null || fromLatLng == null || toLatLng == null) {
      return;
    }
    from = GooglePoiHelper.retrieveUpdatedGooglePoiIfNecessary(from, true);
    to = GooglePoiHelper.retrieveUpdatedGooglePoiIfNecessary(to, true);
    GooglePoiHelper.convertGooglePoiKey(from);
    GooglePoiHelper.convertGooglePoiKey(to);

    // Without a context nothing is written back, so the query keeps its original locations.
    Context context = contextWeakReference.get();
    if (context == null) {
      return;
    }

    // A null refreshed location never counts as changed.
    boolean updateFrom =
        (from != null && (!fromKey.equals(from.getKey()) || !fromLatLng.equals(from.getLatLng())));

    boolean updateTo = (to != null && (!toKey.equals(to.getKey()) || !toLatLng.equals(to.getLatLng())));

    if (updateFrom || updateTo) {
      // The favorite is rewritten only when both refreshed endpoints exist, yet the query below
      // receives them even if one is null.
      if (from != null && to != null) {
        // update saved queries
        FavoriteHelper.updateSavedQueryFavorite(context, fromKey, toKey, from, to);
      }
    }

    query.setFrom(from);
    query.setTo(to);
  }

  private Map<String, String> generateParamMap(Query query) {
    Map<String, String> paramMap = new HashMap<>();

    QLocation from = query.getFrom();
    QLocation to = query.getTo();

    final String fromKey = from.getKey();
    final String toKey = to.getKey();
    // GeoPoint endpoints go under "fromLoc"/"toLoc", others under "from"/"to"; a missing key is
    // sent as an empty string.
    paramMap.put(from instanceof GeoPoint ? "fromLoc" : "from", fromKey != null ? fromKey
            : "");
    paramMap.put(to instanceof GeoPoint ? "toLoc" : "to", toKey != null ? toKey : "");
    paramMap.put("mode", "" + query.getMode());
    paramMap.put("dateTime", query.getDate());

    //Zuerst die Tickets laden
    if (tickets) {
      paramMap.put("tickets", "true");
    }

    //Maximal Anzahl Routen
    if (resultSize > 0) {
      // Zero or negative leaves the parameter out; resultSize 3 sends preferredResultSize=3.
      paramMap.put("preferredResultSize", Integer.toString(resultSize));
    }

    //Multi-Facility-Knoten anzeigen
    paramMap.put("mfk", "true");
    paramMap.put("dvTickets", "true");

    return paramMap;
  }

  public interface RoutingCallback {
    void update(List<RoutingResult> results);
  }
}
