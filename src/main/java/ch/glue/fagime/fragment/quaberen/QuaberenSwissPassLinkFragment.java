/*
 * Validates a SwissPass number and zip code when the link button is clicked: the trimmed number
 * must be exactly ddd-ddd-ddd-d and the zip an integer from 1000 to 9999, and each failure shows a
 * dialog and stops. On a successful link the fragment shows a non-cancelable progress dialog and
 * passes itself as QuaberenCallback, whose onSuccess and onError hide the dialog and forward to
 * the host's Callback, reached through a weak reference set in onAttach. onDetach also dismisses a
 * dialog that is still showing. Private string helpers count digits around an edit point, strip
 * hyphens or non-digits, and insert hyphens into a plain run of digits to build the ddd-ddd-ddd-d
 * layout.
 */
package ch.glue.fagime.fragment.quaberen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenCallback;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.lang.ref.WeakReference;

/**
 * Form for linking a SwissPass number and zip code. It validates both, then links through
 * QuaberenHelper when a valid local profile exists; otherwise it reports success straight to the
 * host.
 */
public class QuaberenSwissPassLinkFragment extends BaseFragment implements QuaberenCallback<String> {
    private static final String TAG = QuaberenSwissPassLinkFragment.class.getSimpleName();

    /**
     * onLinkSwissPassSuccess receives the trimmed number; onLinkSwissPassError receives the
     * throwable from QuaberenHelper.
     */
    public interface Callback {
        void onLinkSwissPassSuccess(@NonNull String swissPassNumber);

        void onLinkSwissPassError(Throwable throwable);
    }

    public static QuaberenSwissPassLinkFragment newInstance() {
        return new QuaberenSwissPassLinkFragment();
    }

    private WeakReference<Callback> callbackWeakReference;

    private EditText swissPassNumberEditText;
    private EditText swissPassZipCodeEditText;
    private Button button;

    /**
     * Held only while shown; set to null whenever it is dismissed.
     */
    private ProgressDialog progressDialog;
    private boolean reformatting;
    private int selectionInCaseOfReformatting;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quaberen_swiss_pass_link, container, false);

        swissPassNumberEditText = view.findViewById(R.id.quaberen_swiss_pass_number_edit_text);
        swissPassZipCodeEditText = view.findViewById(R.id.quaberen_swiss_pass_zip_code_edit_text);
        swissPassZipCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Consumes the action by returning true, so the keyboard closes and focus does not
                // move on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Helper.closeKeyboard(view);

                    return true;
                }

                return false;
            }
        });

        button = view.findViewById(R.id.quaberen_swiss_pass_link_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "Click on link button");

                Context context = view.getContext();

                String swissPassNumber = swissPassNumberEditText.getText().toString().trim();
                // Example: "123-456-789-0" passes; "1234567890" is rejected because the hyphens
                // are required.
                if (!swissPassNumber.matches("^\\d{3}-\\d{3}-\\d{3}-\\d$")) {
                    Dialogs.dialogForTitleMessage(context.getString(R.string.quaberen_swiss_pass_invalid_swiss_pass_number_title), context.getString(R.string.quaberen_swiss_pass_invalid_swiss_pass_number_message), context, null).show();
                    return;
                }

                // A parse failure keeps 0, which fails the range check, so empty or non-numeric
                // input shows the zip dialog; "0800" parses to 800 and is rejected as well.
                int zipCode = 0;
                try {
                    zipCode = Integer.parseInt(swissPassZipCodeEditText.getText().toString().trim());
                }
                catch (Exception e) {
                    //  do nothing
                }
                if (zipCode < 1000 || zipCode > 9999) {
                    Dialogs.dialogForTitleMessage(context.getString(R.string.quaberen_swiss_pass_invalid_zip_code_title), context.getString(R.string.quaberen_swiss_pass_invalid_zip_code_message), context, null).show();
                    return;
                }

                boolean localProfileExists = (context != null && QuaberenHelper.getInstance(context).isProfileValid());
                if (localProfileExists) {
                    Logger.d(TAG, "Local quaberen profile exists, linking SwissPass number via backend");

                    // Shown before the call so that onSuccess or onError can dismiss it.
                    showProgressDialog(context);

                    QuaberenHelper.getInstance(context).linkSwissPass(swissPassNumber, zipCode, QuaberenSwissPassLinkFragment.this);
                }
                else {
                    Logger.d(TAG, "Local quaberen profile does not exist, reporting link success without doing anything");

                    // Without a valid profile the host gets the number at once and the zip code is
                    // not passed on.
                    Callback iCallback = callbackWeakReference != null ? callbackWeakReference.get() : null;
                    if (iCallback != null) {
                        iCallback.onLinkSwissPassSuccess(swissPassNumber);
                    }
                }
            }
        });

        refreshViews();

        return view;
    }

    private boolean isStringValidStartOfSwissPassNumber(@NonNull String s) {
        // Accepts any prefix of the format group by group: "", "12", "123-4" and "123-456-789-"
        // match, while "1234" does not because a fourth digit needs a hyphen before it.
        return s.matches("^\\d{0,3}$") || s.matches("^\\d{3}-\\d{0,3}$") || s.matches("^\\d{3}-\\d{3}-\\d{0,3}$") || s.matches("^\\d{3}-\\d{3}-\\d{3}-\\d?$");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callback) {
            callbackWeakReference = new WeakReference<>((Callback)context);
        }
    }

    @Override
    public void onDetach() {
        callbackWeakReference = null;

        // Dismissed whenever it is still showing, also while the hosting activity is being
        // destroyed, so its window is released.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDetach();
    }

    @Override
    public CharSequence onGetTitle() {
        return getText(R.string.quaberen_swiss_pass_title);
    }

    @Override
    public void onRefreshViews() {
        refreshViews();
    }

    private void refreshViews() {
    }

    @Override
    public void onSuccess(String swissPassNumber) {
        // The dialog is hidden before forwarding, so the host sees the result with no dialog
        // covering it.
        hideProgressDialog();

        Callback iCallback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if (iCallback != null) {
            iCallback.onLinkSwissPassSuccess(swissPassNumber);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        hideProgressDialog();

        Callback iCallback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if (iCallback != null) {
            iCallback.onLinkSwissPassError(throwable);
        }
    }

    private void showProgressDialog(@NonNull Context context) {
        // Drops any earlier dialog first so only one is referenced by the field.
        hideProgressDialog();

        // Indeterminate and not cancelable, so the user cannot dismiss it; it stays until
        // hideProgressDialog or onDetach.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.quaberen_swiss_pass_linking), true, false);
    }

    private void hideProgressDialog() {
        Activity activity = getActivity();
        // Dismisses only while the activity is alive; otherwise the dialog and field are left for
        // onDetach.
        if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Counts up to three digits directly left of an edit point, the full length of s whatever its
     * characters, and up to three digits directly right; example: left "12", s "3", right "45-"
     * gives 2 + 1 + 2 = 5.
     */
    private int getConsecutiveDigits(String left, String s, String right) {
        Logger.d(TAG, "getConsecutiveDigits(left = \"" + left + "\", s = \"" + s + "\", right = \"" + right + "\"");

        int adjacentDigitsLeft = 0;
        int adjacentDigitsRight = 0;

        if (left.matches("^.*\\d\\d\\d$")) {
            adjacentDigitsLeft = 3;
        }
        else if (left.matches("^.*\\d\\d$")) {
            adjacentDigitsLeft = 2;
        }
        else if (left.matches("^.*\\d$")) {
            adjacentDigitsLeft = 1;
        }

        if (right.matches("^\\d\\d\\d.*$")) {
            adjacentDigitsRight = 3;
        }
        else if (right.matches("^\\d\\d.*$")) {
            adjacentDigitsRight = 2;
        }
        else if (right.matches("^\\d.*$")) {
            adjacentDigitsRight = 1;
        }

        Logger.d(TAG, "adjacentDigitsLeft = " + adjacentDigitsLeft + ", s.length() = " + s.length() + ", adjacentDigitsRight = " + adjacentDigitsRight);

        return adjacentDigitsLeft + s.length() + adjacentDigitsRight;
    }

    /**
     * Counts ASCII '0' to '9' only, whereas the helpers using Character.isDigit also accept other
     * Unicode digits.
     */
    private int getDigitCount(String s) {
        int count = 0;

        for (int i = 0; i < s.length(); i ++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                count += 1;
            }
        }

        return count;
    }

    private String removeHyphens(String s) {
        StringBuilder stringBuilder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '-') {
                stringBuilder.append(c);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Pairs the reformatted text with how many hyphens autoInsertHyphens added to it.
     */
    private class AutoInsertResult {
        public String reformattedString;
        public int numberOfInsertedHyphens;
    }

    /**
     * The hyphenIndex check keeps the lookback from going below index 0; example: "12-345" with
     * index 6 checks '5', '4', '3' and returns true.
     */
    private boolean areAtLeast3DigitsInFrontOfIndex(String s, int hyphenIndex) {
        if (hyphenIndex < 3) {
            return false;
        }
        if (s.length() < 3) {
            return false;
        }

        return  Character.isDigit(s.charAt(hyphenIndex -1)) &&
                Character.isDigit(s.charAt(hyphenIndex - 2)) &&
                Character.isDigit(s.charAt(hyphenIndex - 3));
    }

    private boolean areExactly3DigitsInFrontOfIndex(String s, int hyphenIndex) {
        boolean threeDigits = areAtLeast3DigitsInFrontOfIndex(s, hyphenIndex);
        if (!threeDigits) {
            return false;
        }

        // Exactly three means the three digits start the string or follow a non-digit: "1234-" at
        // index 4 gives false because '1' precedes them, while "x123" at index 4 gives true.
        boolean atFrontOfString = hyphenIndex < 4;
        boolean precedingCharIsntADigit = hyphenIndex >= 4 && s.length() >= 4 && !Character.isDigit(s.charAt(hyphenIndex - 4));

        return atFrontOfString || precedingCharIsntADigit;
    }

    private boolean isHyphenInFrontOfIndex(String s, int index) {
        // Index 0 has no preceding character and yields false.
        return s.length() >= 1 && index >= 1 && s.charAt(index - 1) == '-';
    }

    private boolean isStringSingleDigit(String s) {
        return s.length() == 1 && Character.isDigit(s.charAt(0));
    }

    private boolean isStringSingleHyphen(String s) {
        return s.length() == 1 && s.charAt(0) == '-';
    }

    private String removeNonDigitChars(String s) {
        StringBuilder stringBuilder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                stringBuilder.append(c);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Only strings made entirely of digits are changed; each insert shifts later characters, so 3,
     * 7 and 11 are original positions 3, 6 and 9. Example: "1234567890" becomes "123-4567890",
     * then "123-456-7890", then "123-456-789-0"; "1234567" becomes "123-456-7"; "1234" becomes
     * "123-4"; three or fewer digits, or any non-digit, stay as they are with a count of 0.
     */
    private AutoInsertResult autoInsertHyphens(String s) {
        AutoInsertResult brandNewResult = new AutoInsertResult();

        StringBuilder stringBuilder = new StringBuilder(s);
        if (s.matches("^\\d{10}$")) {
            Logger.d(TAG, "Auto-inserting 3 hyphens at indexes 3, 7 and 11");
            stringBuilder.insert(3, '-');
            stringBuilder.insert(7, '-');
            stringBuilder.insert(11, '-');
            brandNewResult.numberOfInsertedHyphens = 3;
        }
        else if (s.matches("^\\d{7,9}$")) {
            Logger.d(TAG, "Auto-inserting 2 hyphens at indexes 3 and 7");
            stringBuilder.insert(3, '-');
            stringBuilder.insert(7, '-');
            brandNewResult.numberOfInsertedHyphens = 2;
        }
        else if (s.matches("^\\d{4,6}$")) {
            Logger.d(TAG, "Auto-inserting 1 hyphen at index 3");
            stringBuilder.insert(3, '-');
            brandNewResult.numberOfInsertedHyphens = 1;
        }
        else {
            Logger.d(TAG, "Not auto-inserting any hyphens");
            brandNewResult.numberOfInsertedHyphens = 0;
        }

        brandNewResult.reformattedString = stringBuilder.toString();
        return brandNewResult;
    }
}
