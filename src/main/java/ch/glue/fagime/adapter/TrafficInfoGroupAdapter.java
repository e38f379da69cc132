/*
 * Shows traffic info groups in a ListView-style list, one row per group with its name, an info
 * icon and a message-count badge that appear only when the group has messages. setGroupList and
 * moveGroup change the adapter's own copy of the groups under a lock, then call
 * notifyDataSetChanged. getGroupList returns a copy of that list. getView reuses each row's cached
 * view lookups.
 */
package ch.glue.fagime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.TrafficInfoGroup;
import ch.glue.fagime.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class TrafficInfoGroupAdapter extends BaseAdapter {

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    protected class ViewHolder {
        public TextView nameTextView;
        public View infoIconView;
        public BadgeView badgeView;
    }

    /**
     * Lock for the structural changes and the copy made in setGroupList, getGroupList and
     * moveGroup.
     */
    private final Object mutex = new Object();
    private List<TrafficInfoGroup> groupList = new ArrayList<>();
    private LayoutInflater inflater;

    public TrafficInfoGroupAdapter(@Nullable List<TrafficInfoGroup> infoGroupList) {
        super();
        setGroupList(infoGroupList);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the adapter. Null gives an empty list.
     */
    public void setGroupList(@Nullable List<TrafficInfoGroup> infoGroupList) {
        synchronized (mutex) {
            groupList.clear();

            if (infoGroupList != null) {
                groupList.addAll(infoGroupList);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    public List<TrafficInfoGroup> getGroupList() {
        synchronized (mutex) {
            // Returns a new list, so callers cannot change the adapter's contents through it.
            return new ArrayList<>(groupList);
        }
    }

    /**
     * Removes the entry at fromPosition and inserts the given group at toPosition in the shortened
     * list. For example, [A,B,C] with 0 to 2 and group A gives [B,C] and then [B,C,A].
     */
    public void moveGroup(int fromPosition, int toPosition, @NonNull TrafficInfoGroup infoGroup) {
        synchronized (mutex) {
            groupList.remove(fromPosition);
            groupList.add(toPosition, infoGroup);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // The inflater is created once, from the first parent's context, and kept for later
            // rows.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            convertView = inflater.inflate(R.layout.list_traffic_info_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.list_traffic_info_item_name);
            viewHolder.infoIconView = convertView.findViewById(R.id.list_traffic_info_item_info_icon);
            viewHolder.badgeView = (BadgeView) convertView.findViewById(R.id.list_traffic_info_item_badge);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TrafficInfoGroup infoGroup = (TrafficInfoGroup) getItem(position);

        String name = infoGroup.getName();
        viewHolder.nameTextView.setText(name);

        // Counts only unique messages. Zero hides both the info icon and the badge.
        int messagesInGroup = infoGroup.countNumberOfUniqueMessages();

        if (messagesInGroup > 0) {
            viewHolder.infoIconView.setVisibility(View.VISIBLE);

            // Fill badge
            final String infoCountString = Integer.toString(Math.min(messagesInGroup, 99));
            viewHolder.badgeView.setText(infoCountString);
            viewHolder.badgeView.show();
        } else {
            viewHolder.infoIconView.setVisibility(View.GONE);
            viewHolder.badgeView.hide();
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
