/*
 * Shows one price option in a list row: bindData renders the option's display title as HTML and
 * picks an icon, and bindClickListener makes the whole row clickable.
 */
package ch.glue.fagime.adapter.holder;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.PriceInfo;

public class PriceInfoViewHolder extends GeneralViewHolder<PriceInfo> {

    private TextView ticketinfo;
    private ImageView tkt_icon;

    public PriceInfoViewHolder(View itemView) {
        super(itemView);
        ticketinfo = (TextView) itemView.findViewById(R.id.ticketwebview);
        tkt_icon = (ImageView) itemView.findViewById(R.id.tkt_iv);
    }

    @Override
    public void bindData(PriceInfo data) {
        String html = data.getTitleToShow();
        // A null title is shown as empty text.
        if(html == null) html = "";
        ticketinfo.setText(Html.fromHtml(html));

        // MFK tickets, web links and DV tickets share one icon, and anything else gets the general
        // ticketing icon.
        if(data.isMfkTicket() || data.isWebLink() || data.isDvTicket()) {
            tkt_icon.setImageResource(R.drawable.ic_ticketing_mfk_m);
        } else{
            tkt_icon.setImageResource(R.drawable.ic_menu_ticketing);
        }
    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
