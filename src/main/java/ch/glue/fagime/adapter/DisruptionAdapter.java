/*
 * Renders disruptions in one list whose rows change shape by type: a station disruption shows only
 * the station name, and any other disruption is handled as a route disruption with a route badge,
 * a line icon and its origin and direction texts. Both kinds show a vehicle icon resolved from a
 * vehicle id through Vehicle.drawable. Rows are reused through a ViewHolder stored as the tag, so
 * each branch sets the visibility of every view it touches.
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
import ch.glue.fagime.model.Disruption;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteDisruption;
import ch.glue.fagime.model.StationDisruption;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.view.BorderedTextView;

import java.util.List;

public class DisruptionAdapter extends ArrayAdapter<Disruption> {

    private LayoutInflater mInflater;

    public DisruptionAdapter(Context context, int textViewResourceId, List<Disruption> disruptions) {
        super(context, textViewResourceId, disruptions);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisruptionAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.disruption_list, null);
            viewHolder = new DisruptionAdapter.ViewHolder();

            viewHolder.vehicle = (ImageView) convertView.findViewById(R.id.vehicle);
            viewHolder.route = (BorderedTextView) convertView.findViewById(R.id.route);

            viewHolder.d1 = (TextView) convertView.findViewById(R.id.d1);

            viewHolder.d2 = (TextView) convertView.findViewById(R.id.d2);

            viewHolder.station = (TextView) convertView.findViewById(R.id.station);
            viewHolder.icLine = (ImageView) convertView.findViewById(R.id.ic_line);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DisruptionAdapter.ViewHolder) convertView.getTag();
        }

        Disruption disruption = getItem(position);
        int vehicleId;

        // Every item must be either a StationDisruption or a RouteDisruption, since the else
        // branch casts without a check.
        if (disruption instanceof StationDisruption) {

            StationDisruption stationDisruption = (StationDisruption) disruption;
            vehicleId = stationDisruption.getVehicleId();

            // Route, line icon and both texts are hidden because a recycled row may last have
            // shown a route disruption.
            viewHolder.route.setVisibility(View.GONE);
            viewHolder.icLine.setVisibility(View.GONE);
            viewHolder.station.setVisibility(View.VISIBLE);
            viewHolder.d2.setVisibility(View.GONE);
            viewHolder.d1.setVisibility(View.GONE);

            viewHolder.station.setText(stationDisruption.getStation().getName());

        } else {
            RouteDisruption routeDisruption = (RouteDisruption) disruption;
            Route route = routeDisruption.getRoute();
            vehicleId = route.getVehicleId();

            viewHolder.d1.setText(routeDisruption.getOrigin());
            viewHolder.d2.setText(routeDisruption.getDirection());

            // The station view is hidden and the route views shown again in case the row last
            // showed a station disruption.
            viewHolder.station.setVisibility(View.GONE);
            viewHolder.d2.setVisibility(View.VISIBLE);
            viewHolder.d1.setVisibility(View.VISIBLE);
            viewHolder.route.setVisibility(View.VISIBLE);
            viewHolder.icLine.setVisibility(View.VISIBLE);

            viewHolder.route.setText(route.getName());
            viewHolder.route.setTextColor(route.getFColor());
            viewHolder.route.setBackgroundColor(route.getBColor());
            // The border color is used as given, without the GraphicsHelper tuning the departure
            // adapters apply.
            viewHolder.route.setBorderColor(route.getBorderColor());
        }

        // vehicleId comes from the station disruption itself or from its route, depending on the
        // branch taken.
        viewHolder.vehicle.setImageResource(Vehicle.drawable(vehicleId));


        return convertView;
    }

    protected class ViewHolder {
        public ImageView vehicle;
        public BorderedTextView route;
        public TextView d1;
        public TextView d2;
        public TextView station;
        public ImageView icLine;
    }

}
