/*
 * Styles a list row for a current mobile ticket and shows its title as HTML. bindData picks the
 * icon, background, text color and chevron from the ticket. MFK tickets are green when valid, and
 * white with black text when not. Other tickets are orange while their start time is still ahead
 * and green once it has passed. Every branch sets the background, text color and chevron, so a
 * recycled row never keeps the previous ticket's look.
 */
package ch.glue.fagime.adapter.holder;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MobileTicket;

import java.util.Date;

public class MobileTicketActiveViewHolder extends GeneralViewHolder<MobileTicket> {

    private View mView;
    private ImageView ticketImage, chevronImage;
    private TextView ticketView;

    public MobileTicketActiveViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        ticketImage = (ImageView) itemView.findViewById(R.id.ticket_iv);
        ticketView = (TextView) itemView.findViewById(R.id.ticketwebview1);
        chevronImage = (ImageView) itemView.findViewById(R.id.chevron_white);
    }

    @Override
    public void bindData(MobileTicket data) {

        if (data.isMfkTicket()) {
            // Set before the validity check: the valid branch sets the same icon again and the
            // invalid branch replaces it.
            ticketImage.setImageResource(R.drawable.ic_ticketing_mfk_active_m);
            if (data.mfkIsValid()) {
                mView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.ticket_green));
                ticketView.setTextColor(Color.WHITE);
                ticketImage.setImageResource(R.drawable.ic_ticketing_mfk_active_m);
                chevronImage.setImageResource(R.drawable.ic_chevron_right_white_s);

            } else {
                mView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.white));
                ticketImage.setImageResource(R.drawable.ic_ticketing_mfk_m);
                ticketView.setTextColor(Color.BLACK);
                chevronImage.setImageResource(R.drawable.ic_chevron_right_s);
            }
        } else {
            ticketImage.setImageResource(R.drawable.ic_menu_ticketing_active);
            Date date = new Date();
            // getValidFrom is compared with Date.getTime(), which is milliseconds since the epoch.
            // For example, a validFrom 1000 ms after now gives the orange not-yet-valid style, and
            // a validFrom equal to or before now gives green.
            if (data.getValidFrom() > date.getTime()) {
                mView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.ticket_orange));
                ticketView.setTextColor(Color.WHITE);
                chevronImage.setImageResource(R.drawable.ic_chevron_right_white_s);
            } else {
                mView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.ticket_green));
                ticketView.setTextColor(Color.WHITE);
                chevronImage.setImageResource(R.drawable.ic_chevron_right_white_s);
            }
        }

        String ticketDescription = data.getTitle();
        // A null title is shown as empty text.
        if (ticketDescription == null) ticketDescription = "";
        ticketView.setText(Html.fromHtml(ticketDescription));
    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
