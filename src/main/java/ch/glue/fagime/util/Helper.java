package ch.glue.fagime.util;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers the screens share: device and app facts, input checks, the keyboard.
 */
public final class Helper {

    private Helper() {
    }

    /** The device's Android id. */
    public static String getAndroidId(Context context) {
        return Device.AndroidId(context);
    }

    /** The app's name as the launcher shows it. */
    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** @return whether the text is an e-mail address */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Hides the soft keyboard that the view has open. */
    public static void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
