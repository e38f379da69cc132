package ch.glue.fagime.util.quaberen;

import android.content.Context;
import android.content.SharedPreferences;

import ch.glue.fagime.model.quaberen.QuaberenUser;

/**
 * The app's access to its quaberen data. Here: the stored quaberen user.
 */
public final class QuaberenHelper {

    private static final String PREFS_NAME = "quaberen_prefs";
    private static final String KEY_USER = "quaberen_user";

    private static QuaberenHelper instance;

    private final Context context;

    private QuaberenHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized QuaberenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new QuaberenHelper(context);
        }
        return instance;
    }

    /** @return the stored quaberen user, or null if none is stored */
    public QuaberenUser loadQuaberenUser() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);
        return json == null ? null : new QuaberenUser(json);
    }
}
