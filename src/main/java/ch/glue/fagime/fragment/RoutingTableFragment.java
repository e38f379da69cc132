/*
 * Shows up to three upcoming connections for one stored query as a table, where each row holds
 * times, delays, platform, changes and coloured line badges. makeQuery starts a RoutingTask with
 * this fragment as callback. update receives the results, rebuilds the table and toggles the
 * progress bar, the empty-state text and the message placeholder. Two flags gate repeat queries:
 * makeQuery only starts while no earlier request is pending, and updateFragment only calls it
 * while updated is false. Tapping a row opens ConnectionActivity for that result, and tapping the
 * header sends the query back to MainActivity.
 */
package ch.glue.fagime.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.task.RoutingTask;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.view.BorderedTextView;

import java.util.Date;
import java.util.List;

public class RoutingTableFragment extends Fragment implements RoutingTask.RoutingCallback, FavoriteFragmentUpdatable{

    private Query mQuery;
    private boolean isRunning;
    private LayoutInflater mInflater;
    private ViewGroup mTableView;
    private View mPlaceHolderView;
    /**
     * Day of the last row added. update seeds it with the first result's departure, so a date
     * header appears only when a later row falls on another day.
     */
    private Date currentDate;
    private TextView noRoutesText;
    private ProgressBar progressBar;
    private LinearLayout tableheader;
    private TextView connectionNameTV;
    private TextView connectionNameToTV;
    private ImageView iconIV;
    private boolean takeMeHome;
    private LinearLayout connectionLinearLayout;
    private List<RoutingResult> routingResults;
    /**
     * True when any shown result carries a message. update sets it before building rows because
     * addTableRow reads it to size each row's info view.
     */
    private boolean hasMessage;
    /**
     * When true, updateFragment skips the query; it is set from outside through hasBeenUpdated.
     */
    private boolean updated = false;


    /**
     * Stores the query and home flag under the same keys onCreate reads back, so both survive
     * re-creation of the fragment.
     */
    public static RoutingTableFragment newInstance(Query query, boolean isHome) {
        RoutingTableFragment fragment = new RoutingTableFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("query", query);
        bundle.putBoolean("isHome", isHome);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflater kept for building table rows later in update, outside onCreateView.
        mInflater = LayoutInflater.from(getActivity());

        if (getArguments() != null) {
            this.mQuery = getArguments().getParcelable("query");
            this.takeMeHome = getArguments().getBoolean("isHome");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.routing_table_fragment, container, false);
        mPlaceHolderView = v.findViewById(R.id.place_holder);
        mTableView = (ViewGroup) v.findViewById(R.id.routing_table);

        connectionNameTV = (TextView) v.findViewById(R.id.connection_name);
        // Reads mQuery right away, so the fragment must have been created through newInstance with
        // a query.
        connectionNameTV.setText(mQuery.getFrom().getDescription());
        connectionNameToTV = (TextView) v.findViewById(R.id.connection_to_name);
        connectionNameToTV.setText(mQuery.getTo().getDescription());
        progressBar = (ProgressBar) v.findViewById(R.id.pbHeaderProgress);


        tableheader = (LinearLayout) v.findViewById(R.id.header_container);
        tableheader.setBackgroundColor(getResources().getColor(R.color.white));
        noRoutesText = (TextView) v.findViewById(R.id.no_routes_text);
        iconIV = (ImageView) v.findViewById(R.id.icon);
        connectionLinearLayout = (LinearLayout) v.findViewById(R.id.connection_ll);
        // Tapping the header sends the query back to MainActivity as a favorite. CLEAR_TOP with
        // SINGLE_TOP returns to an existing MainActivity in the task instead of stacking a new
        // one.
        connectionLinearLayout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("favorite", mQuery);
            bundle.putBoolean("isMap", false);
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        // Home queries get the home icon; other queries keep the icon from the layout.
        if(takeMeHome){
            iconIV.setImageResource(R.drawable.ic_home_l);
        }
        return v;
    }

    /**
     * isRunning lets only one query start at a time. It is reset when update() receives a
     * result, including a null one.
     */
    public void makeQuery() {
        if (!isRunning && mQuery.areFromAndToSet()) {
            isRunning = true;

            // A geo point without a key cannot be routed
            if (mQuery != null && ((mQuery.getFrom() != null && mQuery.getFrom() instanceof GeoPoint
                    && mQuery.getFrom().getKey() == null) ||
                    (mQuery.getTo() != null && mQuery.getTo() instanceof GeoPoint
                            && mQuery.getTo().getKey() == null))) {
                noRoutesText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                noRoutesText.setText(R.string.no_location);

            } else {
                // Results arrive later in update, which clears isRunning so another query can
                // start.
                new RoutingTask(getActivity(), this, 3, true).execute(mQuery);
            }

        }
    }

    @Override
    public void update(List<RoutingResult> routingResults) {
        progressBar.setVisibility(View.GONE);
        if (routingResults != null) {
            noRoutesText.setVisibility(View.GONE);
            isRunning = false;
            // Keeps at most three results; for example, five results are cut to a view of the
            // first three.
            this.routingResults = routingResults.size() > 3 ? routingResults.subList(0, 3) : routingResults;
            hasMessage = hasMessage(this.routingResults);
            // Rows are rebuilt from scratch on every result, so repeated updates don't pile up
            // rows.
            mTableView.removeAllViews();
            int count = 0;
            for (RoutingResult rr : this.routingResults) {

                if (count<3) {
                    if (count == 0) {
                        currentDate = rr.getDeparture();
                    }
                    count++;
                    addTableRow(rr);
                }

                // A separator follows each of the first two rows only, so three results read row,
                // line, row, line, row.
                if (count>=1 && count<3) {
                    addSeparator();
                }
            }
            // An empty result leaves the table empty and shows the no-routes text instead.
            if (routingResults.isEmpty()) {
                noRoutesText.setText(R.string.no_routes);
                noRoutesText.setVisibility(View.VISIBLE);
            }

            // The placeholder is shown only when at least one kept result has a message.
            if (hasMessage){
                mPlaceHolderView.setVisibility(View.VISIBLE);
            } else {
                mPlaceHolderView.setVisibility(View.GONE);
            }

        } else {
            // On a null result the text keeps whatever it last showed, and a new query may start.
            isRunning = false;
            noRoutesText.setVisibility(View.VISIBLE);

        }
    }

    private boolean hasMessage(List<RoutingResult> results) {
        for (RoutingResult routingResult : results) {
            if (routingResult.hasMessage()) {
                return true;
            }
        }
        return false;
    }

    private void addSeparator() {
        View tr = mInflater.inflate(R.layout.separator_line, mTableView, false);
        mTableView.addView(tr);
    }

    @SuppressWarnings("ConstantConditions")
    private void addTableRow(RoutingResult r) {
        Date departDate = r.getDeparture();

        // currentDate was seeded with the first departure, so the first row never gets a header.
        // For example, rows at 23:50 and 00:10 get one header, placed above the second row and
        // showing its full date.
        if (!DateUtil.isSameDay(currentDate, departDate)) {
            currentDate = departDate;
            View dateHeader = mInflater.inflate(R.layout.date_header_view, mTableView, false);
            mTableView.addView(dateHeader);
            TextView dateTextHeader = (TextView) dateHeader.findViewById(R.id.main_date);
            dateTextHeader.setVisibility(View.VISIBLE);
            dateTextHeader.setText(DateUtil.formatFull(getActivity(), departDate));
        }
        ViewGroup tableRow = (ViewGroup) mInflater.inflate(R.layout.routing_table_widget_row, mTableView, false);
        ((TextView) tableRow.findViewById(R.id.ab)).setText(r.getStart().getDepartureString());
        ((TextView) tableRow.findViewById(R.id.an)).setText(r.getEnd().getArrivalString());
        ((TextView) tableRow.getChildAt(3)).setText(r.getDuration());
        ((TextView) tableRow.getChildAt(4)).setText(r.getFromRail());
        ((TextView) tableRow.findViewById(R.id.sw)).setText(String.valueOf(r.getSwitched()));


        if (r.getRealDeparture() != null) {
            // Delay in milliseconds; a real departure two minutes after plan gives 120000. Only
            // positive values are written, so early or on-time trains leave the delay field
            // unchanged.
            long diff = r.getRealDeparture().getTime() - r.getDeparture().getTime();
            if (diff > 0) {
                ((TextView) tableRow.findViewById(R.id.d_delay)).setText(DateUtil.getDelayString(diff));
            }
        }
        if (r.getRealArrival() != null) {
            long diff = r.getRealArrival().getTime() - r.getArrival().getTime();
            if (diff > 0) {
                ((TextView) tableRow.findViewById(R.id.a_delay)).setText(DateUtil.getDelayString(diff));
            }

        }

        addRouteView((ViewGroup) tableRow.findViewById(R.id.routes), r);

        tableRow.setOnClickListener(view -> startConnectionActivity(r));
        tableRow.setBackgroundResource(R.color.white);

        mTableView.addView(tableRow);

        // The info icon is shown when this row has a message. It is invisible but still takes
        // space when another row has one, so the columns line up, and it is removed when no row
        // has one.
        if (r.hasMessage()) {
            tableRow.findViewById(R.id.info_view).setVisibility(View.VISIBLE);
        } else if (hasMessage) {
            tableRow.findViewById(R.id.info_view).setVisibility(View.INVISIBLE);
        } else if (!hasMessage) {
            tableRow.findViewById(R.id.info_view).setVisibility(View.GONE);
        }

    }

    private void startConnectionActivity(RoutingResult rr) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("rr", rr);
        startActivity(new Intent(getActivity(), ConnectionActivity.class).putExtras(bundle));
    }

    private void addRouteView(ViewGroup container, RoutingResult rr) {
        // Adds one bordered badge per route, in the order getRoutes returns them.
        for (Route r : rr.getRoutes()) {
            BorderedTextView trainName = (BorderedTextView) mInflater.inflate(
                    R.layout.route_view, container, false);
            int fColor = r.getFColor();
            int bColor = r.getBColor();
            // The border colour is chosen by GraphicsHelper from the route's border colour, the
            // badge background and white.
            int borderColor = GraphicsHelper.getOptimizedBorderColor(r.getBorderColor(), bColor,
                    Color.WHITE);
            trainName.setText(r.getName());
            trainName.setTextColor(fColor);
            trainName.setBackgroundColor(bColor);
            trainName.setBorderColor(borderColor);
            trainName.setTextSize(12);

            if (trainName.getContext() != null) {
                // A minimum width of 28, converted to pixels for the device, gives short line
                // names a badge of at least that size.
                trainName.setMinWidth(GraphicsHelper.toPxRounded(trainName.getContext(), 28));
            }
            container.addView(trainName);
        }
    }

    @Override
    public void updateFragment() {
        // Queries only while no update has been flagged through hasBeenUpdated.
        if (!updated)
        makeQuery();
    }

    @Override
    public void hasBeenUpdated(boolean updated) {
        this.updated = updated;
    }
}
