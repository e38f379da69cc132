/*
 * An AppCompat AlertDialog that hosts a spinner-style DatePicker inflated from a layout, with OK
 * and Cancel wired to its own onClick. Every public constructor funnels into one private
 * constructor that stores the listener and either a Calendar or an explicit year, zero-based month
 * and day; init then takes the date from the Calendar when present, initialises the picker and
 * attaches both buttons. OK reports the picker's date to the OnDateSetListener, and the shown date
 * survives recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package ch.glue.fagime.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;

import ch.glue.fagime.R;

import java.util.Calendar;

public class SpinnerDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		DatePicker.OnDateChangedListener {

    private static final String TAG = "SpinnerDatePickerDialog";

	/**
	 * Bundle keys for the date saved across recreation.
	 */
	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "day";

	private DatePicker datePicker;
	private OnDateSetListener dateSetListener;

	/**
	 * When non-null, its fields replace year, monthOfYear and dayOfMonth in init.
	 */
	private  Calendar calendar;

	private  int year;
	private  int monthOfYear;
	private  int dayOfMonth;
	@NonNull
    public DatePicker getDatePicker() {
		return datePicker;
	}

	public SpinnerDatePickerDialog(@NonNull Context context) {
	    this(context, 0);
	    init();
    }

	public SpinnerDatePickerDialog(@NonNull Context context,
								   @StyleRes int theme) {

		// Calendar.getInstance() gives the current date; the -1 placeholders are overwritten from
		// it in init.
		this(context, theme, null, Calendar.getInstance(), -1, -1, -1);
        init();
	}

	public SpinnerDatePickerDialog(@NonNull Context context,
								   @Nullable OnDateSetListener callBack,
								   @NonNull Calendar calendar) {
	    this(context, 0, callBack, calendar);
	    init();
	}

	public SpinnerDatePickerDialog(@NonNull Context context,
			@StyleRes int theme,
			@Nullable OnDateSetListener callBack,
			@NonNull Calendar calendar) {

		this(context, theme, callBack, calendar, -1, -1, -1);
		init();
	}

	public SpinnerDatePickerDialog(@NonNull Context context,
								   @Nullable OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
        this(context, 0, callBack, year, monthOfYear, dayOfMonth);
        init();
	}

	public SpinnerDatePickerDialog(@NonNull Context context,
			@StyleRes int theme,
			@Nullable OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		// The null calendar makes init use the given numbers as they are, with months zero-based
		// as in Calendar, so 0 is January.
		this(context, theme, callBack, null, year, monthOfYear, dayOfMonth);
        init();
	}

	private SpinnerDatePickerDialog(@NonNull Context context, @StyleRes int theme,
			@Nullable OnDateSetListener callBack, @Nullable Calendar calendar, int year,
			int monthOfYear, int dayOfMonth) {

		super(context, resolveDialogTheme(context, theme));

		this.dateSetListener = callBack;
		this.calendar = calendar;
		this.year = year;
		this.monthOfYear = monthOfYear;
		this.dayOfMonth = dayOfMonth;

		init();
	}

	/**
	 * Each call inflates a new DatePicker and sets it as the view and as the field, so
	 * getDatePicker returns the one from the latest call.
	 */
	private void init() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (calendar != null) {
            year = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }
        datePicker =  (DatePicker) inflater.inflate(R.layout.spinner_date_picker, null);
        datePicker.init(year, monthOfYear, dayOfMonth, this);
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }
	/**
	 * A theme of 0 is resolved to the context theme's datePickerDialogTheme attribute; any other
	 * value is used unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@StyleRes
	private static int resolveDialogTheme(Context context, @StyleRes int resId) {
		if (resId == 0) {
			final TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.datePickerDialogTheme, outValue, true);
			return outValue.resourceId;
		} else {
			return resId;
		}
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
	    // Re-initialises the picker with the changed date, keeping this dialog as its listener.
	    datePicker.init(year, monthOfYear, dayOfMonth, this);
	}

	private void setOnDateSetListener(OnDateSetListener callBack) {
	    this.dateSetListener = callBack;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
		switch (which) {
	         case BUTTON_NEGATIVE:	        
	            // cancel() also notifies any OnCancelListener set on the dialog.
	            cancel();
	            break;
	        case BUTTON_POSITIVE:
	            if (dateSetListener != null) {
	                // Clearing focus first lets a value still being typed into a spinner field be
	                // committed before the date is read; with no listener OK just closes.
	                datePicker.clearFocus();
	                dateSetListener.onDateSet(
	                    datePicker,
	                    datePicker.getYear(),
	                    datePicker.getMonth(),
	                    datePicker.getDayOfMonth());
	            }
	            break;
	    }
	}
	
	 /**
     * Sets the current date.
     *
     * @param year The date year.
     * @param monthOfYear The date month of year.
     * @param dayOfMonth The date day of month.
     */
    public final void updateDate(int year, int monthOfYear, int dayOfMonth) {
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Adds the picker's current date, month zero-based, to the dialog's own saved state.
        state.putInt(YEAR, datePicker.getYear());
        state.putInt(MONTH, datePicker.getMonth());
        state.putInt(DAY, datePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle state) {
        super.onRestoreInstanceState(state);
        int year = state.getInt(YEAR);
        int month = state.getInt(MONTH);
        int day = state.getInt(DAY);
        // Restoring re-initialises the picker only and does not report the date to the listener.
        datePicker.init(year, month, day, this);
    }
	
	/**
	 * monthOfYear is zero-based, as returned by DatePicker.getMonth.
	 */
	public interface OnDateSetListener {
	    void onDateSet(DatePicker view, int year, int monthOfYear,
	      int dayOfMonth);
	}
}
