/*
 * Adds a ticket flow to the routing widget. The from and to fields feed a settings-and-ticketing
 * fragment that shows suggestions while one field has focus and shows tickets once a location is
 * picked. The focus listeners attach this class as text watcher only to the focused field, so
 * typed text reaches the fragment's afterTextChanged with a flag telling which field it came from.
 * A suggestion click, the Done key or a nearest-station lookup writes the location into the shared
 * query and QueryCache, then switches the fragment to tickets. The container holds either that
 * fragment or the routing details fragment, swapped by showSettings and executeQuery.
 */
package ch.glue.fagime.widget;

import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.RoutingSettingsFragment;
import ch.glue.fagime.fragment.RoutingSettingsTicketingFragment;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.QueryCache;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the text watcher for both fields, as the settings fragment's callback target and as a
 * location listener whose location methods do nothing.
 */
public class RoutingWidgetWithTicketing extends RoutingWidget implements TextWatcher, RoutingSettingsFragment.Callbacks, LocationListener {

    private static final String TAG = RoutingWidgetWithTicketing.class.getSimpleName();

    /**
     * Set true whenever a from location is applied by the constructor, a suggestion or
     * setDeparture. Cleared by queryForTickets and when a suggestion lands in the to field.
     */
    private boolean fromHasChanged = false;
    /**
     * Only written through setToHasChanged; nothing in this class sets it by itself.
     */
    private boolean toChanged = false;
    /**
     * Created once in setupRoutingWidget, which both constructors call, so the other methods
     * dereference it without a null check.
     */
    private RoutingSettingsTicketingFragment routingSettingsTicketingFragment;

    /**
     * On focus gain the fragment is shown in suggestion mode for the from side, with tickets
     * hidden. On focus loss the watcher is detached, so later programmatic text changes in this
     * field no longer reach the fragment.
     */
    private View.OnFocusChangeListener fromEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                toActionImageButton.setVisibility(View.VISIBLE);
                fromActionImageButton.setVisibility(View.VISIBLE);
                focusedEditText = fromEditText;
                routingSettingsTicketingFragment.setFromIsBeingChanged(true);
                showSettings();

                routingSettingsTicketingFragment.hideTicketing();
                fromEditText.addTextChangedListener(RoutingWidgetWithTicketing.this);
            }
            else {
                fromEditText.removeTextChangedListener(RoutingWidgetWithTicketing.this);
                QLocation firstSuggestion = routingSettingsTicketingFragment.getFirstSuggestion();
                // The first suggestion becomes the from location only if it has a non-empty name,
                // differs from the current to name and no named from is set yet. Example: from
                // empty, to "Basel", typed "Bern" gives first suggestion "Bern Bahnhof", which is
                // adopted.
                if (firstSuggestion != null && firstSuggestion.getName() != null && !firstSuggestion.getName().equals("")
                    && !query.getToName().equals(firstSuggestion.getName())
                    && (query.getFrom() == null || "".equals(query.getFrom().getName())))
                {
                    setInitialFrom(firstSuggestion);
                }
                normalizeFrom();

                // Moves the cursor to position 0 so the start of a long normalized name stays
                // visible after focus leaves.
                setFromEditTextSelection(0);
            }
            updateEditTextActionButtons();
            updateSettingsBarAndSuggestionListVisibility();
        }
    };

    /**
     * Mirrors the from listener for the destination, and also hides the departure search button
     * while the to field is focused.
     */
    private View.OnFocusChangeListener toEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                toActionImageButton.setVisibility(View.VISIBLE);
                fromActionImageButton.setVisibility(View.VISIBLE);
                focusedEditText = toEditText;
                routingSettingsTicketingFragment.setFromIsBeingChanged(false);
                departureSearchButton.setVisibility(View.GONE);
                showSettings();

                routingSettingsTicketingFragment.hideTicketing();
                toEditText.addTextChangedListener(RoutingWidgetWithTicketing.this);
            }
            else {
                toEditText.removeTextChangedListener(RoutingWidgetWithTicketing.this);
                QLocation firstSuggestion = routingSettingsTicketingFragment.getFirstSuggestion();
                // Same adoption rule as for from, with the roles of from and to swapped.
                if (firstSuggestion != null && firstSuggestion.getName() != null && !firstSuggestion.getName().equals("")
                    && !query.getFromName().equals(firstSuggestion.getName())
                    && (query.getTo() == null || query.getTo().getName().equals("")))
                {
                    setInitialTo(firstSuggestion);
                }
                normalizeTo();

                setToEditTextSelection(0);
            }
            updateEditTextActionButtons();
            updateSettingsBarAndSuggestionListVisibility();
        }
    };

    /**
     * Implemented by the hosting context if it wants notice; only onShowSettings is called in this
     * class, from showSettings.
     */
    public interface Callbacks {
        void onShowSettings();
        void onShowDepartures(Station station);
    }

    public RoutingWidgetWithTicketing(ViewGroup viewGroup, FragmentManager fragmentManager) {
        super(viewGroup, fragmentManager);
        // Cleared before setup so the map button stays off for this widget.
        showOnMapButtonAllowed = false;
        setupRoutingWidget(viewGroup, fragmentManager, null);
    }

    public RoutingWidgetWithTicketing(ViewGroup viewGroup, FragmentManager fragmentManager, QLocation from) {
        super(viewGroup, fragmentManager);
        showOnMapButtonAllowed = false;
        setupRoutingWidget(viewGroup, fragmentManager, from);
        // With an explicit from, it is used at once. Otherwise the last known position, if any,
        // starts an asynchronous nearest-station lookup that may fill from later. With neither,
        // from stays empty.
        LatLng currentLocation = Helper.getLastKnownLocation(context);

        if (from != null) {
            setFromHasChanged(true);
            query.setFrom(from);
            fromEditText.setText(from.getName());
        }
        else if (currentLocation != null) {
            // Latitude then longitude are passed as strings. The false flag makes the result get
            // applied through onNearestStationFound.
            new CoordLocationsWebTask(this, false).execute("" + currentLocation.getLatitude() , "" + currentLocation.getLongitude());
        }
    }

    public void setupRoutingWidget(ViewGroup mainContainer, FragmentManager fm, QLocation from) {
        fromEditText.setOnFocusChangeListener(fromEditTextFocusChangeListener);

        toEditText.setOnFocusChangeListener(toEditTextFocusChangeListener);
        // Gives the to field a Done key on the keyboard, handled by the listener below.
        toEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        toEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Done switches to the ticket view, closes the keyboard and drops focus, which
                // runs the to field's focus-loss handling. The tickets are refreshed only if the
                // ticket view is actually showing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hide();
                    showTicketFragment();
                    Helper.closeKeyboard(toEditText);
                    toEditText.clearFocus();
                    normalizeTo();
                    if (routingSettingsTicketingFragment.ticketingIsShown()) {
                        routingSettingsTicketingFragment.updateTickets();
                    }
                }
                // Returning false leaves the action unconsumed, so default editor handling still
                // runs.
                return false;
            }
        });

        // The fragment receives the widget's query and the optional initial from, and reports back
        // through this widget's callbacks.
        routingSettingsTicketingFragment = RoutingSettingsTicketingFragment.newInstance(query, from);
        routingSettingsTicketingFragment.setCallbacks(this);

        departureSearchButton.setVisibility(View.GONE);

        // Places the settings fragment in the container right away, so the widget opens in
        // settings mode.
        showSettings();
    }

    /**
     * Fills both ends and both fields in one step and marks from as not being edited. Neither
     * argument may be null, since both names are read.
     */
    public void queryForTickets(QLocation from, QLocation to) {
        query.setTo(to);
        query.setFrom(from);
        routingSettingsTicketingFragment.setFromIsBeingChanged(false);
        fromHasChanged = false;
        fromEditText.setText(from.getName());
        toEditText.setText(to.getName());
    }

    public void setLocationToShowTickets(final QLocation locationToShowTickets) {
        // A Handler created without a looper binds to the calling thread's looper, so this must be
        // called from a looper thread such as the main thread. The departure is applied 1500 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setDeparture(locationToShowTickets);
            }
        }, 1500);
    }

    /**
     * Re-runs the nearest-station lookup only when from is currently a GeoPoint. A named location
     * picked by the user is left untouched.
     */
    public void resetCoordinates(){
        LatLng currentLocation = Helper.getLastKnownLocation(context);

        if (currentLocation != null && query.getFrom() != null && query.getFrom() instanceof GeoPoint){
            new CoordLocationsWebTask(this, false).execute("" + currentLocation.getLatitude() , "" + currentLocation.getLongitude());
        }
    }

    /**
     * Only the empty or null case is reported, as a long toast; non-empty results need no handling
     * here.
     */
    @Override
    public void onFinish(ArrayList<RoutingResult> results) {
        if (results == null || results.isEmpty()){
            Toast.makeText(context, R.string.no_routes_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return the flag indicating if the from edit text was changed.
     */
    public boolean hasFromChanged() {
        return fromHasChanged;
    }

    /**
     * Sets the flag indicating if the from edit text was changed.
     * @param fromHasChanged new value
     */
    public void setFromHasChanged(boolean  fromHasChanged) {
        this.fromHasChanged = fromHasChanged;
    }

    /**
     * @return the flag indicating if the to edit text was changed.
     */
    public boolean hasToChanged() {
        return toChanged;
    }

    /**
     * Sets the flag indicating if the to edit text was changed.
     * @param toHasChanged new value
     */
    public void setToHasChanged(boolean  toHasChanged) {
        this.toChanged = toHasChanged;
    }

    /**
     * Sets the destination within the query
     * @param to current destination to be entered in query
     */
    @Override
    public void setTo(QLocation to) {
        // The identity comparison with currentLocation keeps the own position from being
        // remembered as a destination suggestion.
        query.setTo(to);

        if (to != currentLocation) {
            destinationSuggestion = to;
        }
        else {
            destinationSuggestion = null;
        }

        // Saved after the query is updated so the cache holds the new destination.
        QueryCache.setQueryLocations(query);

        String locationName = Helper.getNormalizedLocationName(to);
        toEditText.setText(locationName);
        // Puts the cursor after the text so further typing appends.
        toEditText.setSelection(toEditText.length());

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    @Override
    public void onSuggestion(QLocation suggestionFound) {
        // A null suggestion is ignored. Any focus other than the to field, including none, routes
        // the suggestion to from.
        if (suggestionFound != null) {
            if (focusedEditText != toEditText) {
                setFromHasChanged(true);
                routingSettingsTicketingFragment.setFromIsBeingChanged(true);
                query.setFrom(suggestionFound);
            }
            else {
                setFromHasChanged(false);
                routingSettingsTicketingFragment.setFromIsBeingChanged(false);
                query.setTo(suggestionFound);
            }
        }
    }
    /**
     * A suggestion has been clicked.
     * @param suggestion the clicked suggestion
     */
    @Override
    public void onSuggestionClick(QLocation suggestion) {
        // Defaults to the from field so the setText below always has a target.
        if (focusedEditText == null) {
            focusedEditText = fromEditText;
        }

        // The fragment is informed and refreshes tickets for the suggestion before the query
        // itself is updated; a null suggestion is passed through unchanged.
        routingSettingsTicketingFragment.setSuggestionClicked(true);
        routingSettingsTicketingFragment.updateTickets(suggestion);

        if (suggestion != null) {
            hide();
            showTicketFragment();
        }

        // Suppresses one suggestion search: if the watcher sees the setText below,
        // afterTextChanged skips the search and resets the flag to true.
        onSuggestion(suggestion);
        shouldUpdateSuggestions = false;
        if (suggestion != null) {
            focusedEditText.setText(suggestion.getDescription());
        }

        // Identity comparison, so only the current-location object itself is excluded from being
        // remembered.
        if (suggestion != currentLocation) {
            rememberSuggestedLocation(suggestion);
        }

        QueryCache.setQueryLocations(query);

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    /**
     * Sets the source within the query
     * @param from current source (departure) to be entered in query.
     */
    public void setDeparture(QLocation from) {
        // A null from is accepted. Tickets are refreshed with null, the from field is cleared and
        // the from flag is still set true.
        routingSettingsTicketingFragment.updateTickets(from);

        if (from != null) {
            hide();
            showTicketFragment();
        }

        setFromHasChanged(true);
        query.setFrom(from);

        QueryCache.setQueryLocations(query);

        fromEditText.setText(from != null ? from.getDescription() : "");
        // Closes the keyboard on whichever field last had focus, if any.
        if (focusedEditText != null) {
            Helper.closeKeyboard(focusedEditText);
        }
    }

    public void showTicketing() {
        // Acts only while the routing details fragment fills the container; otherwise nothing
        // happens.
        if (fragmentManager.findFragmentById(R.id.container) == routingDetailsFragment) {
            showTicketFragment();
        }
    }

    @Override
    protected void executeQuery() {
        // Cached ticket-tab results are dropped first, so even an invalid query leaves no stale
        // results behind.
        QueryCache.setRoutingResults(TabId.TICKETS, null);

        if (!isQueryOk(query)) {
            showSettings();
            return;
        }

        fromActionImageButton.setVisibility(View.GONE);
        toActionImageButton.setVisibility(View.GONE);

        boolean savedFavorite = FavoriteHelper.isSavedFavorite(context, query);
        favoriteButton.setSelected(savedFavorite);

        Fragment visibleFragment = fragmentManager.findFragmentById(R.id.container);
        // An already added details fragment just reruns the query. Otherwise whatever is visible
        // is replaced and the swap is put on the back stack.
        if (routingDetailsFragment.isAdded() || visibleFragment == routingDetailsFragment) {
            routingDetailsFragment.executeQuery(query);
        }
        else {
            hideTicketFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (visibleFragment != null) {
                fragmentTransaction.remove(visibleFragment);
            }
            fragmentTransaction.add(R.id.container, routingDetailsFragment, routingDetailsFragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(null);
            // Allowing state loss lets the swap go through even after the host has saved its
            // state.
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Opens the details on the tickets tab for both paths above.
        routingDetailsFragment.setSelectedTab(TabId.TICKETS);
    }

    @Override
    public boolean onBackPressed() {
        // Back from the details fragment returns to settings and reports the event as handled. In
        // any other state the caller handles back.
        if (fragmentManager.findFragmentById(R.id.container) == routingDetailsFragment) {
            showSettings();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void update(StationExtra stationExtra) {
        // stationExtra must not be null, since its station is read at once. Favorites are shown
        // only when the container holds neither of the two routing fragments, including when it is
        // empty.
        nearestStation =  stationExtra;
        routingSettingsTicketingFragment.setNearestStation(nearestStation.getStation());

        Fragment visibleFragment = fragmentManager.findFragmentById(R.id.container);

        if (visibleFragment != routingSettingsTicketingFragment && visibleFragment != routingDetailsFragment) {
            hideFavoriteFragments();
            showFavorites();
        }
    }

    public void showTicketFragment() {
        showSettings();
        routingSettingsTicketingFragment.showTicketing();
    }

    public void hideTicketFragment() {
        routingSettingsTicketingFragment.hideTicketing();
    }

    @Override
    public boolean hide() {
        // Returns true whenever the container holds a fragment. The ticketing fragment stays in
        // place and switches to tickets; any other fragment is removed and favorites are shown.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        boolean result = false;
        if (fragment != null) {
            if (fragment == routingSettingsTicketingFragment) {
                routingSettingsTicketingFragment.showTicketing();
            }
            else {
                hide(fragment);
                showFavorites();
            }
            result = true;
        }
        return result;
    }

    /**
     * Clearing focus fires the focus-loss branches, which detach the watcher and normalize both
     * fields before the fragment is removed.
     */
    private void hide(Fragment fragment) {
        fromEditText.clearFocus();
        toEditText.clearFocus();
        fromActionImageButton.setVisibility(View.GONE);
        toActionImageButton.setVisibility(View.GONE);

        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * True only while the settings-and-ticketing fragment is the visible one.
     */
    public boolean shouldFinishOnBackPressed() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        return (fragment != null && fragment == routingSettingsTicketingFragment);
    }

    /**
     * Looks up the nearest station for a coordinate pair off the main thread. The weak reference
     * keeps a pending request from holding the widget in memory.
     */
    private class CoordLocationsWebTask extends AsyncTask<String, Void, StationExtra>{
        final WeakReference<RoutingWidgetWithTicketing> weakReferenceToRoutingWidgetWithTicketing;
        final boolean onLocationChanged;
        final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/nearestStation");

        public CoordLocationsWebTask(RoutingWidgetWithTicketing routingWidgetWithTicketing, boolean onLocationChanged) {
            super();
            this.weakReferenceToRoutingWidgetWithTicketing = new WeakReference<>(routingWidgetWithTicketing);
            this.onLocationChanged = onLocationChanged;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected StationExtra doInBackground(String... coords) {
            // Callers must pass latitude and longitude in that order as the first two arguments.
            String lat = coords[0];
            String lon = coords[1];
            Map<String, String> map =  new HashMap<>();
            map.put("latitude", lat);
            map.put("longitude", lon);
            // Both extra flags are sent as the string "true" with every request.
            map.put("tickets", "true");
            map.put("mfk", "true");

            StationExtra stationExtra = null;
            // Any network or parse failure is logged and turns into a null result.
            try {
                stationExtra = JsonHelper.readStationExtra(httpHelper.doGet(map));
            }
            catch (Exception exception) {
                Logger.e(TAG, "", exception);
            }

            return stationExtra;
        }

        @Override
        protected void onPostExecute(final StationExtra stationExtra) {
            // A failed lookup leaves the widget unchanged.
            if (stationExtra == null) {
                return;
            }

            if (weakReferenceToRoutingWidgetWithTicketing.get() != null) {
                final RoutingWidgetWithTicketing routingWidgetWithTicketing = weakReferenceToRoutingWidgetWithTicketing.get();
                final Station station = stationExtra.getStation();
                // Only a station that offers at least one ticket is applied; other results are
                // dropped.
                if (station != null && station.getTickets() != null && !station.getTickets().isEmpty()) {
                    // onPostExecute already runs on the main thread, so this defers the update to
                    // a later turn of the same looper.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (routingWidgetWithTicketing != null) {
                                routingWidgetWithTicketing.onNearestStationFound(station, onLocationChanged);
                            }
                        }
                    });
                }
            }
        }
    }

    private void showSettings() {
        // Fragment transactions cannot run on a destroyed manager, so nothing is shown then.
        if (fragmentManager.isDestroyed()) {
            return;
        }

        Fragment visibleFragment = fragmentManager.findFragmentById(R.id.container);
        String tag = RoutingSettingsTicketingFragment.class.getSimpleName();

        // Returning here when settings are already visible also skips the hideTicketFragment call
        // at the end.
        if (visibleFragment == routingSettingsTicketingFragment) {
            return;
        }

        // Coming back from the details keeps the query time; from any other state the query is
        // restamped with the current time.
        if (visibleFragment != routingDetailsFragment) {
            query.setDateTime(new Date()); // new query
        }

        // Replaces the visible fragment with the settings fragment, tagged with its class name.
        if (!routingSettingsTicketingFragment.isAdded() || visibleFragment != routingSettingsTicketingFragment) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (visibleFragment != null) {
                fragmentTransaction.remove(visibleFragment);
            }

            fragmentTransaction.add(R.id.container, routingSettingsTicketingFragment, tag).commitAllowingStateLoss();
        }

        if (context instanceof Callbacks) {
            ((Callbacks) context).onShowSettings();
        }

        // Settings always end up in suggestion mode; showTicketFragment calls showTicketing
        // afterwards to switch on tickets.
        hideTicketFragment();
    }

    /**
     * Empty so that base-class calls leave the departure buttons unchanged in this widget.
     */
    @Override
    protected void updateDepartureButtonsVisibility() {
    }

    @Override
    protected void onSwapAction() {
        super.onSwapAction();

        // After the swap, tickets are refreshed if shown. The flag makes the watcher skip the next
        // text change instead of searching.
        if (routingSettingsTicketingFragment.ticketingIsShown()) {
            shouldUpdateSuggestions = false;
            routingSettingsTicketingFragment.updateTickets();
        }
    }

    @Override
    protected void onLocateAction(View v) {
        super.onLocateAction(v);
        // Same ticket refresh and one-shot search suppression as after a swap.
        if (routingSettingsTicketingFragment.ticketingIsShown()) {
            shouldUpdateSuggestions = false;
            routingSettingsTicketingFragment.updateTickets();
        }
    }

    @Override
    protected void onClearAction(View v) {
        super.onClearAction(v);
        // Same ticket refresh and one-shot search suppression as after a swap.
        if (routingSettingsTicketingFragment.ticketingIsShown()) {
            shouldUpdateSuggestions = false;
            routingSettingsTicketingFragment.updateTickets();
        }
    }

    @Override
    public void updateSettingsBarAndSuggestionListVisibility() {
        boolean departureVisible = (query.getFrom() != null && query.getFrom().getKey() != null) ||
            (departureSuggestion != null && departureSuggestion.getKey() != null);
        boolean arrivalVisible = (query.getTo() != null && query.getTo().getKey() != null) ||
            (destinationSuggestion != null && destinationSuggestion.getKey() != null);

        if (departureVisible) {
        }

        if (arrivalVisible) {
        }

        // The fragment view is null until the fragment is laid out, so the bar is only made
        // visible once it exists.
        View routingSettingsFragmentView = routingSettingsTicketingFragment != null ? routingSettingsTicketingFragment.getView() : null;
        View settingsBar = routingSettingsFragmentView != null ? routingSettingsFragmentView.findViewById(R.id.settings_bar_container) : null;
        if (settingsBar != null) {
            settingsBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void updateEditTextActionButtons() {
        // The focused field shows clear when it holds text and locate when empty; the unfocused
        // field shows swap. Example: from focused with "Ber" gives from clear and to swap.
        if (focusedEditText == fromEditText) {
            if (fromEditText.length() > 0) {
                fromActionImageButton.setTag("clear");
                fromActionImageButton.setImageResource(R.drawable.ic_close2_s);
            }
            else {
                fromActionImageButton.setTag("locate");
                fromActionImageButton.setImageResource(R.drawable.ic_locate_s);
            }
        }
        else {
            fromActionImageButton.setTag("swap");
            fromActionImageButton.setImageResource(R.drawable.ic_switch_s);
        }

        if (focusedEditText == toEditText) {
            if (toEditText.length() > 0) {
                toActionImageButton.setTag("clear");
                toActionImageButton.setImageResource(R.drawable.ic_close2_s);
            }
            else {
                toActionImageButton.setTag("locate");
                toActionImageButton.setImageResource(R.drawable.ic_locate_s);
            }
        }
        else {
            toActionImageButton.setTag("swap");
            toActionImageButton.setImageResource(R.drawable.ic_switch_s);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // shouldUpdateSuggestions works as a one-shot skip: a false value swallows exactly one
        // change and is reset to true. The boolean sent to the fragment is true for the from
        // field.
        if (focusedEditText == fromEditText) {
            if (shouldUpdateSuggestions) {
                routingSettingsTicketingFragment.afterTextChanged(s, true);
            }
            else {
                shouldUpdateSuggestions = true;
            }
        }
        else if (shouldUpdateSuggestions) {
            routingSettingsTicketingFragment.afterTextChanged(s, false);
        }
        else {
            shouldUpdateSuggestions = true;
        }

        updateEditTextActionButtons();

        updateSettingsBarAndSuggestionListVisibility();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onSuggestionListUpdated() {
        // The first suggestion of a fresh list is remembered, so it can be adopted as a location
        // later.
        QLocation firstSuggestion = routingSettingsFragment.getFirstSuggestion();

        rememberSuggestedLocation(firstSuggestion);

        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * TICKET UPDATE AND SELECTION
     */
    public void onNearestStationFound(Station station, boolean onLocationChanged) {
        // Location-change lookups are ignored. Otherwise the station is treated like a clicked
        // suggestion. If the to field has focus, onSuggestion stores it as destination and clears
        // the from flag set here.
        if (!onLocationChanged) { //only want it to set if not on location changed
            setFromHasChanged(true);
            routingSettingsTicketingFragment.setFromIsBeingChanged(true);
            onSuggestionClick(station);
        }
    }
}
