/*
 * Shows a modal dialog around a DateTimePickerLayout with set, reset and cancel buttons, and
 * reports a chosen date and time through OnDateTimeChangedListener. The fragment keeps its own
 * dateTime, which starts as the construction instant. That value seeds the picker when the dialog
 * is built and is replaced by the set or reset buttons. Min and max bounds and the starting value
 * are read only in onCreateDialog, so they must be set before the dialog is shown to take effect.
 */
package ch.glue.fagime.widget;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ch.glue.fagime.R;

import java.util.Date;

public class DateTimePickerFragment extends DialogFragment {

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(Date dateTime);
    }

    /**
     * Must stay non-null: the set button calls equals on it, and onCreateDialog passes it to the
     * layout's set.
     */
    private Date dateTime;

    private Date minDate;
    private Date maxDate;

    private OnDateTimeChangedListener listener;

    private DateTimePickerLayout dateTimePickerLayout;

    public DateTimePickerFragment() {
        dateTime = new Date();
    }

    public void setMinDateTime(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMinDateTime() {
        return minDate;
    }

    public void setMaxDateTime(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMaxDateTime() {
        return maxDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.date_time_dialog,
                null);
        dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dateTimePickerLayout = (DateTimePickerLayout) layout
                .findViewById(R.id.date_time_picker_layout);

        View setDateTimeButton = layout.findViewById(R.id.set_date_time);
        setDateTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Focus is cleared before reading so that a picker field still being edited gives
                // up focus first.
                dateTimePickerLayout.clearFocus();
                Date newDate = dateTimePickerLayout.getDateTime();
                // Date.equals compares milliseconds, so a value differing even in seconds counts
                // as a change; an equal value closes the dialog without notifying.
                if (!dateTime.equals(newDate)) {
                    dateTime = newDate;
                    if (listener != null) {
                        listener.onDateTimeChanged(dateTime);
                    }
                }
                dialog.dismiss();
            }
        });

        View resetDateTimeButton = layout.findViewById(R.id.reset_date_time);
        resetDateTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset moves the pickers to now and always notifies the listener, even when the
                // value was already current.
                dateTimePickerLayout.reset();
                dateTimePickerLayout.set(new Date());
                dateTime = new Date();
                if (listener != null) {
                    listener.onDateTimeChanged(dateTime);
                }
                dialog.dismiss();
            }
        });

        View cancelDateTimeButton = layout.findViewById(R.id.cancel_dialog);
        cancelDateTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel leaves dateTime unchanged and never calls the listener.
                dialog.cancel();
            }
        });

        dateTimePickerLayout.set(dateTime);
        dateTimePickerLayout.setIs24HourView(true);
        DatePicker datePicker = dateTimePickerLayout.getDatePicker();
        // DatePicker.setMinDate and setMaxDate exist only from API level 11, so older devices get
        // no bounds.
        if (Build.VERSION.SDK_INT >= 11) {
            if (minDate != null) {
                datePicker.setMinDate(minDate.getTime());
            }
            if (maxDate != null) {
                datePicker.setMaxDate(maxDate.getTime());
            }
        }

        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
        this.listener = listener;
    }
}
