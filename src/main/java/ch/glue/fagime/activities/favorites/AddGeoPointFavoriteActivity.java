/*
 * Creates or edits an address or geo-point favorite. The user either types into a search field,
 * which runs a remote address lookup, or opens the screen with an existing "address" or "geopoint"
 * extra to edit it. Typing calls afterTextChanged, which starts an AutocompleteTask. The task's
 * onPostExecute refills locationList, which the SuggestionAdapter shares. A tap on a suggestion
 * then sets selectedAddress. onSaveClick removes the old favorite, saves the selected one at the
 * returned index, and broadcasts a widget update. currentTask marks the only search whose results
 * may still be shown. shouldSearch suppresses the search that would follow text set in code.
 */
package ch.glue.fagime.activities.favorites;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.SuggestionAdapter;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGeoPointFavoriteActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private ListView listView;

    private EditText stationSearchEditText;
    private EditText locationNameEditText;
    private List<QLocation> locationList = new ArrayList<QLocation>();
    private SuggestionAdapter suggestionAdapter;
    private AutocompleteTask currentTask;

    private ImageButton clearImageButton;

    /**
     * Set to false just before each setText made in code. The single afterTextChanged call that
     * follows uses it up and turns it back on, so only user typing starts a search.
     */
    private boolean shouldSearch = true;

    /**
     * A copy of the favorite being edited, taken on creation. onSaveClick removes the stored entry
     * by this value, while selectedGeoPoint may have had its description changed in the meantime.
     */
    private GeoPoint oldGeoPoint;
    private Address oldAddress;

    private GeoPoint selectedGeoPoint;
    private Address selectedAddress;

    private Button saveButton;
    /**
     * Taken from the "fromMap" extra. When true, saving just finishes this screen; otherwise it
     * goes back to FavoritesActivity.
     */
    private boolean routeBackToMap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_add_geopoint);

        saveButton = (Button) findViewById(R.id.add_favorite);
        locationNameEditText = (EditText) findViewById(R.id.place_name);
        stationSearchEditText = (EditText) findViewById(R.id.eNachText);
        stationSearchEditText.addTextChangedListener(this);

        clearImageButton = (ImageButton)findViewById(R.id.clear_button);
        clearImageButton.setOnClickListener(clearClickListener);

        suggestionAdapter = new SuggestionAdapter(this, R.layout.suggestion_list_location, locationList);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(suggestionAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // getBoolean yields false when the extra is absent.
            routeBackToMap = extras.getBoolean("fromMap");

            selectedAddress = (Address) extras.getSerializable("address");
            if (selectedAddress != null) {
                oldAddress = selectedAddress.cloneAddress();

                shouldSearch = false;
                stationSearchEditText.setText(selectedAddress.getName());
                locationNameEditText.setText(selectedAddress.getDescriptionOnly());
                clearImageButton.setVisibility(View.VISIBLE);
                // Empties any suggestions and shows the save button, so an existing favorite can
                // be saved without searching.
                clear();
            }

            // If both extras are present, this block runs second, so the text fields show the geo
            // point. onSaveClick still saves the address, because it checks selectedAddress first.
            selectedGeoPoint = (GeoPoint) extras.getSerializable("geopoint");
            if (selectedGeoPoint != null) {
                oldGeoPoint = selectedGeoPoint.cloneGeoPoint();

                shouldSearch = false;
                stationSearchEditText.setText(selectedGeoPoint.getName());
                locationNameEditText.setText(selectedGeoPoint.getDescriptionOnly());
                clearImageButton.setVisibility(View.VISIBLE);
                clear();
            }
        }

        findViewById(R.id.tab_more).setSelected(true);
    }

    public void onBack(View clicked) {
        finish();
    }

    /**
     * Setting currentTask to null makes any search still running drop its results, because
     * onPostExecute compares itself with currentTask. Clearing locationList in place matters,
     * since the adapter holds the same list instance.
     */
    public void clear() {
        currentTask = null;
        if (suggestionAdapter == null) {
            return;
        }

        locationList.clear();

        // The save button is shown while no suggestions are listed and hidden by onPostExecute
        // when suggestions arrive.
        saveButton.setVisibility(View.VISIBLE);
        suggestionAdapter.notifyDataSetChanged();
    }

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // close keyboard
            Helper.closeKeyboard(stationSearchEditText);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QLocation location = (QLocation) parent.getItemAtPosition(position);

        // Only Address suggestions can be selected; taps on other QLocation kinds are ignored.
        // Clearing selectedGeoPoint makes onSaveClick save the address. oldGeoPoint is kept, so an
        // edited geo point gets replaced by the chosen address.
        if (location instanceof Address) {
            selectedGeoPoint = null;
            selectedAddress = (Address) location;

            shouldSearch = false;
            stationSearchEditText.setText(selectedAddress.getName());
            clear();
        }
    }

    public void onSaveClick(View clicked) {
        boolean savedData = false;

        // The removal index is passed to saveFavorite, so an edited favorite can take the place of
        // the entry it replaces. It stays -1 for a new favorite.
        int currentIndex = -1;
        try {
            // if favorite exists, remove
            if (oldGeoPoint != null) {
                currentIndex = FavoriteHelper.removeSavedFavorite(this, oldGeoPoint);
                savedData = true;
            }

            // When both old values exist, this second removal decides currentIndex.
            if (oldAddress != null) {
                currentIndex = FavoriteHelper.removeSavedFavorite(this, oldAddress);
                savedData = true;
            }

            if (selectedAddress != null) {
                Editable editable = locationNameEditText.getText();
                String name = null;
                if (editable != null) {
                    name = editable.toString();
                }

                if (name != null && !name.isEmpty()) {
                    selectedAddress.setDescription(name);
                }

                FavoriteHelper.saveFavorite(this, selectedAddress, currentIndex);
                savedData = true;
            } else if (selectedGeoPoint != null) {
                Editable editable = locationNameEditText.getText();
                String name = null;
                if (editable != null) {
                    name = editable.toString();
                }

                if (name != null && !name.isEmpty()) {
                    selectedGeoPoint.setDescription(name);
                }

                FavoriteHelper.saveFavorite(this, selectedGeoPoint, currentIndex);
                savedData = true;
            } else {
                // This is reached only when no extra was passed in and no suggestion was tapped.
                // Nothing was removed, so no widget update is sent.
                return;
            }

            // close activity
            if (routeBackToMap) {
                Helper.closeKeyboard(locationNameEditText);
                finish();
            }
            else {
                Intent intent = new Intent(AddGeoPointFavoriteActivity.this, FavoritesActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to the existing FavoritesActivity and drops
                // the add screens above it from the back stack, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } finally {
            // Placed in finally so the widget is refreshed even when saving fails after the old
            // favorite was already removed.
            if (savedData) {
                AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // if full item is selected, only fill out the field - don't go for suggestions again
        if (!shouldSearch) {
            shouldSearch = true;
            return;
        }

        if (suggestionAdapter == null) {
            return;
        }

        String queryString = s.toString();
        // One character or less only clears the list. For example, "a" clears it, while "ab"
        // starts a search.
        if (queryString.length() <= 1) {
            clear();
            return;
        }
        clearImageButton.setVisibility(queryString.length() == 0 ? View.GONE : View.VISIBLE);
        listView.smoothScrollToPosition(0);
        // Earlier tasks keep running, but replacing currentTask makes their results be discarded.
        currentTask = new AutocompleteTask(this);
        currentTask.execute(queryString);
    }

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            clear();
            stationSearchEditText.setText("");
            clearImageButton.setVisibility(View.GONE);
        }
    };

    /**
     * async task to search for addresses
     */
    private static class AutocompleteTask extends AsyncTask<String, Void, List<QLocation>> {

        /**
         * A weak reference, so a running lookup does not keep a finished activity in memory;
         * onPostExecute returns when it has been cleared.
         */
        final WeakReference<AddGeoPointFavoriteActivity> weakReference;
        final HttpHelper httpHelper = new HttpHelper(
                "https://webplattform-prod.transit.example/webplattform/mobile/geo/searchAddresss");

        String queryString;

        AutocompleteTask(AddGeoPointFavoriteActivity activity) {
            this.weakReference = new WeakReference<AddGeoPointFavoriteActivity>(activity);
        }

        @Override
        protected List<QLocation> doInBackground(String... params) {
            // Stored so that onPostExecute can give the adapter the query these results belong to.
            queryString = params[0];

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("needle", queryString);
            // A null response yields null, which onPostExecute ignores, so the previous
            // suggestions stay on screen.
            String response = httpHelper.doGet(parameters);

            if (response != null) {
                return JsonHelper.readLocations(response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<QLocation> locations) {
            AddGeoPointFavoriteActivity activity = weakReference.get();
            // The results are dropped if the activity is gone or a newer search or clear() has
            // replaced this task.
            if (activity == null || activity.currentTask != this) {
                return;
            }

            if (locations == null) {
                return;
            }

            activity.locationList.clear();
            activity.locationList.addAll(locations);

            activity.suggestionAdapter.setQueryString(queryString);
            activity.suggestionAdapter.notifyDataSetChanged();

            // The save button is hidden while suggestions are listed. It reappears through clear()
            // when one is tapped or the field is shortened.
            activity.saveButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
