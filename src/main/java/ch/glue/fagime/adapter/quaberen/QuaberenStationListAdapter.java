/*
 * Lists stations to choose from, with one extra entry on top for automatic selection. Position 0
 * has no station and shows the automatic-selection text in italics; position n shows station n - 1
 * in normal type. getView also stores the row's station as its tag, or null for the top entry.
 */
package ch.glue.fagime.adapter.quaberen;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.quaberen.mobile.android.sdk.station.model.Station;

import java.util.ArrayList;
import java.util.List;

public class QuaberenStationListAdapter extends BaseAdapter {

    /**
     * Never reassigned: setStationList copies the given entries into this list rather than keeping
     * the caller's list.
     */
    private List<Station> stationList = new ArrayList<>(0);

    private LayoutInflater inflater;

    public QuaberenStationListAdapter(@Nullable List<Station> stationList) {
        setStationList(stationList);
    }

    public void setStationList(@Nullable List<Station> stationList) {
        this.stationList.clear();

        if (stationList != null) {
            this.stationList.addAll(stationList);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The automatic entry is counted even when no stations are set, so there is always at
        // least one row.
        return stationList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return (position > 0) ? stationList.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            view = inflater.inflate(R.layout.list_quaberen_station, parent, false);
        }

        TextView stationNameTextView = (TextView) view;
        Station station = (Station) getItem(position);
        if (station != null) {
            stationNameTextView.setText(station.getName());
            // The typeface is set on every bind, so a recycled row that showed the italic entry
            // goes back to normal.
            stationNameTextView.setTypeface(null, Typeface.NORMAL);
        } else {
            // Automatic station selection
            stationNameTextView.setText(R.string.quaberen_station_selection_automatic);
            stationNameTextView.setTypeface(null, Typeface.ITALIC);
        }

        view.setTag(station);

        return view;
    }

}
