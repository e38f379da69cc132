/*
 * Lets the user pick a single Station and save it as a favorite, replacing the station passed in
 * the intent when there is one. User edits run an AutocompleteTask against a station search, and
 * its results fill locationList behind the suggestion list. A station becomes selectedStation by a
 * list tap, by the Enter key or by leaving the field; in the last two cases the top result is
 * used. Before each of these sets the text, shouldSearch is cleared so the next afterTextChanged
 * keeps the selection instead of searching. Saving needs a selected station, then refreshes the
 * favorites widget and returns to FavoritesActivity.
 */
package ch.glue.fagime.activities.favorites;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.SuggestionAdapter;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddStationFavoriteActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    private SuggestionAdapter mAdapter;
    /**
     * Backs the suggestion adapter; index 0 is treated as the top result by the Enter and
     * focus-loss handlers.
     */
    private List<QLocation> locationList = new ArrayList<QLocation>();
    private EditText stationSearchET;
    /**
     * Reset to null by every user edit; onSaveClick does nothing while it is null.
     */
    private Station selectedStation;
    /**
     * Non-null only when the intent supplied a station; it then identifies the favorite to remove
     * and replace on save.
     */
    private Station oldStation;
    private ImageButton clearIcon;
    private ListView listView;
    private Button addFavoriteButton;
    /**
     * Cleared just before setText so the resulting afterTextChanged keeps selectedStation; that
     * call sets it back to true.
     */
    private boolean shouldSearch = true;
    
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A hardware Enter press picks the top result. The listener returns true for every
            // action, so no editor action passes on to the default handling.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
               // check if the top of the result list has a valid name
                if(!locationList.isEmpty()) {
                    QLocation topResult = locationList.get(0);
                    String topResultName = topResult != null ? topResult.getName() : null;
                    if(topResultName != null && !topResultName.isEmpty()) {
                        shouldSearch = false;
                        // The cast assumes every entry from the station search is a Station.
                        selectedStation = (Station) topResult; 
                        stationSearchET.setText(topResult.getName());
                        clearIcon.setVisibility(View.VISIBLE);
                        // Hides the suggestions and shows the add button again.
                        clear();
                    }
                }
            }
            return true;
        }
    };
    
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Helper.closeKeyboard(stationSearchET);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    
    /**
     * Leaving the field with results showing selects the top result, as the Enter key does, but
     * keeps the list on screen.
     */
    private View.OnFocusChangeListener focusGoneListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                if(!locationList.isEmpty()) {
                    QLocation topResult = locationList.get(0);
                    String topResultName = topResult != null ? topResult.getName() : null;
                    if(topResultName != null && !topResultName.isEmpty()) {
                        selectedStation = (Station) topResult;
                        shouldSearch  = false;
                        stationSearchET.setText(topResult.getName());
                    }
                }
            }
        }
    };
    
    private View.OnClickListener onClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Because shouldSearch is true here, the following setText("") also clears
            // selectedStation in afterTextChanged and calls clear a second time.
            clear();
            // => triggers AfterTextChanged listener
            stationSearchET.setText("");
            clearIcon.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_add_station);
        
        this.stationSearchET = (EditText) findViewById(R.id.eNachText);
        this.stationSearchET.addTextChangedListener(this);
        this.stationSearchET.setOnFocusChangeListener(focusGoneListener);
        this.stationSearchET.setOnEditorActionListener(editorActionListener);

        this.addFavoriteButton = (Button) findViewById(R.id.add_favorite);
        this.clearIcon = (ImageButton) findViewById(R.id.clear_button);
        this.clearIcon.setOnClickListener(onClearClick);

        mAdapter = new SuggestionAdapter(this, R.layout.suggestion_list_location, locationList);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);
        
        // Edit mode: a "station" extra prefills the field and marks the favorite to replace.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            selectedStation = (Station) bundle.getSerializable("station");
            if(selectedStation != null) {
                // oldStation keeps the station as it was passed in, while selectedStation may
                // later be replaced by a new pick.
                oldStation = selectedStation.cloneStation();
                shouldSearch = false;
                stationSearchET.setText(selectedStation.getName());
                clearIcon.setVisibility(View.VISIBLE);
                clear();
            }
        }
        findViewById(R.id.tab_more).setSelected(true);
    }
    
    public void onBack(View v) {
        finish();
    }
    
    /**
     * Hides the suggestions and brings back the add button, which onPostExecute hides while
     * results are listed.
     */
    public void clear() {
        if(mAdapter == null) {
            return;
        }
        locationList.clear();
        addFavoriteButton.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QLocation location = (QLocation) parent.getItemAtPosition(position);
        // Entries that are not Stations are ignored and leave the current selection unchanged.
        if(location instanceof Station) {
            selectedStation = (Station) location;
            shouldSearch  = false;
            stationSearchET.setText(location.getName());
            clear();
        }
    }
    
    public void onSaveClick(View v) {
        if(selectedStation != null) {
            int oldId = -1;
            if(oldStation != null) {
                // In edit mode the old favorite is removed first, and its id is passed on so the
                // new station takes its place.
                oldId = FavoriteHelper.removeSavedFavorite(this, oldStation);
            }
            FavoriteHelper.saveFavorite(this, selectedStation, oldId);
            AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);
            Intent i = new Intent(AddStationFavoriteActivity.this, FavoritesActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(shouldSearch) {
            selectedStation = null;
            if(mAdapter == null) {
                return;
            }
            String query = s.toString();
            
            // One character or fewer only clears the list. For example, "Z" clears it and "Zu"
            // starts a search.
            if (query.length() <= 1) {
                clear();
                return;
            }
            // The query has at least two characters here, so this always makes the icon visible.
            clearIcon.setVisibility(query.length() == 0 ? View.GONE : View.VISIBLE);
            listView.smoothScrollToPosition(0);
            // No reference to the task is kept; stale results are filtered in onPostExecute by
            // comparing against the current text.
            new AutocompleteTask(this).execute(query);

        } else {
            shouldSearch = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    private static class AutocompleteTask extends AsyncTask<String, Void, List<QLocation>> {

        final HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/searchStation");
        final WeakReference<AddStationFavoriteActivity> weakReference;
        
        String query;
        
        AutocompleteTask(AddStationFavoriteActivity activity) {
            this.weakReference = new WeakReference<AddStationFavoriteActivity>(activity);
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected List<QLocation> doInBackground(String... params) {
            query = params[0];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("needle", query);
            
            String result = httpHelper.doGet(parameters);
            
            if(result != null) {
                return JsonHelper.readLocations(result);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(List<QLocation> result) {
            final AddStationFavoriteActivity activity = weakReference.get();
            if(activity == null || result == null) {
                return;
            }
            // Results are dropped if a station was picked meanwhile or if the text changed since
            // the request. For example, an answer for "Ber" that arrives after the text became
            // "Bern" is ignored.
            if(activity.selectedStation != null || !query.equals(activity.stationSearchET.getText().toString())) {
                return;
            }
            activity.locationList.clear();
            activity.locationList.addAll(result);
            // The add button is hidden while suggestions are listed, until clear shows it again.
            activity.addFavoriteButton.setVisibility(View.GONE);
            activity.mAdapter.setQueryString(query);
            activity.mAdapter.notifyDataSetChanged();
        }

    }
    
}
