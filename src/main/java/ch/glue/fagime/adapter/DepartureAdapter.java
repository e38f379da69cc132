/*
 * Renders departures one row each, with a route badge, departure time, delay, direction and, when
 * present, the platform. The row of the highlighted departure, matched by trip id, gets a grey
 * background, and the badge border color is tuned against the row background through
 * GraphicsHelper. Routes with vehicle id 4 get a rectangular badge; all others get a pin rotated
 * to the bearing of its stop, looked up by kid in a map filled through setStops. Rows are recycled
 * through a ViewHolder stored as the tag, so each visibility and text is set on every bind.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.view.BorderedTextView;
import ch.glue.fagime.widget.PinView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartureAdapter extends ArrayAdapter<Departure> {

    private LayoutInflater inflater;

    /**
     * Departure whose row is drawn grey; null means no row is highlighted. Rows are compared with
     * it by trip id, not by identity.
     */
    private Departure highlightedDep;

    private float pivotX;
    private float pivotY;

    /**
     * Stops keyed by their kid, filled by setStops and read when pins are rotated; while it is
     * empty, every pin stays without a bearing.
     */
    private Map<String, Stop> stopMap;

    private boolean showRectangle = false;


    public DepartureAdapter(Context context, int textViewResourceId, List<Departure> departures) {
        super(context, textViewResourceId, departures);

        inflater = LayoutInflater.from(context);

        stopMap = new HashMap<String, Stop>();

        // Density turns the pin's 34 by 36 dp box into pixels, rounding by adding 0.5 before
        // truncating. At density 2 this gives 68 by 72 px, so pivotX is 34 and pivotY is 72 - 34 =
        // 38.
        float d = context.getResources().getDisplayMetrics().density;
        int width = (int) (34 * d + 0.5f);
        int height = (int) (36 * d + 0.5f);
        pivotX = width / 2f;
        pivotY = height - pivotX; // rotation pivot of the pin, measured from its top left corner
    }

    /**
     * Same setup as the other constructor, plus storing the showRectangle flag.
     */
    public DepartureAdapter(Context context, int textViewResourceId, List<Departure> departures, boolean showRectangle) {
        super(context, textViewResourceId, departures);

        inflater = LayoutInflater.from(context);

        stopMap = new HashMap<String, Stop>();

        float d = context.getResources().getDisplayMetrics().density;
        int width = (int) (34 * d + 0.5f);
        int height = (int) (36 * d + 0.5f);
        pivotX = width / 2f;
        pivotY = height - pivotX; // rotation pivot of the pin, measured from its top left corner
        this.showRectangle = showRectangle;
    }

    /**
     * Takes effect on later getView calls only; rows already on screen change once they are bound
     * again.
     */
    public void setHighlightedDeparture(Departure dept) {
        highlightedDep = dept;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departure_list, null);
            viewHolder = new DepartureAdapter.ViewHolder();

            viewHolder.pinView = (PinView) convertView.findViewById(R.id.pinView);
            viewHolder.rectangleIcon = (BorderedTextView) convertView.findViewById(R.id.rectanglePinView);
            viewHolder.pinTextView = (TextView) convertView.findViewById(R.id.mText);
            viewHolder.direction = (TextView) convertView.findViewById(R.id.direction);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.delay = (TextView) convertView.findViewById(R.id.delay);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DepartureAdapter.ViewHolder) convertView.getTag();
        }

        Departure departure = getItem(position);


        Route route = departure.getRoute();
        int fColor = route.getFColor();
        int bColor = route.getBColor();

        // set background color of background view
        int backgroundColor;

        // getTripId is called with equals on each departure while a highlight is set, so that trip
        // id must not be null.
        if (highlightedDep != null) {
            if (departure.getTripId().equals(highlightedDep.getTripId())) {
                backgroundColor = getContext().getResources().getColor(R.color.fg_grey_t0);
            } else {
                backgroundColor = getContext().getResources().getColor(R.color.white);
            }
        } else {
            backgroundColor = getContext().getResources().getColor(R.color.white);
        }

        convertView.setBackgroundColor(backgroundColor);

        // check optimized border color
        int optimizedBorderColor = GraphicsHelper.getOptimizedBorderColor(route.getBorderColor(), bColor, backgroundColor);

        // vehicle id 4 is shown as a rectangle instead of a pin
        boolean showRectangle = route.getVehicleId() == 4;

        // Both badge kinds sit in the same row layout, so the one not in use is set GONE to take
        // no space.
        if (showRectangle) {
            viewHolder.pinView.setVisibility(View.GONE);
            viewHolder.pinTextView.setVisibility(View.GONE);

            viewHolder.rectangleIcon.setVisibility(View.VISIBLE);
            viewHolder.rectangleIcon.setText(route.getName());
            viewHolder.rectangleIcon.setTextColor(fColor);
            viewHolder.rectangleIcon.setBackgroundColor(bColor);
            viewHolder.rectangleIcon.setBorderColor(optimizedBorderColor);

        } else {
            viewHolder.rectangleIcon.setVisibility(View.GONE);
            viewHolder.pinView.setVisibility(View.VISIBLE);
            viewHolder.pinTextView.setVisibility(View.VISIBLE);

            viewHolder.pinView.setBackgroundColor(bColor);
            viewHolder.pinView.setBorderColor(optimizedBorderColor);

            viewHolder.pinTextView.setText(route.getName());
            viewHolder.pinTextView.setTextColor(fColor);
        }


        viewHolder.time.setText(departure.getDepartureTime());
        viewHolder.delay.setText(departure.getDepartureDelay());
        viewHolder.direction.setText(departure.getDirection());

        // Perron
        TextView perron = (TextView) convertView.findViewById(R.id.perron);
        // A null or empty platform hides the view and clears any text a recycled row still
        // carries.
        String pText = departure.getPerron();
        if (!TextUtils.isEmpty(pText)) {
            perron.setText(getContext().getString(R.string.connection_perron, pText));
            perron.setVisibility(View.VISIBLE);
        } else {
            perron.setText("");
            perron.setVisibility(View.GONE);
        }

        // Rectangular badges are never rotated.
        if (!showRectangle) {
            Stop stop = stopMap.get(departure.getKid());
            // A missing stop or a negative bearing clears any running rotation and sets bearing
            // -1; the negated check is also true for NaN.
            if (stop == null || !(stop.getBearing() >= 0)) {
                viewHolder.pinView.clearAnimation();
                viewHolder.pinView.setBearing(-1);
            } else {
                // The view gets bearing 0 while the rotation itself comes from the animation,
                // turning from 0 to the stop's bearing over one second around the pin pivot.
                viewHolder.pinView.setBearing(0);
                float deg = (float) stop.getBearing();

                Animation ra = new RotateAnimation(0, deg, pivotX, pivotY);
                ra.setFillAfter(true); // Needed otherwise the animation will reset
                ra.setDuration(1000);
                viewHolder.pinView.setAnimation(ra);
            }
            // Forces a redraw after the bearing and animation changes.
            viewHolder.pinView.invalidate();
        }

        return convertView;
    }

    /**
     * Replaces the whole map; a later stop with the same kid overwrites an earlier one, and a null
     * list would throw.
     */
    public void setStops(List<Stop> stops) {
        stopMap.clear();
        for (Stop stop : stops) {
            stopMap.put(stop.getKid(), stop);
        }
    }

    protected class ViewHolder {
        public PinView pinView;
        public BorderedTextView rectangleIcon;
        public TextView pinTextView;
        public TextView direction;
        public TextView time;
        public TextView delay;
    }
}
