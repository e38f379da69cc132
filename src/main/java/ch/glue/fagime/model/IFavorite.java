package ch.glue.fagime.model;

import android.content.Context;

/**
 * An entry of the favorites list. FavoriteHelper stores the whole list with Java serialization, so
 * every implementation must be Serializable as well.
 */
public interface IFavorite {

    /**
     * The text the favorites list shows for GeoPoint and Address entries when it is not empty.
     */
    String getDescription();

    CharSequence getName(Context context);

    int getIconResId();
}
