/*
 * Shows the sections of one Quaberen journey in a list, with the start and end station names as
 * the title. The journey is passed as a parcelable argument by newInstance, read in onCreate and
 * then used to build the adapter and the title. A missing argument stops creation with an
 * IllegalStateException.
 */
package ch.glue.fagime.fragment.quaberen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.quaberen.QuaberenJourneyListAdapter;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.model.quaberen.QuaberenJourney;
import ch.glue.fagime.model.quaberen.QuaberenStation;
import ch.glue.fagime.util.Logger;

public class QuaberenJourneyFragment extends BaseFragment {

    private static final String TAG = QuaberenJourneyFragment.class.getSimpleName();
    private static final String ARG_JOURNEY = "journey";
    private QuaberenJourney journey;
    private ListView listView;
    private QuaberenJourneyListAdapter listAdapter;

    /**
     * Arguments are the only way to pass the journey, because the system recreates fragments
     * through the no-argument constructor.
     */
    public static QuaberenJourneyFragment newInstance(@NonNull QuaberenJourney journey) {
        QuaberenJourneyFragment fragment = new QuaberenJourneyFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_JOURNEY, journey);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Must run before the adapter is built, because the adapter needs journey.getSections().
        readArguments();
        listAdapter = new QuaberenJourneyListAdapter(journey.getSections());
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quaberen_journey, container, false);
        listView = view.findViewById(R.id.quaberen_journey_section_list);
        listView.setAdapter(listAdapter);
        // The sections are set again on every view creation, so the list matches the journey even
        // after the view is rebuilt.
        listAdapter.setSectionList(journey.getSections());
        return view;
    }

    @Override
    public CharSequence onGetTitle() {
        if (journey != null) {
            QuaberenStation startStation = journey.getStartStation();
            String startName = startStation != null ? startStation.getName() : "";
            if (startName == null) {
                startName = "";
            }
            QuaberenStation endStation = journey.getEndStation();
            String endName = endStation != null ? endStation.getName() : "";
            return startName + '\n' + (endName != null ? endName: "");
        } else {
            return null;
        }
    }

    /**
     * Fails fast when the Bundle or the journey key is missing, instead of failing later at the
     * first use of journey.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing");
        }
        if (!arguments.containsKey(ARG_JOURNEY)) {
            throw new IllegalStateException("Argument " + ARG_JOURNEY + " missing");
        }
        journey = arguments.getParcelable(ARG_JOURNEY);
    }
}
