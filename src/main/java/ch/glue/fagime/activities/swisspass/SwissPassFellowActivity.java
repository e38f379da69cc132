/*
 * Form for creating or editing a Traveler with first name, last name, date of birth and full or
 * half price. A Traveler passed in the EXTRA_KEY_FELLOW extra switches the screen to edit mode,
 * which prefills the fields and turns the cancel button into remove. The outcome goes back to the
 * caller through setResult with one of the RESULT_ constants or RESULT_CANCELED, with any Traveler
 * in the same extra. The birth date can be typed, through DateInputFilter, or picked in a
 * SpinnerDatePickerDialog. normalizeDateString and parseDateString turn both into a dd.MM.yyyy
 * string between 1900 and 2099 that is not in the future.
 */
package ch.glue.fagime.activities.swisspass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.ui.SpinnerDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edit or Create a Traveler. The class handles both cases.
 */
public class SwissPassFellowActivity extends BaseActivity implements
        SpinnerDatePickerDialog.OnDateSetListener {

    public static final String EXTRA_KEY_FELLOW = "fellow";
    public static final String EXTRA_KEY_TRAVELER_NEEDED = "travelerNeeded";
    public static final int RESULT_ADD_FELLOW = 1;
    public static final int RESULT_UPDATE_FELLOW = 2;
    public static final int RESULT_REMOVE_FELLOW = 3;
    private static final String TAG = SwissPassFellowActivity.class.getSimpleName();
    /**
     * One formatter is used both to parse and to format dates, so parseDateString's round-trip
     * comparison checks against the same pattern.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Matches the whole string: a one- or two-digit day, a one- or two-digit month, and a
     * four-digit year, separated by dots. For example, 5.3.1990 and 05.03.1990 both match.
     */
    private static final Pattern TOLERANT_DATE_PATTERN = Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})$");

    private EditText firstNameField;
    private EditText lastNameField;
    private TextView dateInputField;
    private RadioGroup priceSelectionRadioGroup;

    private Traveler originalFellow;
    /**
     * Read from the intent with a default of false. When true, onUpdateOrAdd returns a traveler
     * even if no SwissPass user is logged in.
     */
    private boolean travelerNeeded;

    /**
     * Rewrites inserted text so that every non-digit character becomes a dot. For example, typing
     * or pasting 1/2/1990 yields 1.2.1990.
     */
    private class DateInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            // Returning null keeps the change unaltered, which lets deletions, whose source is
            // empty, pass through.
            if (TextUtils.isEmpty(source))
                return null;

            String sourceString = source.toString();
            int length = sourceString.length();
            StringBuilder sb = new StringBuilder(length);

            for (int i = 0; i < length; i++) {
                char c = sourceString.charAt(i);
                if (c > '9' || c < '0') {
                    c = '.';
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swisspass_fellow);

        firstNameField = findViewById(R.id.spm_first_name_edit_text);
        lastNameField = findViewById(R.id.spm_last_name_edit_text);

        dateInputField = findViewById(R.id.spm_date_of_birth_text_view);
        dateInputField.setFilters(new InputFilter[]{new DateInputFilter()});

        RadioButton fullPriceRadioButton = findViewById(R.id.spm_full_price_radio_button);
        RadioButton halfPriceRadioButton = findViewById(R.id.spm_half_price_radio_button);

        fullPriceRadioButton.setText(R.string.spm_fellow_full_price_button_label);
        halfPriceRadioButton.setText(R.string.spm_fellow_half_price_button_label);

        priceSelectionRadioGroup = findViewById(R.id.price_selection_radio_group);

        Intent intent = getIntent();
        // A null extra means create mode. In that mode originalFellow stays null, and the other
        // methods test it to tell the two modes apart.
        Traveler fellowToEdit = (Traveler) intent.getSerializableExtra(EXTRA_KEY_FELLOW);

        if (fellowToEdit != null) {

            // We're editing the user.
            
            ((TextView) findViewById(R.id.spm_title_bar_text))
                    .setText(R.string.spm_fellow_edit_title);

            ((Button) findViewById(R.id.spm_remove_or_cancel_button))
                    .setText(R.string.spm_fellow_remove_button_label);

            ((Button) findViewById(R.id.spm_save_or_add_button))
                    .setText(R.string.spm_fellow_save_button_label);

            originalFellow = fellowToEdit;
            firstNameField.setText(originalFellow.getFirstName());
            lastNameField.setText(originalFellow.getLastName());
            // The stored date is shown as is and is normalized only on save or when the picker
            // opens.
            dateInputField.setText(originalFellow.getDateOfBirth());

            priceSelectionRadioGroup.check(
                    originalFellow.isReduced() ? R.id.spm_half_price_radio_button
                            : R.id.spm_full_price_radio_button
            );

        } else {

            // We're creating a new user (e.g. not editing existing user).

            ((TextView) findViewById(R.id.spm_title_bar_text))
                    .setText(R.string.spm_fellow_creation_title);

            ((Button) findViewById(R.id.spm_remove_or_cancel_button))
                    .setText(R.string.spm_fellow_cancel_button_label);

            ((Button) findViewById(R.id.spm_save_or_add_button))
                    .setText(R.string.spm_fellow_add_button_label);

            priceSelectionRadioGroup.check(R.id.spm_full_price_radio_button);
        }

        travelerNeeded = intent.getBooleanExtra(EXTRA_KEY_TRAVELER_NEEDED, false);
    }

    public void onBack(View _button) {
        super.onBackPressed();
    }

    public void onRemoveOrCancel(View _button) {
        
        Logger.d(TAG, "onRemoveOrCancel()");

        // In edit mode the original traveler is returned unchanged, so any edits still in the
        // fields are discarded.
        boolean userEdited = originalFellow != null;

        if (userEdited) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY_FELLOW, originalFellow);

            // Remove traveler.
            Logger.d(TAG, "setResult(RESULT_REMOVE_FELLOW)");
            setResult(RESULT_REMOVE_FELLOW, intent);

        } else {

            // Cancel add traveler.
            Logger.d(TAG, "setResult(RESULT_CANCELED)");
            setResult(RESULT_CANCELED);

        }

        finish();
    }

    public void onUpdateOrAdd(View _button) {

        Logger.d(TAG, "onUpdateOrAdd()");

        Editable editableText;
        String firstName;
        String lastName;
        String dateString;
        String dateOfBirthString;
        String uuid;
        Intent data;
        boolean editing;
        boolean halfPrice;
        boolean checked;

        editableText = firstNameField.getText();
        // Names are trimmed and written back into the fields, so a name of only spaces counts as
        // empty in the check below.
        firstName =  editableText != null ? editableText.toString().trim() : null;

        // Update the text field instantly to provide better user feedback.

        firstNameField.setText(firstName);

        editableText = lastNameField.getText();
        lastName =  editableText != null ? editableText.toString().trim() : null;

        // Update the text field instantly to provide better user feedback.

        lastNameField.setText(lastName);

        // Normalise the date string so we can update the user interface and give better feedback.

        dateString = dateInputField.getText().toString();
        // Pads a single-digit day or month. For example, 1.2.1990 becomes 01.02.1990; input that
        // is not a valid date gives null.
        dateOfBirthString = normalizeDateString(dateString);

        // Update the text field instantly to provide better user feedback.

        if (dateOfBirthString != null) {
            // The field is overwritten only with a valid normalized date, so invalid input stays
            // visible for the user to fix.
            dateInputField.setText(dateOfBirthString);
        }

        // Validate first name.

        if (TextUtils.isEmpty(firstName)) {
            // Fields are checked in order: first name, then last name, then date. The first
            // failure shows a toast, shakes and focuses the field, and returns without setting a
            // result.
            Toast.makeText(this, R.string.spm_fellow_first_name_empty, Toast.LENGTH_SHORT).show();
            GraphicsHelper.shakeView(firstNameField);
            firstNameField.requestFocus();
            Helper.openKeyboard(firstNameField);
            return;
        }

        // Validate last name.

        if (TextUtils.isEmpty(lastName)) {
            Toast.makeText(this, R.string.spm_fellow_last_name_empty, Toast.LENGTH_SHORT).show();
            GraphicsHelper.shakeView(lastNameField);
            lastNameField.requestFocus();
            Helper.openKeyboard(lastNameField);
            return;
        }

        // Validate date of birth.

        if (TextUtils.isEmpty(dateOfBirthString)) {
            // The message depends on the raw text: an empty field reports a missing date, and
            // non-empty unusable text reports an invalid one.
            Toast.makeText(
                    this,
                    TextUtils.isEmpty(dateString) ? R.string.spm_fellow_date_of_birth_empty
                            : R.string.spm_fellow_date_of_birth_invalid,
                    Toast.LENGTH_SHORT
            ).show();
            GraphicsHelper.shakeView(dateInputField);
            dateInputField.requestFocus();
            return;
        }

        // Determine if we are editing or adding a user.

        editing = originalFellow != null;

        // Check to see if a user is logged in.

        if (SwissPassHelper.getSwissPassUser(this) == null && !travelerNeeded) {
            // With no logged-in user, and no traveler required, the screen still closes, but with
            // RESULT_CANCELED and no data.
            Toast.makeText(this, R.string.spm_not_logged_in_error, Toast.LENGTH_SHORT).show();

            // No user is logged in.
            
            Logger.d(TAG, "setResult(RESULT_CANCELED)");
            setResult(RESULT_CANCELED);

        } else {

            // A user is logged in or a traveler is needed.

            // Determine selected price.

            halfPrice = priceSelectionRadioGroup.getCheckedRadioButtonId()
                    == R.id.spm_half_price_radio_button;

            // An edit keeps the traveler's uuid and checked flag so the caller can match it to the
            // existing entry. A new traveler gets a random UUID and starts unchecked.
            if (editing) {
                uuid = originalFellow.getUuid();
                checked = originalFellow.isChecked();
            } else {
                uuid = UUID.randomUUID().toString();
                checked = false;
            }

            data = new Intent();
            data.putExtra(
                    EXTRA_KEY_FELLOW,
                    new Traveler(
                            uuid,
                            firstName,
                            lastName,
                            dateOfBirthString,
                            null,
                            halfPrice,
                            checked
                    )
            );

            if (editing) {
                Logger.d(TAG, "setResult(RESULT_UPDATE_FELLOW)");
            } else {
                Logger.d(TAG, "setResult(RESULT_ADD_FELLOW)");
            }

            setResult(
                    editing ? RESULT_UPDATE_FELLOW : RESULT_ADD_FELLOW,
                    data
            );
        }

        finish();
    }

    public void onToggle(View _button) {}

    public void onPickDate(View _button) {

        Logger.d(TAG, "onPickDate()");

        // Lower bound is 1 January 1900 at 00:00:00.000; Calendar months are zero-based, so 0 is
        // January.
        Calendar min = Calendar.getInstance();
        min.set(
                1900, 
                0, 
                1,
                min.getMinimum(Calendar.HOUR_OF_DAY), 
                min.getMinimum(Calendar.MINUTE), 
                min.getMinimum(Calendar.SECOND)
        );
        min.set(Calendar.MILLISECOND, min.getMinimum(Calendar.MILLISECOND));

        Calendar max = Calendar.getInstance();
        // Upper bound is 31 December 2099 at 23:59:59.999, with month 11 being December. It
        // matches parseDateString's rule that the year is below 2100.
        max.set(
                2099, 
                11,
                31,
                max.getMaximum(Calendar.HOUR_OF_DAY), 
                max.getMaximum(Calendar.MINUTE),
                max.getMaximum(Calendar.SECOND)
        );
        max.set(Calendar.MILLISECOND, max.getMaximum(Calendar.MILLISECOND));

        // The picker starts at the typed date when it can be normalized, and the field is updated
        // to that normalized form. Otherwise it starts 18 years before today.
        String dateString = normalizeDateString(dateInputField.getText().toString());
        Date date;

        if (dateString != null) {

            // We know the valid date here so update text.

            dateInputField.setText(dateString);

            // Parse date.

            date = parseDateString(dateString);
        } else {
            // Default to 18 years ago.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -18);
            date = calendar.getTime();

            if (calendar.before(min)) {
                calendar.setTime(min.getTime());
            }

            if (calendar.after(max)) {
                calendar.setTime(max.getTime());
            }
        }

        // Date.getYear counts years from 1900, hence the added 1900. getMonth is zero-based like
        // the picker, and getDate is the day of the month.
        SpinnerDatePickerDialog dialog = new SpinnerDatePickerDialog(
                this,
                R.style.SpinnerDatePickerDialogTheme,
                this,
                date.getYear() + 1900,
                date.getMonth(),
                date.getDate()
        );

        DatePicker picker = dialog.getDatePicker();
        Calendar now = Calendar.getInstance();

        long maxTime = now.getTimeInMillis();

        picker.setMinDate(min.getTimeInMillis());
        // The latest selectable date is the earlier of now and the end of 2099, so the picker
        // cannot produce a future date.
        picker.setMaxDate(Math.min(
                maxTime,
                max.getTimeInMillis()
        ));
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        // Update date input text view.

        dateInputField.setText(DATE_FORMATTER.format(calendar.getTime()));
    }

    /**
     * Returns the parsed date, or null for anything that is not exactly a valid dd.MM.yyyy date
     * from 1900 to 2099 that is not in the future.
     */
    private Date parseDateString(String dateString) {

        // Make sure the date is valid before parsing it.

        if (dateString == null || dateString.length() != 10) {
            // Requiring 10 characters rejects unpadded forms such as 5.3.1990 here;
            // normalizeDateString pads them first.
            return null;
        }

        try {
            // Parse date.

            Date date = DATE_FORMATTER.parse(dateString);

            // Ensure that the date is exactly the same. If not, the date is invalid.

            if (!dateString.equals(
                    DATE_FORMATTER.format(date)
            )) {
                return null;
            }

            // The month is converted to one-based before the future check. The year check rejects,
            // for example, 01.01.1899.
            int year = date.getYear() + 1900;
            int month = date.getMonth() + 1;
            int day = date.getDate();

            // Ensure a valid range for year and that date is not in the future.

            return year < 1900
                    || year >= 2100
                    || DateUtil.isDateInFuture(day, month, year) ? null : date;

        } catch (ParseException _e) {
            return null;
        }
    }

    /**
     * Returns the input unchanged when it is already valid. Otherwise it tries a padded form, and
     * returns null when neither works.
     */
    private String normalizeDateString(String dateString) {

        // Check to see if it happens to be valid as is.

        if (parseDateString(dateString) != null) {
            return dateString;
        }

        // Not fit to print, try again, this time being tolerant and
        // accepting single digit day and month numbers.

        Matcher matcher = TOLERANT_DATE_PATTERN.matcher(dateString);

        if (!matcher.matches()) {

            // Does not vaguely look like a date.

            return null;
        }

        // Prefix day and month groups with zero if necessary.

        String day = matcher.group(1);

        // Only the day and month are padded; the pattern already requires a four-digit year.
        if (day.length() == 1) {
            day = "0" + day;
        }

        String month = matcher.group(2);

        if (month.length() == 1) {
            month = "0" + month;
        }

        String year = matcher.group(3);

        // Create the date string that we will parse.

        dateString = day + "." + month + "." + year;

        // Only return if the date string is a valid date.

        if (parseDateString(dateString) != null) {
            return dateString;
        }

        return null;
    }
}
