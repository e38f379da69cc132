/*
 * Drives a routing settings panel: a mode toggle between the ab and an buttons, a date and time
 * picker, a search button and a list of location suggestions. Text typed elsewhere arrives through
 * afterTextChanged, which starts an AutoCompleteTask. Its callback, onAutoCompleteDone, rebuilds
 * the shared suggestionList as recent locations, then backend results, then favorites, and the
 * adapter redraws that list. A picked suggestion goes to Callbacks, either directly or after a
 * POI-detail lookup. The Query taken from the arguments is shared state: the toggle and the picker
 * write into it, and the search listener checks it before calling onSearch.
 */
package ch.glue.fagime.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.SuggestionAdapter;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.task.AutoCompleteTask;
import ch.glue.fagime.task.GooglePoiTask;
import ch.glue.fagime.util.AnimationHelper;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.RecentQueryLocationHelper;
import ch.glue.fagime.widget.DateTimePickerFragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutingSettingsFragment extends Fragment implements DateTimePickerFragment.OnDateTimeChangedListener,
        AdapterView.OnItemClickListener, AutoCompleteTask.Callback, GooglePoiTask.Callback {

    protected static final String TAG = RoutingSettingsFragment.class.getSimpleName();
    /**
     * Upper bound on recently used locations shown when the query string is empty; longer lists
     * are cut from the end in onAutoCompleteDone.
     */
    private static final int MAX_RECENTLY_USED_SUGGESTIONS = 5;
    protected Query query;
    protected Button abButton;
    protected Button anButton;
    protected Button searchButton;
    protected View settingsBarContainer;
    protected TextView timeTextView;
    protected TextView dateTextView;
    protected ProgressBar progressBar;
    protected QLocation fromLocToSearchTickets;
    protected ListView suggestionListView;
    /**
     * The adapter is built on this same list instance, so the code mutates it in place and then
     * calls notifyDataSetChanged rather than handing the adapter a new list.
     */
    protected List<QLocation> suggestionList = new ArrayList<>();
    /**
     * Set to true when a suggestion is chosen and set back to false at the end of
     * onAutoCompleteDone; this class itself does not read it.
     */
    protected boolean block;
    protected String currentLocationString;
    protected Callbacks callbacks;
    protected SuggestionAdapter suggestionAdapter;
    protected List<QLocation> favoriteList;
    protected DateTimePickerFragment dateTimePickerFragment;
    /**
     * Checked by the dt_picker click handler, so the picker dialog cannot open while the settings
     * bar is disabled.
     */
    protected boolean timePickerEnabled = true;
    /**
     * Epoch millis of the last onDateTimeChanged call, starting at 0. onCreateView compares it
     * with the clock to decide whether the stored query time is still fresh.
     */
    protected long lastTimeUpdate;

    /**
     * Stores the query under the "query" key, which is the key onCreate reads it back from.
     * Creating the fragment without this factory leaves the arguments empty.
     */
    public static RoutingSettingsFragment newInstance(Query query) {
        RoutingSettingsFragment fragment = new RoutingSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Favorites are loaded once here and reused by every later list rebuild, so favorites
        // changed while the fragment is alive are not picked up.
        this.favoriteList = FavoriteHelper.getAllLocationBasedFavorites(getActivity());
        // Kept so afterTextChanged can recognise the current-location label and skip the
        // autocomplete request for it.
        this.currentLocationString = getString(R.string.routing_current_loc);
        // Needs arguments that contain a query. Later code calls query methods without a null
        // check, for example getMode in onCreateView.
        this.query = getArguments().getParcelable("query");
        fromLocToSearchTickets = getArguments().getParcelable("fromloc");
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.routing_settings, container, false);

        abButton = (Button) view.findViewById(R.id.bAb);
        anButton = (Button) view.findViewById(R.id.bAn);
        searchButton = (Button) view.findViewById(R.id.search);

        settingsBarContainer = view.findViewById(R.id.settings_bar_container);

        timeTextView = (TextView) view.findViewById(R.id.time);
        dateTextView = (TextView) view.findViewById(R.id.date);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Any mode other than MODE_AB selects the an button.
        if (query.getMode() == Query.MODE_AB) {
            abButton.setSelected(true);
        } else {
            anButton.setSelected(true);
        }

        abButton.setOnClickListener(anAbClickListener);
        anButton.setOnClickListener(anAbClickListener);

        // The list field outlives the view, so leftovers from an earlier view are removed before
        // the favorites are added again.
        suggestionList.clear();
        suggestionAdapter = new SuggestionAdapter(getActivity(), R.layout.suggestion_list_location, suggestionList);
        Logger.d(TAG, "Suggestion list adapter created");

        Logger.d(TAG, "Number of favorites: " + favoriteList.size());
        if (!favoriteList.isEmpty()) {
            suggestionList.addAll(favoriteList);
            // A header position of 0 puts the favorites header above the first row. -1 is the
            // value used when there are no favorites.
            suggestionAdapter.setFavoritesHeaderPosition(0);
        } else {
            suggestionAdapter.setFavoritesHeaderPosition(-1);
        }
        suggestionAdapter.notifyDataSetChanged();

        View ticketContainer = view.findViewById(R.id.ticket_container);
        if (ticketContainer != null) {
            ticketContainer.setVisibility(View.GONE);
        }

        suggestionListView = (ListView) view.findViewById(R.id.listView);
        suggestionListView.setAdapter(suggestionAdapter);
        suggestionListView.setOnItemClickListener(this);

        suggestionListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (callbacks != null) {
                    callbacks.onTouchSuggestionList();
                }
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // delivers item clicks after the callback has been told about the touch.
                return false;
            }
        });

        dateTimePickerFragment = new DateTimePickerFragment();
        dateTimePickerFragment.setDateTime(query.getDateTime());
        dateTimePickerFragment.setOnDateTimeChangedListener(this);

        // On first creation lastTimeUpdate is 0, so diff is huge and the time resets to now. If
        // the view is rebuilt 2 minutes after a pick, diff is about 120,000 ms, which is below the
        // 300,000 ms limit, and the query's time is kept.
        long diff = System.currentTimeMillis() - lastTimeUpdate;
        if (diff > 5 * 60 * 1000) {
            onDateTimeChanged(new Date());
        } else {
            onDateTimeChanged(query.getDateTime());
        }

        view.findViewById(R.id.dt_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePickerEnabled) {
                    dateTimePickerFragment.show(getFragmentManager(), "dt_picker");
                }
            }
        });

        // Called here after the mode, list and time are in place, so an override sees a fully
        // built view.
        setQueryState();

        searchButton.setOnClickListener(searchClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            callbacks.onRoutingSettingsFragmentResume();
        }
    }

    /**
     * Greys out and locks the mode buttons, search and picker. The null check on
     * settingsBarContainer makes this a no-op before onCreateView has run.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void disableSettingsContainerViews() {
        if (settingsBarContainer != null) {
            abButton.setEnabled(false);
            anButton.setEnabled(false);
            searchButton.setEnabled(false);

            timePickerEnabled = false;

            // View.setAlpha only exists from API 11, so older versions show the fade through an
            // animation from AnimationHelper instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Animation anim = AnimationHelper.createAlphaAnimation(1, 0.4f, 0.4f, false);
                settingsBarContainer.startAnimation(anim);
            } else {
                settingsBarContainer.setAlpha(0.4f);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("ObsoleteSdkInt")
    public void enableSettingsContainerViews() {
        if (settingsBarContainer != null) {
            abButton.setEnabled(true);
            anButton.setEnabled(true);
            searchButton.setEnabled(true);

            timePickerEnabled = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Animation anim = AnimationHelper.createAlphaAnimation(1, 1f, 1f, false);
                settingsBarContainer.startAnimation(anim);
            } else {
                settingsBarContainer.setAlpha(1f);
            }
        }
    }

    @Override
    public void onDateTimeChanged(Date date) {
        // Stamping the time here is what keeps a recently chosen time from being reset when the
        // view is rebuilt.
        lastTimeUpdate = System.currentTimeMillis();
        query.setDateTime(date);
        if (DateUtil.isToday(date)) {
            dateTextView.setText(getString(R.string.routing_today));
        } else {
            dateTextView.setText(DateUtil.format(date, "dd.MM.yy"));
        }
        timeTextView.setText(DateUtil.format(date, "HH:mm"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d(TAG, "onItemClick()");
        QLocation selectedItem = (QLocation) parent.getItemAtPosition(position);
        if (selectedItem != null) {
            Logger.d(TAG, "Clicked suggestion list item: " + selectedItem);
            // POI suggestions need a detail lookup first. The spinner stays visible until
            // onGooglePoiReceived hides it.
            boolean isGooglePoi = GooglePoiHelper.isGooglePoi(selectedItem);
            if (isGooglePoi) {
                Logger.d(TAG, "Clicked suggestion list item is a Google POI, retrieving details");
                progressBar.setVisibility(View.VISIBLE);
                new GooglePoiTask(this, selectedItem).execute();
            } else {
                block = true;
                if (callbacks != null) {
                    // clear() runs before onSuggestionClick, so the callback first receives
                    // onSuggestion(null) and a favorites-only list, and then the chosen item.
                    // Nothing is cleared or reported when no callbacks are set.
                    clear();
                    callbacks.onSuggestionClick(selectedItem);
                }
            }
        }
    }

    @Override
    public void onGooglePoiReceived(@NonNull QLocation requestLocation, @Nullable Poi responseLocation) {
        Logger.d(TAG, "onGooglePoiReceived()");
        progressBar.setVisibility(View.GONE);
        if (responseLocation == null) {
            Logger.d(TAG, "No Google POI details from backend received, aborting");
        } else {
            // Keep the name from the clicked suggestion, the POI's own name becomes the description
            responseLocation.setDescription(responseLocation.getName());
            // For example, a suggestion named A whose POI details are named B yields a location
            // named A with description B.
            responseLocation.setName(requestLocation.getName());

            block = true;
            if (callbacks != null) {
                clear();
                callbacks.onSuggestionClick(responseLocation);
            }
        }
    }

    /**
     * Resets the list to favorites only. It does nothing before onCreateView has created the
     * adapter. onSuggestion(null) and setQueryState only run when callbacks are set.
     */
    public void clear() {
        if (suggestionAdapter == null) {
            return;
        }
        suggestionList.clear();
        if (!favoriteList.isEmpty()) {
            suggestionList.addAll(favoriteList);
            suggestionAdapter.setFavoritesHeaderPosition(0);
        } else {
            suggestionAdapter.setFavoritesHeaderPosition(-1);
        }

        if (callbacks != null) {
            // Notify about cleared suggestion
            callbacks.onSuggestion(null);
            setQueryState();
        }

        suggestionAdapter.notifyDataSetChanged();
        if (callbacks != null) {
            callbacks.onSuggestionListUpdated();
        }
    }

    public void hideList() {
        if (suggestionListView != null) {
            suggestionListView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the list also resets its content through clear(), so earlier autocomplete results
     * disappear.
     */
    public void showList() {
        if (suggestionListView != null) {
            suggestionListView.setVisibility(View.VISIBLE);
            clear();
        }
    }

    /**
     * Returns null for an empty list, a null first entry, or a first entry with no key and an
     * empty name. Because && binds tighter than ||, a keyless entry with a non-empty name is still
     * returned.
     */
    public QLocation getFirstSuggestion() {
        if (suggestionList != null && !suggestionList.isEmpty()) {
            QLocation location = suggestionList.get(0);
            if (location == null || location.getKey() == null && "".equals(location.getName())) {
                return null;
            } else {
                return location;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns early until onCreateView has built the adapter. Text equal to the current-location
     * label sends no request and only refreshes the query state.
     */
    public void afterTextChanged(Editable s, boolean shouldBeginWithCurrentLocation) {
        Logger.d(TAG, "afterTextChanged()");
        if (suggestionAdapter == null) {
            Logger.d(TAG, "suggestionAdapter == null --> aborting");
            return;
        }
        String queryString = s.toString().trim();
        Logger.d(TAG, "queryString = " + queryString);
        suggestionListView.smoothScrollToPosition(0);
        if (queryString.equals(currentLocationString)) {
            setQueryState();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            LatLng lastKnownLocation = Helper.getLastKnownLocation(getActivity());

            // Coordinates go along only when the caller asks for them and a last known location
            // exists. Otherwise only the query string is sent.
            if (shouldBeginWithCurrentLocation && lastKnownLocation != null) {
                // String concatenation turns the double coordinates into decimal text for the
                // task's String arguments.
                String lat = lastKnownLocation.getLatitude() + "";
                String lon = lastKnownLocation.getLongitude() + "";
                new AutoCompleteTask("https://webplattform-prod.transit.example/webplattform/mobile/geo/search", this)
                        .execute(queryString, lat, lon);
            } else {
                new AutoCompleteTask("https://webplattform-prod.transit.example/webplattform/mobile/geo/search", this)
                        .execute(queryString);
            }
        }

    }

    @Override
    public void onAutoCompleteDone(@Nullable String queryString, @Nullable List<QLocation> autoCompleteResults) {
        progressBar.setVisibility(View.GONE);

        final List<QLocation> backendLocations;
        if (autoCompleteResults != null) {
            backendLocations = autoCompleteResults;
        } else {
            backendLocations = new ArrayList<>(0);
        }

        suggestionList.clear();

        final List<QLocation> recentQueryLocations;
        final FragmentActivity context = getActivity();
        if (context != null) {
            if (TextUtils.isEmpty(queryString)) {
                recentQueryLocations = RecentQueryLocationHelper.getAllRecentlyUsedQueryLocations(context);
                int maxItemCount = MAX_RECENTLY_USED_SUGGESTIONS;
                // Removes from the end, so with 8 recent locations the last 3 are dropped and the
                // first 5 remain.
                while (recentQueryLocations.size() > maxItemCount) {
                    recentQueryLocations.remove(recentQueryLocations.size() - 1);
                }
                Logger.d(TAG, "Adding " + recentQueryLocations.size() + " recently used location(s) to suggestion list:");
                for (QLocation recentQueryLocation : recentQueryLocations) {
                    Logger.d(TAG, "- " + recentQueryLocation.getClass().getSimpleName() +
                            " (key = " + recentQueryLocation.getName() + ")");
                }
            } else {
                // With a non-empty query, only recent locations matching it are taken, and the
                // favorites are passed to the helper along with it.
                recentQueryLocations = RecentQueryLocationHelper.getMatchingRecentlyUsedQueryLocations(
                        context, queryString, favoriteList);
                Logger.d(TAG, "Adding " + recentQueryLocations.size() + " LRU location(s) matching query string to suggestion list:");
                for (QLocation recentQueryLocation : recentQueryLocations) {
                    Logger.d(TAG, "- " + recentQueryLocation.getClass().getSimpleName() +
                            " (key = " + recentQueryLocation.getName() + ")");
                }
            }
            suggestionList.addAll(recentQueryLocations);
            // Remove recently used query locations from response locations to prevent duplicates
            backendLocations.removeAll(recentQueryLocations);
        } else {
            // Without an activity no recents can be loaded, and the recent count given to the
            // adapter becomes 0.
            Logger.d(TAG, "Activity not available, cannot add any LRU locations to suggestion list");
            recentQueryLocations = new ArrayList<>(0);
        }

        Logger.d(TAG, "Adding " + backendLocations.size() + " location(s) suggested by backend to suggestion list:");
        for (QLocation backendLocation : backendLocations) {
            Logger.d(TAG, "- " + backendLocation.getClass().getSimpleName() +
                    " (key = " + backendLocation.getName() + ")");
        }
        suggestionList.addAll(backendLocations);

        if (!favoriteList.isEmpty()) {
            Logger.d(TAG, "Adding " + favoriteList.size() + " favorite(s) to suggestion list:");
            for (QLocation favorite : favoriteList) {
                Logger.d(TAG, "- " + favorite.getClass().getSimpleName() +
                        " (key = " + favorite.getName() + ")");
            }
            suggestionList.addAll(favoriteList);
            // Favorites always come last, so the header sits where they start. For example, 2
            // recent plus 3 backend plus 4 favorites gives 9 rows and a header at 5. Math.max
            // keeps the value from going below 0.
            int newFavoritesHeaderPosition = Math.max(suggestionList.size() - favoriteList.size(), 0);
            suggestionAdapter.setFavoritesHeaderPosition(newFavoritesHeaderPosition);
        } else {
            suggestionAdapter.setFavoritesHeaderPosition(-1);
        }
        suggestionAdapter.setQueryString(queryString);
        // Lets the adapter tell the leading recent rows apart from the backend rows that follow
        // them.
        suggestionAdapter.setRecentItemCount(recentQueryLocations.size());

        suggestionAdapter.notifyDataSetChanged();
        if (callbacks != null) {
            callbacks.onSuggestionListUpdated();
        }
        block = false;
        setQueryState();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Empty in this class. Because it is protected it can be overridden, and it runs after the
     * view is built, after clear() when callbacks are set, for the current-location text, and
     * after each list rebuild.
     */
    protected void setQueryState() {

    }

    /**
     * Maps the clicked button to a mode: abButton sets MODE_AB and anything else sets MODE_AN.
     */
    protected View.OnClickListener anAbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }

            // The early return above keeps exactly one selected, which lets both flips below swap
            // the selection.
            query.setMode(v == abButton ? Query.MODE_AB : Query.MODE_AN);

            anButton.setSelected(!anButton.isSelected());
            abButton.setSelected(!abButton.isSelected());
        }
    };

    protected View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.d(TAG, "searchClickListener.onClick()");
            Logger.d(TAG, "query = " + query);
            // An incomplete query, or one whose start has no key, still goes to onSearch. Only
            // matching start and destination keys stop the search with a dialog.
            if (query == null
                    || query.getFrom() == null
                    || query.getTo() == null
                    || query.getFrom().getKey() == null) {
                if (callbacks != null) {
                    callbacks.onSearch();
                }
            } else if (query.getFrom().getKey().equals(query.getTo().getKey())) {
                // The dialog's only button has an empty handler, so it just dismisses, and
                // onSearch is not called.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).create();
                alertDialog.setMessage(getString(R.string.departure_and_destination_identical));
                alertDialog.setButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            } else if (callbacks != null) {
                callbacks.onSearch();
            }
        }
    };

    /**
     * Implemented by the host through setCallbacks. Every call made in this class first checks for
     * null, so nothing is reported without a host.
     */
    public interface Callbacks {

        void onSearch();

        void onSuggestionListUpdated();

        void onSuggestion(QLocation suggestion);

        void onSuggestionClick(QLocation suggestion);

        void onTouchSuggestionList();

        void onRoutingSettingsFragmentResume();

    }
}
