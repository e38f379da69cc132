/*
 * Shows the price levels passed in the intent as a list and opens ticket type selection for the
 * one tapped. The extras fill mfks, which the adapter reads, and the adapter's view holders report
 * taps back through onPriceLevelMfkClicked with the chosen PriceInfo.
 */
package ch.glue.fagime.activities.ticketing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.DividerItemDecoration;
import ch.glue.fagime.adapter.PriceInfoLevelsAdapter;
import ch.glue.fagime.adapter.holder.PriceLevelViewHolder;
import ch.glue.fagime.model.ticketing.PriceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PriceLevelOptionActivity extends BaseActivity implements PriceLevelViewHolder.MFKPriceLevelListener {

    /**
     * MFK_BUNDLE must hold a serialized List<PriceInfo>, and the other keys carry the date and
     * station data.
     */
    public static final String MFK_BUNDLE = "mfks";
    public static final String BUNDLE_DATE = "startdate";
    public static final String BUNDLE_STATION = "stationname";
    public static final String BUNDLE_HID = "hid";

    private List<PriceInfo> mfks = new ArrayList<>();
    private PriceInfoLevelsAdapter adapter;
    private RecyclerView ticketRCView;
    private Bundle extras;
    private Date startDate;
    private String stationname;
    private String hid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_level_option);

        extras = getIntent().getExtras();
        if (extras != null) {
            // The cast is unchecked, and addAll requires this extra to be present whenever extras
            // exist.
            mfks.addAll((List<PriceInfo>) extras.getSerializable(MFK_BUNDLE));
            // Read with get rather than getSerializable; the date is null when the key is absent.
            startDate = (Date) extras.get("startdate");
            stationname = extras.getString("stationname");
            hid = extras.getString("hid");
        }

        setupRecylceView();

        // init correct tab selection
        findViewById(R.id.tab_tickets).setSelected(true);
    }

    private void setupRecylceView() {
        ticketRCView = findViewById(R.id.recycler_view_pricelevel);
        ticketRCView.setHasFixedSize(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        ticketRCView.setLayoutManager(mLayoutManager);
        ticketRCView.addItemDecoration(new DividerItemDecoration(this, null));
        // The adapter reads this same list and uses the activity as its click listener.
        adapter = new PriceInfoLevelsAdapter(mfks, this);
        ticketRCView.setAdapter(adapter);
    }

    public void goBack(View v) {
        this.finish();
    }

    @Override
    public void onPriceLevelMfkClicked(PriceInfo priceInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("priceinfo", priceInfo);
        // Station name and hid are forwarded only as a pair; if either is missing, neither is
        // sent.
        if (stationname != null && hid != null) {
            bundle.putString("hid", hid);
            bundle.putString("stationname", stationname);
        }
        // The start date is forwarded even when it is null.
        bundle.putSerializable("startdate", startDate);
        startActivity(new Intent(this, TicketTypeOptionActivity.class).putExtras(bundle));
    }
}
