/*
 * Binds a list of IFavorite items to rows that each show a label, a type icon and a remove button.
 * Clicking remove hands the item and its row position to the FavoriteListenerCallback given at
 * construction, and the adapter itself removes nothing from the list. Rows are recycled through a
 * ViewHolder kept as the view tag, so every bind rewrites all visible row state.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Station;

import java.util.List;

/**
 * Represents the List of Favorites
 */
public class FavoriteAdapter extends ArrayAdapter<IFavorite> {

    private LayoutInflater inflater;
    /**
     * Receives each remove click with the item and the position the row had when it was last
     * bound.
     */
    private FavoriteListenerCallback callback;

    public interface FavoriteListenerCallback {
        void onRemoveFavorite(IFavorite favorite, int position);
    }

    public FavoriteAdapter(Context context, int textViewResourceId,
                           List<IFavorite> objects, FavoriteListenerCallback callback) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    @Override    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // A new row is inflated and its child views looked up once; a recycled row reuses the
        // holder stored in its tag.
        ViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_list, parent, false);

            vh = new ViewHolder();
            vh.name = convertView.findViewById(R.id.name);
            vh.icon = convertView.findViewById(R.id.icon);
            vh.removeIcon = convertView.findViewById(R.id.remove_favorite_button);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final IFavorite f = getItem(position);

        // GeoPoint and Address favorites show their description when it is non-empty; every other
        // case, including an empty description, shows getName(context), and a null item shows an
        // empty label.
        CharSequence favoriteName = f != null ? f.getDescription() : "";
        if ((f instanceof GeoPoint || f instanceof Address) && !TextUtils.isEmpty(favoriteName)) {
            vh.name.setText(favoriteName);
        } else {
            // fall back to the favorite's name
            favoriteName = f != null ? f.getName(getContext()) : "";
            vh.name.setText(favoriteName);
        }

        if (f != null) {
            vh.icon.setImageResource(f.getIconResId());
        }

        // The listener is replaced on every bind so a recycled row reports its current item and
        // position, not the ones it was first bound to.
        vh.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRemoveFavorite(f, position);
            }
        });

        // Both branches set a colour because a recycled row may still carry the black background
        // from a Station it showed before.
        if (f instanceof Station) {
            vh.icon.setBackgroundColor(Color.BLACK);
        } else {
            vh.icon.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    protected class ViewHolder {
        private TextView name;
        private ImageView icon;
        private View removeIcon;
    }

}
