/*
 * Lets the user pick or change the take-me-home address: typing three or more characters into the
 * search field starts a background address lookup whose results fill the suggestion list, and
 * tapping an Address result turns it into a HomeAddress. The shouldSearch flag lets the code put
 * text into the field without that edit starting a new lookup. Only one lookup counts at a time,
 * because each new one cancels the previous one and results are applied only by the task still
 * stored in autocompleteTask. Saving replaces any home address passed in through the "address"
 * extra, refreshes the favorites widget and returns to the favorites list.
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
import ch.glue.fagime.model.HomeAddress;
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

public class AddTakeMeHomeFavoriteActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private SuggestionAdapter mAdapter;
    private EditText stationSearchET;
    /**
     * Handed to mAdapter at creation and afterwards only cleared and refilled in place, each time
     * followed by notifyDataSetChanged.
     */
    private List<QLocation> locationList = new ArrayList<QLocation>();
    private Button saveButton;
    private HomeAddress selectedLocation;
    /**
     * Copy of the home address the screen was opened with, or null for a new one; onSaveClick
     * removes this entry before saving the replacement.
     */
    private HomeAddress oldHomeAddress;
    private ListView listView;
    private ImageButton clearIcon;
    /**
     * When false, the next afterTextChanged call skips the lookup and sets this back to true, so
     * one programmatic setText does not start a search.
     */
    private boolean shouldSearch = true;
    /**
     * The most recently started lookup, or null; onPostExecute compares itself against it to drop
     * results of superseded tasks.
     */
    private AutocompleteTask autocompleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fav_add_takemehome);

        saveButton = findViewById(R.id.add_favorite);

        stationSearchET = findViewById(R.id.eNachText);
        stationSearchET.addTextChangedListener(this);

        clearIcon = findViewById(R.id.clear_button);
        clearIcon.setOnClickListener(onClearClick);

        mAdapter = new SuggestionAdapter(this, R.layout.suggestion_list_location, locationList);
        listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        // get the location from extras, if any
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedLocation = (HomeAddress) extras.getSerializable("address");
            if (selectedLocation != null) {
                // A clone keeps the original entry to remove on save, since selectedLocation is
                // replaced when the user picks another suggestion.
                oldHomeAddress = selectedLocation.clone();
                // Suppresses the lookup that the following setText would otherwise trigger.
                shouldSearch = false;
                stationSearchET.setText(selectedLocation.getName());
                clearIcon.setVisibility(View.VISIBLE);
                // Empties any suggestions and makes sure the save button is visible.
                clear();
            }
        }

        findViewById(R.id.tab_more).setSelected(true);
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Interface callback for onScroll changed
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Hides the keyboard on every scroll state change of the suggestion list.
            Helper.closeKeyboard(stationSearchET);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // no need to do anything here
        }

    };

    /**
     * Listener for Clear Icon
     */
    private View.OnClickListener onClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clear();
            // Because shouldSearch is normally true here, this setText reaches afterTextChanged
            // with zero characters, which takes the clear branch again.
            stationSearchET.setText("");
            clearIcon.setVisibility(View.GONE);
        }
    };

    /**
     * Helper method to clear out the list of matching locations
     * and show the save button again.
     */
    public void clear() {
        // Returns early if called before onCreate has created the adapter.
        if (mAdapter == null) {
            return;
        }
        // Cancelling the pending lookup and nulling the field means its late response fails the
        // identity check in onPostExecute and cannot refill the list just cleared.
        if (autocompleteTask != null) {
            autocompleteTask.cancel(false);
            autocompleteTask = null;
        }
        locationList.clear();
        saveButton.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        QLocation location = (QLocation) adapterView.getItemAtPosition(position);

        // Only Address suggestions are accepted; a tap on any other QLocation is ignored. The
        // fields are copied into a fresh HomeAddress rather than reusing the Address object.
        if (location instanceof Address) {
            Address selectedAddress = (Address) location;

            selectedLocation = new HomeAddress();
            selectedLocation.setDescription(selectedAddress.getDescription());
            selectedLocation.setKey(selectedAddress.getKey());
            selectedLocation.setName(selectedAddress.getName());
            selectedLocation.setLatLng(selectedAddress.getLatLng());

            // The chosen name is written into the field without searching; clear then drops the
            // suggestions and shows the save button.
            shouldSearch = false;
            stationSearchET.setText(selectedLocation.getName());
            clear();
        }
    }

    public void onSaveClick(View v) {
        // Does nothing until a location has been loaded from the extras or picked from the
        // suggestions.
        if (selectedLocation != null) {
            // Stays -1 when no home address was passed in; otherwise it is the value returned by
            // removing the old entry, and it is passed to saveFavorite as the position.
            int index = -1;
            if (oldHomeAddress != null) {
                index = FavoriteHelper.removeSavedFavorite(this, oldHomeAddress);
            }
            FavoriteHelper.saveFavorite(this, selectedLocation, index);
            AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);
            Intent backToMain = new Intent(this, FavoritesActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing FavoritesActivity in the back stack to
            // the front and closes the screens above it, including this one; its onResume then
            // reloads the saved list.
            backToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(backToMain);
        }
    }

    /**
     * Interface callback method for TextWatcher that is called after
     * the text changes. Leverage this to trigger the
     * AutocompleteTask AsyncTask. AsyncTask is triggered
     * based on text length (> 2)
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (shouldSearch) {
            if (mAdapter == null) {
                return;
            }

            // Example: typing "Ber" (3 characters) starts a lookup, while deleting back to "Be"
            // runs clear instead.
            String queryString = s.toString();

            // start searching only if we have more than 2 characters
            if (queryString.length() > 2) {
                clearIcon.setVisibility((queryString.length() == 0) ? View.GONE : View.VISIBLE);
                // Scrolls the suggestions back to the top for the new query.
                listView.smoothScrollToPosition(0);

                // run AsyncTask
                if (autocompleteTask != null) {
                    // cancel(false) lets a running request finish, but a cancelled AsyncTask gets
                    // onCancelled instead of onPostExecute, so its results are not shown.
                    autocompleteTask.cancel(false);
                }
                AutocompleteTask task = new AutocompleteTask(this);
                autocompleteTask = task;
                task.execute(queryString);
            } else {
                // if we have 2 characters or fewer, clear out the
                // suggestions from the listview
                clear();
            }
        } else {
            // Consumes the one-time skip set before a programmatic setText.
            shouldSearch = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no need to do anything here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no need to do anything here
    }

    /**
     * Runs the address search off the UI thread and holds the activity only weakly, so a pending
     * request does not keep a closed screen in memory.
     */
    private static class AutocompleteTask extends AsyncTask<String, Void, List<QLocation>> {

        final WeakReference<AddTakeMeHomeFavoriteActivity> weakReference;

        /**
         * Kept from doInBackground so onPostExecute can pass the query to the adapter.
         */
        String queryString;

        final HttpHelper httpHelper = new HttpHelper(
                "https://api.transit.example/webplattform/mobile/geo/searchAddresss");

        AutocompleteTask(AddTakeMeHomeFavoriteActivity activity) {
            this.weakReference = new WeakReference<AddTakeMeHomeFavoriteActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Everything is done in the background. No need to do anything here!
        }

        @Override
        protected List<QLocation> doInBackground(String... params) {
            // save the query string
            queryString = params[0];

            Map<String, String> param = new HashMap<String, String>();

            param.put("needle", this.queryString);

            String jsonText = httpHelper.doGet(param);

            // When doGet returns null the task returns null, and onPostExecute leaves the current
            // suggestions unchanged.
            if (jsonText != null) {
                return JsonHelper.readLocations(jsonText);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<QLocation> result) {
            // Get a reference to the activity if it is still there
            AddTakeMeHomeFavoriteActivity activity = this.weakReference.get();

            // if activity is not null and result is not null (server is not dead)
            if (activity != null && result != null && activity.autocompleteTask == this) {
                activity.locationList.clear();
                activity.locationList.addAll(result);
                activity.mAdapter.setQueryString(queryString);
                activity.mAdapter.notifyDataSetChanged();
                // The save button stays hidden while suggestions are shown; clear makes it visible
                // again.
                activity.saveButton.setVisibility(View.GONE);
            }
        }

    }
}
