/*
 * Renders an ordered list of stations as a vertical course, one row per station with its name and
 * two connector line views. The connector above the first row and the one below the last row are
 * hidden, so the drawn line starts at the first station and ends at the last. Rows are reused
 * through a ViewHolder stored as the view's tag.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Station;

import java.util.List;

public class CourseAdapter extends ArrayAdapter<Station> {
    private LayoutInflater inflater;

    public CourseAdapter(Context context, int textViewResourceId, List<Station> stations) {
        super(context, textViewResourceId, stations);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.course_list, null);
            viewHolder = new ViewHolder();

            viewHolder.sLine = convertView.findViewById(R.id.sLine);
            viewHolder.eLine = convertView.findViewById(R.id.eLine);
            viewHolder.stationName = (TextView) convertView.findViewById(R.id.stationName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a recycled row keeps whatever its previous
        // position left.
        if (position == 0) {
            viewHolder.sLine.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.sLine.setVisibility(View.VISIBLE);
        }

        // With a single station both connectors are hidden, since position 0 is also the last one.
        if (position == getCount() - 1) {
            viewHolder.eLine.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.eLine.setVisibility(View.VISIBLE);
        }

        Station station = getItem(position);
        viewHolder.stationName.setText(station.getName());

        return convertView;
    }

    protected class ViewHolder {
        public View content;
        public TextView stationName;
        public View sLine, eLine;
    }
}
