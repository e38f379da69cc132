/*
 * Shows a past mobile ticket in a list row. bindData picks the MFK icon or the general ticketing
 * icon by ticket type and renders the title as HTML, without the colored states used for active
 * tickets. bindClickListener makes the whole row clickable.
 */
package ch.glue.fagime.adapter.holder;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MobileTicket;

public class MobileTicketArchivedViewHolder extends GeneralViewHolder<MobileTicket> {

    private ImageView ticketImage;
    private TextView ticketView;

    public MobileTicketArchivedViewHolder(View itemView) {
        super(itemView);
        ticketImage = (ImageView) itemView.findViewById(R.id.ticket_iv);
        ticketView = (TextView) itemView.findViewById(R.id.ticketwebview1);
    }

    @Override
    public void bindData(MobileTicket data) {
        if (data.isMfkTicket()) {
            ticketImage.setImageResource(R.drawable.ic_ticketing_mfk_m);
        } else {
            ticketImage.setImageResource(R.drawable.ic_menu_ticketing);
        }
        String ticketDescription = data.getTitle();
        // A null title is shown as empty text.
        if(ticketDescription == null) ticketDescription = "";
        ticketView.setText(Html.fromHtml(ticketDescription));

    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
