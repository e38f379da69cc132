/*
 * Lists past travel days in a ListView, each as a date header row followed by a summary row.
 * getView inflates a layout per row type. It fills the header with the formatted day and the
 * summary with the journey count and the best price in CHF. Only summary rows are enabled, and
 * getTravelDay maps a position back to its day.
 */
package ch.glue.fagime.adapter.quaberen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuaberenPastTravelDaysListAdapter extends BaseAdapter {

    private static final String TAG = QuaberenPastTravelDaysListAdapter.class.getSimpleName();

    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);

    /**
     * Used both as item type and as view type, so they must stay 0 and 1: ListView needs view
     * types from 0 to getViewTypeCount() - 1.
     */
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_DATA = 1;

    private List<Item> itemList;

    private LayoutInflater inflater;

    public QuaberenPastTravelDaysListAdapter(@Nullable List<TravelDay> travelDayList) {
        setTravelDayList(travelDayList);
    }

    public void setTravelDayList(@Nullable List<TravelDay> travelDayList) {
        if (travelDayList != null) {
            // Two rows per day, e.g. three days give six rows: header, data, header, data, header,
            // data.
            itemList = new ArrayList<>(travelDayList.size() * 2);
            for (TravelDay travelDay : travelDayList) {
                itemList.add(new Item(ITEM_TYPE_HEADER, travelDay));
                itemList.add(new Item(ITEM_TYPE_DATA, travelDay));
            }
        } else {
            itemList = new ArrayList<>(0);
        }

        notifyDataSetChanged();
    }

    /**
     * Works for header and data positions alike, since both rows of a day carry the same
     * TravelDay; position p maps to day p / 2.
     */
    public TravelDay getTravelDay(int position) {
        return itemList.get(position).data;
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
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Header rows, at even positions, are disabled so they cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return itemList.get(position).itemType == ITEM_TYPE_DATA;
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position).itemType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        int itemViewType = getItemViewType(position);

        if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            switch (itemViewType) {
                case ITEM_TYPE_HEADER:
                    // Header rows get no ViewHolder; the inflated view itself is used as the
                    // TextView.
                    view = inflater.inflate(R.layout.list_quaberen_past_travel_days_header, parent, false);
                    break;

                case ITEM_TYPE_DATA:
                    view = inflater.inflate(R.layout.list_quaberen_past_travel_days_data, parent, false);
                    holder = new ViewHolder();
                    holder.travelCountTextView = (TextView) view.findViewById(R.id.quaberen_past_travel_days_travel_count);
                    holder.totalPriceTextView = (TextView) view.findViewById(R.id.quaberen_past_travel_days_total_price);
                    view.setTag(holder);
                    break;
            }

        } else {
            // A recycled header row has no tag, so holder is null here; the header branch below
            // does not use it.
            holder = (ViewHolder) view.getTag();
        }

        Item item = (Item) getItem(position);

        switch (itemViewType) {
            case ITEM_TYPE_HEADER:
                String dayString = DATE_FORMATTER.format(item.data.getDay());
                ((TextView) view).setText(dayString);
                break;

            case ITEM_TYPE_DATA:
                // The plural resource picks its wording by count, and the count is also passed as
                // the format argument.
                int journeyCount = item.data.getJourneys().size();
                String journeyCountString = parent.getContext().getResources()
                        .getQuantityString(R.plurals.quaberen_past_travel_days_count, journeyCount, journeyCount);
                holder.travelCountTextView.setText(journeyCountString);

                // toPlainString writes the number without exponent notation, e.g. a value of
                // 1.2E+1 is shown as "12 CHF".
                String priceString = item.data.getBestPrice().toPlainString() + " CHF";
                holder.totalPriceTextView.setText(priceString);
                break;
        }

        return view;
    }

    private class ViewHolder {

        TextView travelCountTextView;
        TextView totalPriceTextView;

    }

    /**
     * One row: itemType picks the layout, and data is the day both rows of that day show.
     */
    private static class Item {

        int itemType;
        TravelDay data;

        Item(int itemType, TravelDay data) {
            this.itemType = itemType;
            this.data = data;
        }

    }

}
