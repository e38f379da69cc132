package ch.glue.fagime.model;

import android.content.Context;

import ch.glue.fagime.R;

import java.io.Serializable;

/**
 * The "closest station" favorite. It carries no data: the station is found from the device
 * location when the favorite is shown. All instances are equal, so the favorites list holds it at
 * most once.
 */
public class ClosestStation implements Serializable, IFavorite {

    private static final long serialVersionUID = 0L;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public CharSequence getName(Context context) {
        return context.getString(R.string.closest_station);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_locate_m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClosestStation;
    }

    @Override
    public int hashCode() {
        return ClosestStation.class.getName().hashCode();
    }
}
