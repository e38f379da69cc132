/*
 * Keeps a one-shot "checked out automatically" flag in its own private SharedPreferences file.
 * Reading a true value clears it, so only the first caller after the flag was set sees true; every
 * later read returns false until it is set again.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import ch.quaberen.mobile.android.sdk.storage.repository.base.BaseRepository;

public class AutoCheckoutRepository extends BaseRepository {

    private static final String NAME = "AutoCheckoutRepository";
    private static final String AUTOMATIC_CHECKED_OUT = "AUTOMATIC_CHECKED_OUT";

    /**
     * Uses the context inherited from BaseRepository, so that context must be available when this
     * field initializer runs.
     */
    private final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

    public Boolean isAutomaticCheckedOut() {
        Boolean automaticCheckedOut = sharedPreferences.getBoolean(AUTOMATIC_CHECKED_OUT, false);
        // apply writes to disk later, but the in-memory preferences change at once, so an
        // immediate second read already returns false.
        if (automaticCheckedOut) {
            setAutomaticCheckedOut(false);
        }
        return automaticCheckedOut;
    }

    public void setAutomaticCheckedOut(boolean automaticCheckedOut) {
        sharedPreferences.edit().putBoolean(AUTOMATIC_CHECKED_OUT, automaticCheckedOut).apply();
    }
}
