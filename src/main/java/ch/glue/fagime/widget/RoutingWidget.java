package ch.glue.fagime.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.fragment.DepartureFragment;
import ch.glue.fagime.fragment.FavoriteFragmentUpdatable;
import ch.glue.fagime.fragment.NearestStationFragment;
import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.fragment.RoutingSettingsFragment;
import ch.glue.fagime.fragment.RoutingTableFragment;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.HomeAddress;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.AnimationHelper;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.FragmentHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.QueryCache;

import com.google.android.gms.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The RoutingWidget lets the user define and edit a {@link Query} consisting of a "from" location and a
 * "to" location in two edit fields. Suggestions are shown in the {@link RoutingSettingsFragment}, results of
 * an executed query in the {@link RoutingDetailsFragment}, and saved favorites below the query fields.
 * <p>
 * The host activity may implement <code>RoutingWidget.Callbacks</code> and should forward
 * <code>onBackPressed()</code> to this widget.
 */
public class RoutingWidget implements
        TextWatcher,
        RoutingSettingsFragment.Callbacks,
        RoutingDetailsFragment.Callbacks,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = RoutingWidget.class.getSimpleName();

    private static final int BLINK_ANIMATION_DURATION = 150; // ms

    /**
     * Callbacks to the host activity.
     */
    public interface Callbacks {
        /**
         * Called whenever a suggestion is clicked from the list of departure / destination
         * suggestions.
         *
         * @param currentSuggestion the selected suggestion
         */
        void onSuggestionClick(QLocation currentSuggestion);

        /**
         * Called whenever a departure location is set or its field gets focus.
         *
         * @param departure
         */
        void onDepartureSelected(QLocation departure);

        /**
         * Called when a destination location is set or its field gets focus.
         */
        void onDestinationSelected(QLocation destination);

        /**
         * Called with the query's station after the "from" location was found searchable.
         */
        void onShowDepartures(Station firstFromStation);

        /**
         * Called only when the "from" location is an Address.
         */
        void onShowOnMap(QLocation startingPoint);

        /**
         * May be called several times in a row, whenever the settings or the suggestion list may
         * be shown.
         */
        void onShowSettings();

        /**
         * Called after each focus change of either field, with the focus state of both.
         */
        void onQueryEditTextFocusChanged(boolean fromIsFocused, boolean toIsFocused);
    }

    /**
     * Tags of the action buttons next to the EditTexts, telling which action ("swap", "current location"
     * or "clear") a click performs.
     */
    protected static final String SWAP_TAG = "swap";
    protected static final String LOCATE_TAG = "locate";
    protected static final String CLEAR_TAG = "clear";

    private LinearLayout vonLL;
    private LinearLayout toLL;

    /**
     * Bar holding the query fields; its background is made transparent or opaque depending on the
     * content shown.
     */
    private LinearLayout routingBar;


    protected FragmentManager fragmentManager;
    protected Context context;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The button to get a list of departures from the "from" station. It is only visible while the
     * "from" location is a station, so it never shows together with the "showOnMapButton".
     */
    protected Button departureSearchButton;
    /**
     * If an address is chosen as "from" location, then this button shows it on the map instead of showing
     * the departures.
     */
    private Button showOnMapButton;

    /**
     * The button to add the current query to, or remove it from, the saved favorites.
     */
    protected ImageButton favoriteButton;


    protected EditText fromEditText;
    protected EditText toEditText;
    /**
     * The focused EditText can be used to get the value, that is actually to be taken for matching
     * suggestions.
     */
    protected EditText focusedEditText;

    /**
     * Action buttons next to the EditTexts. Depending on their tag they locate, clear or swap.
     */
    protected ImageButton fromActionImageButton;
    protected ImageButton toActionImageButton;

    private String currentLocationString;
    protected GeoPoint currentLocation;
    /**
     * Remembered suggestions, used to replace the typed text of a field by a real location.
     */
    protected QLocation departureSuggestion;
    protected QLocation destinationSuggestion;

    protected Query query;
    /**
     * Whether the show-on-map button may be shown at all.
     */
    protected boolean showOnMapButtonAllowed;
    /**
     * Whether the favorites are shown below the query fields.
     */
    protected boolean showFavorites = false;

    protected RoutingSettingsFragment routingSettingsFragment;
    protected RoutingDetailsFragment routingDetailsFragment;

    /**
     * Whether the user has typed since the focused EditText got the focus.
     */
    boolean userIsTyping;
    /**
     * If false, the suggestions are not updated on the next text change.
     */
    protected boolean shouldUpdateSuggestions = true;

    private ViewGroup widgetContainer;
    private ScrollView favoritesContainerScrollView;
    /**
     * Scroll position of the last favorites refresh, used with a 60 dp threshold.
     */
    private double lastScrollPosInDp = 0;
    private TextView favoritesTitleView;
    private Button favoritesManageButton;
    private DepartureFragment departureFragment;
    /**
     * Set through update(); when not null, showFavorites adds a fragment for this station first.
     */
    protected StationExtra nearestStation;

    /**
     * Whether the settings bar and the suggestion list may be shown.
     */
    private boolean settingsViewsAllowed = true;

    /**
     * List positions match the "favFrag" tags given in showFavorites.
     */
    private List<FavoriteFragmentUpdatable> favoriteFragmentList = new ArrayList<FavoriteFragmentUpdatable>();

    public RoutingWidget(ViewGroup parent, FragmentManager fragmentManager) {
        super();
        this.fragmentManager = fragmentManager;
        context = parent.getContext();

        currentLocation = new GeoPoint();
        currentLocationString = context.getString(R.string.routing_current_loc);
        currentLocation.setName(currentLocationString);

        departureSearchButton = (Button) parent.findViewById(R.id.depsearch);
        departureSearchButton.setOnClickListener(departureSearchClickListener);

        showOnMapButton = (Button) parent.findViewById(R.id.show_on_map_button);
        showOnMapButton.setOnClickListener(showOnMapClickListener);
        showOnMapButtonAllowed = true;

        query = new Query();

        routingDetailsFragment = RoutingDetailsFragment.newInstance(query);
        routingSettingsFragment = RoutingSettingsFragment.newInstance(query);
        routingSettingsFragment.setCallbacks(this);
        routingDetailsFragment.setCallbacks(this);

        swipeRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.favorites_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        routingBar = (LinearLayout) parent.findViewById(R.id.routing_bar);
        vonLL = (LinearLayout) parent.findViewById(R.id.vonLL);
        toLL = (LinearLayout) parent.findViewById(R.id.toLL);

        favoriteButton = (ImageButton) parent.findViewById(R.id.star_button);

        fromActionImageButton = (ImageButton) parent.findViewById(R.id.from_action_button);
        toActionImageButton = (ImageButton) parent.findViewById(R.id.to_action_button);

        fromEditText = (EditText) parent.findViewById(R.id.eVonText);
        fromEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fromEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Posted so that the focus change and normalization run after the editor
                    // action has been handled. focusedEditText is set before requestFocus so that
                    // it already names "to" when the focus listener runs.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            focusedEditText = toEditText;
                            toEditText.requestFocus();

                            if (!fromEditText.getText().toString().trim().isEmpty()) {
                                // get location suggestion, based on set text in edit text
                                normalizeFrom();
                            }

                            updateEditTextActionButtons();
                            updateDepartureButtonsVisibility();
                            updateSettingsBarAndSuggestionListVisibility();
                        }
                    });
                    handled = false;
                }
                return handled;
            }
        });
        toEditText = (EditText) parent.findViewById(R.id.eNachText);
        toEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        toEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Posted like the "next" action. Focus and focusedEditText are cleared before
                    // normalizing so that the updates below treat no field as focused.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Helper.closeKeyboard(toEditText);
                            toEditText.clearFocus();
                            focusedEditText = null;

                            if (!toEditText.getText().toString().trim().isEmpty()) {
                                // get location suggestion, based on set text in edit text
                                normalizeTo();
                            }

                            updateEditTextActionButtons();
                            updateDepartureButtonsVisibility();
                            updateSettingsBarAndSuggestionListVisibility();

                        }
                    });
                    handled = false;
                }
                return handled;
            }
        });
        focusedEditText = null;


        ///////////////////////////
        // Favorites ...         //
        ///////////////////////////
        widgetContainer = (LinearLayout) parent.findViewById(R.id.favorites_container);

        fromActionImageButton.setOnClickListener(editTextActionButtonListener);
        toActionImageButton.setOnClickListener(editTextActionButtonListener);

        favoriteButton.setOnClickListener(onFavoriteButtonClickListener);

        fromEditText.setOnFocusChangeListener(fromEditTextFocusChangeListener);
        fromEditText.setOnClickListener(fromEditTextClickListener);

        toEditText.setOnFocusChangeListener(toEditTextFocusChangeListener);
        toEditText.setOnClickListener(toEditTextClickListener);

        favoritesTitleView = (TextView) parent.findViewById(R.id.favorites_title);

        favoritesManageButton = (Button) parent.findViewById(R.id.manage_favorites_button);

        favoritesContainerScrollView = (ScrollView) parent.findViewById(R.id.favorites_widgets_container);
        favoritesContainerScrollView.getViewTreeObserver().addOnScrollChangedListener(favoritesContainerScrollListener);

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    private View.OnClickListener editTextActionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObject = v.getTag();
            // Tags are compared by reference, so they must be set only from these constants. An
            // equal string from elsewhere would match no branch.
            if (tagObject == SWAP_TAG) {
                onSwapAction();
            } else if (tagObject == LOCATE_TAG) {
                onLocateAction(v);
            } else if (tagObject == CLEAR_TAG) {
                onClearAction(v);
            }
        }
    };

    protected void onSwapAction() {
        unfocusEditTextsAndCloseKeyboard();
        swapFromAndTo();
    }

    protected void onLocateAction(View v) {
        int id = v.getId();
        if (id == R.id.from_action_button) {
            setFromToCurrentLocationAndClearToIfSame();
            // show the keyboard, in order to enable user typing of a missing "to" location
            toEditText.requestFocus();
            Helper.openKeyboard(toEditText);
        } else if (id == R.id.to_action_button) {
            setToToCurrentLocationAndClearFromIfSame();
            // hide the keyboard
            toEditText.clearFocus();
            Helper.closeKeyboard(toEditText);
        }
        // bring the info, whether this location is available or not
        if (currentLocation == null || currentLocation.getLatLng() == null) {
            Toast.makeText(context, R.string.no_location_short, Toast.LENGTH_SHORT).show();
        }
    }

    protected void onClearAction(View v) {
        int id = v.getId();
        if (id == R.id.from_action_button) {
            clearFrom();
        } else if (id == R.id.to_action_button) {
            clearTo();
        }
        // store the remaining locations in the cache
        QueryCache.setQueryLocations(query);
    }

    /////////////////////////
    // Setters & Getters   //
    /////////////////////////

    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
        if (showFavorites) {
            // hide() already calls showFavorites() when it removes a fragment, so it is called
            // here only when hide() found nothing.
            if (!hide()) {
                showFavorites();
            }
            routingDetailsFragment.setSelectedTab(TabId.START);
        } else {
            hideFavoriteFragmentsAndTheirContainerView();
            routingDetailsFragment.setSelectedTab(TabId.MAP);
        }
    }

    ////////////////////////////////////
    // Callbacks from other Fragments //
    ////////////////////////////////////

    @Override
    public void onFinish(@Nullable ArrayList<RoutingResult> routingResults) {
        // A toast is shown for a null or empty result; otherwise nothing happens here.
        if (routingResults == null || routingResults.isEmpty()) {
            Toast.makeText(context, R.string.no_routes_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Here the suggestion type, departure or destination, needs to be differentiated by the current
     * input mode. If user edits the latter EditText view, destination suggestions are suggested, of course.
     *
     * @param editable
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // The first edit after a field gains focus detaches the query location from the text,
        // because the text no longer names it. The shared current location is kept for "from", but
        // "to" is cleared even when it is the current location.
        if (!userIsTyping) {
            // the edited text no longer matches the set location
            if (focusedEditText == fromEditText) {
                if (query.getFrom() != currentLocation) {
                    query.setFrom(null);
                }
            } else if (focusedEditText == toEditText) {
                query.setTo(null);
            }
        }
        userIsTyping = true;
        // Update list suggestions to this text
        if (shouldUpdateSuggestions) {
            routingSettingsFragment.afterTextChanged(editable, focusedEditText == fromEditText);
        } else {
            shouldUpdateSuggestions = true;
        }

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    /**
     * Remembers the given location as suggestion for the focused field.
     *
     * @param firstSuggestion
     */
    protected void rememberSuggestedLocation(QLocation firstSuggestion) {
        // A suggestion that arrives while no field has focus is dropped.
        if (focusedEditText == fromEditText) {
            departureSuggestion = firstSuggestion;
        } else if (focusedEditText == toEditText) {
            destinationSuggestion = firstSuggestion;
        }
    }

    /**
     * The RoutingSettingsFragment has a new list of suggestions. Now a location can be presented as
     * query point and can also be considered in requests.
     */
    @Override
    public void onSuggestionListUpdated() {
        // keep the first element of the list of suggestions as possible location in case of need
        rememberSuggestedLocation(routingSettingsFragment.getFirstSuggestion());

        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    /**
     * Whenever the listener receives a suggestion, it has to decide to set this suggested location to
     * either "from" or "to" ...
     *
     * @param suggestion suggested chosen location to be set to the corresponding query field
     */
    @Override
    public void onSuggestion(QLocation suggestion) {
        // The current location is always put into "from", whichever field has focus. Any other
        // suggestion goes to "to" unless "from" is focused, including when no field has focus.
        if (suggestion == currentLocation) {
            setFrom(currentLocation);
        } else {
            if (focusedEditText == fromEditText) {
                query.setFrom(suggestion);
            } else {
                query.setTo(suggestion);
            }
        }
        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    /**
     * Whenever the user chooses a suggestion, it is set to the focused field.
     *
     * @param currentSuggestion chosen location
     */
    @Override
    public void onSuggestionClick(QLocation currentSuggestion) {
        onSuggestion(currentSuggestion);

        // Set just before setFrom/setTo write the normalized name, so that the resulting text
        // change does not ask for new suggestions.
        shouldUpdateSuggestions = false;
        if (focusedEditText == fromEditText) {
            // set to normalized name
            setFrom(currentSuggestion);
        } else if (focusedEditText == toEditText) {
            // set to normalized name
            setTo(currentSuggestion);
        }
        // The current location is never remembered as a suggestion. Its entry is cleared by
        // setFrom/setTo and stays empty.
        if (currentSuggestion != currentLocation) {
            rememberSuggestedLocation(currentSuggestion);
        }
        if (focusedEditText != null) {
            Helper.closeKeyboard(focusedEditText);
        }
        // After "from" is chosen, focus moves on to "to". After "to" is chosen, or with no focus,
        // both fields lose focus.
        if (focusedEditText == fromEditText) {
            toEditText.requestFocus();
            Helper.openKeyboard(toEditText);
            focusedEditText = toEditText;
        } else {
            fromEditText.clearFocus();
            toEditText.clearFocus();
            focusedEditText = null;
        }
        // store the locations in the cache
        QueryCache.setQueryLocations(query);

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();

        if (context instanceof RoutingWidget.Callbacks) {
            ((RoutingWidget.Callbacks) context).onSuggestionClick(currentSuggestion);
        }
    }

    /**
     * Starts the search for a routing on top of the chosen start and destination address.
     */
    @Override
    public void onSearch() {
        // Settings views stay suppressed while the ends are normalized, so the update calls inside
        // setFrom/setTo do not show the bar or the list again. They are allowed again on the next
        // focus gain.
        suppressSettingsViews();

        if (!query.isFromSet()) {
            normalizeFrom();
        }
        if (!query.isToSet()) {
            normalizeTo();
        }
        unfocusEditTextsAndCloseKeyboard();
        focusedEditText = null;
        // In departure mode the container fragment is removed before the query runs.
        if (query.isDepartureMode()) {
            hide();
        }
        executeQuery();
    }

    /**
     * Whenever the user touches the suggestion list, the keyboard is closed.
     */
    @Override
    public void onTouchSuggestionList() {
        if (focusedEditText != null) {
            Helper.closeKeyboard(focusedEditText);
        }
    }

    /**
     * The RoutingSettingsFragment resumed, so the visibility of the settings bar and the suggestion list
     * is adapted.
     */
    @Override
    public void onRoutingSettingsFragmentResume() {
        updateSettingsBarAndSuggestionListVisibility();
    }

    ///////////////////
    // Normalization //
    ///////////////////

    /**
     * Sets the remembered departure suggestion as "from" location, unless the current location is set.
     */
    protected void normalizeFrom() {
        // Normalization never overwrites the current location, and it needs a suggestion that has
        // a key. Otherwise the typed text stays without a location.
        if (query.getFrom() != currentLocation) {
            if (departureSuggestion != null && departureSuggestion.getKey() != null) {
                setFrom(departureSuggestion);
            }
        }
    }

    protected void normalizeTo() {
        if (query.getTo() != currentLocation) {
            if (destinationSuggestion != null && destinationSuggestion.getKey() != null) {
                setTo(destinationSuggestion);
            }
        }
    }

    /**
     * Sets the given query and executes it.
     *
     * @param query the query to execute
     */
    public void make(Query query) {
        // Copies into the existing query and does not reassign it, so the field keeps the instance
        // that was handed to both fragments in the constructor.
        this.query.set(query);
        unfocusEditTextsAndCloseKeyboard();
        String fromLocationName = Helper.getNormalizedLocationName(query.getFrom());
        fromEditText.setText(fromLocationName);
        String toLocationName = Helper.getNormalizedLocationName(query.getTo());
        toEditText.setText(toLocationName);
        departureSearchButton.setVisibility(View.GONE);
        showOnMapButton.setVisibility(View.GONE);
        executeQuery();
    }

    ///////////////////////
    // Viewing Buttons   //
    ///////////////////////
    private View.OnClickListener departureSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Suppressed for the duration of the click so that intermediate updates keep the
            // settings views hidden, then allowed again at the end.
            suppressSettingsViews();

            if (!query.isFromSet()) {
                normalizeFrom();
            }
            // The host is only told to show departures when "from" can be searched. Otherwise a
            // toast is shown.
            if (query.canFromBeSearched()) {
                hide();
                if (context instanceof Callbacks) {
                    // let the host Activity show the departures
                    ((Callbacks) context).onShowDepartures(query.getAStation());
                }
            } else {
                Toast.makeText(context, context.getString(R.string.alert_no_station), Toast.LENGTH_LONG).show();
            }
            unfocusEditTextsAndCloseKeyboard();
            focusedEditText = null;

            allowSettingsViews();
        }
    };

    // When an address is being entered, gets visible
    protected View.OnClickListener showOnMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            suppressSettingsViews();

            if (!query.isFromSet()) {
                normalizeFrom();
            }
            if (context instanceof Callbacks) {
                QLocation from = query.getFrom();
                // Only an Address as "from" is sent to the map. Any other type is ignored.
                if (from instanceof Address) {
                    // fire showOnMap event to host Activity
                    ((Callbacks) context).onShowOnMap(from);
                }
            }
            unfocusEditTextsAndCloseKeyboard();
            focusedEditText = null;

            allowSettingsViews();
        }
    };

    private View.OnFocusChangeListener fromEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            if (hasFocus) {
                focusedEditText = fromEditText;
                userIsTyping = false;

                allowSettingsViews();

                showSettings();

                QLocation from = query.getFrom();
                if (from != null) {
                    if (context instanceof Callbacks) {
                        ((Callbacks) context).onDepartureSelected(from);
                    }
                }

                // The watcher is attached only while the field has focus, so text set on an
                // unfocused field never reaches afterTextChanged.
                fromEditText.addTextChangedListener(RoutingWidget.this);
                updateSettingsBarAndSuggestionListVisibility();
                // time for the initial suggestions of ...
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        routingSettingsFragment.afterTextChanged(focusedEditText.getText(), true);
                    }
                });
            } else {
                fromEditText.removeTextChangedListener(RoutingWidget.this);
                // On focus loss a non-blank text is resolved to the remembered suggestion. The
                // cursor goes to the start so the beginning of a long name stays visible.
                if (!fromEditText.getText().toString().trim().isEmpty()) {
                    // get location suggestion, based on set text in edit text
                    normalizeFrom();
                    setFromEditTextSelection(0);
                }
            }

            if (context instanceof RoutingWidget.Callbacks) {
                ((RoutingWidget.Callbacks) context).onQueryEditTextFocusChanged(
                        fromEditText.isFocused(),
                        toEditText.isFocused());
            }

            updateEditTextActionButtons();
            updateDepartureButtonsVisibility();
            updateSettingsBarAndSuggestionListVisibility();
        }
    };
    private View.OnClickListener fromEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSettingsBarAndSuggestionListVisibility();

            // time for the initial suggestions of ...
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    routingSettingsFragment.afterTextChanged(fromEditText.getText(), true);
                }
            });
        }
    };

    private View.OnFocusChangeListener toEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            if (hasFocus) {
                focusedEditText = toEditText;
                userIsTyping = false;
                allowSettingsViews();
                showSettings();
                QLocation to = query.getTo();
                if (to != null) {
                    if (context instanceof Callbacks) {
                        ((Callbacks) context).onDestinationSelected(to);
                    }
                }
                toEditText.addTextChangedListener(RoutingWidget.this);
                updateSettingsBarAndSuggestionListVisibility();
                // time for the initial suggestions of ...
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        routingSettingsFragment.afterTextChanged(focusedEditText.getText(), false);
                    }
                });
            } else {
                toEditText.removeTextChangedListener(RoutingWidget.this);
                if (!toEditText.getText().toString().trim().isEmpty()) {
                    normalizeTo();
                    setToEditTextSelection(0);
                }
            }

            if (context instanceof RoutingWidget.Callbacks) {
                ((RoutingWidget.Callbacks) context).onQueryEditTextFocusChanged(
                        fromEditText.isFocused(),
                        toEditText.isFocused());
            }

            updateEditTextActionButtons();
            updateDepartureButtonsVisibility();
            updateSettingsBarAndSuggestionListVisibility();
        }
    };
    private View.OnClickListener toEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSettingsBarAndSuggestionListVisibility();

            // time for the initial suggestions of ...
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    routingSettingsFragment.afterTextChanged(toEditText.getText(), false);
                }
            });
        }
    };

    private View.OnClickListener onFavoriteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isQueryOk(query)) {
                if (FavoriteHelper.isSavedFavorite(context, query)) {
                    FavoriteHelper.removeSavedFavorite(context, query);
                    favoriteButton.setSelected(false);
                } else {
                    FavoriteHelper.saveFavorite(context, query, -1);
                    favoriteButton.setSelected(true);
                }
                // update corr. widget views
                AppWidgetHelper.broadcastAppWidgetUpdateIntent(context, FavoritesWidget.class);
            } else {
                Logger.w(TAG, "Favorite not saved! Bad query!");
            }
        }
    };

    private ViewTreeObserver.OnScrollChangedListener favoritesContainerScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int scrollPosInPx = favoritesContainerScrollView.getScrollY();
            double scrollPosInDp = pxToDp(scrollPosInPx);
            int maxScrollThresholdInDp = 60;
            // Favorite fragments are refreshed only after the scroll has moved more than 60 dp
            // since the last refresh. Example: from 0 dp to 61 dp refreshes and stores 61; 61 back
            // to 10 (51 dp) does not.
            if (Math.abs(lastScrollPosInDp - scrollPosInDp) > maxScrollThresholdInDp) {
                lastScrollPosInDp = scrollPosInDp;
                updateVisibleFavoriteFragments();
            }
        }
    };

    private void makeRoutingBarTransparent(boolean transparent) {
        // The transparent color keeps the bar almost opaque, with alpha 0xEE out of 0xFF.
        routingBar.setBackgroundColor(Color.parseColor(transparent ? "#eeffffff" : "#ffffff")); // visual indicator ...
    }

    /////////////////////////////////////////
    // Routing Execution and Visualization //
    /////////////////////////////////////////

    /**
     * Executes the query in the RoutingDetailsFragment, or shows the settings if the query is not
     * complete.
     */
    protected void executeQuery() {

        // Cached results for the active tab are cleared even when the query turns out to be
        // incomplete. The tab is TICKETS for the ticketing subclass, START while favorites are
        // shown, and MAP otherwise.
        QueryCache.setRoutingResults(
                this instanceof RoutingWidgetWithTicketing ? TabId.TICKETS : showFavorites ? TabId.START : TabId.MAP,
                null);

        // An incomplete query reopens the settings and does not run a search.
        if (!isQueryOk(query)) {
            showSettings();
            return;
        }

        String fromLocationName = Helper.getNormalizedLocationName(query.getFrom());
        fromEditText.setText(fromLocationName);
        String toLocationName = Helper.getNormalizedLocationName(query.getTo());
        toEditText.setText(toLocationName);
        fragmentManager
                .beginTransaction()
                .remove(routingDetailsFragment)
                .commitNowAllowingStateLoss();
        departureSearchButton.setVisibility(View.GONE);
        showOnMapButton.setVisibility(View.GONE);
        fromActionImageButton.setVisibility(View.GONE);
        toActionImageButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        makeRoutingBarTransparent(true);
        if (showFavorites) {
            makeRoutingBarTransparent(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        favoriteButton.setSelected(FavoriteHelper.isSavedFavorite(context, query));

        // The remove above is committed at once, so isAdded() here already reports the state
        // after that removal.
        if (routingDetailsFragment.isAdded()) {
            routingDetailsFragment.executeQuery(query);
        } else {
            hideFavoriteFragments();
            favoritesManageButton.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            favoritesTitleView.setVisibility(View.GONE);
            try {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, routingDetailsFragment, routingDetailsFragment.getClass().getSimpleName())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                Logger.e(TAG, "Error replacing fragment", e);
            }
            routingDetailsFragment.setQuery(query);
        }


        // The bar always ends up opaque here, whatever the calls above set.
        makeRoutingBarTransparent(false);

    }

    /**
     * Removes the shown fragment: the search settings give way to the favorites, the search results
     * give way to the search settings.
     *
     * @return true, if "back" was handled. False, if nothing happened, so
     * the event may be valued as relevant for another handler.
     */
    public boolean onBackPressed() {
        boolean returnValue = false;

        // Only a visible settings or details fragment is handled. Returning false leaves the back
        // press to the host.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment == routingSettingsFragment && fragment.isVisible()) {
                hide(fragment);
                showFavorites();
                returnValue = true;
            } else if (fragment == routingDetailsFragment && fragment.isVisible()) {
                hide(fragment);
                showSettings();
                returnValue = true;
            }
        }
        return returnValue;
    }

    final void allowSettingsViews() {
        settingsViewsAllowed = true;
    }

    private void suppressSettingsViews() {
        settingsViewsAllowed = false;
    }

    ///////////////////////////////////////
    // Favorites Setup and Visualization //
    ///////////////////////////////////////

    private int dpToPx(double dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Rounds half up for non-negative values. Example at density 2.0: 121 px gives 121 / 2 + 0.5 =
     * 61.0, so 61 dp.
     */
    private int pxToDp(double px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    private void updateVisibleFavoriteFragments() {
        FragmentHelper.logFragments(fragmentManager, TAG);
        for (int i = 0; i < favoriteFragmentList.size(); i++) {
            // Index i must match the "favFrag" tag given in showFavorites. That holds because
            // there the list add and the counter increment always happen together. The
            // nearest-station fragment has no tag and is not in the list, so it is never updated
            // here.
            Fragment fragment = fragmentManager.findFragmentByTag("favFrag" + i);
            if (fragment != null && fragment.isVisible()) {
                Rect localVisibilityRect = new Rect();
                favoritesContainerScrollView.getHitRect(localVisibilityRect);
                // Makes sure that a fragment is not updated when it is only
                // partially visible at the bottom.
                int factor = 60;
                // Pulls the bottom edge up by 60 dp so that a fragment peeking in at the bottom
                // does not count as visible. Example at density 2: a bottom of 1200 px is 600 dp,
                // less 60 gives 540 dp, which is 1080 px.
                int bottomHitRectValueDp = pxToDp(localVisibilityRect.bottom) - factor;
                localVisibilityRect.set(
                        localVisibilityRect.left,
                        localVisibilityRect.top,
                        localVisibilityRect.right,
                        dpToPx(bottomHitRectValueDp));

                View fragmentsView = fragment.getView();
                if (fragmentsView != null && fragmentsView.getLocalVisibleRect(localVisibilityRect)) {
                    FavoriteFragmentUpdatable tmpFragment = (FavoriteFragmentUpdatable) fragment;
                    tmpFragment.updateFragment();
                    tmpFragment.hasBeenUpdated(true);
                }
            }
        }
    }

    public synchronized void showFavorites() {
        makeRoutingBarTransparent(true);

        if (showFavorites) {
            makeRoutingBarTransparent(false);

            // Unhide section title, button and refresh layout - these are "outside" the container layout
            favoritesTitleView.setVisibility(View.VISIBLE);
            favoritesManageButton.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            // Load current stuff to be shown
            ArrayList<IFavorite> favoritesList = FavoriteHelper.getAllSavedFavorites(context);

            // Prepare fragments to be used
            FragmentHelper.logFragments(fragmentManager, TAG);
            // Old favorite fragments and container views are removed first, so each call rebuilds
            // the list from scratch and never adds duplicates.
            FragmentHelper.removeAllFavoriteFragments(fragmentManager);
            FragmentHelper.logFragments(fragmentManager, TAG);
            widgetContainer.removeAllViews();
            // Refreshed in place and not replaced. All identity checks against currentLocation
            // depend on this field only ever holding one object.
            currentLocation.setLatLng(Helper.getLastKnownLocation(context));

            favoriteFragmentList.clear();
            FragmentTransaction transaction;
            int fragmentCount = 0;

            // Add fragment for closest station, if available
            if (nearestStation != null) {
                try {
                    departureFragment = DepartureFragment.newInstance(
                            nearestStation.getStation(), context.getResources().getString(R.string.closest_station));
                    transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.favorites_container, departureFragment);
                    // Committed now and not queued, so the fragments and their tags exist when the
                    // delayed visibility update runs 700 ms later.
                    transaction.commitNowAllowingStateLoss();
                } catch (Exception e) {
                    Logger.e(TAG, "Error adding fragment", e);
                }
            }

            // Add fragment for each single favorite
            for (IFavorite favorite : favoritesList) {
                transaction = fragmentManager.beginTransaction();
                // The order of these instanceof tests decides which branch a favorite takes when
                // it matches several types.
                if (favorite instanceof Query) {
                    // A favorite route with a GeoPoint end gets the shared current-location object
                    // put in its place, so it follows the last known position. Only one end is
                    // replaced, and "from" is checked first.
                    if (((Query) favorite).getFrom() instanceof GeoPoint) {
                        ((Query) favorite).setFrom(currentLocation);
                    } else if (((Query) favorite).getTo() instanceof GeoPoint) {
                        ((Query) favorite).setTo(currentLocation);
                    }
                    RoutingTableFragment fragment = RoutingTableFragment.newInstance((Query) favorite, false);
                    favoriteFragmentList.add(fragment);
                    // Tags are counted with fragmentCount and not with the loop over favorites.
                    // Skipped favorites therefore leave no gaps in the tag sequence that
                    // updateVisibleFavoriteFragments walks.
                    transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                    fragmentCount++;
                } else if (favorite instanceof Station) {
                    DepartureFragment fragment = DepartureFragment.newInstance((Station) favorite);
                    favoriteFragmentList.add(fragment);
                    transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                    fragmentCount++;
                } else if (favorite instanceof HomeAddress) {
                    Query query = new Query();
                    currentLocation.setLatLng(Helper.getLastKnownLocation(context));
                    // Without a key on the current location no route can be built, so this
                    // favorite gets no fragment. The empty transaction is still committed below.
                    if (currentLocation.getKey() != null) {
                        query.setFrom(currentLocation);
                        query.setTo((QLocation) favorite);
                        query.setDateTime(new Date());
                        RoutingTableFragment fragment = RoutingTableFragment.newInstance(query, true);
                        favoriteFragmentList.add(fragment);
                        transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                        fragmentCount++;
                    }
                } else if (favorite instanceof Address) {
                    Query query = new Query();
                    currentLocation.setLatLng(Helper.getLastKnownLocation(context));
                    if (currentLocation.getKey() != null) {
                        query.setFrom(currentLocation);
                        query.setTo((QLocation) favorite);
                        query.setDateTime(new Date());
                        RoutingTableFragment fragment = RoutingTableFragment.newInstance(query, false);
                        favoriteFragmentList.add(fragment);
                        transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                        fragmentCount++;
                    }
                } else if (favorite instanceof ClosestStation) {
                    LatLng currentLatLng = Helper.getLastKnownLocation(context);
                    NearestStationFragment fragment = NearestStationFragment.newInstance(
                            context.getString(R.string.favorite_add_closest_station), currentLatLng);
                    favoriteFragmentList.add(fragment);
                    transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                    fragmentCount++;
                } else if (favorite instanceof GeoPoint) {
                    Query query = new Query();
                    if (context != null) {
                        currentLocation.setLatLng(Helper.getLastKnownLocation(context));
                        if (currentLocation.getKey() != null) {
                            query.setFrom(currentLocation);
                            query.setTo((QLocation) favorite);
                            query.setDateTime(new Date());
                            RoutingTableFragment fragment = RoutingTableFragment.newInstance(query, false);
                            favoriteFragmentList.add(fragment);
                            transaction.add(R.id.favorites_container, fragment, "favFrag" + fragmentCount);
                            fragmentCount++;
                        }
                    }
                }
                transaction.commitNowAllowingStateLoss();
                FragmentHelper.logFragments(fragmentManager, TAG);
            }
            // Delayed so that the new fragments are laid out before their visible area is
            // measured.
            new Handler().postDelayed(() -> updateVisibleFavoriteFragments(), 700);
        }

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();
    }

    public void update(StationExtra nearestStation) {
        this.nearestStation = nearestStation;
        if (departureFragment != null) {
            departureFragment.hideProgressBar();
        }

        Fragment tmpFragment = fragmentManager.findFragmentById(R.id.container);

        // The favorites are rebuilt only while the container shows neither the settings nor the
        // details, so a new nearest station never replaces an open search.
        if (tmpFragment != routingSettingsFragment && tmpFragment != routingDetailsFragment) {
            hideFavoriteFragments();
            showFavorites();
        }
    }

    /**
     * This method removes all fragments except map fragments, and hides the favorites' refresh layout.
     */
    private void hideFavoriteFragmentsAndTheirContainerView() {

        if (fragmentManager != null) {
            // Removes every fragment except map fragments, including the settings and details
            // fragments.
            for (Fragment f : fragmentManager.getFragments()) {
                if (f != null && !(f instanceof SupportMapFragment)) {
                    fragmentManager
                            .beginTransaction()
                            .remove(f)
                            .commitAllowingStateLoss();
                }
            }
        }
        makeRoutingBarTransparent(true);
        // Hide the refresh layout - it is "outside" the container layout
        swipeRefreshLayout.setVisibility(View.GONE);
    }

    public void hideFavoriteFragments() {
        if (showFavorites) {
            if (fragmentManager != null) {
                // The removal only happens while favorites are shown; the bar is made opaque in
                // either case.
                for (Fragment f : fragmentManager.getFragments()) {
                    if (f != null && !(f instanceof SupportMapFragment)) {
                        fragmentManager
                                .beginTransaction()
                                .remove(f)
                                .commitAllowingStateLoss();
                    }
                }
            }
        }
        makeRoutingBarTransparent(false);
    }

    //////////////////////////////
    // Fragments & Views Hiding //
    //////////////////////////////

    public boolean hide() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);

        // Returns true only when the container held a fragment. In that case the favorites are
        // shown again, and only when showFavorites is set.
        if (fragment != null) {
            hide(fragment);
            showFavorites();
            return true;
        }
        return false;
    }

    private void hide(Fragment fragment) {
        unfocusEditTextsAndCloseKeyboard();
        favoriteButton.setVisibility(View.GONE);

        fromActionImageButton.setVisibility(View.GONE);
        toActionImageButton.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    ////////////////
    // Navigation //
    ////////////////

    private void showSettings() {
        favoriteButton.setVisibility(View.GONE);
        favoritesTitleView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        favoritesManageButton.setVisibility(View.GONE);
        fromActionImageButton.setVisibility(View.VISIBLE);
        toActionImageButton.setVisibility(View.VISIBLE);
        Fragment currFragment = fragmentManager.findFragmentById(R.id.container);
        if (context instanceof Callbacks) {
            ((Callbacks) context).onShowSettings();
        }
        makeRoutingBarTransparent(false);
        String tag = RoutingSettingsFragment.class.getSimpleName();
        try {
            // Replaces only when the settings fragment is not already in the container, so a shown
            // settings fragment is not recreated. The host is still notified each time.
            if (currFragment == null || currFragment != routingSettingsFragment) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, routingSettingsFragment, tag)
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Logger.e(TAG, ">>> Error adding or removing fragment", e);
        }
    }

    public void showRoutingDetailsFragment(@Nullable TabId tabId) {
        // A null tab is ignored, and the favorites stay as they are.
        if (tabId == null) {
            return;
        }
        hideFavoriteFragmentsAndTheirContainerView();

        routingDetailsFragment.setSelectedTab(tabId);

        fragmentManager
                .beginTransaction()
                .replace(R.id.container, routingDetailsFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /////////////////////////
    // Setters & Getters   //
    /////////////////////////

    /**
     * Checks the current user input data to decide, whether the data for a query is complete and
     * meaningful or not.
     *
     * @param query the query to check
     * @return true, if the data of the query is ok.
     */
    protected boolean isQueryOk(Query query) {
        if (!query.areFromAndToSet()) {
            return false;
        }

        // Besides checking, this refreshes the current position and may show a toast. A null key
        // on the current location is treated as "no position available".
        currentLocation.setLatLng(Helper.getLastKnownLocation(context));
        if (query.contains(currentLocation) && currentLocation.getKey() == null) {
            Toast.makeText(context, context.getString(R.string.my_location_not_available), Toast.LENGTH_LONG).show();
            return false;
        }

        // Both ends being set is not enough; their keys must be set too, or the query counts as
        // not ok.
        if (!query.isKeysSet()) {
            return false;
        }
        return true;
    }

    /**
     * Swaps "from" and "to" location of the query.
     */
    private void swapFromAndTo() {
        // get stuff of data model, not of text views, because text views are only partially informative
        QLocation from, to;
        to = query.getTo();
        from = query.getFrom();

        query.setFrom(to);
        query.setTo(from);
        // reset cache
        QueryCache.setQueryLocations(query);

        //handle from
        if (to == null) {
            fromEditText.setText("");

        } else if (to == currentLocation) {
            fromEditText.setText(R.string.routing_current_loc);
        } else {
            String locationName = Helper.getNormalizedLocationName(to);
            fromEditText.setText(locationName);
        }

        //handle to
        if (from == null) {
            toEditText.setText("");
        } else if (from == currentLocation) {
            toEditText.setText(R.string.routing_current_loc);
        } else {
            String locationName = Helper.getNormalizedLocationName(from);
            toEditText.setText(locationName);
        }
        // Puts the cursor at the end of both swapped texts.
        fromEditText.setSelection(fromEditText.length());
        toEditText.setSelection(toEditText.length());

        // finally swap suggestions
        QLocation dummy = departureSuggestion;
        departureSuggestion = destinationSuggestion;
        destinationSuggestion = dummy;

        allowSettingsViews();

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();

        updateVisibleFavoriteFragments();
    }

    /**
     * Initializes the instance from outside, while initializing the "from" location.
     *
     * @param from first location
     */
    public void setInitialFrom(QLocation from) {
        // Unlike setFrom, this writes neither the cache nor the button state, and it does not
        // notify the host.
        query.setFrom(from);
        if (from != currentLocation) {
            departureSuggestion = from;
        } else {
            departureSuggestion = null;
        }
        String locationName = Helper.getNormalizedLocationName(from);
        fromEditText.setText(locationName);
    }

    /**
     * Initializes the instance from outside, while initializing the "to" location.
     *
     * @param to second location
     */
    public void setInitialTo(QLocation to) {
        // Unlike setTo, this writes neither the cache nor the settings, and it does not notify the
        // host.
        query.setTo(to);
        if (to != currentLocation) {
            destinationSuggestion = to;
        } else {
            destinationSuggestion = null;
        }
        String locationName = Helper.getNormalizedLocationName(to);
        toEditText.setText(locationName);
    }

    private void clearFrom() {
        setFrom(null);
    }

    private void clearTo() {
        setTo(null);
    }

    /**
     * Set a new Location as the "from" location. Also puts this new location to the cache, overriding the
     * current "from" setting if there is one.
     *
     * @param from
     */
    public void setFrom(QLocation from) {
        query.setFrom(from);
        // The current location is never kept as a departure suggestion, so normalizeFrom never
        // writes it back.
        if (from != currentLocation) {
            departureSuggestion = from;
        } else {
            departureSuggestion = null;
        }
        // store the locations in the cache
        QueryCache.setQueryLocations(query);

        String locationName = Helper.getNormalizedLocationName(from);
        fromEditText.setText(locationName);
        fromEditText.setSelection(fromEditText.length());

        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();

        if (context instanceof RoutingWidget.Callbacks) {
            ((RoutingWidget.Callbacks) context).onDepartureSelected(from);
        }
    }

    /**
     * Set a new Location as the "to" location. Also puts this new location to the cache, overriding the
     * current "to" setting if there is one.
     *
     * @param to
     */
    public void setTo(QLocation to) {
        query.setTo(to);
        if (to != currentLocation) {
            destinationSuggestion = to;
        } else {
            destinationSuggestion = null;
        }
        // store the locations in the cache
        QueryCache.setQueryLocations(query);

        String locationName = Helper.getNormalizedLocationName(to);
        toEditText.setText(locationName);
        toEditText.setSelection(toEditText.length());

        // Only setTo opens the settings; setFrom leaves the container as it is.
        showSettings();
        updateEditTextActionButtons();
        updateDepartureButtonsVisibility();
        updateSettingsBarAndSuggestionListVisibility();

        if (context instanceof RoutingWidget.Callbacks) {
            ((RoutingWidget.Callbacks) context).onDestinationSelected(to);
        }
    }

    /**
     * Sets the "from" location and lets its field blink.
     *
     * @param selectedLocation
     */
    public void setFromWithBlinking(QLocation selectedLocation) {
        // Fades in over 150 ms, starts fading out after 150 ms, and turns white again 300 ms after
        // the call. The location itself is set at once, before the blink ends.
        vonLL.setBackgroundResource(R.drawable.default_background);
        vonLL.startAnimation(AnimationHelper.createFadeInAnimation(BLINK_ANIMATION_DURATION, false));
        vonLL.postDelayed(new Runnable() {
            @Override
            public void run() {
                vonLL.startAnimation(AnimationHelper.createFadeOutAnimation(BLINK_ANIMATION_DURATION, false));
                vonLL.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vonLL.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }, BLINK_ANIMATION_DURATION);
            }
        }, BLINK_ANIMATION_DURATION);
        allowSettingsViews();
        setFrom(selectedLocation);
    }

    /**
     * Sets the "to" location and lets its field blink.
     *
     * @param selectedLocation
     */
    public void setToWithBlinking(QLocation selectedLocation) {
        toLL.setBackgroundResource(R.drawable.default_background);
        toLL.startAnimation(AnimationHelper.createFadeInAnimation(BLINK_ANIMATION_DURATION, false));
        toLL.postDelayed(new Runnable() {
            @Override
            public void run() {
                toLL.startAnimation(AnimationHelper.createFadeOutAnimation(BLINK_ANIMATION_DURATION, false));
                toLL.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toLL.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }, BLINK_ANIMATION_DURATION);
            }
        }, BLINK_ANIMATION_DURATION);
        allowSettingsViews();
        setTo(selectedLocation);
    }

    /////////////////////////////
    // Detect Query Completion //
    /////////////////////////////
    public void setFromEditTextSelection(int selection) {
        if (fromEditText != null) {
            fromEditText.setSelection(selection);
        }
    }

    public void setToEditTextSelection(int selection) {
        if (toEditText != null) {
            toEditText.setSelection(selection);
        }
    }

    /////////////////////////
    // Viewing and Hiding  //
    /////////////////////////

    /**
     * Makes both EditText views lose their focus and closes the keyboard.
     */
    public void unfocusEditTextsAndCloseKeyboard() {
        if (fromEditText != null) {
            fromEditText.clearFocus();
        }
        if (toEditText != null) {
            toEditText.clearFocus();
        }
        // One keyboard close is enough, so it goes through "from" when that field exists.
        if (fromEditText != null) {
            Helper.closeKeyboard(fromEditText);
        } else if (toEditText != null) {
            Helper.closeKeyboard(toEditText);
        }
    }

    /**
     * Sets the current location as "from", and clears "to" in case that this would lead
     * to identical locations.
     */
    private void setFromToCurrentLocationAndClearToIfSame() {
        // find a fresh LatLng of the current location
        LatLng newLocation = Helper.getLastKnownLocation(context);
        // copy the location value, don't drop the current location object
        currentLocation.setLatLng(newLocation);
        // set from to current, clear to in case from == to, which is current, too
        setFrom(currentLocation);
        // Both ends are the same object when "to" was already the current location, so "to" is
        // cleared.
        if (query.getTo() == currentLocation) {
            clearTo();
        }
        // Both suggestions are dropped so that a later normalization cannot overwrite the location
        // just set.
        departureSuggestion = null;
        destinationSuggestion = null;
    }

    /**
     * Sets the current location as "to", and clears "from" in case that this would lead
     * to identical locations.
     */
    private void setToToCurrentLocationAndClearFromIfSame() {
        // find a fresh LatLng of the current location
        LatLng newLocation = Helper.getLastKnownLocation(context);
        // copy the location value, don't drop the current location object
        currentLocation.setLatLng(newLocation);
        // set to to current, clear from in case to == from, which is current, too
        setTo(currentLocation);
        if (query.getFrom() == currentLocation) {
            clearFrom();
        }
        departureSuggestion = null;
        destinationSuggestion = null;
    }

    /**
     * Shows the departure button for a "from" station, or the show-on-map button for a "from" address,
     * while no query result is shown.
     */
    protected void updateDepartureButtonsVisibility() {
        final Fragment fragment = fragmentManager.findFragmentById(R.id.container);

        QLocation from = query != null ? query.getFrom() : null;
        if (from == null) {
            from = departureSuggestion;
        }

        // Neither button shows while the favorite button is visible, which is the case while a
        // query result is shown. When "from" is unset, the remembered departure suggestion decides
        // the type.
        boolean inDeparturesMode = !fromEditText.getText().toString().trim().isEmpty()
                && favoriteButton.getVisibility() != View.VISIBLE
                && (from instanceof Station);

        boolean showMapInsteadOfDepartures = !fromEditText.getText().toString().trim().isEmpty()
                && favoriteButton.getVisibility() != View.VISIBLE
                && showOnMapButtonAllowed
                && (from instanceof Address);

        departureSearchButton.setVisibility(inDeparturesMode ? View.VISIBLE : View.GONE);
        showOnMapButton.setVisibility(showMapInsteadOfDepartures ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the settings bar if both locations are known, and the suggestion list if an EditText
     * asks for suggestions. Adds the RoutingSettingsFragment if either is to be shown.
     */
    public void updateSettingsBarAndSuggestionListVisibility() {

        boolean fromKnown, toKnown, ok2ShowSearchBar;

        fromKnown = query.getFrom() != null && query.getFrom().getKey() != null
                || departureSuggestion != null && departureSuggestion.getKey() != null;

        // The assignment to toKnown takes the whole "||" because assignment binds weakest, and it
        // only runs when the terms before it are true. "&&" binds tighter than "||", so each side
        // is "location with key" or "suggestion with key". The emptiness checks here use the
        // untrimmed text, so a field holding only spaces still counts as filled.
        ok2ShowSearchBar = settingsViewsAllowed
                && fromKnown
                && !fromEditText.getText().toString().isEmpty()
                && (toKnown = (query.getTo() != null && query.getTo().getKey() != null)
                || destinationSuggestion != null && destinationSuggestion.getKey() != null)
                && !toEditText.getText().toString().isEmpty();

        boolean ok2ShowSuggestionList = settingsViewsAllowed && shouldSuggestionListBeVisible();

        if (ok2ShowSearchBar || ok2ShowSuggestionList) {
            if (context instanceof Callbacks) {
                ((Callbacks) context).onShowSettings();
            }
        }

        if ((ok2ShowSearchBar || ok2ShowSuggestionList) && !routingSettingsFragment.isAdded()) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, routingSettingsFragment, routingSettingsFragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }

        final boolean showBar = ok2ShowSearchBar;
        final boolean showList = ok2ShowSuggestionList;
        // Posted because the replace above is committed later, so the fragment's view may not
        // exist yet. If the view is still null when this runs, both parts keep their previous
        // visibility.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View rsfView = routingSettingsFragment.getView();
                View settingsBarContainer = rsfView != null ? rsfView.findViewById(R.id.settings_bar_container) : null;
                if (settingsBarContainer != null) {
                    if (showBar) {
                        settingsBarContainer.setVisibility(View.VISIBLE);
                    } else {
                        settingsBarContainer.setVisibility(View.GONE);
                    }
                }
                View listView = rsfView != null ? rsfView.findViewById(R.id.listView) : null;
                if (listView != null) {
                    if (showList) {
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    protected void updateEditTextActionButtons() {

        // The "from" button clears when "from" is focused with text, or when its text equals the
        // current-location label. Otherwise it locates. A typed text equal to that label counts as
        // well.
        if (focusedEditText != null) {
            if (focusedEditText.length() > 0) {
                if (focusedEditText == fromEditText) {
                    fromActionImageButton.setTag(CLEAR_TAG);
                    fromActionImageButton.setImageResource(R.drawable.ic_close2_s);

                } else if (fromEditText.getText().toString().equals(currentLocationString)) {
                    fromActionImageButton.setTag(CLEAR_TAG);
                    fromActionImageButton.setImageResource(R.drawable.ic_close2_s);
                } else {
                    fromActionImageButton.setTag(LOCATE_TAG);
                    fromActionImageButton.setImageResource(R.drawable.ic_locate_s);
                }
            } else {
                fromActionImageButton.setTag(LOCATE_TAG);
                fromActionImageButton.setImageResource(R.drawable.ic_locate_s);
            }
        } else if (fromEditText.getText().toString().equals(currentLocationString)) {
            fromActionImageButton.setTag(CLEAR_TAG);
            fromActionImageButton.setImageResource(R.drawable.ic_close2_s);
        } else {
            fromActionImageButton.setTag(LOCATE_TAG);
            fromActionImageButton.setImageResource(R.drawable.ic_locate_s);
        }

        // The "to" button clears only while "to" is focused and not empty; otherwise it swaps.
        if (focusedEditText == toEditText && toEditText.length() > 0) {
            toActionImageButton.setTag(CLEAR_TAG);
            toActionImageButton.setImageResource(R.drawable.ic_close2_s);
        } else {
            toActionImageButton.setTag(SWAP_TAG);
            toActionImageButton.setImageResource(R.drawable.ic_switch_s);
        }
    }

    private boolean shouldSuggestionListBeVisible() {
        boolean shouldSuggestionBeVisible = false;
        // A focused "from" always shows the list. A focused "to" shows it at once for the
        // ticketing subclass or with favorites; otherwise it needs at least one non-blank typed
        // character, e.g. "  a" trims to length 1.
        if (focusedEditText != null) {
            if (focusedEditText == toEditText) {
                Logger.d(TAG, ">>> shouldSuggestionListBeVisible: toEditText focused");
                int stringLength = focusedEditText.getText().toString().trim().length();
                int minLengthForSuggestions =
                        (this instanceof RoutingWidgetWithTicketing) ? 0 :
                                showFavorites ? 0 : 1;
                Logger.d(TAG, ">>> shouldSuggestionListBeVisible: userIsTyping = " + userIsTyping + ", minLengthForSuggestions = " + minLengthForSuggestions);
                if (minLengthForSuggestions == 0 || (userIsTyping && stringLength >= minLengthForSuggestions)) {
                    shouldSuggestionBeVisible = true;
                    Logger.d(TAG, ">>> shouldSuggestionListBeVisible: true, because toEditText focused and being edited");
                } else {
                    Logger.d(TAG, ">>> shouldSuggestionListBeVisible: false, because EditText focused, empty and not being edited");
                }
            } else {
                shouldSuggestionBeVisible = true;
                Logger.d(TAG, ">>> shouldSuggestionListBeVisible: true, because fromEditText focused");
            }
        }
        return shouldSuggestionBeVisible;
    }

    @Override
    public void onRefresh() {
        // The rebuild waits 1000 ms, and the refresh indicator stops only after the favorites have
        // been rebuilt.
        new Handler().postDelayed(() -> {
            hideFavoriteFragments();
            showFavorites();
            swipeRefreshLayout.setRefreshing(false);
        }, 1000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
