/*
 * Refreshes stored locations after their backend node keys change. doInBackground gathers the keys
 * of recent query locations and saved favorites and posts them in one JSON request. It turns the
 * reply into a map from each old key to a new key, name, coordinates and optional vehicle id.
 * onPostExecute reloads both lists, since the user may have edited them meanwhile, and rewrites
 * each affected entry: it removes the entry, updates the object in place and saves it back at the
 * same index, so list order is kept. A null map, from a missing context or a failed request,
 * leaves all stored data untouched.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.HomeAddress;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.NodeUpdateData;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.RecentQueryLocationHelper;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeUpdateTask extends AsyncTask<Void, Integer, HashMap<String, NodeUpdateData>> {

    private static final String TAG = NodeUpdateTask.class.getSimpleName();
    /**
     * Held weakly so the task does not keep a finished context alive; both doInBackground and
     * onPostExecute stop when it is gone.
     */
    private WeakReference<Context> contextRef;

    public NodeUpdateTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        Logger.d(TAG, "Updating nodes...");
    }

    @Override
    protected HashMap<String, NodeUpdateData> doInBackground(Void... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // Collect all node IDs from recently used query locations and all saved favorites:
        HashSet<String> nodeIds = new HashSet<>();
        ArrayList<QLocation> recentQueryLocations =
                RecentQueryLocationHelper.getAllRecentlyUsedQueryLocations(context);
        ArrayList<IFavorite> allFavorites = FavoriteHelper.getAllSavedFavorites(context);
        // The HashSet drops duplicates, so a key shared by a recent location and a favorite is
        // sent only once.
        collectNodeIdsFromRecentQueryLocations(recentQueryLocations, nodeIds);
        collectNodeIdsFromFavorites(allFavorites, nodeIds);

        Logger.d(TAG, nodeIds.size() + " node ID(s) collected:");
        for (String nodeId : nodeIds) {
            Logger.d(TAG, nodeId);
        }

        // Stays empty when no keys were collected, and the request is then skipped; the empty map
        // is still returned non-null, so onPostExecute runs the cleaning with no update data at
        // all.
        HashMap<String, NodeUpdateData> nodeUpdateDataMap = new HashMap<>();

        if (!nodeIds.isEmpty()) {
            // Send node IDs to backend via checknodes API:
            try {
                JSONObject jsonObjectRequest = new JSONObject();
                // The request body has the form {"nodeIds": [...]}, with the keys in set iteration
                // order.
                jsonObjectRequest.put("nodeIds", new JSONArray(nodeIds));

                final String jsonBody = jsonObjectRequest.toString();
                final String url = "https://backend.transit.example/webplattform/mobile/geo/checknodes";
                HttpHelper httpHelper = new HttpHelper(url);
                String responseJson = httpHelper.doPost(jsonBody);

                // A null or empty reply leaves the map empty rather than null, so it is treated as
                // "no updates" and not as a failure.
                if (!TextUtils.isEmpty(responseJson)) {
                    // Parse JSON response; the `nodes` object maps old node IDs to their update data:
                    JSONObject jsonObject = new JSONObject(responseJson);
                    // getJSONObject and the other getters throw when "nodes" or a required field
                    // is missing. That lands in the catch below and discards the whole reply,
                    // including entries already parsed.
                    JSONObject jsonNodes = jsonObject.getJSONObject("nodes");
                    for (Iterator<String> iter = jsonNodes.keys(); iter.hasNext();) {
                        final String oldKey = iter.next();
                        JSONObject jsonNodeUpdate = jsonNodes.getJSONObject(oldKey);
                        JSONObject coordinates = jsonNodeUpdate.getJSONObject("coordinates");
                        final double latitude = coordinates.getDouble("latitude");
                        final double longitude = coordinates.getDouble("longitude");
                        NodeUpdateData data = new NodeUpdateData();
                        data.newKey = jsonNodeUpdate.getString("key");
                        data.newName = jsonNodeUpdate.getString("name");
                        data.newLatLng = new LatLng(latitude, longitude);
                        // The vehicle id is optional; when it is absent, newVehicleId keeps the
                        // initial value of the new NodeUpdateData.
                        if (jsonNodeUpdate.has("vehicle")) {
                            data.newVehicleId = jsonNodeUpdate.getInt("vehicle");
                        }
                        // Keyed by the old key, so the clean methods can look entries up with the
                        // key each stored location still carries.
                        nodeUpdateDataMap.put(oldKey, data);
                    }
                }
                else {
                    Logger.d(TAG, "Empty response received");
                }
            }
            catch (JSONException | IOException e) {
                Logger.e(TAG, "Error checking node IDs", e);
                // Null tells onPostExecute to change nothing, whereas an empty map would make it
                // treat every entry as having no update.
                nodeUpdateDataMap = null;
            }
        }

        return nodeUpdateDataMap;
    }

    @Override
    protected void onPostExecute(HashMap<String, NodeUpdateData> data) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        if (data != null) {
            // Get current recently used query locations and saved favorites again, because they
            // could've been changed/deleted by the user while the background operations were
            // running. And then, update them accordingly.
            ArrayList<QLocation> recentQueryLocations =
                    RecentQueryLocationHelper.getAllRecentlyUsedQueryLocations(context);
            ArrayList<IFavorite> allFavorites = FavoriteHelper.getAllSavedFavorites(context);

            cleanRecentlyUsedQueryLocations(context, recentQueryLocations, data);
            cleanFavorites(context, allFavorites, data);
        }

        Logger.d(TAG, "Updating nodes done");
    }

    /**
     * Rewrites the stored recent query list against the update map. A Station, Address or
     * HomeAddress with an entry is replaced at its old position. One without an entry is removed
     * from the stored list, so a key the backend does not return drops out of the recent list.
     * Null entries and other types are left alone.
     */
    private void cleanRecentlyUsedQueryLocations(
            Context context,
            ArrayList<QLocation> recentQueryLocations,
            HashMap<String, NodeUpdateData> nodeUpdateDataMap) {
        // Loop through all recently used query locations; only `Station`, `Address` and
        // `HomeAddress` objects are handled:
        for (QLocation qLocation : recentQueryLocations) {
            Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recent query location = " + (qLocation != null ? qLocation : "<null>"));
            if (qLocation != null) {
                if (qLocation instanceof Station) {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recent query location type = Station");
                } else if (qLocation instanceof Address) {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recent query location type = Address");
                } else if (qLocation instanceof HomeAddress) {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recent query location type = HomeAddress");
                } else {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recent query location type = Unknown/unsupported");
                    continue;
                }

                // The `NodeUpdateData` object contains the updated information, or is null if
                // there is no update for the location node:
                NodeUpdateData nodeUpdateData = nodeUpdateDataMap.get(qLocation.getKey());
                if (nodeUpdateData != null) {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Update data received from backend for recently used query location " + qLocation);

                    // 1) Remove outdated recently used location and store index:
                    int index = RecentQueryLocationHelper.removeRecentlyUsedQueryLocation(context, qLocation);
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Removed old recently used query at index " + index);

                    // 2) Apply updated location information:
                    updateQLocation(qLocation, nodeUpdateData);
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Applying update data --> New recently used query = " + qLocation);

                    // 3) Add updated location to the list, re-inserting into previous list
                    // position:
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Saving new recently used query at index " + index);
                    // The same object, now carrying the new key, name and coordinates, is saved
                    // back at the index it was removed from.
                    RecentQueryLocationHelper.saveRecentlyUsedQueryLocation(context, qLocation, index);
                }
                else {
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: No update data received from backend for recently used query " + qLocation);

                    // No update data for this location, so remove it from the list:
                    int index = RecentQueryLocationHelper.removeRecentlyUsedQueryLocation(context, qLocation);
                    Logger.d(TAG, "cleanRecentlyUsedQueryLocations: Recently used query removed at index " + index);
                }
            }
        }
    }

    /**
     * Applies the update map to saved favorites. Single-location favorites are rewritten when
     * their key has an entry; unlike recent locations, they are otherwise kept unchanged. Query
     * favorites are rewritten only when both endpoints have entries, so a route with just one
     * changed endpoint stays as it was.
     */
    private void cleanFavorites(Context context, ArrayList<IFavorite> allFavorites, HashMap<String, NodeUpdateData> nodeUpdateDataMap) {
        for (IFavorite favorite : allFavorites) {
            if (favorite != null) {
                if (favorite instanceof Station || favorite instanceof Address || favorite instanceof HomeAddress) {
                    // The cast is backed by the instanceof check above; favorites that are neither
                    // these three types nor Query are skipped.
                    QLocation favoriteLocation = (QLocation) favorite;
                    // Get node update data for current favorite:
                    NodeUpdateData nodeUpdateData = nodeUpdateDataMap.get(favoriteLocation.getKey());
                    if (nodeUpdateData != null) {
                        // Update data has been received for this favorite, we must apply the
                        // updated values to the favorite and store it back:
                        // 1) Delete outdated favorite and store index:
                        int index = FavoriteHelper.removeSavedFavorite(context, favorite);
                        // 2) Apply updated favorite information:
                        updateQLocation(favoriteLocation, nodeUpdateData);
                        // 3) Store updated favorite at its previous index:
                        FavoriteHelper.saveFavorite(context, favorite, index);
                    }
                }
                else if (favorite instanceof Query) {
                    Query queryFavorite = (Query) favorite;
                    QLocation fromLocation = queryFavorite.getFrom();
                    QLocation toLocation = queryFavorite.getTo();

                    // An endpoint that is null or of another type gets no update data, which also
                    // keeps the whole Query from being rewritten.
                    NodeUpdateData fromNodeUpdateData = null;
                    if ((fromLocation != null)
                            && (fromLocation instanceof Station
                            || fromLocation instanceof Address
                            || fromLocation instanceof HomeAddress)) {
                        fromNodeUpdateData = nodeUpdateDataMap.get(fromLocation.getKey());
                    }

                    NodeUpdateData toNodeUpdateData = null;
                    if ((toLocation != null)
                            && (toLocation instanceof Station
                            || toLocation instanceof Address
                            || toLocation instanceof HomeAddress)) {
                        toNodeUpdateData = nodeUpdateDataMap.get(toLocation.getKey());
                    }

                    // Example: a from key with an entry and a to key without one leave both
                    // endpoints and the favorite unchanged.
                    if ((fromNodeUpdateData != null) && (toNodeUpdateData != null)) {
                        // Update data has been received for both locations of this Query favorite,
                        // we must apply the updated values to the favorite and store it back:
                        // 1) Delete outdated favorite and store index:
                        int index = FavoriteHelper.removeSavedFavorite(context, favorite);
                        // 2) Apply updated information to "from" and "to" QLocations of the Query
                        // favorite:
                        updateQLocation(fromLocation, fromNodeUpdateData);
                        updateQLocation(toLocation, toNodeUpdateData);
                        // 3) Store updated favorite at its previous index:
                        FavoriteHelper.saveFavorite(context, favorite, index);
                    }

                }
            }
        }
    }

    /**
     * Copies the new key, name and coordinates onto the given object in place. The clean methods
     * rely on this mutation because they save that same object afterwards. A null location or null
     * data does nothing.
     */
    private void updateQLocation(QLocation location, NodeUpdateData updateData) {
        if ((location != null) && (updateData != null)) {
            location.setKey(updateData.newKey);
            location.setName(updateData.newName);
            location.setLatLng(updateData.newLatLng);

            if (location instanceof Station) {
                // For a Station, hid is set to the new key as well:
                ((Station) location).setHid(updateData.newKey);
                // "vehicleId" is only found in Station objects
                ((Station) location).setVehicleId(updateData.newVehicleId);
            }
        }
    }

    /**
     * Adds the non-empty keys of recent Station, Address and HomeAddress entries; instanceof is
     * false for null, so null entries are skipped without a separate check.
     */
    private void collectNodeIdsFromRecentQueryLocations(ArrayList<QLocation> recentQueryLocations, HashSet<String> nodeIds) {
        for (QLocation qLocation : recentQueryLocations) {
            if (qLocation instanceof Station || qLocation instanceof Address || qLocation instanceof HomeAddress) {
                String key = qLocation.getKey();
                if (!TextUtils.isEmpty(key)) {
                    nodeIds.add(key);
                }
            }
        }
    }

    /**
     * Adds keys from single-location favorites and from both endpoints of Query favorites.
     * Endpoint keys are taken whatever the endpoint's type, while cleanFavorites looks up only
     * endpoints of the three supported types.
     */
    private void collectNodeIdsFromFavorites(ArrayList<IFavorite> allFavorites, HashSet<String> nodeIds) {
        for (IFavorite favorite : allFavorites) {
            if (favorite != null) {
                if (favorite instanceof Station || favorite instanceof Address || favorite instanceof HomeAddress) {
                    QLocation qLocation = (QLocation)favorite;
                    String key = qLocation.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        nodeIds.add(key);
                    }
                }
                else if (favorite instanceof Query) {
                    Query queryFavorite = (Query)favorite;
                    QLocation fromLocation = queryFavorite.getFrom();
                    QLocation toLocation = queryFavorite.getTo();
                    if (fromLocation != null) {
                        String key = fromLocation.getKey();
                        if (!TextUtils.isEmpty(key)) {
                            nodeIds.add(key);
                        }
                    }
                    if (toLocation != null) {
                        String key = toLocation.getKey();
                        if (!TextUtils.isEmpty(key)) {
                            nodeIds.add(key);
                        }
                    }
                }
            }
        }
    }
}
