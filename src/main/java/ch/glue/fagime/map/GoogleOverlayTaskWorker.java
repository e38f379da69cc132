/*
 * Refreshes the Google map overlays. execute starts an OverlayTask that fetches stations, POIs,
 * icons and a message for the visible region, rebuilds the MapManager's objects in the background,
 * then commits them and updates the message panel on the main thread. At most one task runs at a
 * time; calls to execute during a run collapse into a single follow-up run started from finish.
 * Setters steer later runs: a station to look up and report through OverlayCallback, a station to
 * leave off the map, a long-click address to show, and a location to ensure present and selected.
 */
package ch.glue.fagime.map;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.InfoExtended;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.PoiIcon;
import ch.glue.fagime.model.PoiIconCache;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.Stringifier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker class for map overlay processing
 */
public class GoogleOverlayTaskWorker {

    private static final String TAG = GoogleOverlayTaskWorker.class.getSimpleName();
    /**
     * Set in the background when a received station's hid matches stationToBeFound; onPostExecute
     * reports it through the callback and then clears it.
     */
    private StationExtra foundStationExtra;
    /**
     * Added as an AddressMapObject on every run while non-null; only setting it to null removes it
     * from later runs.
     */
    private Address longClickAddress;
    private Station stationToBeFound;
    /**
     * Received stations equal to this are left off the map, and a selected station whose key
     * matches this station's key is not re-added either.
     */
    private StationExtra stationExtraToBeIgnored;
    /**
     * Its key picks the map object selected after each run; a null location or key passes a null
     * key to selectMapObjectByKey.
     */
    private QLocation locationToBeSelected;
    private Context context;
    private GoogleMap googleMap;
    private MapManager mapManager;
    /**
     * Last message shown, compared with each new one so an equal message does not redraw the
     * panel.
     */
    private Message message;
    private View messageView;
    private TextView messageTitle;
    private TextView messageText;
    private OverlayCallback callback;

    /**
     * Both flags are read and written only through synchronized accessors; hasNext records that
     * execute was called during a run, so any number of such calls yield just one more run.
     */
    private boolean hasNext;
    private boolean isRunning;

    public interface OverlayCallback {
        void foundStationExtra(StationExtra se);
    }

    public GoogleOverlayTaskWorker(
            @NonNull Context context,
            @NonNull GoogleMap googleMap,
            @NonNull View messageView,
            @Nullable OverlayCallback callback
    ) {
        this.context = context;
        this.googleMap = googleMap;
        mapManager = new MapManager(context, googleMap);
        this.messageView = messageView;
        this.callback = callback;
        this.messageTitle = (TextView) messageView.findViewById(R.id.title);
        this.messageText = (TextView) messageView.findViewById(R.id.text);

        // Tapping the title toggles the long text's visibility and flips the container's selected
        // state in step with it.
        this.messageView.findViewById(R.id.title_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageText.setVisibility(messageText.isShown() ? View.GONE : View.VISIBLE);
                        v.setSelected(!v.isSelected());
                    }
                });
    }

    public MapManager getMapManager() {
        return this.mapManager;
    }

    private synchronized boolean isRunning() {
        return this.isRunning;
    }

    private synchronized void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    private synchronized boolean hasNext() {
        return this.hasNext;
    }

    private synchronized void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /**
     * Called from onPostExecute when a run ends: it starts the queued run if one was requested,
     * otherwise marks the worker idle so the next execute starts a task directly.
     */
    private synchronized void finish() {
        if (hasNext()) {
            executeNext();
        } else {
            setIsRunning(false);
        }
    }

    /**
     * hasNext is cleared before the new task starts, so an execute arriving during it queues
     * exactly one more run; isRunning stays true across the whole chain.
     */
    private synchronized void executeNext() {
        setHasNext(false);
        OverlayTask overlayTask = new OverlayTask(this);
        overlayTask.execute();
    }

    /**
     * Example: three calls while a task runs set hasNext once; when that task finishes one new
     * task is built, reading the camera at that moment, and the worker goes idle after it unless
     * more calls arrive.
     */
    public synchronized void execute() {
        if (!isRunning()) {
            setIsRunning(true);
            OverlayTask overlayTask = new OverlayTask(this);
            overlayTask.execute();
        } else {
            setHasNext(true);
        }
    }

    public void setStationToBeFound(Station station) {
        this.stationToBeFound = station;
    }


    public void setStationExtraToBeIgnored(StationExtra stationExtraToBeIgnored) {
        this.stationExtraToBeIgnored = stationExtraToBeIgnored;
    }


    public Address getLongClickAddress() {
        return longClickAddress;
    }

    public void setLongClickAddress(Address longClickAddress) {
        this.longClickAddress = longClickAddress;
    }

    public QLocation getLocationToBeSelected() {
        return locationToBeSelected;
    }

    public void setLocationToBeSelected(QLocation locationToBeSelected) {
        Logger.d(TAG, "setLocationToBeSelected(" + locationToBeSelected + ")");
        this.locationToBeSelected = locationToBeSelected;
    }

    /**
     * AsynTask for updating Map overlays. Will share a reference to OverlayTaskWorker to get access to outer class.
     */
    private static class OverlayTask extends AsyncTask<String, Integer, Boolean> {

        private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/infoExtended");
        private final float zoomLevel;
        private final Map<String, String> paramMap;
        /**
         * Weak so a pending task does not keep the worker, its views and context reachable; both
         * callbacks stop when it has been collected.
         */
        private WeakReference<GoogleOverlayTaskWorker> overlayTaskWorkerWeakReference;
        /**
         * Parsed response, read by onPostExecute for the message; stays null when the request
         * failed or the worker was gone.
         */
        private InfoExtended info;

        private OverlayTask(GoogleOverlayTaskWorker taskWorker) {
            overlayTaskWorkerWeakReference = new WeakReference<>(taskWorker);
            // zoomLevel must be set before buildParamMap, which rounds it into the zoom parameter;
            // both camera and projection are read here on the calling thread.
            zoomLevel = taskWorker.googleMap.getCameraPosition().zoom;
            paramMap = buildParamMap(taskWorker.context, taskWorker.googleMap);
        }

        /**
         * Query network and provide results. Foreground tasks are done in {@link #onPostExecute(Boolean)}.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // A null response returns false; onPostExecute then commits nothing but still calls
            // finish so a queued run proceeds.
            String response = httpHelper.doGet(paramMap);

            if (response == null) return false;

            GoogleOverlayTaskWorker overlayTaskWorker = overlayTaskWorkerWeakReference.get();
            if (overlayTaskWorker == null) return false;

            MapManager mapManager = overlayTaskWorker.mapManager;
            Context context = overlayTaskWorker.context;

            // The camera zoom captured at construction is passed to parsing; each list below may
            // be null and is checked before use.
            this.info = JsonHelper.readInfoExtended(response, this.zoomLevel);

            List<StationExtra> stations = info.getStationExtras();
            List<Poi> pois = info.getPois();
            List<PoiIcon> poiIcons = info.getPoiIcons();

            Logger.d(TAG, "Number of stations received: " + (stations != null ? stations.size() : "<null>"));
            Logger.d(TAG, "Number of POIs received: " + (pois != null ? pois.size() : "<null>"));
            Logger.d(TAG, "Number of POI icons received: " + (poiIcons != null ? poiIcons.size() : "<null>"));

            // Icons update the shared PoiIconCache, whose timestamp is sent as lastIconsUpdate in
            // later requests.
            if (poiIcons != null)
                PoiIconCache.instance().updatePoiIconCache(context, poiIcons);

            // All four object kinds are dropped and rebuilt from this response plus favourites,
            // the long-click address and the selection; onPostExecute commits the result.
            Logger.d(TAG, "Removing all map objects");
            mapManager.removeAllStationMapObjects();
            mapManager.removeAllPoiMapObjects();
            mapManager.removeAllAddressMapObjects();
            mapManager.removeAllGeoPointMapObjects();

            if (pois != null) {
                Logger.d(TAG, "Adding " + pois.size() + " " + PoiMapObject.class.getSimpleName() + "(s)");
                for (Poi poi : pois) {
                    mapManager.putMapObject(new PoiMapObject(poi));
                }
            }

            if (stations != null) {
                Logger.d(TAG, "Adding " + stations.size() + " " + StationMapObject.class.getSimpleName() + "(s)");
                for (StationExtra station : stations) {
                    // The lookup match is recorded before the ignore check, so a station that is
                    // both looked for and ignored is still reported through the callback but not
                    // drawn.
                    if (overlayTaskWorker.stationToBeFound != null &&
                            station.getHid().equals(overlayTaskWorker.stationToBeFound.getHid())) {
                        Logger.d(TAG, "Found StationExtra to be looked for: " + Stringifier.toString(null, station));
                        overlayTaskWorker.foundStationExtra = station;
                    }

                    if (overlayTaskWorker.stationExtraToBeIgnored != null &&
                            overlayTaskWorker.stationExtraToBeIgnored.equals(station)) {
                        Logger.d(TAG, "Ignoring StationExtra " + Stringifier.toString(null, station));
                        continue;
                    }

                    mapManager.putMapObject(new StationMapObject(station));
                }
            }

            // Only Address favourites get map objects here; other favourite types are skipped.
            List<IFavorite> favorites = FavoriteHelper.getAllSavedFavorites(context);
            for (IFavorite favorite : favorites) {
                if (favorite instanceof Address) {
                    Logger.d(TAG, "Adding " + AddressMapObject.class.getSimpleName() + " for address favorite");
                    mapManager.putMapObject(new AddressMapObject((Address) favorite));
                }
            }


            Address longClickAddress = overlayTaskWorker.getLongClickAddress();
            if (longClickAddress != null) {
                Logger.d(TAG, "Adding " + AddressMapObject.class.getSimpleName() + " for long click address");
                mapManager.putMapObject(new AddressMapObject(longClickAddress));
            }

            // Make sure the location to be selected is on the map, adding it if it is missing
            QLocation locationToBeSelected = overlayTaskWorker.getLocationToBeSelected();
            Logger.d(TAG, "Selected location: " + locationToBeSelected);

            // When nothing added above has this key, the location is added by type; a Station gets
            // a StationExtra with empty stops, routes and messages so it can still be drawn and
            // selected.
            String keyToBeSelected = locationToBeSelected != null ? locationToBeSelected.getKey() : null;
            if (keyToBeSelected != null) {
                MapObject mapObjectToBeSelected = mapManager.findMapObjectByKey(keyToBeSelected);
                if (mapObjectToBeSelected == null) {
                    if (locationToBeSelected instanceof Station) {
                        Station station = (Station) locationToBeSelected;
                        boolean ignoreStation = overlayTaskWorker.stationExtraToBeIgnored != null &&
                                keyToBeSelected.equals(overlayTaskWorker.stationExtraToBeIgnored.getStation().getKey());
                        if (!ignoreStation) {
                            StationExtra stationExtra = new StationExtra();
                            stationExtra.setStation(station);
                            stationExtra.setStops(new ArrayList<>(0));
                            stationExtra.setRoutes(new ArrayList<>(0));
                            stationExtra.setMessages(new ArrayList<>(0));
                            Logger.d(TAG, "Adding " + StationMapObject.class.getSimpleName() + " for selected station");
                            mapManager.putMapObject(new StationMapObject(stationExtra));
                        } else {
                            Logger.d(TAG, "Not adding " + StationMapObject.class.getSimpleName() + " for selected station, because same as station to be ignored");
                        }
                    } else if (locationToBeSelected instanceof Poi) {
                        Poi poi = (Poi) locationToBeSelected;
                        // A POI with an empty icon selector is drawn as an address pin, one with a
                        // selector as a POI.
                        if (TextUtils.isEmpty(poi.getIconSelector())) {
                            Logger.d(TAG, "Adding " + AddressMapObject.class.getSimpleName() + " for selected POI without icon");
                            mapManager.putMapObject(new AddressMapObject(poi));
                        } else {
                            Logger.d(TAG, "Adding " + PoiMapObject.class.getSimpleName() + " for selected POI with icon");
                            mapManager.putMapObject(new PoiMapObject(poi));
                        }
                    } else if (locationToBeSelected instanceof Address) {
                        Address address = (Address) locationToBeSelected;
                        Logger.d(TAG, "Adding " + AddressMapObject.class.getSimpleName() + " for selected address");
                        mapManager.putMapObject(new AddressMapObject(address));
                    } else if (locationToBeSelected instanceof GeoPoint) {
                        GeoPoint geoPoint = (GeoPoint) locationToBeSelected;
                        Logger.d(TAG, "Adding " + AddressMapObject.class.getSimpleName() + " for selected geo-point");
                        mapManager.putMapObject(new GeoPointMapObject(geoPoint));
                    }
                }
            }
            // Called with a null key as well, whenever no location is to be selected.
            mapManager.selectMapObjectByKey(keyToBeSelected);

            return true;
        }

        /**
         * Do foreground stuff to update map.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread; if the worker was collected nothing further happens,
            // including no finish.
            GoogleOverlayTaskWorker overlayTaskWorker = overlayTaskWorkerWeakReference.get();
            if (overlayTaskWorker != null) {
                if (success) {
                    overlayTaskWorker.mapManager.commitChanges();

                    // stationToBeFound is cleared only after a match, so the search repeats on
                    // each run until the station appears in a response.
                    if (overlayTaskWorker.foundStationExtra != null) {
                        overlayTaskWorker.stationToBeFound = null;
                        if (overlayTaskWorker.callback != null) {
                            overlayTaskWorker.callback.foundStationExtra(overlayTaskWorker.foundStationExtra);
                        }
                        overlayTaskWorker.foundStationExtra = null;
                    }
                }

                // An equal message leaves the panel alone. A missing message hides a visible panel
                // and forgets the last message, so the same message can be shown again later.
                if (info != null) {
                    Message message = info.getMessage();
                    if (message != null) {
                        if (!message.equals(overlayTaskWorker.message)) {
                            overlayTaskWorker.messageTitle.setText(message.getTitle());
                            String text = message.getLongText();
                            // Empty or literal "null" texts are dropped. Example: long text "A"
                            // with info message "B" gives "A\n\nB", while an empty long text with
                            // "B" gives "\n\nB".
                            if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text))
                                text = "";
                            String totalMessage = message.getInfoMessage();
                            if (!TextUtils.isEmpty(totalMessage) && !"null".equalsIgnoreCase(totalMessage)) {
                                text += "\n\n" + totalMessage;
                            }
                            overlayTaskWorker.messageText.setText(text);
                            overlayTaskWorker.message = message;
                            overlayTaskWorker.messageView.setVisibility(View.VISIBLE);
                        }
                    } else if (overlayTaskWorker.messageView.isShown()) {
                        overlayTaskWorker.message = null;
                        overlayTaskWorker.messageView.setVisibility(View.GONE);
                    }
                }

                // Reached after success and failure alike, so a queued run always starts.
                overlayTaskWorker.finish();
            }
        }

        /**
         * Build map with needed query parameters. Map with provided values and the fixed values is only returned, when there are bounds.
         */
        private Map<String, String> buildParamMap(@NonNull Context context, @NonNull GoogleMap googleMap) {
            // Without a visible region or bounds no keys are put, and the task sends an empty
            // parameter map.
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
            LatLngBounds latLngBounds = visibleRegion != null ? visibleRegion.latLngBounds : null;

            Map<String, String> params = new HashMap<>();
            if (latLngBounds != null) {
                params.put("latNE", String.valueOf(latLngBounds.northeast.latitude));
                params.put("latSW", String.valueOf(latLngBounds.southwest.latitude));
                params.put("lngNE", String.valueOf(latLngBounds.northeast.longitude));
                params.put("lngSW", String.valueOf(latLngBounds.southwest.longitude));
                // Example: a camera zoom of 14.6 is sent as "15".
                params.put("zoom", String.valueOf(Math.round(zoomLevel)));
                params.put("addDepartures", "false");
                params.put("lastIconsUpdate", String.valueOf(PoiIconCache.instance().getCacheUpdateTimestamp(context)));
            }
            return params;
        }
    }
}
