/*
 * Renders MobileTicket rows whose HTML title is shown in a TextView, in an active or an archived
 * style fixed per adapter by isArchived. Active rows get white text, a white chevron and a
 * background that is orange while the ticket's validity has not yet started and green once it has.
 * Archived rows only get the ticketing icon.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MobileTicket;

import java.util.Date;
import java.util.List;

public class MobileTicketAdapter extends ArrayAdapter<MobileTicket> {

    public final static String TAG = "MobileTicketAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * The same list handed to the superclass; getView reads tickets from it by position.
     */
    private List<MobileTicket> tickets;
    private boolean isArchived;

    public MobileTicketAdapter(Context context, int textViewResourceId,
                               List<MobileTicket> objects, boolean isArchived) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.tickets = objects;
        this.context = context;
        this.isArchived = isArchived;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder vh;
        // A view is reused only when it carries a ViewHolder tag; otherwise a fresh row is
        // inflated.
        if (convertView != null && convertView.getTag() != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.list_tickets, parent, false);

            vh = new ViewHolder();
            vh.titleView = convertView.findViewById(R.id.ticketwebview1);
            vh.iv = convertView.findViewById(R.id.ticket_iv);
            vh.chevronBlack = convertView.findViewById(R.id.chevron_black);
            vh.chevronWhite = convertView.findViewById(R.id.chevron_white);

            convertView.setTag(vh);
        }

        MobileTicket ticket = tickets.get(position);
        String desc = ticket.getTitle();

        vh.titleView.setText(Html.fromHtml(desc != null ? desc : ""));

        // Height is reset to wrap content on each bind so the row fits the current title.
        ViewGroup.LayoutParams params = vh.titleView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vh.titleView.setLayoutParams(params);

        vh.titleView.setBackgroundColor(Color.TRANSPARENT);

        // isArchived never changes after construction, so every row of one adapter takes the same
        // branch, and a recycled row never carries colours from the other style.
        if (!isArchived) {
            vh.titleView.setTextColor(context.getResources().getColor(R.color.white));
            Date now = new Date();

            vh.chevronWhite.setVisibility(View.VISIBLE);
            vh.chevronBlack.setVisibility(View.GONE);

            // ticket is not yet valid
            if (ticket.getValidFrom() > now.getTime()) {
                // validFrom is compared with the current time in milliseconds: a ticket valid from
                // one minute from now is shown orange, one valid since one minute ago green.
                convertView.setBackgroundColor(context.getResources().getColor(R.color.ticket_orange));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.ticket_green));
            }
        } else {
            vh.iv.setImageResource(R.drawable.ic_menu_ticketing);
        }

        return convertView;
    }

    protected class ViewHolder {
        private TextView titleView;
        private ImageView iv;
        private ImageView chevronBlack;
        private ImageView chevronWhite;
    }

}
