/*
 * Fills a RecyclerView row either as a section title or as an MfkMobile entry. The no-argument
 * bindData only writes a fixed string resource into the section text view. The two-argument
 * bindData sets the icon, renders the entry's title as HTML and sends clicks on the row to the
 * given listener.
 */
package ch.glue.fagime.adapter.holder;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MfkMobile;

public class MfkMobileViewHolder extends RecyclerView.ViewHolder {
    
    private MfkMobileListener listener;
    
    public MfkMobileViewHolder(View itemView) {
        super(itemView);
    }
    
    public void bindData() {
        TextView title = (TextView) itemView.findViewById(R.id.ticket_section);
        title.setText(itemView.getResources().getString(R.string.ticket_mfk_in_transfer_title));
    }
    
    public void bindData(final MfkMobile mfkmobile, final MfkMobileListener listener) {

        TextView titleView = (TextView) itemView.findViewById(R.id.ticketwebview);
        ImageView tkt_icon = (ImageView) itemView.findViewById(R.id.tkt_iv);

        tkt_icon.setImageResource(R.drawable.ic_ticketing_mfk_m);

        this.listener = listener;
        String mfkDescription = mfkmobile.getTitle();
        // A null title is shown as empty text.
        if(mfkDescription == null) mfkDescription = "";
        titleView.setText(Html.fromHtml(mfkDescription));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener field, which each bind overwrites, so the click goes to the
                // listener from the latest bind.
                MfkMobileViewHolder.this.listener.onMfkMobileClicked(mfkmobile);
            }
        });
    }
    
    public interface MfkMobileListener {
        abstract void onMfkMobileClicked(MfkMobile mfkMobile);
    }
}
