/*
 * Shows a location in a list row with its description and an icon. bindData tells stations from
 * other locations by runtime type. A Station gets the vehicle icon for its vehicle id on the
 * default background; any other location gets a pin icon on a transparent background.
 * bindClickListener makes the whole row clickable.
 */
package ch.glue.fagime.adapter.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.Vehicle;

public class QLocationViewHolder extends GeneralViewHolder<QLocation> {

    public ImageView icon;
    private TextView nameView;

    public interface QLocationListener {
        void onQLocationClicked(QLocation qLocation);
    }

    public QLocationViewHolder(View mView) {
        super(mView);
        nameView = mView.findViewById(R.id.name);
        icon = mView.findViewById(R.id.icon);
    }

    @Override
    public void bindData(QLocation data) {
        nameView.setText(data.getDescription());
        if (data instanceof Station) {
            Station station = (Station) data;
            icon.setImageResource(Vehicle.drawable_m(station.getVehicleId()));
            icon.setBackgroundResource(R.drawable.default_background);
        } else {
            icon.setImageResource(R.drawable.ic_pin_m);
            // Clears the background so a row recycled from a station does not keep the station's
            // background.
            icon.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
