/*
 * Turns a list of journey sections into rows of stops for a ListView: one row for each section's
 * start station plus a final row for the last section's end station. setSectionList builds the
 * rows. getView formats each row's arrival and departure as HH:mm and shows a hyphen only between
 * two times. No row is enabled, so the list is display only.
 */
package ch.glue.fagime.adapter.quaberen;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.quaberen.QuaberenSection;
import ch.glue.fagime.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QuaberenJourneyListAdapter extends BaseAdapter {

    private static final String TAG = QuaberenJourneyListAdapter.class.getSimpleName();

    /**
     * Shared by all rows; times are written in the device's default time zone as 24-hour HH:mm.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * One more entry than there are sections, e.g. three sections give four rows; empty when there
     * are no sections.
     */
    private List<Item> itemList;

    private LayoutInflater inflater;

    public QuaberenJourneyListAdapter(@Nullable List<QuaberenSection> sectionList) {
        setSectionList(sectionList);
    }

    public void setSectionList(@Nullable List<QuaberenSection> sectionList) {
        // A null list and an empty list both give an empty row list.
        if (sectionList != null && !sectionList.isEmpty()) {
            itemList = new ArrayList<>(sectionList.size());

            QuaberenSection section = null;
            // Holds the previous section's arrival, so each stop pairs the arrival there with the
            // departure from there; for the first stop it is null.
            Date arrivalTime = null;
            for (int i = 0; i <= sectionList.size() - 1; ++i) {
                section = sectionList.get(i);

                String stationName = section.getStartStation().getName();
                Date departureTime = section.getDepartureTime();
                itemList.add(new Item(stationName, arrivalTime, departureTime));

                arrivalTime = section.getArrivalTime();
            }

            // After the loop, section is the last one, and its end station becomes a final row
            // with no departure. Example: A→B leaving 10:00 and arriving 10:05, then B→C leaving
            // 10:10 and arriving 10:30, give rows A (–, 10:00), B (10:05, 10:10) and C (10:30, –).
            if (section != null) {
                String stationName = section.getEndStation().getName();
                itemList.add(new Item(stationName, arrivalTime, null));
            }
        } else {
            itemList = new ArrayList<>(0);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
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
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;

        // A null convertView means a new row is inflated and its child views are cached in a
        // ViewHolder stored as the tag; a recycled row reads them back from the tag.
        if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            Logger.d(TAG, "Inflating list item view for position " + position);
            view = inflater.inflate(R.layout.list_quaberen_journey, parent, false);
            holder = new ViewHolder();
            holder.dividerView = view.findViewById(R.id.quaberen_journey_divider);
            holder.stationNameTextView = (TextView) view.findViewById(R.id.quaberen_journey_station_name_text_view);
            holder.arrivalTimeTextView = (TextView) view.findViewById(R.id.quaberen_journey_arrival_time_text_view);
            holder.hyphenTextView = (TextView) view.findViewById(R.id.quaberen_journey_hyphen_text_view);
            holder.departureTimeTextView = (TextView) view.findViewById(R.id.quaberen_journey_departure_time_text_view);

            view.setTag(holder);
        } else {
            Logger.d(TAG, "Reusing list item view for position " + position);
            holder = (ViewHolder) view.getTag();
        }

        Item item = (Item) getItem(position);

        String stationName = item.stationName;
        // Missing times stay null, and setText(null) shows an empty field.
        String arrivalTime = null;
        if (item.arrivalTime != null) {
            arrivalTime = TIME_FORMATTER.format(item.arrivalTime);
        }
        String departureTime = null;
        if (item.departureTime != null) {
            departureTime = TIME_FORMATTER.format(item.departureTime);
        }

        // The divider is hidden only for the first row; INVISIBLE keeps its space so rows stay
        // aligned.
        holder.dividerView.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
        holder.stationNameTextView.setText(stationName);
        holder.arrivalTimeTextView.setText(arrivalTime);
        holder.departureTimeTextView.setText(departureTime);
        // The hyphen appears only when both times exist, which is true only for stops between the
        // first and the last.
        holder.hyphenTextView.setVisibility(
                TextUtils.isEmpty(arrivalTime) || TextUtils.isEmpty(departureTime) ?
                        View.INVISIBLE : View.VISIBLE);

        return view;
    }

    private class ViewHolder {

        View dividerView;
        TextView stationNameTextView;
        TextView arrivalTimeTextView;
        TextView hyphenTextView;
        TextView departureTimeTextView;

    }

    /**
     * One stop: the station name, the arrival there and the departure from there; either time may
     * be null.
     */
    private static class Item {

        String stationName;
        Date arrivalTime;
        Date departureTime;

        Item(String stationName, Date arrivalTime, Date departureTime) {
            this.stationName = stationName;
            this.arrivalTime = arrivalTime;
            this.departureTime = departureTime;
        }

    }

}
