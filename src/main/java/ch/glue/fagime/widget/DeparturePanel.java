/*
 * Drives a sliding-up panel that shows one selected place: a station with its route chips,
 * departures and messages, a point of interest shown in a web view, or an address with its
 * coordinates. The public refreshPanel overloads load data and pass it to the matching update
 * method. A station is fetched by a background task, a POI detail page by the web view, and an
 * address optionally by a reverse-lookup task. Each update method makes its own content hierarchy
 * visible and clears the other two selection fields. Route and direction clicks rewrite the shared
 * departureList in place, and a list click opens the trip screen. A main-thread runnable, active
 * only while visible and not paused, calls onRefresh again once enough time has passed since the
 * last response.
 */
package ch.glue.fagime.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.adapter.DepartureAdapter;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.MapHelper;

import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the item-click listener of the departure list and as the refresh listener of all three
 * swipe layouts, so both kinds of gesture end up in onItemClick and onRefresh.
 */
public class DeparturePanel implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = "DeparturePanel";

  /**
   * Minimum gap between lastResponseTime and an automatic refresh. For example, a response at
   * 100000 ms allows the next automatic refresh from 130000 ms on.
   */
  private static final long MINIMUM_AUTO_REFRESH_INTERVAL_IN_MILLIS = 30000;
  /**
   * Period at which the auto-refresh runnable wakes up to test isAutoRefreshAllowed. A refresh
   * therefore starts between 30 and 35 seconds after the last response.
   */
  private static final long AUTO_REFRESH_CHECK_INTERVAL_IN_MILLIS = 5000;
  
  /**
   * stationExtra, poi and address are kept so that at most one is non-null. The favorite, von and
   * nach handlers test them in that order.
   */
  private StationExtra stationExtra;
  private Poi poi;
  private Address address;
  /**
   * Matched by trip id on the next update(StationExtra), which checks the matching row and passes
   * it to the adapter.
   */
  private Departure highlightedDeparture;
  /**
   * selectedDirection and selectedRouteExtra survive a DepartureTask refresh, so that
   * onPostExecute can apply the route and direction filter again. The refreshPanel station
   * overloads reset both.
   */
  private Direction selectedDirection;
  private RouteExtra selectedRouteExtra;

  private Context context;
  private LayoutInflater layoutInflater;

  private SlidingUpPanelLayout slidingUpPanelLayout;

  private View stationViewHierarchy;
  private View poiViewHierarchy;
  private View poiWebViewHierarchy;
  private View addressViewHierarchy;

  private Button visitWebPageButton;

  private TextView routeTextView;
  private ListView listView;

  private SwipeRefreshLayout stationSwipeRefreshLayout;
  private SwipeRefreshLayout poiSwipeRefreshLayout;
  private SwipeRefreshLayout poiWebSwipeRefreshLayout;

  /**
   * Keys are the route chip views, rebuilt on each update(StationExtra). The route click listener
   * and DepartureTask look up the RouteExtra of a clicked or reselected chip here.
   */
  private Map<View, RouteExtra> routeViewMap;
  /**
   * The adapter holds this same list instance. All code clears and refills it in place and then
   * notifies the adapter, so assigning a new list would leave the adapter showing stale rows.
   */
  private List<Departure> departureList;
  private DepartureAdapter departureAdapter;

  private Button ticketButton;
  private final ImageButton favoriteButton;
  private TextView titleView;
  private BadgeView badgeView;
  private View infoButton;
  private ViewGroup routeViewHierarchy;
  private ViewGroup messageViewHierarchy;
  private ScrollView messageScrollView;
  private ProgressBar stationProgressBar;
  private ProgressBar poiProgressBar;
  private ProgressBar poiWebProgressBar;
  private ProgressBar addressProgressBar;

  private ViewGroup directionViewHierarchy;
  private View directionLeftViewHierarchy;
  private View directionRightViewHierarchy;
  private TextView directionLeftTextView;
  private TextView directionRightTextView;

  private WebView poiWebView;

  private View addressScrollViewHierarchy;
  private TextView addressTextView;
  private TextView addressCoordinatesTextView;

  private PanelCallbacks panelCallbacks;

  /**
   * Set in refreshPanel(Address) only when the web page button is shown. It is sent as the place
   * id of the map search URL.
   */
  private String placeId;

  /**
   * Non-null exactly while the auto-refresh runnable is scheduled on the handler.
   */
  private Runnable autoRefreshRunnable;
  /**
   * Bound to the main looper, so the auto-refresh runnable and its onRefresh call run on the UI
   * thread.
   */
  private Handler handler;
  /**
   * Elapsed-realtime stamp of the last departure response or finished POI page load. It starts at
   * 0, so the first check after enabling passes the interval test.
   */
  private long lastResponseTime;
  private boolean visible;
  private boolean paused;
  /**
   * True while a DepartureTask or a POI page load is in progress. It keeps the auto-refresh from
   * starting an overlapping request.
   */
  private boolean refreshing;
  
  public StationExtra getExtra() {
    return stationExtra;
  }

  /**
   * Looks up every child view by id from the panel layout and wires all listeners. The layout must
   * therefore contain each of these ids.
   */
  public DeparturePanel(@NonNull SlidingUpPanelLayout slidingUpPanelLayout, @NonNull PanelCallbacks panelCallbacks) {

    this.context = slidingUpPanelLayout.getContext();
    this.handler = new Handler(this.context.getMainLooper());
    this.layoutInflater = LayoutInflater.from(this.context);

    this.slidingUpPanelLayout = slidingUpPanelLayout;

    this.panelCallbacks = panelCallbacks;

    this.stationViewHierarchy = this.slidingUpPanelLayout.findViewById(R.id.station_content);
    this.poiViewHierarchy = this.slidingUpPanelLayout.findViewById(R.id.poi_content);
    this.poiWebViewHierarchy = this.slidingUpPanelLayout.findViewById(R.id.poi_web_content);
    this.addressViewHierarchy = this.slidingUpPanelLayout.findViewById(R.id.address_content);

    this.visitWebPageButton = this.slidingUpPanelLayout.findViewById(R.id.visit_web_page_button);

    // Opens a map web search for the current address, using its description and the stored
    // placeId. It does nothing unless an address is selected.
    this.visitWebPageButton.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (address != null) {
          try {
            // The two-argument URLEncoder.encode declares UnsupportedEncodingException, which is
            // why the catch below exists. UTF-8 is always available on the platform.
            String charset = Charset.forName("UTF-8").name();
            String encodedAddress = URLEncoder.encode(address.getDescriptionOnly(), charset);
            String encodedPlaceId = URLEncoder.encode(placeId, charset);
            StringBuilder sb = new StringBuilder("https://www.google.com/maps/search/?api=1&query=");
            sb.append(encodedAddress);
            sb.append("&query_place_id=");
            sb.append(encodedPlaceId);
            String url = sb.toString();
            Logger.d(TAG, "url = " + url);
            Helper.openWebBrowser(v.getContext(), url);
          } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "Error encoding URL, cannot open Google Maps web page", e);
          }
        }
      }
    });

    this.routeViewMap = new HashMap<>();
    this.departureList = new ArrayList<>();
    // The adapter receives the same departureList that the rest of the class mutates.
    this.departureAdapter = new DepartureAdapter(this.context, R.layout.departure_list, this.departureList);
    this.listView = slidingUpPanelLayout.findViewById(R.id.listView);
    this.listView.setAdapter(this.departureAdapter);
    this.listView.setOnItemClickListener(this);
    // Single choice mode makes setItemChecked keep at most one row checked, which is how the
    // highlighted departure is marked.
    this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // All three swipe layouts report to the same onRefresh, which chooses the action from the
    // current selection.
    this.stationSwipeRefreshLayout = slidingUpPanelLayout.findViewById(R.id.station_srl);
    this.stationSwipeRefreshLayout.setOnRefreshListener(this);

    this.poiSwipeRefreshLayout = slidingUpPanelLayout.findViewById(R.id.poi_srl);
    this.poiSwipeRefreshLayout.setOnRefreshListener(this);

    this.poiWebSwipeRefreshLayout = slidingUpPanelLayout.findViewById(R.id.poi_web_srl);
    this.poiWebSwipeRefreshLayout.setOnRefreshListener(this);

    this.badgeView = slidingUpPanelLayout.findViewById(R.id.info_badge);
    this.infoButton = slidingUpPanelLayout.findViewById(R.id.info_button);

    this.stationProgressBar = slidingUpPanelLayout.findViewById(R.id.station_progress_bar);
    this.poiProgressBar = slidingUpPanelLayout.findViewById(R.id.poi_progress_bar);
    this.poiWebProgressBar = slidingUpPanelLayout.findViewById(R.id.poi_web_progress_bar);
    this.addressProgressBar = slidingUpPanelLayout.findViewById(R.id.address_progress_bar);

    this.titleView = slidingUpPanelLayout.findViewById(R.id.panel_title);
    // A TextView runs marquee scrolling only while it is selected, so this lets long titles scroll
    // when the layout sets marquee ellipsizing.
    this.titleView.setSelected(true);

    this.routeTextView = slidingUpPanelLayout.findViewById(R.id.routeView);

    this.routeViewHierarchy = slidingUpPanelLayout.findViewById(R.id.route_container);
    this.messageViewHierarchy = slidingUpPanelLayout.findViewById(R.id.message_container);
    this.messageScrollView = slidingUpPanelLayout.findViewById(R.id.message_container_sv);

    this.directionViewHierarchy = slidingUpPanelLayout.findViewById(R.id.direction_container);
    this.ticketButton = slidingUpPanelLayout.findViewById(R.id.ticket_button);

    this.favoriteButton = slidingUpPanelLayout.findViewById(R.id.fav_button);
    // Toggles the favorite state of the current selection, checking the stored favorite state
    // rather than the button state. The log lines cast to QLocation, so every favorite passed here
    // must be one.
    this.favoriteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Logger.d(TAG, "favoriteButton.onClick()");
        boolean selected = v.isSelected();

        IFavorite favoriteToUseForAction = null;
        if (stationExtra != null) {
          favoriteToUseForAction = stationExtra.getStation();
        } else if (poi != null) {
          favoriteToUseForAction = poi;
        } else if (address != null) {
          favoriteToUseForAction = address;
        }
        if (favoriteToUseForAction != null) {
          if (FavoriteHelper.isSavedFavorite(context, favoriteToUseForAction)) {
            Logger.d(TAG, "Removing favorite " + ((QLocation) favoriteToUseForAction).getName());
            FavoriteHelper.removeSavedFavorite(context, favoriteToUseForAction);
            favoriteButton.setSelected(false);
            panelCallbacks.onFavoriteRemoved(favoriteToUseForAction);
          } else {
            Logger.d(TAG, "Saving favorite " + ((QLocation) favoriteToUseForAction).getName());
            FavoriteHelper.saveFavorite(context, favoriteToUseForAction, -1);
            favoriteButton.setSelected(true);
            panelCallbacks.onFavoriteAdded(favoriteToUseForAction);
          }
        }
      }
    });

    // Passes the current selection to the von callback, with the station taking priority over the
    // POI and the POI over the address.
    slidingUpPanelLayout.findViewById(R.id.von_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (stationExtra != null) {
          panelCallbacks.onVon(stationExtra.getStation());
        } else if (poi != null) {
          panelCallbacks.onVon(poi);
        } else if (address != null) {
          panelCallbacks.onVon(address);
        }
      }
    });

    // Same selection order as the von handler, but for the nach callback.
    slidingUpPanelLayout.findViewById(R.id.nach_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (stationExtra != null) {
          panelCallbacks.onNach(stationExtra.getStation());
        } else if (poi != null) {
          panelCallbacks.onNach(poi);
        } else if (address != null) {
          panelCallbacks.onNach(address);
        }
      }
    });

    // Tickets exist only for stations, so the click is ignored for a POI or an address.
    this.ticketButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (stationExtra != null) {
          panelCallbacks.onTicketClicked(stationExtra);
        }
      }
    });

    // The button's selected state tracks whether the message list is expanded, and each click
    // flips it. The badge hides when it is showing; otherwise it reappears only for more than one
    // message, matching updateMessages.
    this.infoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        messageViewHierarchy.setVisibility(v.isSelected() ? View.GONE : View.VISIBLE);
        messageScrollView.setVisibility(v.isSelected() ? View.GONE : View.VISIBLE);
        infoButton.setSelected(!v.isSelected());
        if (badgeView.isShown()) {
          badgeView.hide();
        } else {
          if (badgeView.getCount() > 1) {
            badgeView.show(true);
          }
        }
      }
    });

    this.directionLeftViewHierarchy = this.directionViewHierarchy.findViewById(R.id.dl_container);
    this.directionRightViewHierarchy = this.directionViewHierarchy.findViewById(R.id.dr_container);

    this.directionLeftTextView = this.directionViewHierarchy.findViewById(R.id.direction_left);
    this.directionRightTextView = this.directionViewHierarchy.findViewById(R.id.direction_right);

    this.poiWebView = this.poiWebViewHierarchy.findViewById(R.id.poi_webview);
    this.poiWebView.setVerticalScrollBarEnabled(false);
    this.poiWebView.setHorizontalScrollBarEnabled(false);
    // Page loads feed the same refreshing flag and lastResponseTime as DepartureTask, so POI pages
    // share the auto-refresh throttling. The swipe spinner is always stopped because the panel
    // shows its own progress bar.
    this.poiWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        refreshing = true;
        poiWebProgressBar.setVisibility(View.VISIBLE);
        poiWebSwipeRefreshLayout.setRefreshing(false);
        super.onPageStarted(view, url, favicon);
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        lastResponseTime = SystemClock.elapsedRealtime();
        refreshing = false;
        poiWebProgressBar.setVisibility(View.INVISIBLE);
        poiWebSwipeRefreshLayout.setRefreshing(false);
        super.onPageFinished(view, url);
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Helper.openWebBrowser(context, url);
        return true;
      }
    });

    this.addressScrollViewHierarchy = this.addressViewHierarchy.findViewById(R.id.address_scroll_view);
    this.addressTextView = this.addressViewHierarchy.findViewById(R.id.address_address);
    this.addressCoordinatesTextView = this.addressViewHierarchy.findViewById(R.id.address_coordinates);
  }

  @Override
  protected void finalize () throws Throwable {
    if (this.poiWebView != null) {
      try {
        this.poiWebView.destroy();
        this.poiWebView = null;
      } catch (Exception e) {
      }
    }
    super.finalize();
  }
  
  /**
   * Takes effect only on the next update(StationExtra).
   */
  public void setHighlightedDeparture(Departure d) {
    this.highlightedDeparture = d;
  }

  /**
   * Does not notify the adapter. The following update or DepartureTask result does that after
   * refilling the list.
   */
  public void clearPanelDepartureViews() {
    this.routeViewMap.clear();
    this.routeViewHierarchy.removeAllViews();
    this.departureList.clear();
    this.directionViewHierarchy.setVisibility(View.GONE);
  }
  
  /**
   * Shows the station name at once and clears the old departures. The selection fields and visible
   * hierarchy stay as they were until DepartureTask delivers a result and calls update.
   */
  public void refreshPanel(Station station) {
    Logger.d(TAG, "refreshPanel(Station)");
    this.titleView.setText(station.getName());
    clearPanelDepartureViews();
    this.selectedDirection = null;
    this.selectedRouteExtra = null;
    Logger.d(TAG, "Starting " + DepartureTask.class.getSimpleName());
    new DepartureTask().execute(station.getHid());
  }

  /**
   * Shows the given data at once, then fetches fresh departures for the same station.
   */
  public void refreshPanel(StationExtra stationExtra) {
    Logger.d(TAG, "refreshPanel(StationExtra)");
    update(stationExtra);
    this.selectedDirection = null;
    this.selectedRouteExtra = null;
    Logger.d(TAG, "Starting " + DepartureTask.class.getSimpleName());
    new DepartureTask().execute(stationExtra.getHid());
  }

  /**
   * Switches to the POI view, then loads its detail page. Without a key the panel is shown but the
   * web view keeps its previous content.
   */
  public void refreshPanel(Poi poi) {
    Logger.d(TAG, "refreshPanel(Poi)");
    update(poi);
    String poiKey = poi.getKey();
    if (poiKey != null) {
      Logger.d(TAG, "Loading detail page for POI " + poi);
      String poiDetailUrl = "https://transit.example/api/pois/detail/" + poiKey;
      this.poiWebView.loadUrl(HttpHelper.resolveUrl(poiDetailUrl));
    } else {
      Logger.e(TAG, "Null key, cannot load detail page for POI " + poi);
    }
  }

  /**
   * With reverseLookup, the panel first shows the empty address state and the task fills it in
   * later. placeId is taken from the key the address has at this moment.
   */
  public void refreshPanel(Address address, boolean reverseLookup, boolean showWebPageButton) {
    Logger.d(TAG, "refreshPanel(Address, " + reverseLookup + ", " + showWebPageButton + ")");

    this.placeId = showWebPageButton && address != null ? address.getKey() : null;

    if (reverseLookup) {
      update((Address) null, showWebPageButton);
      Logger.d(TAG, "Starting " + ReverseGeolocationTask.class.getSimpleName() + " for " + address);
      new ReverseGeolocationTask(showWebPageButton).execute(address);
    } else {
      update(address, showWebPageButton);
    }
  }

  /**
   * Replaces the selection with the station, rebuilds the route chips and the merged departure
   * list, restores any highlight and finally notifies the callbacks.
   */
  public void update(StationExtra stationExtra) {
    Logger.d(TAG, "update(StationExtra)");
    this.stationExtra = stationExtra;
    this.poi = null;
    this.address = null;
    this.stationViewHierarchy.setVisibility(View.VISIBLE);
    this.poiViewHierarchy.setVisibility(View.GONE);
    this.poiWebViewHierarchy.setVisibility(View.GONE);
    this.addressViewHierarchy.setVisibility(View.GONE);
    // The ticket check is posted to the main looper, so it runs after this call returns and reads
    // stationExtra as it is at that time.
    Handler h = new Handler(this.context.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        if (DeparturePanel.this.stationExtra.getStation().getTickets() != null
            && DeparturePanel.this.stationExtra.getStation().getTickets().size() > 0) {
          ticketButton.setVisibility(View.VISIBLE);
        } else {
          ticketButton.setVisibility(View.GONE);
        }
      }
    });
    List<Stop> stops = stationExtra.getStops();
    this.departureAdapter.setStops(stops);
    this.favoriteButton.setSelected(FavoriteHelper.isSavedFavorite(this.context, stationExtra.getStation()));
    this.favoriteButton.setVisibility(View.VISIBLE);
    this.titleView.setText(stationExtra.getName());
    clearPanelDepartureViews();
    // The first route reuses routeTextView, which after a chip click refers to the last clicked
    // chip. clearPanelDepartureViews has already detached it from its parent, which addView
    // requires.
    boolean first = true;
    for (RouteExtra currentRouteExtra : stationExtra.getRoutes()) {
      Route route = currentRouteExtra.getRoute();
      TextView currentRouteTextView;
      if (first) {
        currentRouteTextView = this.routeTextView;
        first = false;
      } else {
        currentRouteTextView = createRouteView();
      }
      setColors(currentRouteTextView, route);
      this.routeViewMap.put(currentRouteTextView, currentRouteExtra);
      this.routeViewHierarchy.addView(currentRouteTextView);
      this.departureList.addAll(currentRouteExtra.getDepartures());
      // Every chip starts unselected. A remembered route selection is applied again afterwards by
      // DepartureTask.
      currentRouteTextView.setSelected(false);
      currentRouteTextView.setText(route.getName());
      currentRouteTextView.setOnClickListener(mOnRouteViewClickListener);
    }
    updateMessages(null);
    // Orders the merged departures of all routes by Departure's natural ordering.
    Collections.sort(this.departureList);

    // Checks each row whose trip id equals the highlighted one. In single choice mode the last
    // match stays checked and also becomes the adapter's highlight.
    if (highlightedDeparture != null) {
      for (int m = 0; m < departureList.size(); m++) {
        Departure departure = departureList.get(m);
        if (departure.getTripId() != null && departure.getTripId().equals(highlightedDeparture.getTripId())) {
          this.listView.setItemChecked(m, true);
          this.departureAdapter.setHighlightedDeparture(departure);
        }
      }
    } else {
      // With no highlight, every row is unchecked and the adapter highlight is cleared.
      for (int m = 0; m < departureList.size(); m++) {
        this.listView.setItemChecked(m, false);
      }
      this.departureAdapter.setHighlightedDeparture(null);
    }
    this.departureAdapter.notifyDataSetChanged();
    // Called only after the list and chips are ready, so the callback sees the new state.
    this.panelCallbacks.onStationSelected(stationExtra);
  }

  /**
   * Switches to the POI web view and clears station and address. Favorite lookup errors are logged
   * instead of aborting the switch.
   */
  public void update(Poi poi) {
    Logger.d(TAG, "update(Poi)");
    this.stationExtra = null;
    this.poi = poi;
    this.address = null;
    this.stationViewHierarchy.setVisibility(View.GONE);
    this.poiWebViewHierarchy.setVisibility(View.VISIBLE);
    this.addressViewHierarchy.setVisibility(View.GONE);
    this.ticketButton.setVisibility(View.GONE);
    this.favoriteButton.setVisibility(View.VISIBLE);
    try {
      this.favoriteButton.setSelected(FavoriteHelper.isSavedFavorite(this.context, poi));
    } catch (Exception e) {
      Logger.e(TAG, "Error getting saved POI favorite", e);
    }
    if (poi != null) {
      this.titleView.setText(poi.getName());
    }
    updateMessages(null);
  }

  /**
   * A null address shows an empty state: no title, no favorite button and no address body.
   * Otherwise name and description are trimmed, the title prefers the name and the body prefers
   * the description.
   */
  public void update(Address address, boolean showWebPageButton) {
    Logger.d(TAG, "update(Address, " + showWebPageButton + ")");
    Logger.d(TAG, "address = " + address + " (descriptionOnly = " + (address != null ? address.getDescriptionOnly() : "<null>") + ")");

    this.stationExtra = null;
    this.poi = null;
    this.address = address;
    this.stationViewHierarchy.setVisibility(View.GONE);
    this.poiViewHierarchy.setVisibility(View.GONE);
    this.poiWebViewHierarchy.setVisibility(View.GONE);
    this.addressViewHierarchy.setVisibility(View.VISIBLE);
    this.visitWebPageButton.setVisibility(showWebPageButton && address != null ? View.VISIBLE : View.GONE);
    this.ticketButton.setVisibility(View.GONE);
    updateMessages(null);
    this.favoriteButton.setSelected(FavoriteHelper.isSavedFavorite(this.context, address));

    if (address == null) {
      this.titleView.setText(null);
      this.favoriteButton.setVisibility(View.GONE);
      this.addressScrollViewHierarchy.setVisibility(View.GONE);
    } else {
      this.addressScrollViewHierarchy.setVisibility(View.VISIBLE);

      String name = address.getName();
      if (name != null)
        name = name.trim();

      String descriptionOnly = address.getDescriptionOnly();
      if (descriptionOnly != null)
        descriptionOnly = descriptionOnly.trim();

      // For example, name "Home" and description "Main St 1" give title "Home" and body "Main St
      // 1". A blank name gives "Main St 1" for both.
      this.titleView.setText(!TextUtils.isEmpty(name) ? name : descriptionOnly);
      this.addressTextView.setText(!TextUtils.isEmpty(descriptionOnly) ? descriptionOnly : name);
      this.favoriteButton.setVisibility(View.VISIBLE);

      // Without a position the coordinates line is cleared. Otherwise the two degree strings are
      // joined as "latitude, longitude".
      LatLng latLng = MapHelper.toGoogleLatLng(address.getLatLng());
      if (latLng != null) {
        String latitude = MapHelper.convertLatitudeToDegreesString(latLng.latitude);
        String longitude = MapHelper.convertLongitudeToDegreesString(latLng.longitude);
        this.addressCoordinatesTextView.setText(String.format(Locale.US, "%s, %s", latitude, longitude));
        updateMessages(null);
      } else {
        this.addressCoordinatesTextView.setText(null);
      }
    }
  }

  /**
   * Replaces the list with one route's departures, in the order the RouteExtra returns them. The
   * direction picker is offered only when the route has exactly two directions.
   */
  private void update(RouteExtra routeExtra) {
    Logger.d(TAG, "update(RouteExtra)");
    this.departureList.clear();
    this.departureList.addAll(routeExtra.getDepartures());

    if (routeExtra.getDirectionCount() == 2) {
      final List<Direction> directionList = routeExtra.getDirections();
      this.directionLeftTextView.setText(directionList.get(0).getName());
      this.directionRightTextView.setText(directionList.get(1).getName());
      this.directionLeftViewHierarchy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Direction direction = directionList.get(0);
          DeparturePanel.this.selectedDirection = direction;
          filterDepartureList(direction);
          panelCallbacks.onDirectionSelected(stationExtra,routeExtra, direction, departureList);
        }
      });
      this.directionRightViewHierarchy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Direction direction = directionList.get(1);
          DeparturePanel.this.selectedDirection = direction;
          filterDepartureList(direction);
          panelCallbacks.onDirectionSelected(stationExtra, routeExtra, direction, departureList);
        }
      });
      this.directionViewHierarchy.setVisibility(View.VISIBLE);
    } else {
      this.directionViewHierarchy.setVisibility(View.GONE);
    }

    updateMessages(routeExtra);
    this.departureAdapter.notifyDataSetChanged();
  }

  /**
   * Case 1: an unselected chip becomes selected and the list is limited to its route. Case 2: a
   * selected chip whose two-direction picker is hidden reloads the route's departures and shows
   * the picker again. Case 3: otherwise, all routes are restored and the chip is deselected. For
   * example, tapping route A, then a direction, then A twice moves through cases 1, 2 and 3.
   */
  private View.OnClickListener mOnRouteViewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      RouteExtra clickedRouteExtra = routeViewMap.get(v);
      selectedRouteExtra = clickedRouteExtra;
      if (!v.isSelected()) {
        Logger.d(TAG, "CASE 1: Starting filtering by route");
        selectedDirection = null;
        v.setSelected(true);
        // Only the previously tracked chip needs deselecting, because routeTextView always points
        // at the last clicked one.
        if (v != routeTextView) {
          routeTextView.setSelected(false);
        }
        update(clickedRouteExtra);
        panelCallbacks.onRouteSelected(stationExtra, clickedRouteExtra);
      } else {
        if (!directionViewHierarchy.isShown() && (clickedRouteExtra.getDirectionCount() == 2)) {
          Logger.d(TAG, "CASE 2: Making direction selection views visible");
          selectedDirection = null;
          update(clickedRouteExtra);
          panelCallbacks.onRouteSelected(stationExtra, clickedRouteExtra);
        } else {
          Logger.d(TAG, "CASE 3: Resetting and hiding direction selection");
          updateAll();
          v.setSelected(false);
          selectedRouteExtra = null;
          panelCallbacks.onRouteSelected(stationExtra, null);
        }
      }

      // Tracks the clicked chip. The next update(StationExtra) also reuses this view for its first
      // route.
      routeTextView = (TextView) v;
    }
  };

  /**
   * Keeps only departures whose direction key equals the direction's key, and hides the picker. It
   * filters the current list, so callers first reset it with update(RouteExtra).
   */
  private void filterDepartureList(Direction direction) {
    List<Departure> filteredList = new ArrayList<>();
    for (Departure departure : departureList) {
      if (direction.getKey().equals(departure.getDirectionKey())) {
        filteredList.add(departure);
      }
    }
    this.departureList.clear();
    this.departureList.addAll(filteredList);
    this.departureAdapter.notifyDataSetChanged();
    this.directionViewHierarchy.setVisibility(View.GONE);
  }

  /**
   * Builds an extra route chip. It copies the layout params of routeTextView, which must already
   * be set.
   */
  private TextView createRouteView() {
    TextView textView = new TextView(this.context);
    textView.setGravity(Gravity.CENTER);
    textView.setClickable(true);
    textView.setTextSize(18);
    textView.setLayoutParams(this.routeTextView.getLayoutParams());
    return textView;
  }

  /**
   * A StateListDrawable uses the first state set that matches, so focused and pressed show the
   * alpha color even when the chip is selected. Selected shows the route background color, and any
   * other state shows white. Text uses the route foreground color in those three states and a
   * fixed color otherwise.
   */
  private void setColors(TextView view, Route route) {
    int alpha = route.getBColorAlpha();
    ColorDrawable alphaColor = new ColorDrawable(alpha);
    StateListDrawable bgSelected = new StateListDrawable();
    bgSelected.addState(new int[] { android.R.attr.state_focused }, alphaColor);
    bgSelected.addState(new int[] { android.R.attr.state_pressed }, alphaColor);
    bgSelected.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(route.getBColor()));
    bgSelected.addState(new int[] { }, new ColorDrawable(Color.WHITE));
    view.setBackgroundDrawable(bgSelected);
    view.setTextColor(new ColorStateList(new int[][]{
        new int[]{android.R.attr.state_selected},
        new int[]{android.R.attr.state_pressed},
        new int[]{android.R.attr.state_focused},
        new int[]{}
    }, new int[]{
        route.getFColor(),
        route.getFColor(),
        route.getFColor(),
        Color.parseColor("#818181")
    }));
  }

  /**
   * Rebuilds the message views from the station's messages. A POI or address has none, and the
   * info button is then made invisible but keeps its space. Each message shows its short text,
   * followed by the info message unless that is empty or the word "null" in any case.
   */
  private void updateMessages(RouteExtra currentRouteExtra) {
    this.messageViewHierarchy.removeAllViews();
    Set<Message> messageList = null;
    if (this.stationExtra != null) {
      messageList = stationExtra.getAllMessages();
    }
    if (messageList == null) {
      messageList = new HashSet<>(0);
    }
    if (messageList.size() == 0) {
      this.infoButton.setVisibility(View.INVISIBLE);
    } else {
      this.infoButton.setVisibility(View.VISIBLE);
    }
    for (Message message : messageList) {
      View messageView = this.layoutInflater.inflate(R.layout.message_list_red, this.messageViewHierarchy, false);
      TextView messageTitleView = (TextView) messageView.findViewById(R.id.title);
      messageTitleView.setText(message.getTitle());
      TextView messageTextView = (TextView) messageView.findViewById(R.id.text);
      String text = message.getShortText();
      String infoMessage = message.getInfoMessage();
      if (infoMessage != null && !infoMessage.isEmpty() && !infoMessage.equalsIgnoreCase("null")) {
        text = text.concat("\n\n" + infoMessage);
      }
      messageTextView.setText(text);
      this.messageViewHierarchy.addView(messageView);
    }
    // For example, 3 messages show a badge "3". With 1 or 0 messages the badge and the scroll view
    // are hidden until the info button is pressed.
    int size = messageList.size();
    if (size > 1) {
      this.badgeView.show(true);
    } else {
      this.messageScrollView.setVisibility(View.GONE);
      this.badgeView.hide();
    }
    badgeView.setText(String.valueOf(size));
  }

  /**
   * Restores the sorted departures of all routes and hides the direction picker. It needs a
   * non-null stationExtra.
   */
  private void updateAll() {
    this.directionViewHierarchy.setVisibility(View.GONE);
    updateMessages(null);
    this.departureList.clear();
    for (RouteExtra routeExtra : stationExtra.getRoutes()){
      this.departureList.addAll(routeExtra.getDepartures());
    }
    Collections.sort(this.departureList);
    this.departureAdapter.notifyDataSetChanged();
  }

  /**
   * Opens the trip screen for the tapped departure. It passes the trip and every departure from
   * that position onward with the same direction key. For example, with [A1 dir x, B1 dir y, A2
   * dir x], tapping A1 sends [A1, A2].
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    Departure wishedDeparture = (Departure) parent.getItemAtPosition(position);

    int wishedDeparturePos = this.departureList.indexOf(wishedDeparture);
    ArrayList<Departure> sessionList = new ArrayList<>();

    // subList is a view backed by departureList, so matches are copied into sessionList before
    // anything else can change the list.
    List<Departure> tmpList = this.departureList.subList(wishedDeparturePos, this.departureList.size());
    for (Departure departure : tmpList) {
      if (wishedDeparture.getDirectionKey().equals(departure.getDirectionKey())) {
        sessionList.add(departure);
      }
    }

    Trip trip = new Trip();
    trip.setId(wishedDeparture.getTripId());
    trip.setDirection(wishedDeparture.getDirection());
    trip.setRoute(wishedDeparture.getRoute());
    Bundle bundle = new Bundle();
    bundle.putParcelable("trip", trip);
    bundle.putParcelableArrayList("departures", sessionList);
    context.startActivity(new Intent(context, TripActivity.class).putExtras(bundle));
  }

  /**
   * Called by the swipe layouts and by the auto-refresh runnable. It fetches departures for a
   * station and reloads the page for a POI; an address has nothing to refresh.
   */
  @Override
  public void onRefresh() {

    if (this.stationExtra != null) {
      Logger.d(TAG, "Station extra present --> Starting " + DepartureTask.class.getSimpleName());
      new DepartureTask().execute(this.stationExtra.getHid());
      return;
    }

    if (this.poi != null) {
      this.poiWebView.reload();
      return;
    }
  }

  /**
   * Fetches a station's data off the UI thread, parses it, and applies it on the UI thread in
   * onPostExecute.
   */
  private class DepartureTask extends AsyncTask<String, String, StationExtra> {
    final HttpHelper hh = new HttpHelper("https://transit.example/webplattform/mobile/geo/station");

    @Override
    protected void onPreExecute() {
      Logger.d(TAG, "DepartureTask.onPreExecute()");
      refreshing = true;
      stationProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected StationExtra doInBackground(String... args) {
      Logger.d(TAG, "DepartureTask.doInBackground()");
      String hid = args[0];
      Map<String, String> reqParams = new HashMap<String, String>();
      reqParams.put("hid", hid);
      reqParams.put("tickets", "1");
      reqParams.put("mfk", "true");
      String response = hh.doGet(reqParams);
      // A missing response yields null, which onPostExecute treats as a failed fetch.
      return response == null ? null : JsonHelper.readStationExtra(response);
    }

    @Override
    protected void onPostExecute(StationExtra stationExtra) {
      Logger.d(TAG, "DepartureTask.onPostExecute()");
      // Stamped even when the fetch fails, so a failure also postpones the next automatic refresh
      // by the full interval.
      lastResponseTime = SystemClock.elapsedRealtime();
      if (stationExtra != null) {
        update(stationExtra);
      } else {
        // On failure the chips and departures are cleared, but stationExtra keeps its old value,
        // so later refreshes still know the station.
        routeViewHierarchy.removeAllViews();
        departureList.clear();
        departureAdapter.notifyDataSetChanged();
      }
      // update created new chips and RouteExtra objects, so the remembered route is found again by
      // route id. Its chip is reselected and the route and direction filters are reapplied. If no
      // id matches, the old RouteExtra is used as it is.
      if (selectedRouteExtra != null) {
        panelCallbacks.onRouteSelected(DeparturePanel.this.stationExtra, selectedRouteExtra);
        for (View view : routeViewMap.keySet()) {
          RouteExtra thisRouteExtra = routeViewMap.get(view);
          if (thisRouteExtra.getRoute().getRouteId().equals(selectedRouteExtra.getRoute().getRouteId())) {
            view.setSelected(true);
            routeTextView = (TextView) view;
            selectedRouteExtra = thisRouteExtra;
          }
        }
        update(selectedRouteExtra);
        Logger.d(TAG, "selectedDirection = " + selectedDirection);
        if (selectedDirection != null) {
          filterDepartureList(selectedDirection);
          panelCallbacks.onDirectionSelected(DeparturePanel.this.stationExtra, selectedRouteExtra, selectedDirection, departureList);
        }
      }
      // Stops both spinners and releases the refreshing flag, on success and on failure alike.
      stationSwipeRefreshLayout.setRefreshing(false);
      stationProgressBar.setVisibility(View.GONE);
      refreshing = false;
    }
  }

  /**
   * Resolves a position to an address off the UI thread. The input address is kept in a field so
   * that onPostExecute can update it in place.
   */
  private class ReverseGeolocationTask extends AsyncTask<Address, Integer, Address> {
    private final String TAG = ReverseGeolocationTask.class.getSimpleName();
    final HttpHelper httpHelper = new HttpHelper("https://transit.example/webplattform/mobile/geo/node");
    final boolean showWebPageButton;
    Address address;

    ReverseGeolocationTask(boolean showWebPageButton) {
      this.showWebPageButton = showWebPageButton;
    }

    @Override
    protected void onPreExecute() {
      addressProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Address doInBackground(Address... args) {
      // A null address or one without a position ends the lookup with null, leaving the panel in
      // its empty state.
      address = args[0];
      if (address == null) {
        Logger.w(TAG, "Failed to execute reverse geolocation query (input address is null");
        return null;
      }
      LatLng latLng = MapHelper.toGoogleLatLng(address.getLatLng());
      if (latLng == null) {
        Logger.w(TAG, "Failed to execute reverse geolocation query (input latLng is null");
        return null;
      }
      Map<String, String> reqParams = new HashMap<>();
      reqParams.put("latitude", Double.toString(latLng.latitude));
      reqParams.put("longitude", Double.toString(latLng.longitude));
      String response = this.httpHelper.doGet(reqParams);
      if (response != null) {
        QLocation location = JsonHelper.readLocation(response);
        // Only an Address result counts. Any other location type is treated as a failed lookup.
        if (location instanceof Address) {
          Address addressResponse = (Address) location;
          Logger.d(TAG, "Looked-up address: " + addressResponse);
          return addressResponse;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Address addressResult) {
      // On a null result the panel stays in the empty address state set by refreshPanel.
      addressProgressBar.setVisibility(View.INVISIBLE);
      if (addressResult != null) {
        // Takes the looked-up key, and the resolved name becomes the description. The name is
        // replaced only when it was blank. For example, a current name "Home" and a resolved "Main
        // St 1" give name "Home" and description "Main St 1".
        address.setKey(addressResult.getKey());
        String currentName = address.getName() != null ? address.getName().trim() : null;
        String resolvedName = addressResult.getName() != null ? addressResult.getName().trim() : null;
        if (!TextUtils.isEmpty(resolvedName)) {
          address.setDescription(resolvedName);
          if (TextUtils.isEmpty(currentName)) {
            address.setName(resolvedName);
          }
        }
        update(address, showWebPageButton);
      }
    }
  }

  /**
   * setVisible and setPaused both feed the same check, so auto-refresh runs only while the panel
   * is visible and not paused.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
    enableOrDisableAutoRefreshRunnable();
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    enableOrDisableAutoRefreshRunnable();
  }

  private void enableOrDisableAutoRefreshRunnable() {
    if (this.visible && !this.paused) {
      enableAutoRefreshRunnable();
    } else {
      disableAutoRefreshRunnable();
    }
  }

  /**
   * Does nothing when a runnable is already scheduled, so repeated calls never stack runnables.
   * The first check happens one interval after enabling.
   */
  private void enableAutoRefreshRunnable() {
    if (this.autoRefreshRunnable == null) {
      Logger.d(TAG, "Enabling auto-refresh");
      this.autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
          if (isAutoRefreshAllowed()) {
            onRefresh();
          }
          // Reschedules itself whether or not a refresh ran. Only removeCallbacks in
          // disableAutoRefreshRunnable stops the loop.
          handler.postDelayed(this, AUTO_REFRESH_CHECK_INTERVAL_IN_MILLIS);
        }
      };
      this.handler.postDelayed(this.autoRefreshRunnable, AUTO_REFRESH_CHECK_INTERVAL_IN_MILLIS);
    }
  }

  private void disableAutoRefreshRunnable() {
    if (this.autoRefreshRunnable != null) {
      Logger.d(TAG, "Disabling auto-refresh");
      this.handler.removeCallbacks(this.autoRefreshRunnable);
      this.autoRefreshRunnable = null;
    } else {
      Logger.d(TAG, "Ignoring request to disable auto-refresh, because already disabled");
    }
  }

  /**
   * Allowed only when no request is in progress, the panel is visible and not paused, and at least
   * 30000 ms have passed. For example, a last response at 100000 ms fails at 125000 and passes at
   * 130000.
   */
  private boolean isAutoRefreshAllowed() {
    long now = SystemClock.elapsedRealtime();
    long diff = now - this.lastResponseTime;
    return !this.refreshing && this.visible && !this.paused && diff >= MINIMUM_AUTO_REFRESH_INTERVAL_IN_MILLIS;
  }
}
