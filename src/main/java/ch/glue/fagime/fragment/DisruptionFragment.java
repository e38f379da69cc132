/*
 * Lists disruptions filtered by one of two toggle buttons, routes or stations. All disruptions are
 * fetched once in the background into disruptionList. The adapter shows adapterDisruptionList, a
 * filtered subset that is rebuilt whenever the selected button changes or data arrives.
 * selectedBtn remembers the chosen button across view re-creation. Tapping an item puts a
 * MessageFragment for it into the menu container, on the back stack.
 */
package ch.glue.fagime.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.DisruptionAdapter;
import ch.glue.fagime.model.Disruption;
import ch.glue.fagime.model.RouteDisruption;
import ch.glue.fagime.model.StationDisruption;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DisruptionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private View selectedBtn;
    private DisruptionAdapter adapter;
    /**
     * The filtered subset shown by the adapter, cleared and refilled in place by update(Class).
     */
    private List<Disruption> adapterDisruptionList;
    /**
     * Every fetched disruption; this is the source that the filter reads.
     */
    private List<Disruption> disruptionList;

    public static DisruptionFragment newInstance() {
        return new DisruptionFragment();
    }

    @Override
    public void onCreate(Bundle savedBundleInstanceState) {
        super.onCreate(savedBundleInstanceState);

        // The lists are created only when absent, so data already loaded on this instance is kept,
        // and onCreateView fetches only while disruptionList is empty.
        if (disruptionList == null) {
            disruptionList = new ArrayList<>();
            adapterDisruptionList = new ArrayList<>();
        }

        adapter = new DisruptionAdapter(getActivity(), R.layout.disruption_list, adapterDisruptionList);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.disruption_fragment, container, false);

        progressBar = view.findViewById(R.id.progressBar);

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        final View routesBtn = view.findViewById(R.id.routes_btn);
        final View stationBtn = view.findViewById(R.id.station_btn);
        // After view re-creation, selectedBtn still points at the old view, so its id is used to
        // pick the matching new button. With no earlier choice, the routes button is selected.
        selectedBtn = selectedBtn == null || routesBtn.getId() == selectedBtn.getId() ? routesBtn : stationBtn;
        selectedBtn.setSelected(true);

        // If a fetch fails, the list stays empty, so the next view creation tries again.
        if (disruptionList.isEmpty()) {
            new FetchTask(this).execute();
        }

        routesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                update(view, RouteDisruption.class);
            }

        });
        stationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                update(view, StationDisruption.class);
            }

        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Disruption disruption = (Disruption) adapterView.getItemAtPosition(position);

        // Replaces whatever is in menu_container and adds the change to the back stack, so Back
        // returns to this list.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction()
                    .replace(R.id.menu_container, MessageFragment.newInstance(disruption))
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    /**
     * Clicking the button that is already selected does nothing; otherwise the selection moves and
     * the shown list is refiltered.
     */
    private void update(View btn, Class c) {
        // return if btn already selected
        if (btn.isSelected()) {
            return;
        }

        selectedBtn.setSelected(false);
        btn.setSelected(true);
        selectedBtn = btn;

        update(c);
    }

    /**
     * Rebuilds the shown list from the disruptions that are instances of c. For example,
     * RouteDisruption.class keeps only route disruptions, including any subclasses.
     */
    private void update(Class c) {

        adapterDisruptionList.clear();

        for (Disruption disruption : disruptionList) {
            if (c.isInstance(disruption)) {
                adapterDisruptionList.add(disruption);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private static class FetchTask extends AsyncTask<Void, Void, List<Disruption>> {
        final HttpHelper httpHelper = new HttpHelper("https://api.transit.example/webplattform/mobile/geo/messages?agencies=000827");
        final WeakReference<DisruptionFragment> disruptionFragmentWeakReference;

        private FetchTask(DisruptionFragment disruptionFragment) {
            this.disruptionFragmentWeakReference = new WeakReference<>(disruptionFragment);
        }

        @Override
        protected void onPreExecute() {
            final DisruptionFragment disruptionFragment = disruptionFragmentWeakReference.get();
            if (disruptionFragment != null) {
                disruptionFragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<Disruption> doInBackground(Void... v) {
            String json = httpHelper.doGet(null);
            if (json != null) {
                return JsonHelper.readDisruptions(json);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Disruption> disruptions) {
            final DisruptionFragment disruptionFragment = disruptionFragmentWeakReference.get();
            // A failed fetch leaves the list and the progress bar unchanged. A successful load
            // shows the disruptions of the selected button's type.
            if (disruptions != null && disruptionFragment != null) {
                disruptionFragment.disruptionList.clear();
                disruptionFragment.disruptionList.addAll(disruptions);
                disruptionFragment.update(disruptionFragment.selectedBtn.getId() == R.id.station_btn
                        ? StationDisruption.class : RouteDisruption.class);
                disruptionFragment.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
