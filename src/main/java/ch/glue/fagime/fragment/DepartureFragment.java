/*
 * Shows one station card with its icon, name, optional subtext and up to three upcoming
 * departures. Data is fetched only when a holder calls updateFragment while the updated flag, set
 * through hasBeenUpdated, is false. DepartureTask then runs the HTTP request for the station's hid
 * in the background, parses the JSON into a StationExtra and hands it to update on the UI thread.
 * update keeps that StationExtra, and the card click and departureSelected pass it on, either to a
 * hosting MainActivity directly or through an Intent that starts MainActivity. The list's height
 * is set to the summed height of its rows.
 */
package ch.glue.fagime.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.adapter.DepartureWidgetAdapter;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartureFragment extends Fragment implements DepartureWidgetAdapter.DepartureSelectable, FavoriteFragmentUpdatable {
    private static final String TAG = DepartureFragment.class.getSimpleName();

    private TextView departureName;
    private LinearLayout departureLinearLayout;

    private Station station;
    private StationExtra stationExtra;
    private String hid;
    private String subtext = "";
    private ProgressBar progressBar;
    private TextView subtitleTextView;
    private TextView noRoutesTextView;
    private ListView listView;
    private DepartureWidgetAdapter listAdapter;
    private List<Departure> departureList;
    /**
     * The container that update shows when there are no routes and hides once departures are
     * shown.
     */
    private FrameLayout pb;
    /**
     * Set only through hasBeenUpdated; while it is true, updateFragment starts no fetch.
     */
    private boolean updated = false;

    private ImageView icon;

    public static DepartureFragment newInstance(Station station) {
        DepartureFragment f = new DepartureFragment();

        Bundle args = new Bundle();
        args.putParcelable("station", station);
        f.setArguments(args);

        return f;

    }

    public static DepartureFragment newInstance(Station station, String subtext) {
        DepartureFragment f = new DepartureFragment();

        Bundle args = new Bundle();
        args.putParcelable("station", station);
        args.putString("subtext", subtext);
        f.setArguments(args);

        return f;

    }

    /**
     * Sums the measured heights of all adapter rows plus the dividers between them and sets that
     * sum as the list height. One row view is reused as the convertView for every position, and
     * only the first row gets layout params. For example, three rows of 60 px with 2 px dividers
     * give 180 + 2 * 2 = 184 px, and with no rows the height becomes 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        View view = null;
        int totalHeight = 0;
        // UNSPECIFIED mode lets each row take its natural size, so the list width serves only as a
        // hint.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, count - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();
        if (args != null) {
            station = args.getParcelable("station");
            // hid is derived once here and is the only parameter of the fetch.
            hid = station != null ? station.getHid() : null;
            // When the one-argument newInstance was used, this is null and replaces the empty
            // default, so the subtitle view is left as inflated.
            subtext = args.getString("subtext");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_departure, container, false);

        icon = view.findViewById(R.id.icon);
        icon.setImageResource(station.getIconResId());

        Logger.d(TAG, "Station icon resource ID = " + station.getIconResId());

        departureList = new ArrayList<>();
        // update mutates this same list instance in place and then notifies the adapter, so the
        // list must not be reassigned.
        listAdapter = new DepartureWidgetAdapter(getActivity().getApplicationContext(), R.layout.departure_widget_list, departureList, this);
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        // Called while the list is still empty, which gives it zero height until update fills it.
        setListViewHeightBasedOnChildren(listView);

        // init fields
        pb = view.findViewById(R.id.pb_frag_dep);
        progressBar = view.findViewById(R.id.dep_progressbar);
        noRoutesTextView = view.findViewById(R.id.no_routes_text_dep);
        departureName = view.findViewById(R.id.departure_name);
        departureName.setText(station.getName(getActivity().getApplicationContext()));

        departureLinearLayout = view.findViewById(R.id.departure_ll);
        departureLinearLayout.setClickable(true);
        // Does nothing until update has stored a StationExtra. Inside MainActivity it switches to
        // the map tab and passes the StationExtra directly; anywhere else it starts MainActivity
        // with the station and the StationExtra as extras.
        departureLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stationExtra != null) {
                    FragmentActivity fragmentActivity = getActivity();
                    if(fragmentActivity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity)fragmentActivity;
                        mainActivity.configureUiForMapTab();
                        mainActivity.setSelectedTab(TabId.MAP);
                        mainActivity.foundStationExtra(stationExtra);
                    } else {
                        Intent intent = new Intent(fragmentActivity, MainActivity.class);
                        intent.putExtra("favorite", (Parcelable) station);
                        intent.putExtra("stationextra", (Parcelable) stationExtra);
                        DepartureFragment.this.startActivity(intent);
                    }
                }
            }
        });

        subtitleTextView = view.findViewById(R.id.subtext);
        if (subtext != null) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(subtext);
        }

        return view;
    }

    public void update(StationExtra stationExtra) {

        // A null or route-less StationExtra shows the no-routes text and is not stored, so any
        // earlier stationExtra stays in place for the click handlers.
        if (stationExtra == null || stationExtra.getRoutes().isEmpty()) {
            pb.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            noRoutesTextView.setVisibility(View.VISIBLE);
        }
        else {
            pb.setVisibility(View.GONE);

            listAdapter.setStops(stationExtra.getStops());
            this.stationExtra = stationExtra;
            departureList.clear();
            // Departures from all routes are merged and sorted by Departure's natural order before
            // the first three are taken. With only two departures, subList(0, 2) takes both.
            List<Departure> steps = new ArrayList<>();
            for (RouteExtra routeExtra : stationExtra.getRoutes()) {
                steps.addAll(routeExtra.getDepartures());
            }
            Collections.sort(steps);
            // show at most the next three departures
            departureList.addAll(steps.subList(0, Math.min(3, steps.size())));
            // The message flag is reset and then set if any shown departure has a non-empty
            // message list, so a single such departure switches it on for the whole list.
            listAdapter.setWithMessage(false);
            for (Departure departure : departureList) {
                if (departure.getMessages() != null && !departure.getMessages().isEmpty()) {
                    listAdapter.setWithMessage(true);
                }
            }
            // The height is recomputed from the adapter's current rows before the change
            // notification.
            setListViewHeightBasedOnChildren(listView);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void departureSelected(Departure departure) {
        Logger.d(TAG, "Departure is:" + departure.getKid() + ", " + departure.getDirectionKey() + ", " + departure.getDepartureDateString());
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)fragmentActivity;
            mainActivity.configureUiForMapTab();
            mainActivity.setSelectedTab(TabId.MAP);
            mainActivity.openStationPanel(stationExtra, departure);
        } else {
            Intent intent = new Intent(fragmentActivity, MainActivity.class);
            intent.putExtra("favorite", (Parcelable) station);
            intent.putExtra("stationextra", (Parcelable) stationExtra);
            intent.putExtra("departure", departure);
            DepartureFragment.this.startActivity(intent);
        }
    }

    public void hideProgressBar() {
        this.pb.setVisibility(View.GONE);
    }

    @Override
    public void updateFragment() {
        if(!updated) {
            // Every call starts a new task while updated is false, and nothing in this class sets
            // the flag, so repeat calls keep fetching until the holder calls hasBeenUpdated(true).
            new DepartureTask(this).execute(hid);
        }
    }

    @Override
    public void hasBeenUpdated(boolean isUpdated) {
        updated = isUpdated;
    }

    /**
     * Holds the fragment only weakly, so a pending request does not keep the fragment alive. A
     * result that arrives after the fragment has been collected is dropped.
     */
    private static class DepartureTask extends AsyncTask<String, String, StationExtra> {

        final HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/station");
        final WeakReference<DepartureFragment> departureFragmentWeakReference;

        private DepartureTask(DepartureFragment departureFragment) {
            this.departureFragmentWeakReference = new WeakReference<>(departureFragment);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected StationExtra doInBackground(String... strings) {
            // assume that only the first parameter is used
            String hid = strings[0];
            Map<String, String> params = new HashMap<>();
            params.put("hid", hid);
            // A null response gives a null result, which update shows as no routes.
            String json = httpHelper.doGet(params);
            if (json != null) {
                return JsonHelper.readStationExtra(json);
            }

            return null;
        }

        @Override
        protected void onPostExecute(StationExtra stationExtra) {
            final DepartureFragment departureFragment = departureFragmentWeakReference.get();
            if (departureFragment != null) {
                // pb is hidden here, but update shows it again when the result is null or has no
                // routes.
                departureFragment.pb.setVisibility(View.GONE);
                departureFragment.update(stationExtra);
            }
        }
    }
}
