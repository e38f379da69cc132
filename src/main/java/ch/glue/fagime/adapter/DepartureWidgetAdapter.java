/*
 * Renders departures for a compact list, each row showing a rectangular route badge, direction,
 * time and delay, plus an info icon for departures that carry messages. Tapping a row hands its
 * departure to the DepartureSelectable callback given at construction. Badge border colors are
 * tuned against a fixed white background through GraphicsHelper. Rows are reused through a
 * ViewHolder stored as the view's tag.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.view.BorderedTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartureWidgetAdapter extends ArrayAdapter<Departure> {

    private LayoutInflater inflater;

    /**
     * When false, the info icon is set GONE on every row; when true it is shown or made INVISIBLE,
     * which keeps its space.
     */
    private boolean withMessage = false;
    private DepartureSelectable depCallback;

    private Map<String, Stop> stopMap;

    public DepartureWidgetAdapter(Context context, int textViewResourceId, List<Departure> departures, DepartureSelectable depCallback) {
        super(context, textViewResourceId, departures);

        inflater = LayoutInflater.from(context);

        stopMap = new HashMap<String, Stop>();

        this.depCallback = depCallback;
    }

    /**
     * Read on each bind, so it only affects rows bound after the call.
     */
    public void setWithMessage(boolean withMessage) {
        this.withMessage = withMessage;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DepartureWidgetAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departure_widget_list, null);

            viewHolder = new DepartureWidgetAdapter.ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.delay = (TextView) convertView.findViewById(R.id.delay);
            viewHolder.direction = (TextView) convertView.findViewById(R.id.direction);
            viewHolder.rectangleIcon = (BorderedTextView) convertView.findViewById(R.id.rectanglePinView);
            viewHolder.messageButton = (ImageView) convertView.findViewById(R.id.info_button_widget);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DepartureWidgetAdapter.ViewHolder) convertView.getTag();
        }


        final Departure departure = getItem(position);


        // A new listener is set on every bind, replacing the one left from the row's previous
        // position; departure is final so the anonymous class can capture it, and a null callback
        // would throw on tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                depCallback.departureSelected(departure);
            }
        });


        if (withMessage) {
            // Null and empty message lists are handled alike; INVISIBLE keeps the icon's space, so
            // rows with and without messages line up.
            if (departure.getMessages() != null && !departure.getMessages().isEmpty()) {
                viewHolder.messageButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.messageButton.setVisibility(View.INVISIBLE);
            }
      } else {
            viewHolder.messageButton.setVisibility(View.GONE);
        }


        // Fixed white: rows here have no highlighted state, so the border is always tuned against
        // white.
        final int backgroundColor = Color.WHITE;
        Route route = departure.getRoute();
        int fColor = route.getFColor();
        int bColor = route.getBColor();

        // check optimized border color
        int optimizedBorderColor = GraphicsHelper.getOptimizedBorderColor(route.getBorderColor(), bColor, backgroundColor);

        // Always visible, as this layout shows only the rectangular badge.
        viewHolder.rectangleIcon.setVisibility(View.VISIBLE);
        viewHolder.rectangleIcon.setText(route.getName());
        viewHolder.rectangleIcon.setTextColor(fColor);
        viewHolder.rectangleIcon.setBackgroundColor(bColor);
        viewHolder.rectangleIcon.setBorderColor(optimizedBorderColor);

        viewHolder.direction.setText(departure.getDirection());
        viewHolder.time.setText(departure.getDepartureTime());
        viewHolder.delay.setText(departure.getDepartureDelay());

        return convertView;
    }


    /**
     * Rebuilds the kid-keyed stop map; a later stop with an equal kid replaces the earlier one.
     */
    public void setStops(List<Stop> stops) {
        stopMap.clear();
        for (Stop stop : stops) {
            stopMap.put(stop.getKid(), stop);
        }
    }

    protected class ViewHolder {
        public TextView direction;
        public TextView time;
        public TextView delay;
        public BorderedTextView rectangleIcon;
        public ImageView messageButton;

    }

    /**
     * Implemented by the owner to react to a tapped row; it receives the departure bound to that
     * row.
     */
    public interface DepartureSelectable {
        public void departureSelected(Departure departure);
    }
}
