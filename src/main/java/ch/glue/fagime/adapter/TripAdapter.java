/*
 * Draws one row per stop of a trip, with connecting line segments, the time, the delay and the
 * station name. A pulsing position marker is placed along the rows by comparing the current time
 * with each stop's scheduled time plus its delay. The row height and the marker size are measured
 * once and then reused to turn elapsed time into a vertical offset. The last row is bound with its
 * content hidden, and all rows are disabled for clicks.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.StopExtra;
import ch.glue.fagime.util.DateUtil;

import com.nineoldandroids.view.ViewHelper;

import java.util.Date;
import java.util.List;

public class TripAdapter extends ArrayAdapter<StopExtra> {

    /**
     * Marker size in dp. It is turned into pixels once, in pHeight.
     */
    private static final int V_POSITION_SIZE = 12;

    private LayoutInflater inflater;
    /**
     * Measured from the first inflated row and reused for every row. Position math assumes all
     * rows have this height.
     */
    private int rowHeight = 0;
    private int pHeight = 0;
    /**
     * Position of the row marked as departure start, once it has been bound. Stays -1 until then
     * and keeps its value across later getView calls.
     */
    private int start_position = -1;
    private float scale;

    protected class ViewHolder {
        public View content;
        public View sLine;
        public View eLine;
        public View v_position;
        public TextView time;
        public TextView delay;
        public TextView stationName;
    }

    public TripAdapter(Context context, int textViewResourceId, List<StopExtra> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        scale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.trip_list, null);
            viewHolder = new ViewHolder();
            viewHolder.content = view.findViewById(R.id.content);
            viewHolder.sLine = view.findViewById(R.id.sLine);
            viewHolder.eLine = view.findViewById(R.id.eLine);
            viewHolder.v_position = view.findViewById(R.id.v_position);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.delay = (TextView) view.findViewById(R.id.delay);
            viewHolder.stationName = (TextView) view.findViewById(R.id.stationName);
            // Measured with an unspecified size, giving the row's natural height.
            if (rowHeight == 0) {
                rowHeight = measureHeight(view);
            }
            if (pHeight == 0) {
                // Rounds dp to pixels: at density 2.0, 12 * 2 + 0.5 = 24.5, which is truncated to
                // 24.
                pHeight = (int) (scale * V_POSITION_SIZE + 0.5f);
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The last row only takes up space: its content is hidden and nothing is bound to it.
        if (position == getCount() - 1) {
            viewHolder.content.setVisibility(View.INVISIBLE);
            return view;
        }
        viewHolder.content.setVisibility(View.VISIBLE);
        // The first stop has no line above it, and the last real stop (count - 2) has no line
        // below it.
        if (position == 0)
            viewHolder.sLine.setVisibility(View.INVISIBLE);
        else
            viewHolder.sLine.setVisibility(View.VISIBLE);
        if (position == getCount() - 2)
            viewHolder.eLine.setVisibility(View.INVISIBLE);
        else
            viewHolder.eLine.setVisibility(View.VISIBLE);

        StopExtra stopExtra = getItem(position);
        boolean isPosValid = true;
        if (stopExtra.isDepartureStart()) {
            start_position = position;
            viewHolder.stationName.setTypeface(viewHolder.stationName.getTypeface(), Typeface.BOLD);
        } else {
            viewHolder.stationName.setTypeface(null, Typeface.NORMAL);
        }
        long delay = stopExtra.getDelay();
        if (delay == 0) {
            viewHolder.delay.setText("");
        } else {
            viewHolder.delay.setText(DateUtil.getDelayString(delay));
        }
        // Stops before the departure start are greyed. So is every stop while no departure-start
        // row has been bound yet.
        if (start_position == -1 || position < start_position) {
            viewHolder.stationName.setTextColor(getContext().getResources().getColor(R.color.fg_grey_dvr));
        } else {
            viewHolder.stationName.setTextColor(Color.BLACK);
        }

        viewHolder.time.setText(stopExtra.getTimeString());
        Stop stop = stopExtra.getStop();
        viewHolder.stationName.setText(stop.getStationName());
        Date now = new Date();
        Date time = new Date(stopExtra.getDateTime().getTime() + stopExtra.getDelay());
        if (position == getCount() - 1) {
            viewHolder.v_position.setVisibility(View.GONE);
            isPosValid = false;
        } else if (time.before(now)) { //already past station time
            if (position == getCount() - 2) { // end station, end time
                viewHolder.v_position.setVisibility(View.VISIBLE);
                moveTo(viewHolder.v_position, rowHeight / 2f);
            } else {
                StopExtra nextStop = getItem(position + 1);
                Date nextTime = new Date(nextStop.getDateTime().getTime() + nextStop.getDelay());
                if (now.after(nextTime)) { // arrived next time
                    isPosValid = false;
                    viewHolder.v_position.setVisibility(View.GONE);
                } else { // somewhere between
                    // Fraction of the time elapsed toward the next stop, scaled to one row height
                    // and offset by half a row. With rowHeight 100, diff 120000 ms and elapsed
                    // 30000 ms, the integer division gives 25, so pos = 75.
                    int diff = (int) (nextTime.getTime() - time.getTime());
                    int elapsed = (int) (now.getTime() - time.getTime());
                    float pos = (elapsed * rowHeight / diff) + (rowHeight / 2f);
                    moveTo(viewHolder.v_position, pos);
                    viewHolder.v_position.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The stop is still ahead. The first stop puts the marker at its centre; other stops
            // show it only once the previous stop's time has passed.
            if (position == 0) { // start station, start time
                viewHolder.v_position.setVisibility(View.VISIBLE);
                moveTo(viewHolder.v_position, rowHeight / 2f);
            } else {
                StopExtra prevStop = getItem(position - 1);
                Date prevTime = new Date(prevStop.getDateTime().getTime() + prevStop.getDelay());
                if (now.before(prevTime)) { // not yet departed
                    isPosValid = false;
                    viewHolder.v_position.setVisibility(View.GONE);
                } else { // somewhere between
                    int diff = (int) (time.getTime() - prevTime.getTime());
                    int elapsed = (int) (now.getTime() - prevTime.getTime());
                    // Here the offset is measured from the previous stop, so half a row is
                    // subtracted: the marker moves up into the upper half of this row.
                    float pos = (elapsed * rowHeight / diff) - (rowHeight / 2f);
                    moveTo(viewHolder.v_position, pos);
                    viewHolder.v_position.setVisibility(View.VISIBLE);
                }
            }
        }
        if (isPosValid) {
            // Starts the blink only if none is running, so rebinding a visible marker does not
            // restart it. Hidden markers have their animation cleared.
            if (viewHolder.v_position.getAnimation() == null) {
                Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim);
                viewHolder.v_position.startAnimation(a);
            }
        } else {
            viewHolder.v_position.clearAnimation();
        }

        return view;
    }

    private void moveTo(View v, float top) {
        // Centres the marker on the target: its top is placed half the marker height above top.
        float y = top - pHeight / 2f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setY(y);
        } else {
            // Used on platform versions before Honeycomb, where View.setY is not available.
            ViewHelper.setY(v, y);
        }
    }

    private int measureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Override
    public boolean isEnabled(int position) {
        // No trip row responds to clicks.
        return false;
    }

}
