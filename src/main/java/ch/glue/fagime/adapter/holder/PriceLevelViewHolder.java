/*
 * Shows one MFK price level as HTML text in a RecyclerView row and reports clicks on the row, with
 * the bound PriceInfo, to the listener given in bindData.
 */
package ch.glue.fagime.adapter.holder;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.PriceInfo;

public class PriceLevelViewHolder extends RecyclerView.ViewHolder {

    private MFKPriceLevelListener callback;
    private PriceInfo priceInfo;
    private TextView leveltv;

    public PriceLevelViewHolder(View itemView) {
        super(itemView);
        leveltv = (TextView) itemView.findViewById(R.id.pricelevel_wv);
    }

    public void bindData(final PriceInfo priceInfo, final MFKPriceLevelListener callback) {
        this.priceInfo = priceInfo;
        this.callback = callback;
        // A new click listener is set on each bind, so a recycled row reports the PriceInfo it now
        // shows, not an earlier one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriceLevelViewHolder.this.callback.onPriceLevelMfkClicked(priceInfo);
            }
        });

        // Wraps the description in an html/body shell, and Html.fromHtml turns the description's
        // markup into styled text.
        String html = "";
        html += "<html><body style='background-color:transparent'>";
        html += priceInfo.getMfkDescr();
        html += "</body></html>";
        leveltv.setText(Html.fromHtml(html));

    }

    public interface MFKPriceLevelListener {
        abstract void onPriceLevelMfkClicked(PriceInfo priceInfo);
    }

}
