/*
 * Turns a list of PriceInfo objects into a sectioned list. The constructor sorts them by type and
 * builds itemDataList, a flat sequence of header, ticket and web-link rows. getCount,
 * getItemViewType, getItem and getView all read from that list instead of the list given to the
 * superclass. Each row kind has its own layout and icon, chosen once when the row is inflated;
 * with three view types declared, ListView recycles a row only into a position of the same type,
 * so a bind needs to update just the text.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.PriceInfo;

import java.util.ArrayList;
import java.util.List;

public class PriceInfoAdapter extends ArrayAdapter<PriceInfo> {

    private static final String TAG = "PriceInfoAdapter";

    private static final int ITEM_TYPE_TICKET = 0;
    private static final int ITEM_TYPE_WEB_LINK = 1;
    private static final int ITEM_TYPE_SECTION_HEADER = 2;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Rows in display order, each tagged with its view type; filled once in the constructor.
     */
    private List<Data> itemDataList;

    public PriceInfoAdapter(Context context, int textViewResourceId, List<PriceInfo> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemDataList = new ArrayList<>();

        ArrayList<PriceInfo> simpleTickets = new ArrayList<>();
        ArrayList<PriceInfo> simpleMfkTickets = new ArrayList<>();
        ArrayList<PriceInfo> webLinks = new ArrayList<>();

        // separate all price infos according to their type
        for (PriceInfo priceInfo : objects) {
            // Null entries are dropped, and an entry that is both a web link and an MFK ticket is
            // treated as a web link.
            if (priceInfo == null) continue;

            if (priceInfo.isWebLink()) {
                webLinks.add(priceInfo);
                continue;
            }

            if (priceInfo.isMfkTicket()) {
                simpleMfkTickets.add(priceInfo);
                continue;
            }

            simpleTickets.add(priceInfo);
        }

        // add regular tickets
        if (!simpleTickets.isEmpty() || !simpleMfkTickets.isEmpty()) {
            // Headers are title-only PriceInfo objects created here, so getView can set their text
            // like any other row.
            PriceInfo sectionHeader = new PriceInfo();
            sectionHeader.setTitle(context.getString(R.string.ticket_tickets));

            this.itemDataList.add(new Data(ITEM_TYPE_SECTION_HEADER, sectionHeader));

            for (PriceInfo priceInfo : simpleTickets) {
                this.itemDataList.add(new Data(ITEM_TYPE_TICKET, priceInfo));
            }

            for (PriceInfo priceInfo : simpleMfkTickets) {
                this.itemDataList.add(new Data(ITEM_TYPE_TICKET, priceInfo));
            }
        }

        // add web links
        if (!webLinks.isEmpty()) {
            PriceInfo sectionHeader = new PriceInfo();
            sectionHeader.setTitle(context.getString(R.string.ticket_subscriptions));

            this.itemDataList.add(new Data(ITEM_TYPE_SECTION_HEADER, sectionHeader));

            for (PriceInfo priceInfo : webLinks) {
                this.itemDataList.add(new Data(ITEM_TYPE_WEB_LINK, priceInfo));
            }
        }
    }

    @Override
    public int getCount() {
        return this.itemDataList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three type constants 0 to 2, which are used directly as view types.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return this.itemDataList.get(position).type;
    }

    @Override
    @Nullable
    public PriceInfo getItem(int position) {
        // Returns the row's PriceInfo, which for a header is the title-only object created in the
        // constructor, not an element of the original list.
        return this.itemDataList.get(position).priceInfo;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            switch (this.getItemViewType(position)) {
                case ITEM_TYPE_TICKET:
                    convertView = inflater.inflate(R.layout.priceinfo_row, null);

                    holder.imageView = convertView.findViewById(R.id.tkt_iv);
                    // The icon is set only at inflation, which is enough because a recycled view
                    // comes back only for a position of the same view type.
                    holder.imageView.setImageResource(R.drawable.ic_menu_ticketing);

                    holder.textView = convertView.findViewById(R.id.ticketwebview);
                    break;
                case ITEM_TYPE_WEB_LINK:
                    convertView = inflater.inflate(R.layout.priceinfo_row, null);

                    holder.imageView = convertView.findViewById(R.id.tkt_iv);
                    holder.imageView.setImageResource(R.drawable.ic_ticketing_mfk_m);

                    holder.textView = convertView.findViewById(R.id.ticketwebview);
                    break;
                case ITEM_TYPE_SECTION_HEADER:
                    convertView = inflater.inflate(R.layout.list_tickets_sectionheader, null);

                    // Header rows have no image, only the section title view.
                    holder.imageView = null;
                    holder.textView = convertView.findViewById(R.id.ticket_section);
                    break;
            }

            if (convertView != null) convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PriceInfo pi = this.itemDataList.get(position).priceInfo;

        String desc = pi.getTitle();
        // Titles are rendered as HTML, and a null title shows as empty text.
        holder.textView.setText(Html.fromHtml(desc != null ? desc : ""));

        return convertView;
    }

    private class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }

    /**
     * Pairs a row's view type with the PriceInfo it displays.
     */
    private static class Data {
        public int type;
        public PriceInfo priceInfo;

        public Data(int type, PriceInfo priceInfo) {
            this.type = type;
            this.priceInfo = priceInfo;
        }
    }
}
