/*
 * Displays one disruption passed in as a parcelable argument. A station disruption shows the
 * station name, and any other disruption is treated as a route disruption that shows its origin
 * and direction. The disruption's messages fill a list through MessageAdapter.
 */
package ch.glue.fagime.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.MessageAdapter;
import ch.glue.fagime.model.Disruption;
import ch.glue.fagime.model.RouteDisruption;
import ch.glue.fagime.model.StationDisruption;

public class MessageFragment extends Fragment {

    public static MessageFragment newInstance(Disruption disruption) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable("disruption", disruption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);

        Bundle bundle = getArguments();
        // Reads the "disruption" argument stored by newInstance; a fragment built any other way
        // has no arguments here.
        Disruption disruption = bundle.getParcelable("disruption");

        TextView d1 = view.findViewById(R.id.d1);
        TextView d2 =  view.findViewById(R.id.d2);
        TextView station = view.findViewById(R.id.station);

        // Only the header fields that match the disruption type are made visible and filled.
        if (disruption instanceof StationDisruption) {
            station.setVisibility(View.VISIBLE);
            StationDisruption stationDisruption = (StationDisruption) disruption;
            station.setText(stationDisruption.getStation().getName());
        } else {
            // Any disruption that is not a StationDisruption is cast to RouteDisruption; a
            // different subtype would raise a ClassCastException here.
            RouteDisruption routeDisruption = (RouteDisruption)disruption;
            d1.setVisibility(View.VISIBLE);
            d1.setText(routeDisruption.getOrigin());
            d2.setVisibility(View.VISIBLE);
            d2.setText(routeDisruption.getDirection());
        }

        ListView listView = view.findViewById(R.id.listView);
        // The list shows the disruption's messages in the message_list item layout.
        MessageAdapter adapter = new MessageAdapter(getActivity(), R.layout.message_list, disruption.getMessages());
        listView.setAdapter(adapter);

        return view;
    }

}
