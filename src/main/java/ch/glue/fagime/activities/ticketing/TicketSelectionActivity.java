/*
 * Lists the ticket offers passed in as "priceinfos" under a title built from the start and end
 * station names. A tapped offer opens either in an external browser or in
 * TicketTypeOptionActivity. onCreate fills fields from the extras, and onItemClick later forwards
 * them.
 */
package ch.glue.fagime.activities.ticketing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.PriceInfoAdapter;
import ch.glue.fagime.model.ticketing.PriceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketSelectionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView fromTextView;
    private TextView toTextView;
    private LinearLayout lowerTitle;

    private String fromName;
    private String toName;

    private ListView ticketListView;
    private PriceInfoAdapter priceInfoAdapter;
    /**
     * Shared with the adapter, so it must be filled before the adapter is created in onCreate; an
     * empty list shows the no-tickets view.
     */
    private List<PriceInfo> prices = new ArrayList<>();
    private Date startdate;

    private String fromHid;
    private String toHid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_selection);

        Bundle bundle = getIntent().getExtras();

        // Without extras, the list stays empty and the names and start date stay null.
        if (bundle != null) {
            prices.addAll((List<PriceInfo>) bundle.getSerializable("priceinfos"));
            startdate = (Date) bundle.getSerializable("startdate");
        }

        fromTextView = (TextView) findViewById(R.id.from_title);
        toTextView = (TextView) findViewById(R.id.to_title);
        lowerTitle = (LinearLayout) findViewById(R.id.lower_title);

        if (bundle != null) {
            fromHid = bundle.getString("fromhid");
            toHid = bundle.getString("tohid");
            fromName = bundle.getString("stationname");
            toName = bundle.getString("stationnameend");
            startdate = (Date) bundle.getSerializable("startdate");
        }

        if (fromName != null) {
            fromTextView.setText(fromName);

        }

        // Without an end station, the second title row is hidden and the start title is
        // reformatted with the ticket_from_title string.
        if (toName != null) {
            toTextView.setText(toName);
        } else {
            lowerTitle.setVisibility(View.GONE);
        }

        if (fromName != null && toName == null) {
            fromTextView.setText(String.format(getString(R.string.ticket_from_title), fromName));
        }

        ticketListView = (ListView) findViewById(R.id.available_tickets_list);
        ticketListView.setOnItemClickListener(this);
        ticketListView.setEmptyView(findViewById(R.id.no_tickets_available_view));
        this.priceInfoAdapter = new PriceInfoAdapter(getApplicationContext(), R.layout.priceinfo_row, prices);
        ticketListView.setAdapter(this.priceInfoAdapter);
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PriceInfo priceInfo = (PriceInfo) parent.getItemAtPosition(position);

        // A position without an item gives null, and the click is ignored.
        if (priceInfo == null) {
            return;
        }

        // Web-link offers open their URL with ACTION_VIEW; an offer without a URL does nothing.
        if (priceInfo.isWebLink()) {
            String url = priceInfo.getUrl();
            if (url == null) {
                return;
            }
            Uri webUri = Uri.parse(url);

            if (webUri != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, webUri);
                startActivity(i);
            }
        } else {
            // Other offers go to the option screen with the offer, the start station's hid and
            // name, and the start date, which may be null.
            Bundle bundle = new Bundle();
            bundle.putSerializable("priceinfo", priceInfo);
            bundle.putString("hid", fromHid);
            bundle.putString("stationname", fromName);
            bundle.putSerializable("startdate", startdate);

            Intent newIntent = new Intent(this, TicketTypeOptionActivity.class);
            startActivity(newIntent.putExtras(bundle));
        }
    }

}
