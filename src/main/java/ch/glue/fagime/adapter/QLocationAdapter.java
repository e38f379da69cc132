/*
 * Feeds a RecyclerView with QLocation rows, each given one of two holder types. getItemViewType
 * marks empty locations, onCreateViewHolder inflates a message layout or a location layout for
 * that type, and onBindViewHolder fills the holder through the shared GeneralViewHolder bindData
 * and bindClickListener calls. Clicks on real locations go to the QLocationListener given at
 * construction.
 */
package ch.glue.fagime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.holder.GeneralViewHolder;
import ch.glue.fagime.adapter.holder.QLocationViewHolder;
import ch.glue.fagime.model.QLocation;

import java.util.List;

public class QLocationAdapter extends RecyclerView.Adapter<GeneralViewHolder> {

    private static final int LOCATION_VIEWTYPE = 1;
    private static final int NO_LOCATION_VIEWTYPE = 0;

    private List<QLocation> locations;
    private QLocationViewHolder.QLocationListener listener;

    public QLocationAdapter(List<QLocation> qLocations, QLocationViewHolder.QLocationListener listener) {
        this.locations = qLocations;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The bounds and null checks let positions outside the list, such as row 0 of an empty
        // list, fall through to the location type.
        if (locations.size() > position && locations.get(position) != null && locations.get(position).isEmpty())
            return NO_LOCATION_VIEWTYPE;
        else return LOCATION_VIEWTYPE;
    }

    @NonNull
    @Override
    public GeneralViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == NO_LOCATION_VIEWTYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_sug_list, parent, false);
            return new MessageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.suggestion_list_location, parent, false);
            return new QLocationViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final GeneralViewHolder holder, int position) {
        if (locations != null && position >= 0 && position < locations.size() && locations.get(position) != null) {
            final QLocation location = locations.get(position);
            if (location.isEmpty()) {
                // Empty locations show a fixed not-available text and get no click listener.
                holder.bindData(holder.itemView.getContext().getString(R.string.qlocation_not_available));
            } else {
                holder.bindData(location);
                holder.bindClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than captured at bind, so a
                        // row that moved since binding still reports its current item. A negative
                        // value, as for a detached holder, is dropped by the range check.
                        int pos = holder.getAdapterPosition();
                        if (locations != null && pos >= 0 && pos < locations.size()) {
                            QLocation qloc = locations.get(pos);
                            if (listener != null && qloc != null)
                                listener.onQLocationClicked(qloc);
                        }

                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports one row; as that row lies past the list, onBindViewHolder leaves
        // it unbound.
        return locations.size() == 0 ? 1 : locations.size();
    }

    private class MessageViewHolder extends GeneralViewHolder<String> {
        private TextView messageTV;

        MessageViewHolder(View itemView) {
            super(itemView);
            messageTV = itemView.findViewById(R.id.name);
        }

        @Override
        public void bindData(String data) {
            messageTV.setText(data);
        }

        /**
         * Left empty so message rows never react to clicks.
         */
        @Override
        public void bindClickListener(View.OnClickListener clickListener) {
        }
    }

}
