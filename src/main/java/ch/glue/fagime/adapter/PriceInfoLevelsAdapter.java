/*
 * Shows a list of PriceInfo levels in a RecyclerView with a single row layout, passing each
 * non-null entry together with the shared MFKPriceLevelListener to PriceLevelViewHolder.bindData.
 */
package ch.glue.fagime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.holder.PriceLevelViewHolder;
import ch.glue.fagime.model.ticketing.PriceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show price info levels into {@link androidx.recyclerview.widget.RecyclerView}
 */
public class PriceInfoLevelsAdapter extends RecyclerView.Adapter<PriceLevelViewHolder> {

    private List<PriceInfo> tickets = new ArrayList<>();
    private PriceLevelViewHolder.MFKPriceLevelListener listener;

    public PriceInfoLevelsAdapter(List<PriceInfo> tickets, PriceLevelViewHolder.MFKPriceLevelListener listener) {
        this.tickets = tickets;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PriceLevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_ticket_levels, parent, false);

        return new PriceLevelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PriceLevelViewHolder holder, int position) {
        // A null entry is not bound, so its holder keeps whatever it showed before.
        if (tickets.size() > position && tickets.get(position) != null) {
            holder.bindData(tickets.get(position), listener);
        }
    }

    @Override
    public int getItemCount() {
        // Every entry counts as a row, including null ones.
        return tickets.size();
    }
}
