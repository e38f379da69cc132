/*
 * Shows the departures of the station nearest to a location as a compact widget, and from it lets
 * the user open the map, a single departure or ticket purchase. The location comes from the
 * "latlong" argument, or from the last known location when none was passed. updateFragment starts
 * a background request unless the updated flag is set, and the result reaches update on the main
 * thread only while the fragment is still added. update stores the station and its extra data in
 * fields that the buy button, the header click handler and departureSelected read later, so the
 * buy and header handlers act only after a successful update. onCreateView must run before
 * updateFragment or update, because both touch the views it binds.
 */
package ch.glue.fagime.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.adapter.DepartureWidgetAdapter;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearestStationFragment extends Fragment implements DepartureWidgetAdapter.DepartureSelectable, FavoriteFragmentUpdatable {
    private static final String TAG = NearestStationFragment.class.getSimpleName();
    private String subtext = "";
    private TextView subtitleTV;
    private Button ticketBuyButton;

    /**
     * With exactly one ticket, opens the ticket options screen directly, passing its price info,
     * the station key and the station name. With several tickets, hands the station to
     * MainActivity and switches to the tickets tab instead. With zero tickets, or with several
     * tickets and a host that is not MainActivity, a click does nothing.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //start ticket purchase activity
            if (myStationExtra != null && station != null) {
                if (station.getTickets().size() == 1) {
                    PriceInfo pi = station.getTickets().get(0);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("priceinfo", pi);
                    bundle.putString("hid", station.getKey());
                    bundle.putString("stationname", station.getName());
                    Intent intent = new Intent(getActivity(), TicketTypeOptionActivity.class).putExtras(bundle);
                    startActivity(intent);

                } else if (station.getTickets().size() > 1) {
                    //switch to TicketingActivity
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.setStationForTicketingActivity(station);
                        mainActivity.setSelectedTab(TabId.TICKETS);
                    }
                }
            }
        }
    };
    /**
     * Looks up the nearest station for one location off the main thread. It holds the fragment
     * only weakly, so a pending request does not keep a closed fragment in memory.
     */
    private static class NearestStationTask extends AsyncTask<LatLng, Void, StationExtra> {

        final WeakReference<NearestStationFragment> fragmentRef;
        final HttpHelper httpHelper;

        private NearestStationTask(NearestStationFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
            httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/nearestStation");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected StationExtra doInBackground(LatLng... latLngs) {
            // Only the first location is used. A null location returns null without any request,
            // and update then shows the "no departures" state.
            LatLng latlong = latLngs[0];
            StationExtra stationExtra = null;
            if (latlong != null) {
                Map<String, String> params = new HashMap<>();
                // Coordinates become strings by concatenation, so a latitude of 46.8 is sent as
                // "46.8".
                params.put("latitude", latlong.getLatitude() + "");
                params.put("longitude", latlong.getLongitude() + "");
                params.put("tickets", "true");
                params.put("mfk", "true");
                String json = httpHelper.doGet(params);
                // A null response body skips parsing and yields null.
                if (json != null) {
                    stationExtra = JsonHelper.readStationExtra(json);
                }
            }
            return stationExtra;
        }


        @Override
        protected void onPostExecute(StationExtra stationExtra) {
            NearestStationFragment fragment = fragmentRef.get();
            // update touches views and calls getString, which needs the fragment to be attached,
            // so results for a detached or collected fragment are dropped.
            if (fragment != null && fragment.isAdded()) {
                fragment.update(stationExtra);
            }
        }
    }

    private ListView mListView;
    private DepartureWidgetAdapter mAdapter;
    private LinearLayout departureLinearLayout;
    private TextView departureName;
    private TextView noRoutesTV;
    private ProgressBar progressBar;
    private FrameLayout pb;
    private List<Departure> departureList;
    private LatLng latlong;
    private Station station;
    private StationExtra myStationExtra;
    private boolean updated;


    private ImageView icon;

    public static NearestStationFragment newInstance(LatLng latLong) {

        NearestStationFragment fragment = new NearestStationFragment();
        final Bundle args = new Bundle();
        args.putParcelable("latlong", latLong);
        fragment.setArguments(args);
        return fragment;
    }

    public static NearestStationFragment newInstance(String info, LatLng latLong) {

        NearestStationFragment fragment = new NearestStationFragment();
        final Bundle args = new Bundle();
        args.putString("subtext",info);
        args.putParcelable("latlong", latLong);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sizes the ListView to the total height of all its rows so that it does not scroll on its
     * own. Each row is measured with an unspecified height, and the previous row view is passed
     * back to getView for reuse. Example: three rows of 60 px with a 1 px divider give 180 + 1 × 2
     * = 182 px. An empty adapter gives 0, since Math.max keeps the divider count from going
     * negative.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Layout params are set only on the first row. Later calls may hand back that same
            // view from getView.
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing "subtext" key gives null here, overwriting the "" default. This happens
            // with the one-argument newInstance, and onCreateView checks for it.
            subtext = getArguments().getString("subtext");
            latlong = getArguments().getParcelable("latlong");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_departure, container, false);
        icon = view.findViewById(R.id.icon);
        icon.setBackgroundColor(getResources().getColor(R.color.white));
        icon.setImageResource(R.drawable.ic_locate_m);
        ticketBuyButton = view.findViewById(R.id.buy_button);
        ticketBuyButton.setOnClickListener(buyClickListener);
        pb = view.findViewById(R.id.pb_frag_dep);
        progressBar = view.findViewById(R.id.dep_progressbar);
        noRoutesTV = view.findViewById(R.id.no_routes_text_dep);
        departureList = new ArrayList<>();
        mAdapter = new DepartureWidgetAdapter(getActivity().getApplicationContext(), R.layout.departure_widget_list, departureList, this);
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        // The list is still empty here, so this measures to zero height until update measures
        // again.
        setListViewHeightBasedOnChildren(mListView);
        departureName = view.findViewById(R.id.departure_name);
        departureName.setText(getString(R.string.favorite_add_closest_station));
        departureLinearLayout = view.findViewById(R.id.departure_ll);
        departureLinearLayout.setClickable(true);
        // Before a successful update, myStationExtra is null and a tap does nothing. Inside
        // MainActivity, the tap switches to the map tab and passes the found station. Any other
        // host gets a new MainActivity with the station and its extra data as extras.
        departureLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (myStationExtra != null) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.configureUiForMapTab();
                        mainActivity.setSelectedTab(TabId.MAP);
                        mainActivity.foundStationExtra(myStationExtra);
                    } else {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("favorite", (Parcelable) station);
                        intent.putExtra("stationextra", (Parcelable) myStationExtra);
                        startActivity(intent);
                    }
                }
            }
        });
        subtitleTV = view.findViewById(R.id.subtext);
        if (subtext != null) {
            subtitleTV.setVisibility(TextView.VISIBLE);
            subtitleTV.setText(subtext);
        }

        // The fallback can still be null, and updateFragment then shows the "no location" message
        // instead of requesting.
        if(latlong == null){
            latlong = Helper.getLastKnownLocation(getActivity());
        }
        return view;
    }

    /**
     * Takes the success path only for a non-null result with a non-empty route list. Anything else
     * shows the "no departures" message and hides the buy button.
     */
    public void update(StationExtra stationExtra) {
        if ((stationExtra != null) && (stationExtra.getRoutes() != null) && (!stationExtra.getRoutes().isEmpty())) {
            pb.setVisibility(View.GONE);
            Logger.d(TAG, "Updating station " + stationExtra.getName());
            mAdapter.setStops(stationExtra.getStops());
            station = stationExtra.getStation();
            myStationExtra = stationExtra;
            // The buy button is shown only for a station with at least one ticket, which is what
            // the buy listener's branches rely on.
            if ((station != null) && (station.getTickets() != null) && (!station.getTickets().isEmpty())){
                ticketBuyButton.setVisibility(View.VISIBLE);
            }
            else{
                ticketBuyButton.setVisibility(View.GONE);
            }
            if (station != null) {
                departureName.setText(station.getName(getActivity()));
            }
            departureList.clear();
            List<Departure> unsortedDepartureList = new ArrayList<>();
            for (RouteExtra routeExtra : stationExtra.getRoutes()) {
                unsortedDepartureList.addAll(routeExtra.getDepartures());

            }
            // Departures from every route are merged and sorted by Departure's natural order, then
            // the first three are kept. For example, routes with 2 and 4 departures give six
            // sorted entries, of which three are shown.
            Collections.sort(unsortedDepartureList);
            // show at most the next three departures
            if(unsortedDepartureList.size() > 3) {
                departureList.addAll(unsortedDepartureList.subList(0, 3));
            } else {
                departureList.addAll(unsortedDepartureList);
            }
            // The flag is reset first, then set if any shown departure carries messages, so a
            // message from an earlier update does not linger.
            mAdapter.setWithMessage(false);
            for (Departure d : departureList) {
                if ((d.getMessages() != null) && (!d.getMessages().isEmpty())) {
                    mAdapter.setWithMessage(true);
                }
            }

            // The height is measured again after the rows change so the list fits the new row
            // count.
            setListViewHeightBasedOnChildren(mListView);
            mAdapter.notifyDataSetChanged();
        }
        else{
            ticketBuyButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noRoutesTV.setVisibility(TextView.VISIBLE);
            noRoutesTV.setText(getString(R.string.fav_no_departures));
            // The container is made visible again here with its progress bar hidden, so only the
            // message shows.
            pb.setVisibility(View.VISIBLE);
            if(stationExtra != null){
                if(stationExtra.getName() != null){
                    // station is not reassigned on this path, so the name shown is the one from
                    // the last successful update, if any.
                    if(station != null){
                        departureName.setText(station.getName(getActivity()));
                    }
                }
            }
        }

    }

    public void hideProgressBar(){
        pb.setVisibility(View.GONE);
    }

    @Override
    public void departureSelected(Departure departure) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.configureUiForMapTab();
            mainActivity.setSelectedTab(TabId.MAP);
            mainActivity.showFavoriteItem(station, departure);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("favorite", (Parcelable) station);
            intent.putExtra("departure", departure);
            startActivity(intent);
        }
    }

    /**
     * Each call starts a new request unless hasBeenUpdated(true) was called earlier. This class
     * never sets the flag itself when a request completes.
     */
    @Override
    public void updateFragment() {
        if (!updated) {
            if (latlong == null) {
                ticketBuyButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noRoutesTV.setVisibility(TextView.VISIBLE);
                noRoutesTV.setText(getString(R.string.no_location));
            } else {
                new NearestStationTask(this).execute(latlong);
            }
        }
    }

    @Override
    public void hasBeenUpdated(boolean updated) {
        this.updated = updated;
    }
}
