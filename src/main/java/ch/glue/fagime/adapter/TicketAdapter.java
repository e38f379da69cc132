/*
 * Turns bought tickets, purchasable price offers, an optional error message and the station names
 * into one flat list of rows for a RecyclerView, with section headers, ticket rows, message rows
 * and one summary row for DV tickets and for MFK tickets. Each public update method replaces part
 * of the state, rebuilds the whole row list through generateDataItems and then calls
 * notifyDataSetChanged. getItemViewType and onCreateViewHolder pick a layout and holder from each
 * row's type, and onBindViewHolder hands that row's object and click listener to the holder.
 * Clicks are passed to the TicketListener callbacks, mostly with the ticket the row was built
 * from.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.holder.ErrorMessageViewHolder;
import ch.glue.fagime.adapter.holder.GeneralViewHolder;
import ch.glue.fagime.adapter.holder.MobileTicketActiveViewHolder;
import ch.glue.fagime.adapter.holder.MobileTicketArchivedViewHolder;
import ch.glue.fagime.adapter.holder.PriceInfoViewHolder;
import ch.glue.fagime.adapter.holder.TicketSectionViewHolder;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.PriceInfo;

import java.util.ArrayList;
import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<GeneralViewHolder> {

    /**
     * Callbacks for row clicks. Each row's click listener calls exactly one of these, or none for
     * section headers.
     */
    public interface TicketListener {
        void onMobileTicketClick(MobileTicket mobileTicket);

        void onTicketClick(PriceInfo priceInfo);

        void onDvSummaryTicketClick(PriceInfo priceInfo);

        void onMfkClicked(List<PriceInfo> mfkTicketList);

        void onOnlyLiberoErrorClicked();

        void onWebLinkClick(PriceInfo priceInfo);
    }

    private static final String TAG = "TicketAdapter";

    /**
     * Start out empty, so the first constructor can build rows before any data arrives. The update
     * methods and the second constructor store the caller's lists as given, so they must not be
     * null: the row builders call isEmpty on them.
     */
    private List<MobileTicket> validTickets = new ArrayList<>();
    private List<PriceInfo> purchasableTickets = new ArrayList<>();
    private List<MobileTicket> archivedTickets = new ArrayList<>();

    private static final int ITEM_TYPE_MOBILE_TICKET_ACTIVE = 1;
    private static final int ITEM_TYPE_PRICE_INFO = 2;
    private static final int ITEM_TYPE_SECTION_HEADER = 3;
    private static final int ITEM_TYPE_ERROR_MESSAGE = 4;
    private static final int ITEM_TYPE_MOBILE_TICKET_ARCHIVED = 5;
    private static final int ITEM_TYPE_WEB_LINK = 6;
    private static final int ITEM_TYPE_DV_SUMMARY_TICKET = 7;

    /**
     * Used only in the header of the normal ticket section. updateTitleFrom sets toStation to
     * null, which the header code treats the same as empty.
     */
    private String fromStation = "";
    private String toStation = "";
    /**
     * When not null, this message replaces every purchasable ticket row, however many tickets are
     * stored.
     */
    private String errorMessage = null;

    /**
     * One list row: type selects the layout and holder, dataObject is what the holder shows, and
     * listener is bound as the row's click handler. Headers get a listener that does nothing, so
     * the holder always receives a non-null listener.
     */
    private static class Data {
        int type;
        int section;
        Object dataObject;
        View.OnClickListener listener;

        Data(int section, int type, Object dataObject, View.OnClickListener listener) {
            this.section = section;
            this.type = type;
            this.dataObject = dataObject;
            this.listener = listener;
        }
    }

    /**
     * Flat row list. A RecyclerView position is an index into it, so it must be rebuilt, never
     * patched, whenever any input changes.
     */
    private List<Data> data = new ArrayList<>();

    private Context context;
    private TicketListener listener;

    public TicketAdapter(Context context, TicketListener listener) {
        this.context = context;
        this.listener = listener;

        generateDataItems();
    }

    public TicketAdapter(List<MobileTicket> validTickets, List<MobileTicket> archivedTickets,
                         Context context, TicketListener listener) {
        this.validTickets = validTickets;
        this.archivedTickets = archivedTickets;
        this.context = context;
        this.listener = listener;

        generateDataItems();
    }

    /**
     * Rebuilds every row in a fixed order: valid tickets, then the purchase area, then archived
     * tickets. The purchase area is the error message, or the "no tickets" message, or the normal,
     * MFK and web link sections. Clearing first keeps repeated updates from stacking duplicate
     * rows.
     */
    private void generateDataItems() {
        data.clear();

        final List<PriceInfo> normalTicketList = new ArrayList<>();
        final List<PriceInfo> mfkTickets = new ArrayList<>();
        final ArrayList<PriceInfo> webLinkTickets = new ArrayList<>();

        analyzePurchasableTickets(purchasableTickets, normalTicketList, mfkTickets, webLinkTickets);

        // Without normal tickets, no MFK tickets are shown either
        if (normalTicketList.isEmpty()) {
            mfkTickets.clear();
        }

        generateDataItemsForValidTickets(validTickets);

        // An error message wins over any purchasable tickets. A non-null but empty message adds no
        // rows at all, because generateDataItemsForErrorMessage returns early on empty text.
        if (errorMessage != null) {
            generateDataItemsForErrorMessage(errorMessage);
        } else if (normalTicketList.isEmpty()) {
            generateDataItemsForNoTicketsAvailableMessage();
        } else {
            generateDataItemsForPurchasableNormalTickets(normalTicketList);
            generateDataItemsForPurchasableMfkTickets(mfkTickets);
            generateDataItemsForPurchasableWebLinkTickets(webLinkTickets);
        }

        generateDataItemsForArchivedTickets(archivedTickets);
    }

    /**
     * Splits the offers into three output lists, clearing them first. The MFK test comes before
     * the web link test, so a ticket that is both goes only to the MFK list. Anything that is
     * neither counts as a normal ticket.
     */
    private void analyzePurchasableTickets(@NonNull List<PriceInfo> source,
                                           @NonNull List<PriceInfo> normalTicketList,
                                           @NonNull List<PriceInfo> mfkTickets,
                                           @NonNull List<PriceInfo> webLinkTickets) {
        normalTicketList.clear();
        mfkTickets.clear();
        webLinkTickets.clear();

        for (PriceInfo ticket : source) {
            if (ticket.isMfkTicket()) {
                mfkTickets.add(ticket);
            } else if (ticket.isWebLink()) {
                webLinkTickets.add(ticket);
            } else {
                normalTicketList.add(ticket);
            }
        }
    }

    private void generateDataItemsForValidTickets(@NonNull List<MobileTicket> validTickets) {
        if (validTickets.isEmpty()) {
            return;
        }

        // Header of section 0. Its click listener does nothing.
        data.add(new Data(0, ITEM_TYPE_SECTION_HEADER, context.getString(R.string.valid_ticket_title), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }));

        // Active Tickets
        for (final MobileTicket ticket : validTickets) {
            // The ticket is captured as final so the click listener can report the exact ticket
            // this row shows.
            data.add(new Data(0, ITEM_TYPE_MOBILE_TICKET_ACTIVE, ticket, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ticket != null) {
                        listener.onMobileTicketClick(ticket);
                    }
                }
            }));
        }
    }


    /**
     * Adds a header and one message row. Only when the message equals the purchase-restrictions
     * string does a click reach onOnlyLiberoErrorClicked; any other message row ignores clicks.
     */
    private void generateDataItemsForErrorMessage(@Nullable final String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return;
        }

        // Title
        data.add(new Data(1, ITEM_TYPE_SECTION_HEADER, context.getResources().getString(R.string.ticket_tickets), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }));

        // Error message shown as a list item
        data.add(new Data(1, ITEM_TYPE_ERROR_MESSAGE, errorMessage, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares against the localized resource text, so only that exact message in the
                // current language counts.
                if (errorMessage.equals(context.getResources().getString(R.string.ticket_message_purchase_restrictions))) {
                    listener.onOnlyLiberoErrorClicked();
                }
            }
        }));
    }

    /**
     * Builds the normal ticket section: a header, one summary row for all DV tickets, then one row
     * for each non-DV ticket in source order.
     */
    private void generateDataItemsForPurchasableNormalTickets(@NonNull List<PriceInfo> normalTickets) {
        if (normalTickets.isEmpty()) {
            return;
        }

        // Title
        if (!TextUtils.isEmpty(fromStation) && TextUtils.isEmpty(toStation)) {
            data.add(new Data(1, ITEM_TYPE_SECTION_HEADER,
                    String.format(context.getResources().getString(R.string.ticket_from_title), fromStation),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }));
        } else {
            data.add(new Data(1, ITEM_TYPE_SECTION_HEADER,
                    String.format(context.getResources().getString(R.string.ticket_from_to_title), fromStation, toStation),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }));
        }

        // Generate Data Item for DV Tickets
        {
            // Starts at Integer.MAX_VALUE so the first DV ticket always sets the minimum. A strict
            // "<" keeps the first ticket on ties: prices 450, 300, 300 give 300 and the formatted
            // price of the second ticket.
            int minPrice = Integer.MAX_VALUE;
            String minPriceFormatted = null;
            List<PriceInfo> dvTicketList = new ArrayList<>();

            // First, collect the list and find the lowest price
            for (final PriceInfo ticket : normalTickets) {
                if (ticket.isDvTicket()) {
                    dvTicketList.add(ticket);

                    if (ticket.getMinPrice() < minPrice) {
                        minPrice = ticket.getMinPrice();
                        minPriceFormatted = ticket.getMinPriceFormatted();
                    }
                }
            }

            // Now generate the summary data item
            if (!dvTicketList.isEmpty()) {
                // A new PriceInfo built for the summary row, not one of the caller's tickets. It
                // carries only the lowest price, its formatted text, the DV flag and a display
                // title.
                final PriceInfo dvSummaryTicket = new PriceInfo();
                dvSummaryTicket.setMinPrice(minPrice);
                dvSummaryTicket.setMinPriceFormatted(minPriceFormatted);
                dvSummaryTicket.setDvTicket(true);

                // The title is formatted with the start, the destination and the lowest formatted
                // price, in that order.
                final String titleToShow = context.getString(R.string.ticket_purchase_restrictions, fromStation, toStation, minPriceFormatted);
                dvSummaryTicket.setTitleToShow(titleToShow);

                data.add(new Data(1, ITEM_TYPE_DV_SUMMARY_TICKET, dvSummaryTicket, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDvSummaryTicketClick(dvSummaryTicket);
                    }
                }));
            }
        }

        // Price Infos (non DV)
        for (final PriceInfo ticket : normalTickets) {
            // DV tickets are skipped here because the summary row above already stands for them.
            if (!ticket.isDvTicket()) {
                data.add(new Data(1, ITEM_TYPE_PRICE_INFO, ticket, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTicketClick(ticket);
                    }
                }));
            }
        }
    }

    /**
     * Shows all MFK tickets as one row under their own header. The first ticket is the default
     * choice.
     */
    private void generateDataItemsForPurchasableMfkTickets(@NonNull List<PriceInfo> mfkTickets) {
        if (mfkTickets.isEmpty()) {
            return;
        }

        PriceInfo dummyMfkTicket = mfkTickets.get(0);

        // For a group, picks the cheapest ticket (first one on ties) and sets its display title to
        // the group title. This changes that PriceInfo object inside the caller's list.
        if (mfkTickets.size() > 1) {
            // Find the ticket with the group's min price and show the group title
            int minPrice = Integer.MAX_VALUE;

            for (PriceInfo ticket : mfkTickets) {
                if (ticket.getMinPrice() < minPrice) {
                    minPrice = ticket.getMinPrice();
                    dummyMfkTicket = ticket;
                }
            }

            dummyMfkTicket.setTitleToShow(dummyMfkTicket.getMfkGroupTitle());
        } else {
            // List just has one item
            dummyMfkTicket.setTitleToShow(dummyMfkTicket.getTitle());
        }

        // Title
        data.add(new Data(2, ITEM_TYPE_SECTION_HEADER, context.getString(R.string.ticket_mfks_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));

        // Final copy so the anonymous listener can capture the chosen ticket.
        final PriceInfo priceInfo = dummyMfkTicket;

        // Single item standing for the mfk tickets
        data.add(new Data(2, ITEM_TYPE_PRICE_INFO, dummyMfkTicket, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if its an mfk group, show the group tickets
                if (mfkTickets.size() > 1) {
                    listener.onMfkClicked(mfkTickets);
                } else {
                    listener.onTicketClick(priceInfo);
                }
            }
        }));
    }

    /**
     * Adds a subscriptions header and one web link row for each ticket, each reporting its own
     * ticket through onWebLinkClick.
     */
    private void generateDataItemsForPurchasableWebLinkTickets(@NonNull List<PriceInfo> webLinkTickets) {
        if (webLinkTickets.isEmpty()) {
            return;
        }

        // Title
        data.add(new Data(0, ITEM_TYPE_SECTION_HEADER, context.getString(R.string.ticket_subscriptions),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));

        for (final PriceInfo ticket : webLinkTickets) {
            data.add(new Data(0, ITEM_TYPE_WEB_LINK, ticket, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWebLinkClick(ticket);
                }
            }));
        }
    }

    /**
     * Used when no normal tickets exist and there is no error message. Unlike the error row, this
     * row always calls onOnlyLiberoErrorClicked when clicked.
     */
    private void generateDataItemsForNoTicketsAvailableMessage() {
        // Title
        data.add(new Data(1, ITEM_TYPE_SECTION_HEADER, context.getString(R.string.ticket_tickets),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));

        // Error message shown as a list item
        data.add(new Data(1, ITEM_TYPE_ERROR_MESSAGE, context.getString(R.string.ticket_message_purchase_restrictions),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onOnlyLiberoErrorClicked();
                    }
                }));
    }

    /**
     * Adds an archived header and one row for each archived ticket. These reuse
     * onMobileTicketClick, the same callback as active tickets.
     */
    private void generateDataItemsForArchivedTickets(@NonNull List<MobileTicket> archivedTickets) {
        if (archivedTickets.isEmpty()) {
            return;
        }

        // Title for the archived tickets
        data.add(new Data(0, ITEM_TYPE_SECTION_HEADER, context.getString(R.string.ticket_archived),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));

        for (final MobileTicket archivedTicket : archivedTickets) {
            data.add(new Data(0, ITEM_TYPE_MOBILE_TICKET_ARCHIVED, archivedTicket, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (archivedTicket != null) {
                        listener.onMobileTicketClick(archivedTicket);
                    }
                }
            }));
        }
    }

    /**
     * Keeps the stored purchasable tickets, so passing null later shows them again.
     */
    public void updateDataErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        generateDataItems();
        notifyDataSetChanged();
    }

    /**
     * Clears any error message so the new offers are shown instead of it.
     */
    public void updateDataPurchasableTickets(List<PriceInfo> priceInfoList) {
        this.purchasableTickets = priceInfoList;
        this.errorMessage = null;
        generateDataItems();
        notifyDataSetChanged();
    }

    /**
     * Replaces both bought-ticket lists at once. Purchase rows are rebuilt too, from the stored
     * offers.
     */
    public void updateDataBoughtTickets(List<MobileTicket> validTickets, List<MobileTicket> archivedTickets) {
        this.validTickets = validTickets;
        this.archivedTickets = archivedTickets;
        generateDataItems();
        notifyDataSetChanged();
    }

    /**
     * Setting toStation to null makes the next rebuild use the "from" title.
     */
    public void updateTitleFrom(String fromStation) {
        this.fromStation = fromStation;
        this.toStation = null;
        generateDataItems();
        notifyDataSetChanged();
    }

    public void updateTitleFromTo(String fromStation, String toStation) {
        this.fromStation = fromStation;
        this.toStation = toStation;
        generateDataItems();
        notifyDataSetChanged();
    }

    // This method returns the type of current cell.
    @Override
    public int getItemViewType(int position) {
        // Returns one of the ITEM_TYPE constants stored when the row was built. onCreateViewHolder
        // switches on it.
        return data.get(position).type;
    }

    @NonNull
    @Override
    public GeneralViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_MOBILE_TICKET_ACTIVE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tickets_active, parent, false);

                return new MobileTicketActiveViewHolder(view);
            }

            // Price info, web link and DV summary rows share one layout and holder. They differ
            // only in the object and click listener each row carries.
            case ITEM_TYPE_PRICE_INFO:
            case ITEM_TYPE_WEB_LINK:
            case ITEM_TYPE_DV_SUMMARY_TICKET: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.priceinfo_row, parent, false);

                return new PriceInfoViewHolder(view);
            }

            case ITEM_TYPE_SECTION_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tickets_sectionheader, parent, false);

                return new TicketSectionViewHolder(view);
            }

            case ITEM_TYPE_ERROR_MESSAGE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tickets_errormessage, parent, false);

                return new ErrorMessageViewHolder(view);
            }

            case ITEM_TYPE_MOBILE_TICKET_ARCHIVED: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tickets_archived, parent, false);

                return new MobileTicketArchivedViewHolder(view);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull GeneralViewHolder holder, int position) {
        final Data dataItem = data.get(position);

        // The listener is bound first, then the data. Both come from the same row, so the holder
        // always shows and reports the same item.
        holder.bindClickListener(dataItem.listener);
        holder.bindData(dataItem.dataObject);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


}
