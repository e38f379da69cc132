/*
 * Lays out MfkMobile tickets in a RecyclerView as one flat list. The own tickets come first, then,
 * only when in-transfer tickets exist, a section header row followed by those tickets.
 * getItemViewType, onBindViewHolder and getItemCount all derive the row kind from tickets.size(),
 * which puts the header at exactly that index. Own tickets are bound with one listener and
 * in-transfer tickets with the other, and both row kinds use MfkMobileViewHolder with different
 * layouts.
 */
package ch.glue.fagime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.holder.MfkMobileViewHolder;
import ch.glue.fagime.adapter.holder.MfkMobileViewHolder.MfkMobileListener;
import ch.glue.fagime.model.ticketing.MfkMobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show mfkmobiles into {@link androidx.recyclerview.widget.RecyclerView}
 */
public class MfkMobileTicketAdapter extends RecyclerView.Adapter<MfkMobileViewHolder> {

    private static final int HEADER_VIEW_TYPE = 1;
    private static final int MFKMOBILE_VIEW_TYPE = 0;
    private List<MfkMobile> tickets = new ArrayList<>();
    /**
     * Defaults to empty, so a null constructor argument keeps the header and the in-transfer
     * section out of the count.
     */
    private List<MfkMobile> inTransferTickets = new ArrayList<>();
    private MfkMobileListener listener;
    private MfkMobileListener inTransferListener;

    public MfkMobileTicketAdapter(List<MfkMobile> tickets, MfkMobileListener listener,
                                  List<MfkMobile> inTransferTickets, MfkMobileListener inTransferListener) {
        this.tickets = tickets;
        this.listener = listener;

        if (inTransferTickets != null) this.inTransferTickets = inTransferTickets;
        // A missing in-transfer listener is replaced by a no-op, so binding can always pass a
        // listener.
        if (inTransferListener != null) this.inTransferListener = inTransferListener;
        else this.inTransferListener = mobile -> {};
    }

    @Override
    public int getItemViewType(int position) {
        // if we have a header view in the list -> change viewtype
        if (position == tickets.size()) return HEADER_VIEW_TYPE;
        return MFKMOBILE_VIEW_TYPE;
    }

    @NonNull
    @Override
    public MfkMobileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // normal ticket cell
        if (viewType == MFKMOBILE_VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.priceinfo_row, parent, false);
            return new MfkMobileViewHolder(v);
        }

        // header cell
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_tickets_sectionheader, parent, false);
        // Ticket rows and the header share MfkMobileViewHolder; only the inflated layout differs.
        return new MfkMobileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MfkMobileViewHolder holder, int position) {

        // bind normal ticket if we have one else bind header
        if (tickets.size() > position && tickets.get(position) != null) {
            holder.bindData(tickets.get(position), listener);
        } else if (tickets.size() == position) {
            holder.bindData();
        } else if (position > tickets.size()) {
            // remove size of tickets and header to get the position of the in transfer List
            position = position - (tickets.size() + 1);

            // With 3 own tickets and 2 in transfer, positions 0 to 2 are own tickets and 3 is the
            // header, while position 5 maps to 5 - (3 + 1) = 1, the second in-transfer ticket.
            holder.bindData(inTransferTickets.get(position), inTransferListener);
        }
    }

    @Override
    public int getItemCount() {

        // + 1 if we have in transfers for sections header
        if (inTransferTickets != null && !inTransferTickets.isEmpty()) {
            // The count is own tickets plus in-transfer tickets plus one header row; with no
            // in-transfer tickets no header is counted, so the header index from getItemViewType
            // is never reached.
            return tickets.size() + inTransferTickets.size() + 1;
        }
        return tickets.size();
    }
}
