/*
 * Renders each RouteCourse as a list row with the route's vehicle icon, a colored name badge, the
 * first course's origin and direction, and up to two tappable direction boxes. getView reuses
 * recycled rows through a ViewHolder kept in the view tag, then rebinds every text, visibility and
 * listener for the current item. A tap on a direction box is forwarded with the route and the
 * chosen course to the OnDirectionClickListener. That listener can be set or changed after rows
 * are built, because the click handlers read the field only when clicked.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Course;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteCourse;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.view.BorderedTextView;

import java.util.List;

public class RouteListAdapter extends ArrayAdapter<RouteCourse> {

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    protected class ViewHolder {
        public ImageView vehicle;
        public BorderedTextView route;
        public TextView pointA;
        public TextView pointB;
        public TextView directionLeft;
        public TextView directionRight;
        public View dlContainer;
        public View drContainer;
    }

    private LayoutInflater inflater;
    private OnDirectionClickListener onDirectionClickListener;

    public RouteListAdapter(Context context, int resource, List<RouteCourse> routeCourses) {
        super(context, resource, routeCourses);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RouteCourse routeCourse;
        final ViewHolder holder;
        // A new row is built only when no recycled view is offered; otherwise the holder stored in
        // its tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.routes_list, null);
            holder = new ViewHolder();

            holder.vehicle = convertView.findViewById(R.id.vehicle);
            holder.route = convertView.findViewById(R.id.route);
            holder.pointA = convertView.findViewById(R.id.pa);
            holder.pointB = convertView.findViewById(R.id.pb);
            holder.directionLeft = convertView.findViewById(R.id.direction_left);
            holder.directionRight = convertView.findViewById(R.id.direction_right);
            holder.dlContainer = convertView.findViewById(R.id.dl_container);
            holder.drContainer = convertView.findViewById(R.id.dr_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        routeCourse = getItem(position);
        final Route route = routeCourse.getRoute();
        holder.vehicle.setImageResource(Vehicle.drawable(route.getVehicleId()));
        holder.route.setText(route.getName());
        holder.route.setTextColor(route.getFColor());
        holder.route.setBackgroundColor(route.getBColor());
        // Border
        holder.route.setBorderColor(route.getBorderColor());

        // Every view below is set in all branches because a recycled row still carries the texts,
        // visibilities and listeners of the item it showed before.
        final int numCourses = routeCourse.getCourses().size();
        if (numCourses > 0) {
            Course c = routeCourse.getCourses().get(0);
            holder.pointA.setText(c.getOrigin());
            holder.pointB.setText(c.getDirection());
        } else {
            holder.pointA.setText("");
            holder.pointB.setText("");
        }
        if (numCourses == 0) {
            holder.dlContainer.setVisibility(View.GONE);
            holder.drContainer.setVisibility(View.GONE);
        } else {
            // Course 0 always fills the right box and course 1 the left, so with three or more
            // courses only the first two get boxes. One course shows the right box only; none
            // hides both boxes and blanks the origin and direction texts.
            final Course cr = routeCourse.getCourses().get(0); // index 0 is right
            holder.drContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the tap does nothing.
                    if (onDirectionClickListener != null)
                        onDirectionClickListener.onDirectionClick(route, cr);
                }
            });
            holder.drContainer.setVisibility(View.VISIBLE);
            holder.directionRight.setText(cr.getDirection());
            if (numCourses > 1) {
                final Course cl = routeCourse.getCourses().get(1); // index 1 is left
                holder.dlContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDirectionClickListener != null)
                            onDirectionClickListener.onDirectionClick(route, cl);
                    }
                });
                holder.dlContainer.setVisibility(View.VISIBLE);
                holder.directionLeft.setText(cl.getDirection());
            } else {
                holder.dlContainer.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public interface OnDirectionClickListener {
        void onDirectionClick(Route route, Course course);
    }

    /**
     * Passing null stops forwarding direction taps.
     */
    public void setOnDirectionClickListener(OnDirectionClickListener onDirectionClickListener) {
        this.onDirectionClickListener = onDirectionClickListener;
    }

}
