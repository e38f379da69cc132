/*
 * Shows the transit connections for a Query: the first result fills a highlighted next-departure
 * panel, and the others become striped table rows, with date headers where the day changes. A
 * background RoutingTask resolves Google POI locations, calls the routing endpoint and parses the
 * JSON. Back on the main thread it caches the results for the selected tab, rebuilds the views
 * through update and notifies Callbacks. onCreateView reuses cached results for the tab or starts
 * a query. The earlier and later buttons and swipe-to-refresh build derived queries, and the
 * isRunning flag refuses a new task while one is in flight.
 */
package ch.glue.fagime.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.QueryCache;
import ch.glue.fagime.util.RecentQueryLocationHelper;
import ch.glue.fagime.view.BorderedTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutingDetailsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = RoutingDetailsFragment.class.getSimpleName();

    /**
     * Runs one routing request off the main thread: onPreExecute shows the progress bar,
     * doInBackground fetches and parses, and onPostExecute caches, renders and notifies the
     * fragment.
     */
    private static class RoutingTask extends AsyncTask<Query, Void, ArrayList<RoutingResult>>
    {
        private static final String TAG = "RoutingDetailsFragment$RoutingTask";

        final HttpHelper httpHelper;
        /**
         * Held weakly so a pending request does not keep the fragment alive; each main-thread
         * callback does nothing once the fragment has been collected.
         */
        final WeakReference<RoutingDetailsFragment> routingDetailsFragmentWeakReference;

        private RoutingTask(RoutingDetailsFragment routingDetailsFragment)
        {
            httpHelper = new HttpHelper("https://transit-api.example/webplattform/mobile/geo/routing?preferredResultSize=8");
            routingDetailsFragmentWeakReference = new WeakReference<>(routingDetailsFragment);
        }

        @Override
        protected void onPreExecute()
        {
            final RoutingDetailsFragment routingDetailsFragment = routingDetailsFragmentWeakReference.get();
            if (routingDetailsFragment != null)
            {
                routingDetailsFragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<RoutingResult> doInBackground(Query... queries)
        {
            // Every abort path returns null, and onPostExecute still runs with it: update ignores
            // null, but null is cached for the tab, passed to onFinish, and isRunning is reset.
            if ((queries == null) || (queries.length < 1) || (queries[0] == null))
            {
                Logger.e(TAG, "Invalid parameters, aborting routing task");
                return null;
            }

            final Query query = queries[0];

            final QLocation from = query.getFrom();
            final QLocation to = query.getTo();

            if ((from == null) || (to == null) || (from.getKey() == null) || (to.getKey() == null))
            {
                Logger.e(TAG, "No departure or destination location, aborting routing task");
                return null;
            }

            // If these locations are Google POIs (have a google place id in their key) and the place
            // id hasn't been converted to a location yet (i.e. updated), we must get the lat/lng
            // before making the routing REST call.
            final QLocation updatedFrom = GooglePoiHelper.retrieveUpdatedGooglePoiIfNecessary(from, true);
            final QLocation updatedTo = GooglePoiHelper.retrieveUpdatedGooglePoiIfNecessary(to, true);
            if ((updatedFrom == null) || (updatedTo == null) || (updatedFrom.getKey() == null) || (updatedTo.getKey() == null))
            {
                Logger.e(TAG, "No departure or destination location after updating Google POIs, aborting routing task");
                return null;
            }

            GooglePoiHelper.convertGooglePoiKey(updatedFrom);
            GooglePoiHelper.convertGooglePoiKey(updatedTo);

            Map<String, String> params = new HashMap<>();
            // Locations that are GeoPoint instances are sent under the fromLoc/toLoc parameter
            // names, all others under from/to, always using the key after POI conversion.
            params.put(updatedFrom instanceof GeoPoint ? "fromLoc" : "from", updatedFrom.getKey());
            params.put(updatedTo instanceof GeoPoint ? "toLoc" : "to", updatedTo.getKey());
            // Concatenating with an empty string turns the mode into its text form for the query
            // parameter map.
            params.put("mode", query.getMode() + "");
            params.put("dateTime", query.getDate());
            params.put("tickets", "true");
            params.put("mfk", "true");
            params.put("dvTickets", "true");

            // A failed request yields null here, so the task returns null and no JSON parsing is
            // attempted.
            String jsonString = httpHelper.doGet(params);

            ArrayList<RoutingResult> result = null;
            if (jsonString != null)
            {
                result = JsonHelper.readRoutingResults(jsonString);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<RoutingResult> results)
        {
            final RoutingDetailsFragment routingDetailsFragment = routingDetailsFragmentWeakReference.get();
            if (routingDetailsFragment != null)
            {
                // cache the routing result so orientation change (new fragment)
                // will load it from the cache
                TabId tab = routingDetailsFragment.getSelectedTab();
                if (tab != null)
                {
                    QueryCache.setRoutingResults(tab, results);
                }

                routingDetailsFragment.update(results);
                routingDetailsFragment.progressBar.setVisibility(View.GONE);

                if (routingDetailsFragment.callbacks != null)
                {
                    routingDetailsFragment.callbacks.onFinish(results);
                }

                // Clearing the flag only here is what lets executeQuery accept the next request,
                // so a query cannot overlap a running one.
                routingDetailsFragment.isRunning = false;
                routingDetailsFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * The query travels as a parcelable argument under the "query" key, which onCreate reads back,
     * so it survives fragment recreation.
     */
    public static RoutingDetailsFragment newInstance(Query query)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("query", query);

        RoutingDetailsFragment routingDetailsFragment = new RoutingDetailsFragment();
        routingDetailsFragment.setArguments(bundle);

        return routingDetailsFragment;
    }

    /**
     * Created from the activity in onCreate and reused for every row, header and route badge that
     * is inflated later.
     */
    private LayoutInflater inflater;
    private ViewGroup tableView, routesView;
    private View mainConnectionView;
    private View placeHolderView;
    private TextView mainDate;
    private ProgressBar progressBar;
    /**
     * True when at least one current result carries a message; rows without one then keep an
     * invisible info icon so columns line up.
     */
    private boolean hasMessage;
    private Query query;
    /**
     * Day of the most recently rendered departure, starting with the first result; addTableRow
     * compares against it to decide when a new date header is needed.
     */
    private Date currentDate;
    /**
     * Last non-null result list shown; onEarlier and onLater page relative to its first and last
     * entries.
     */
    private ArrayList<RoutingResult> routingResults;
    private TextView duration, abTime, anTime, abDelay, anDelay, departureTitleTextView;
    private Callbacks callbacks;
    /**
     * Set by executeQuery and cleared in onPostExecute; guards against starting a second
     * RoutingTask.
     */
    private boolean isRunning;
    private TabId selectedTab;
    private SwipeRefreshLayout swipeRefreshLayout;

    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());

        final Bundle args = getArguments();
        // Without arguments the query stays null until setQuery supplies one.
        query = (args != null) ? (Query) args.getParcelable("query") : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.routing_detail, container, false);
        mainDate = view.findViewById(R.id.main_date);
        placeHolderView = view.findViewById(R.id.place_holder);
        abTime = view.findViewById(R.id.abTime);
        abDelay = view.findViewById(R.id.md_delay);
        anTime = view.findViewById(R.id.anTime);
        anDelay = view.findViewById(R.id.ma_delay);
        duration = view.findViewById(R.id.duration);
        progressBar = view.findViewById(R.id.progressBar);
        routesView = view.findViewById(R.id.routes);
        tableView = view.findViewById(R.id.routing_table);
        mainConnectionView = view.findViewById(R.id.main_connection);
        departureTitleTextView = view.findViewById(R.id.departure_title_tv);
        swipeRefreshLayout = view.findViewById(R.id.srl_routing);
        swipeRefreshLayout.setOnRefreshListener(this);
        view.findViewById(R.id.later_btn).setOnClickListener(buttonView -> onLater());
        view.findViewById(R.id.earlier_btn).setOnClickListener(buttonView -> onEarlier());

        // Runs on every view creation, so named locations are added to the recent list even when
        // cached results are reused.
        saveQueryLocationsAsRecentlyUsedLocations();

        // The cache is keyed by selectedTab, so setSelectedTab must be called before the view is
        // created for a recreated fragment to reuse results instead of querying again.
        ArrayList<RoutingResult> results = QueryCache.getRoutingResults(selectedTab);
        if (results != null)
        {
            update(results);
            if (callbacks != null)
            {
                callbacks.onFinish(results);
            }
        }
        else
        {
            executeQuery(query);
        }

        return view;
    }

    private void saveQueryLocationsAsRecentlyUsedLocations()
    {
        if ((query != null) && (getActivity() != null))
        {
            final QLocation from = query.getFrom();
            if ((from != null) && !(from instanceof GeoPoint))
            {
                // GeoPoint locations are left out of the recently used list; only named locations
                // are saved.
                RecentQueryLocationHelper.saveRecentlyUsedQueryLocation(getActivity(), from, 0);
            }

            final QLocation to = query.getTo();
            if ((to != null) && !(to instanceof GeoPoint))
            {
                RecentQueryLocationHelper.saveRecentlyUsedQueryLocation(getActivity(), to, 0);
            }
        }
    }

    public void setQuery(Query query)
    {
        this.query = query;
    }

    public void setCallbacks(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public synchronized void onLater()
    {
        if ((routingResults == null) || routingResults.isEmpty())
        {
            return;
        }

        // Works on a copy so the fragment's own query keeps its original mode and time; only the
        // displayed results move the paging window.
        Query query = new Query();
        query.set(this.query);
        query.setMode(Query.MODE_AB);
        // The next page starts one minute after the last shown departure with MODE_AB, e.g. last
        // departure 10:42 gives 10:43.
        query.setDateTime(new Date(routingResults.get(routingResults.size() - 1).getDeparture().getTime() + 60 * 1000));
        executeQuery(query);
    }

    public synchronized void onEarlier()
    {
        if ((routingResults == null) || routingResults.isEmpty())
        {
            return;
        }

        Query query = new Query();
        query.set(this.query);
        query.setMode(Query.MODE_AN);
        // The previous page uses one minute before the first shown arrival with MODE_AN, e.g. first
        // arrival 09:15 gives 09:14.
        query.setDateTime(new Date(routingResults.get(0).getArrival().getTime() - 60 * 1000));
        executeQuery(query);
    }

    public void setSelectedTab(@Nullable TabId tab)
    {
        selectedTab = tab;
    }

    @Nullable
    public TabId getSelectedTab()
    {
        return selectedTab;
    }

    /**
     * AsyncTask instances run only once, so each accepted query gets a fresh task; a rejected
     * query is only logged.
     */
    public void executeQuery(Query query)
    {
        if ((!isRunning) && query.areFromAndToSet())
        {
            isRunning = true;
            new RoutingTask(this).execute(query);
        }
        else
        {
            Logger.e(TAG, "Invalid query: " + query);
        }
    }

    /**
     * Synchronized with onEarlier and onLater so paging reads a consistent routingResults list;
     * null input keeps the previous views and list untouched.
     */
    private synchronized void update(ArrayList<RoutingResult> results)
    {
        if (results == null)
        {
            return;
        }

        this.routingResults = results;
        hasMessage = hasMessage(results);

        tableView.removeAllViews();
        routesView.removeAllViews();

        int i = 0;
        for (RoutingResult result : results)
        {
            // The first result goes to the highlighted panel and the rest become rows; for
            // example, 8 results give one panel plus 7 rows, with date headers added between them
            // as needed.
            if (i++ == 0)
            {
                updateFirst(result);
            }
            else
            {
                addTableRow(result);
            }
        }

        placeHolderView.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
    }

    private void updateFirst(RoutingResult result)
    {
        if (getActivity() == null)
        {
            return;
        }

        abTime.setText(result.getStart().getDepartureString());
        anTime.setText(result.getEnd().getArrivalString());

        duration.setText(result.getDuration());

        // Update the title of the departure section
        long now = Calendar.getInstance().getTimeInMillis();
        // Integer division truncates toward zero, so a departure 12.9 minutes away gives 12 and
        // the title "(in 12')"; departures already past or 30 or more minutes away show the plain
        // title.
        long minutes2dep = (result.getDeparture().getTime() - now) / 60000L;
        if ((minutes2dep > 0) && (minutes2dep < 30))
        {
            departureTitleTextView.setText(getString(R.string.routing_detail_next_departure) + " (in " + minutes2dep + "')");
        }
        else
        {
            departureTitleTextView.setText(getString(R.string.routing_detail_next_departure));
        }

        if (result.getRealDeparture() != null)
        {
            // Only a positive difference counts as a delay; an on-time or early real departure
            // clears the delay field.
            long delay = result.getRealDeparture().getTime() - result.getDeparture().getTime();
            if (delay > 0)
                abDelay.setText(DateUtil.getDelayString(delay));
            else
                abDelay.setText("");
        }
        else
        {
            abDelay.setText("");
        }
        if (result.getRealArrival() != null)
        {
            long delay = result.getRealArrival().getTime() - result.getArrival().getTime();
            if (delay > 0)
                anDelay.setText(DateUtil.getDelayString(delay));
            else
                anDelay.setText("");
        }
        else
        {
            anDelay.setText("");
        }

        // The panel's hint view is refreshed on every update, so stale prices or icons from a
        // previous result are overwritten.
        updateBestTicketPriceHint(result, mainConnectionView.findViewById(R.id.main_connection_best_ticket_price_hint));

        // Seeding currentDate with the first departure makes later rows add a header only when
        // they fall on another day; the panel itself shows its date only when it is not today.
        currentDate = result.getDeparture();
        if (DateUtil.isToday(currentDate))
        {
            mainDate.setVisibility(View.GONE);
        }
        else
        {
            mainDate.setVisibility(View.VISIBLE);
            if (getActivity() != null)
            {
                mainDate.setText(DateUtil.formatFull(getActivity(), currentDate));
            }
        }

        // The panel shows "-" for a missing or empty platform, while table rows set the raw value.
        boolean hasFromRail = (result.getFromRail() != null) && (result.getFromRail().length() != 0);
        ((TextView) mainConnectionView.findViewById(R.id.perron)).setText(hasFromRail ? result.getFromRail() : "-");
        ((TextView) mainConnectionView.findViewById(R.id.sw)).setText(String.valueOf(result.getSwitched()));
        // The legend foreground color feeds the border-color choice for the panel badges; table
        // rows pass -1 instead.
        int legendFColor = getResources().getColor(R.color.fg_grey_t2);
        addRouteView(routesView, result, legendFColor);

        // The lambda captures this result, so tapping the panel opens the connection shown at
        // render time.
        mainConnectionView.setOnClickListener(view -> startConnectionActivity(result));

        if (result.hasMessage())
        {
            mainConnectionView.findViewById(R.id.info_view).setVisibility(View.VISIBLE);
        }
        else
        {
            mainConnectionView.findViewById(R.id.info_view).setVisibility(View.GONE);
        }

    }

    private void addTableRow(RoutingResult result)
    {
        Date date = result.getDeparture();
        // A header is inserted when a row departs on a different day than the last one; for
        // example, a 23:50 connection followed by a 00:10 one adds a header before the second and
        // moves currentDate to it.
        if (date != null && currentDate != null && !DateUtil.isSameDay(currentDate, date))
        {
            currentDate = date;
            View dateRow = inflater.inflate(R.layout.date_header_view, tableView, false);
            tableView.addView(dateRow);
            TextView tv = dateRow.findViewById(R.id.main_date);
            tv.setVisibility(View.VISIBLE);
            if (getActivity() != null)
            {
                tv.setText(DateUtil.formatFull(getActivity(), date));
            }
        }

        ViewGroup tableRow = (ViewGroup) inflater.inflate(R.layout.routing_table_row, tableView, false);
        ((TextView) tableRow.findViewById(R.id.ab)).setText(result.getStart().getDepartureString());
        ((TextView) tableRow.findViewById(R.id.an)).setText(result.getEnd().getArrivalString());
        ((TextView) tableRow.findViewById(R.id.duration)).setText(result.getDuration());
        ((TextView) tableRow.findViewById(R.id.perron)).setText(result.getFromRail());
        ((TextView) tableRow.findViewById(R.id.sw)).setText(String.valueOf(result.getSwitched()));
        if (result.getRealDeparture() != null)
        {
            long delay = result.getRealDeparture().getTime() - result.getDeparture().getTime();
            if (delay > 0)
            {
                ((TextView) tableRow.findViewById(R.id.d_delay)).setText(DateUtil.getDelayString(delay));
            }
        }
        if (result.getRealArrival() != null)
        {
            long delay = result.getRealArrival().getTime() - result.getArrival().getTime();
            if (delay > 0)
            {
                ((TextView) tableRow.findViewById(R.id.a_delay)).setText(DateUtil.getDelayString(delay));
            }
        }

        updateBestTicketPriceHint(result, tableRow.findViewById(R.id.best_ticket_price_hint));

        addRouteView((ViewGroup) tableRow.findViewById(R.id.routes), result, -1);

        tableRow.setOnClickListener(view -> startConnectionActivity(result));

        // Parity is taken before the row is added and counts date headers too, so the first row in
        // an empty table gets the grey_m background and a header shifts the stripes.
        if (tableView.getChildCount() % 2 == 0)
        {
            tableRow.setBackgroundResource(R.drawable.grey_m_default_selector);
        }
        else
        {
            tableRow.setBackgroundResource(R.drawable.grey_l_default_selector);
        }

        tableView.addView(tableRow);

        // If no result has a message, the info view keeps its layout-defined visibility; otherwise
        // rows without one reserve its space as INVISIBLE.
        if (result.hasMessage())
        {
            tableRow.findViewById(R.id.info_view).setVisibility(View.VISIBLE);
        }
        else if (hasMessage)
        {
            tableRow.findViewById(R.id.info_view).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the lowest minimum price among the tickets, keeping the first on ties; for example,
     * prices 1200, 900, 900 show the second ticket's formatted text with an "ab " prefix. Without
     * tickets or formatted text the hint is made INVISIBLE. The discount icon depends on any S-PAR
     * ticket being present, not on which ticket is cheapest.
     */
    private void updateBestTicketPriceHint(RoutingResult result, TextView priceTextView)
    {
        String minPriceFormatted = null;
        int minPrice = Integer.MAX_VALUE;
        boolean sparTicketPresent = false;
        List<PriceInfo> tickets = result.getTickets();
        if (tickets != null)
        {
            for (PriceInfo priceInfo : tickets)
            {
                if (priceInfo.getMinPrice() < minPrice)
                {
                    minPrice = priceInfo.getMinPrice();
                    minPriceFormatted = priceInfo.getMinPriceFormatted();
                }

                // Check if ticket is S-PAR
                if (priceInfo.isSparTicket()) {
                    sparTicketPresent = true;
                }
            }
        }
        if (!TextUtils.isEmpty(minPriceFormatted))
        {
            minPriceFormatted = "ab " + minPriceFormatted;
        }

        priceTextView.setText(minPriceFormatted);
        priceTextView.setVisibility(TextUtils.isEmpty(minPriceFormatted) ? View.INVISIBLE : View.VISIBLE);

        if(sparTicketPresent) {
            Context context = getContext();
            Resources resources = null;
            if(context != null) {
                resources = context.getResources();
            }
            // With no context the drawable is null, which clears the left icon just as the
            // non-S-PAR branch does.
            Drawable drawable = resources == null ? null : resources.getDrawable(R.drawable.ic_discounted_ticket);
            priceTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        else {
            priceTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void addRouteView(ViewGroup rootView, RoutingResult result, int legendFColor)
    {
        // A connection with no transit routes and a single walking segment shows one walk icon,
        // using that segment's vehicle drawable.
        if (result.getRoutes().isEmpty() && (result.getSegments().size() == 1))
        {
            Segment segment = result.getFirst();
            if (segment.getRoute().isWalkRoute())
            {
                ImageView image = (ImageView) inflater.inflate(R.layout.walk_route_view, rootView, false);
                image.setImageResource(Vehicle.drawable_m(segment.getRoute().getVehicleId()));
                rootView.addView(image);
            }
        }

        for (Route route : result.getRoutes())
        {
            int fColor = route.getFColor();
            int bColor = route.getBColor();
            int borderColor = GraphicsHelper.getOptimizedBorderColor(route.getBorderColor(), bColor, legendFColor);

            BorderedTextView routeItemView = (BorderedTextView) inflater.inflate(R.layout.route_view, rootView, false);
            routeItemView.setText(route.getName());
            routeItemView.setTextColor(fColor);
            routeItemView.setBackgroundColor(bColor);
            routeItemView.setBorderColor(borderColor);

            float textSize;
            int minWidth;
            // The target container tells the panel from a table row: badges in the panel's
            // routesView get 14 sp text and 34 dp minimum width, and badges in rows get 12 and 30.
            if (rootView != routesView)
            {
                textSize = 12;
                minWidth = 30;
            }
            else
            {
                textSize = 14;
                minWidth = 34;
            }
            routeItemView.setTextSize(textSize);

            Context context = routeItemView.getContext();
            if (context != null)
            {
                // The minimum width is given in dp and converted to rounded pixels with the
                // badge's own context.
                routeItemView.setMinWidth(GraphicsHelper.toPxRounded(context, minWidth));
            }

            rootView.addView(routeItemView);
        }
    }

    /**
     * Returns on the first result that has a message; an empty list yields false.
     */
    private boolean hasMessage(List<RoutingResult> results)
    {
        for (RoutingResult result : results)
        {
            if (result.hasMessage())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The chosen result is passed serialized under the "rr" key; nothing happens when the fragment
     * is not attached to an activity.
     */
    private void startConnectionActivity(RoutingResult rr)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("rr", rr);

        if (getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), ConnectionActivity.class);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * onFinish receives cached results from onCreateView or the task's results, which can be null
     * after a failed request.
     */
    public interface Callbacks
    {
        public void onFinish(ArrayList<RoutingResult> result);
    }

    /**
     * Repeats the current query with its mode unchanged and the time reset to now; if a task is
     * still running, executeQuery refuses it.
     */
    @Override
    public void onRefresh()
    {
        Query newQuery = new Query();
        newQuery.set(query);
        newQuery.setMode(query.getMode());
        newQuery.setDateTime(new Date());
        executeQuery(newQuery);
    }
}
