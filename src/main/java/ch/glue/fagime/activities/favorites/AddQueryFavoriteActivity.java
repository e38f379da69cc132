/*
 * Lets the user pick a "from" and a "to" location and save the pair as a Query favorite, either as
 * a new entry or in place of the query passed in the intent. Each user edit in either field clears
 * that field's chosen location and, for two or more characters, starts an AutocompleteTask. The
 * task's results, followed by the saved location favorites, fill the shared locationList behind
 * the suggestion list. focusedEditText decides which field a list tap, a text change or the
 * save-time autofill applies to. The shared `block` flag makes afterTextChanged skip the change
 * caused by the code's own setText, so that change neither searches nor drops the location just
 * chosen. On save, edit mode removes the old favorite and reuses its id, then the favorites widget
 * is refreshed and FavoritesActivity is brought to the front.
 */
package ch.glue.fagime.activities.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.SuggestionAdapter;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AddQueryFavoriteActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    private static final String TAG = AddQueryFavoriteActivity.class.getSimpleName();
    private SuggestionAdapter suggestionAdapter;
    private ProgressBar progressBar;
    /**
     * Backs the suggestion adapter; it is filled either by onPostExecute (search results, then
     * favorites) or by clearSuggestions (favorites only), and index 0 is taken as the top
     * suggestion on focus loss and on save.
     */
    private List<QLocation> locationList = new ArrayList<QLocation>();
    private EditText fromSearchEditText;
    private EditText toSearchEditText;
    private QLocation fromLoc;
    private QLocation toLoc;
    /**
     * Named with the current-location string in onCreate; its coordinates are refreshed from the
     * last known position each time a locate button is pressed.
     */
    protected GeoPoint currentLocation;
    private ListView listView;
    private Button saveButton;
    private Query oldQuery;
    private ImageButton clearIconFrom;
    private ImageButton clearIconTo;
    /**
     * Set when a field gains focus and never reset, so it stays null until the user first focuses
     * a field.
     */
    private EditText focusedEditText;
    /**
     * Loaded once in onCreate; favorites saved later do not appear in the suggestions until the
     * activity is recreated.
     */
    private List<QLocation> favoritesList;
    protected static final String SWAP_TAG = "swap";
    protected static final String CLEAR_TAG = "clear";
    protected static final String LOCATE_TAG = "locate";
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Helper.closeKeyboard(getCurrentFocus());
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * Set just before the code calls setText; the next afterTextChanged resets it to false instead
     * of searching, so each true must be followed by exactly one text change or the user's next
     * real edit is skipped.
     */
    private boolean block = false;
    private boolean isEdit = false;
    /**
     * Only the most recently started task may publish results; clearSuggestions sets this to null
     * so a pending task's results are ignored.
     */
    private AutocompleteTask autocompleteTask;
    private View.OnClickListener fromFieldClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // setAction keeps the tag at LOCATE_TAG while the field is empty and CLEAR_TAG
            // otherwise; a button tagged SWAP_TAG does nothing here.
            if(v.getTag() != SWAP_TAG) {
                if(v.getTag() == LOCATE_TAG) {
                    // A non-null key after setLatLng is taken to mean a position is available;
                    // otherwise only a toast is shown and the field is left unchanged.
                    currentLocation.setLatLng(Helper.getLastKnownLocation(AddQueryFavoriteActivity.this));
                    if(currentLocation.getKey() != null) {
                        // Keeps the setText below from starting a search and from resetting
                        // fromLoc back to null.
                        block = true;
                        fromSearchEditText.setText(currentLocation.getName());
                        fromLoc = currentLocation;
                        /* close keyboard */
                        if(focusedEditText != null) {
                            Helper.closeKeyboard(focusedEditText);
                        }
                        
                    } else {
                        Toast.makeText(
                                AddQueryFavoriteActivity.this,
                                R.string.my_location_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    clearFromField();
                }
            }
            
        }
    };
    private View.OnClickListener toFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != SWAP_TAG) {
                if(v.getTag() == LOCATE_TAG) {
                    currentLocation.setLatLng(Helper.getLastKnownLocation(AddQueryFavoriteActivity.this));
                    if(currentLocation.getKey() != null) {
                        block = true;
                        toSearchEditText.setText(currentLocation.getName());
                        toLoc = currentLocation;
                        Helper.closeKeyboard(focusedEditText);
                        
                    } else {
                        Toast.makeText(
                                AddQueryFavoriteActivity.this,
                                R.string.my_location_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    clearToField();
                }
            }
            
        }
    };
    
    /**
     * When the field loses focus, the top suggestion is chosen as fromLoc unless its name matches
     * toLoc's name. For example, leaving "Ber" with "Bern" as the top entry sets fromLoc to Bern
     * and the text to "Bern".
     */
    private View.OnFocusChangeListener fromFieldFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                focusedEditText = fromSearchEditText;
            } else {
                if(!locationList.isEmpty()) {
                    QLocation topResult = locationList.get(0);
                    if(topResult != null && topResult.getName() != null) {
                        
                        if(!topResult.getName().equals("")) {
                            if(toLoc == null || !toLoc.getName().equals(topResult.getName())) {
                                
                                fromLoc = topResult;
                                block = true;
                                fromSearchEditText.setText(topResult.getName());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Mirror of the "from" listener: on focus loss the top suggestion becomes toLoc unless fromLoc
     * already has the same name.
     */
    private View.OnFocusChangeListener toFieldFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                focusedEditText = toSearchEditText;
            } else {
                if(!locationList.isEmpty()) {
                    QLocation topResult = locationList.get(0);
                    if(topResult != null && topResult.getName() != null) {
                        if(!topResult.getName().equals("")) {
                            if(fromLoc == null || !fromLoc.getName().equals(topResult.getName())) {
                                
                                toLoc = topResult;
                                block = true;
                                toSearchEditText.setText(topResult.getName());
                                
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_add_query);

        saveButton = (Button) findViewById(R.id.add_favorite);
        /*
         * set textWatcher on query edit field
         */

        fromSearchEditText = (EditText) findViewById(R.id.eFromText);
        fromSearchEditText.addTextChangedListener(this);
        fromSearchEditText.setOnFocusChangeListener(fromFieldFocusChangeListener);

        toSearchEditText = (EditText) findViewById(R.id.eNachText);
        toSearchEditText.addTextChangedListener(this);
        toSearchEditText.setOnFocusChangeListener(toFieldFocusChangeListener);
        
        // clear from and to field
        clearIconFrom = (ImageButton) findViewById(R.id.clear_button_from);
        clearIconFrom.setOnClickListener(fromFieldClickListener);
        // Both fields start empty, so both buttons start in locate mode.
        clearIconFrom.setTag(LOCATE_TAG);
        
        clearIconTo = (ImageButton) findViewById(R.id.clear_button_to);
        clearIconTo.setOnClickListener(toFieldClickListener);
        clearIconTo.setTag(LOCATE_TAG);
        
        currentLocation = new GeoPoint();
        currentLocation.setName(getString(R.string.routing_current_loc));
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The adapter reads locationList directly, so each later change to the list only needs
        // notifyDataSetChanged.
        suggestionAdapter = new SuggestionAdapter(this, R.layout.suggestion_list_location, locationList);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(suggestionAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        
        favoritesList = FavoriteHelper.getAllLocationBasedFavorites(this);
    }

    /**
     * Runs on every resume, so each return to the activity refills both fields from the intent's
     * "query" extra and overwrites any unsaved edits.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        Query query = (Query) intent.getSerializableExtra("query");
        
        if(query != null) {
            oldQuery = query;
            // Set again before the second setText, because the first text change has already reset
            // it.
            block = true;
            
            fromSearchEditText.setText(query.getFrom().getName());
            fromLoc = query.getFrom();
            block = true;
            toSearchEditText.setText(query.getTo().getName());
            toLoc = query.getTo();
            isEdit = true;
            
            //disable save button
            String fromKey = fromLoc != null ? fromLoc.getKey() : null;
            String toKey = toLoc != null ? toLoc.getKey() : null;
            if(fromKey != null && toKey != null ) {
                if(fromKey.equals(toKey)) {
                    saveButton.setClickable(false);
                }
            } else {
                saveButton.setClickable(false);
            }
        }
    }

    /**
     * Switches the field's button between locate mode (empty text) and clear mode (any text); the
     * tag set here decides the action the click listeners take.
     */
    protected void setAction(EditText editText, ImageButton iconButton) {
        int icon;
        if (editText.length() == 0) {
            iconButton.setTag(LOCATE_TAG);
            iconButton.setVisibility(View.VISIBLE);
            icon = R.drawable.ic_locate_s;
        } else {
            iconButton.setTag(CLEAR_TAG);
            iconButton.setVisibility(View.VISIBLE);
            icon = R.drawable.ic_close2_s;
        }
        iconButton.setImageResource(icon);
        
    }

    public void onSaveClick(View v) {
        boolean shouldUpdateWidget = false;
        
        // Before saving, a focused field that has no chosen location takes the top suggestion if
        // it has a non-empty name; any focused field other than "from" is treated as "to".
        if(focusedEditText != null && !locationList.isEmpty()) {
            if(focusedEditText == fromSearchEditText) {
                if(fromLoc == null && locationList.get(0).getName() != null && !locationList.get(0).getName().equals("")) {
                        
                    fromLoc = locationList.get(0);
                    block = true;
                    fromSearchEditText.setText(fromLoc.getName());
                }
            } else {
                if(toLoc == null && locationList.get(0).getName() != null && !locationList.get(0).getName().equals("")) {
                    toLoc = locationList.get(0);
                    block = true;
                    toSearchEditText.setText(toLoc.getName());
                }
            }
        }
        
        try {
            
            // oldId stays -1 for a new favourite. In edit mode the old entry is removed just before
            // saving and its id is handed to saveFavorite.
            int oldId = -1;
            
            // Ends with a dialog and no save when both ends are equal according to
            // QLocation.equals; the return still passes through finally, where shouldUpdateWidget
            // is still false.
            if(toLoc != null && toLoc.equals(fromLoc)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
                alertDialog.setMessage(getString(R.string.departure_and_destination_identical));
                alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                
                return;
            }
            // If either end is still unchosen, nothing is saved and no message is shown.
            if(toLoc != null && fromLoc != null) {
                if (isEdit) {
                    oldId = FavoriteHelper.removeSavedFavorite(this, oldQuery);
                    // Set right after removal, so the widget refresh in finally also runs if
                    // saving fails.
                    shouldUpdateWidget = true;
                }
                
                Query query = new Query();
                query.setFrom(fromLoc);
                query.setTo(toLoc);
                
                // oldId is -1 for a new favorite, or the id returned by removeSavedFavorite in
                // edit mode.
                FavoriteHelper.saveFavorite(this, query, oldId);
                // the widgets are updated afterwards
                shouldUpdateWidget = true;
                
                Intent i = new Intent(AddQueryFavoriteActivity.this, FavoritesActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a FavoritesActivity already in the task and
                // finishes the activities above it, this one included.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
            
        } finally {
            // Runs on every exit from the try block, including an exception thrown by saveFavorite
            // after the old entry was removed.
            if (shouldUpdateWidget) {
                AppWidgetHelper.broadcastAppWidgetUpdateIntent(this, FavoritesWidget.class);
            }
        }
    }
    
    /**
     * No block is set here, so the setText("") goes through afterTextChanged; the empty query
     * there falls under the two-character limit and resets the list to favorites only.
     */
    private void clearFromField() {
        fromSearchEditText.setText("");
        clearIconFrom.setImageResource(R.drawable.ic_locate_s);
        fromLoc = null;
    }
    private void clearToField() {
        toSearchEditText.setText("");
        clearIconTo.setImageResource(R.drawable.ic_locate_s);
        toLoc = null;
    }
    
    /**
     * Resets the list to favorites only. Header position 0 puts the favorites header first, and -1
     * means there is no header because there are no favorites.
     */
    public void clearSuggestions() {
        if (suggestionAdapter == null) {
            return;
        }
        autocompleteTask = null;
        locationList.clear();
        if (!favoritesList.isEmpty()) {
            locationList.addAll(favoritesList);
            suggestionAdapter.setFavoritesHeaderPosition(0);
        } else {
            suggestionAdapter.setFavoritesHeaderPosition(-1);
        }
        suggestionAdapter.notifyDataSetChanged();
    }


    public void onBack(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /*
         * Block the next text change, otherwise setText() would trigger a new search.
         */
        block = true;
        // The entry can be a search result or a favorite; either is stored as the chosen location
        // for the focused field.
        QLocation location = (QLocation) parent.getItemAtPosition(position);

        if (location != null) {
            focusedEditText.setText(location.getName());
            
            if(focusedEditText == fromSearchEditText) {
                fromLoc = location;
            } else if(focusedEditText == toSearchEditText) {
                toLoc = location;
            }
            clearSuggestions();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs before the block check, so even text set by the code makes the save button
        // clickable again.
        saveButton.setClickable(true);
        if(!block) {
            if (suggestionAdapter == null) {
                return;
            }
            
            String query = s.toString();
            
            // Any edit of the "to" text drops toLoc, and any edit of the "from" text drops fromLoc,
            // so edited text must be chosen again.
            if(focusedEditText != null && focusedEditText ==  toSearchEditText) {
                if(query.length() == 0) {
                    toLoc = null;
                } else {
                    clearIconTo.setVisibility(View.VISIBLE);
                    toLoc = null;
                }
            } else {
                if(query.length() != 0) {
                    clearIconFrom.setVisibility(View.VISIBLE);
                    Logger.d(TAG, "fromLoc is null");
                    fromLoc = null;
                } else if(fromSearchEditText.length() == 0) {
                    fromLoc = null;
                }
            }
            
            /**
             * Change the icon in clear-Button 
             */
            if(focusedEditText == fromSearchEditText) {
                setAction(fromSearchEditText, clearIconFrom);
            } else {
                setAction(toSearchEditText, clearIconTo);
            }
            
            
            // Queries of zero or one character do not search. For example, "B" shows only the
            // favorites, while "Be" starts a task.
            if (query.length() <= 1) {
                clearSuggestions();
                return;
            }

            listView.smoothScrollToPosition(0);
            // Replacing the reference makes results from any older task still in flight get
            // ignored in onPostExecute.
            autocompleteTask = new AutocompleteTask(this);
            autocompleteTask.execute(query);
        } else {
            block = false;
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Runs one GET per query on a background thread and holds the activity only through a
     * WeakReference, so a pending request does not keep a finished activity in memory.
     */
    private static class AutocompleteTask extends AsyncTask<String, Void, List<QLocation>> {

        final HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/search");
        final WeakReference<AddQueryFavoriteActivity> weakReference;

        String query;

        AutocompleteTask(AddQueryFavoriteActivity activity) {
            this.weakReference = new WeakReference<AddQueryFavoriteActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (weakReference.get() == null) {
                return;
            }
            weakReference.get().progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<QLocation> doInBackground(String... params) {
            query = params[0];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("needle", query);
            // A new random session id is sent with every request.
            parameters.put("googleSessionId", UUID.randomUUID().toString());

            String result = httpHelper.doGet(parameters);

            if (result != null) {
                return JsonHelper.readLocations(result);
            }

            // A null response leaves the suggestion list as it was; onPostExecute still hides the
            // progress bar.
            return null;
        }

        @Override
        protected void onPostExecute(List<QLocation> result) {
            final AddQueryFavoriteActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            // The progress bar is hidden even when the results are stale or failed, before they
            // are discarded.
            if (result == null || activity.autocompleteTask != this) {
                return;
            }
            activity.locationList.clear();
            activity.locationList.addAll(result);
            if (!activity.favoritesList.isEmpty()) {
                activity.locationList.addAll(activity.favoritesList);
                // The favorites header goes right after the search results. For example, 3 results
                // and 2 favorites put the header at index 3.
                activity.suggestionAdapter.setFavoritesHeaderPosition(result.size());
            } else {
                activity.suggestionAdapter.setFavoritesHeaderPosition(-1);
            }
            activity.suggestionAdapter.setQueryString(query);
            activity.suggestionAdapter.notifyDataSetChanged();
        }
    }
}
