/*
 * Drives the ticketing section inside a given view. It sets up a RecyclerView with a TicketAdapter
 * and fills it with purchasable fares, with the user's valid and archived tickets, or with an
 * error message. Adapter clicks come back through TicketListener and are passed on to the host's
 * OnTicketClickCallback. Web links are the exception and open in a browser via ACTION_VIEW. The
 * widget keeps its own copies of the lists and clears them on every update. A static helper also
 * sizes a ListView to the full height of its items.
 */
package ch.glue.fagime.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.DividerItemDecoration;
import ch.glue.fagime.adapter.TicketAdapter;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticket widget.
 * Provides a list of all purchasable tickets or if non available an error message.
 */
public class TicketingWidget implements TicketAdapter.TicketListener {
    private static final String TAG = TicketingWidget.class.getSimpleName();
    /**
     * Copies of the last lists handed to the adapter, replaced as a whole on each update.
     */
    private final ArrayList<MobileTicket> validTickets = new ArrayList<>();
    private final ArrayList<PriceInfo> purchasableTickets = new ArrayList<>();
    private final ArrayList<MobileTicket> archivedTickets = new ArrayList<>();

    private RecyclerView ticketRecyclerView;
    private TicketAdapter adapter;
    private OnTicketClickCallback mOnTicketClickCallback;
    private ViewGroup contentView;
    private Context mContext;

    /**
     * The view must contain recycler_view. Its context is kept for preferences, strings and
     * starting activities.
     */
    public TicketingWidget(ViewGroup view, Query query, OnTicketClickCallback callback) {

        this.mOnTicketClickCallback = callback;
        this.mContext = view.getContext();
        this.contentView = view;

        ticketRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        // Passing false lets the RecyclerView resize when the adapter's contents change.
        ticketRecyclerView.setHasFixedSize(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        ticketRecyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, null);
        ticketRecyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new TicketAdapter(mContext, this);
        ticketRecyclerView.setAdapter(adapter);

    }

    /**
     * Sets ListView height dynamically based on the height of the items.
     *
     * @param listView to be resized
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // Sums each item's measured height, reusing one item view as the convertView across
        // iterations.
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of items. For example, three items of 50 px with 2 px
        // dividers give 150 + 2 × 2 = 154 px, and zero items give 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public void updatePurchasableTickets(List<PriceInfo> priceInfos) {
        purchasableTickets.clear();
        // A stored preference can turn purchase off. In that case, as with a null or empty fare
        // list, the adapter shows the purchase-restrictions message instead of fares.
        if (Helper.getPreferences(mContext).getBoolean("glue.fag.ticketing.disabled", false) || priceInfos == null || priceInfos.isEmpty()) {
            //Didn't get any fares!
            Logger.d(TAG, "No tickets available for purchase, adding related message list item");
            adapter.updateDataErrorMessage(mContext.getString(R.string.ticket_message_purchase_restrictions));
        } else {
            purchasableTickets.addAll(priceInfos);
            adapter.updateDataPurchasableTickets(priceInfos);
        }
    }

    public void updateValidArchivedTickets(List<MobileTicket> validTickets,
                                           List<MobileTicket> archivedTickets) {
        // A null list counts as empty, and the adapter receives the internal copies.
        this.validTickets.clear();
        if (validTickets != null) {
            this.validTickets.addAll(validTickets);
        }
        this.archivedTickets.clear();
        if (archivedTickets != null) {
            this.archivedTickets.addAll(archivedTickets);
        }

        adapter.updateDataBoughtTickets(this.validTickets, this.archivedTickets);
    }

    public void showSameDeparturesErrorMessage() {
        adapter.updateDataErrorMessage(
                mContext.getString(R.string.ticket_message_same_departures));
    }

    public void setTitleFrom(String from) {
        adapter.updateTitleFrom(from);
    }

    public void setTitleFromTo(String from, String to) {
        adapter.updateTitleFromTo(from, to);
    }

    public void hideTicketing() {
        contentView.setVisibility(View.GONE);
    }

    public void showTicketing() {
        contentView.setVisibility(View.VISIBLE);
    }

    public void setCallbacks(OnTicketClickCallback callback) {
        mOnTicketClickCallback = callback;
    }

    public boolean ticketingIsVisible() {
        return contentView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMobileTicketClick(MobileTicket clickedItem) {
        mOnTicketClickCallback.onMobileTicketClick(clickedItem);
    }

    @Override
    public void onTicketClick(PriceInfo clickedItem) {

        mOnTicketClickCallback.onTicketClick(clickedItem);
    }

    @Override
    public void onWebLinkClick(PriceInfo item) {
        // Items without a URL are ignored; otherwise the URL is parsed and opened with a view
        // intent.
        String uriString = item.getUrl();
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
                Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(webBrowserIntent);
            }
        }
    }

    @Override
    public void onMfkClicked(List<PriceInfo> priceInfo) {
        mOnTicketClickCallback.onMultipleMFKs(priceInfo);
    }

    /**
     * Summary tickets go to the same callback method as ordinary fare clicks.
     */
    @Override
    public void onDvSummaryTicketClick(PriceInfo clickedItem) {
        mOnTicketClickCallback.onTicketClick(clickedItem);
    }

    @Override
    public void onOnlyLiberoErrorClicked() {
        //Empty method
    }

    public void updateValidTickets(List<MobileTicket> mobileTicketList) {
        //Empty method
    }

    public void updateArchiveTickets(List<MobileTicket> mobileTicketList) {
        //Empty method
    }

    /**
     * Implemented by the host, which can swap it after construction through setCallbacks.
     */
    public interface OnTicketClickCallback {

        void onMobileTicketClick(MobileTicket clickedItem);

        void onTicketClick(PriceInfo clickedItem);

        void onMultipleMFKs(List<PriceInfo> list);
    }
}
