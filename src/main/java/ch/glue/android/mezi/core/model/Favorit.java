package ch.glue.android.mezi.core.model;

import java.io.Serializable;

/**
 * A favorite of the app's former version: a station by its hid, with the title it was shown under.
 * Stored as a serialized list in the "MEZI_FAVORITES" preferences, which FavoriteMigrateTask reads
 * and turns into the current favorites.
 */
public class Favorit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hid;
    private String title;

    public Favorit(String hid, String title) {
        this.hid = hid;
        this.title = title;
    }

    public String getHid() {
        return hid;
    }

    public String getTitle() {
        return title;
    }
}
