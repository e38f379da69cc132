/*
 * Combines a DatePicker and a TimePicker in one ViewSwitcher with two tab labels, starting on the
 * time page. The constructor inflates the frame and both pages and seeds the pickers from the
 * current time. It also registers itself as their change listener, so its Calendar follows user
 * edits. Tab switching swaps the labels' colors and click listeners together with the switcher's
 * page, so only the inactive tab reacts to taps. Values go in through set, reset, updateDate and
 * updateTime, which write to the pickers, and come out through getDateTime and getDateTimeMillis,
 * which read the pickers directly.
 */
package ch.glue.fagime.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import ch.glue.fagime.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerLayout extends RelativeLayout implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    private int activeTabTextColor;

    private TextView dateTabTextView;
    private TextView timeTabTextView;

    private ViewSwitcher viewSwitcher;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Starts at the construction time and is updated by onDateChanged, onTimeChanged and
     * getDateTimeMillis; get reads from it.
     */
    private Calendar calendar;

    private Date maxDate;

    private int inactiveTabTextColor;

    public DateTimePickerLayout(Context context) {
        this(context, null);
    }

    public DateTimePickerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = context != null ? context.getResources() : null;
        activeTabTextColor = r != null ? r.getColor(R.color.fg_default_dark) : 0xff0075a7;
        inactiveTabTextColor = 0x40000000;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the frame inside it; the two pages are inflated against res
        // only to get layout parameters and are added to the switcher further down.
        ViewGroup res = (ViewGroup) inflater.inflate(R.layout.date_time_picker, this, true);
        LinearLayout datePickerLayout = (LinearLayout) inflater.inflate(R.layout.date_picker, res,
                false);
        LinearLayout timePickerLayout = (LinearLayout) inflater.inflate(R.layout.time_picker, res,
                false);

        calendar = Calendar.getInstance();
        viewSwitcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);
        datePicker = (DatePicker) datePickerLayout.findViewById(R.id.DatePicker);
        // init seeds the date and registers this view as the date listener in one call; the time
        // picker needs separate setters below.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), this);
        timePicker = (TimePicker) timePickerLayout.findViewById(R.id.TimePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setOnTimeChangedListener(this);

        dateTabTextView = (TextView) findViewById(R.id.date_tab_text_view);
        timeTabTextView = (TextView) findViewById(R.id.time_tab_text_view);

        // Index 0 holds the time page, which the switcher shows first and which matches the
        // switchToTimeTab call below; showNext moves to the date page and showPrevious moves back.
        viewSwitcher.addView(timePickerLayout, 0);
        viewSwitcher.addView(datePickerLayout, 1);

        switchToTimeTab();
    }

    private void switchToDateTab() {
        // The active tab loses its listener so that tapping it again cannot advance the switcher
        // past the date page; the time tab's listener flips the tab state and the page together.
        dateTabTextView.setOnClickListener(null);
        timeTabTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToTimeTab();
                viewSwitcher.showPrevious();
            }
        });
        dateTabTextView.setTextColor(activeTabTextColor);
        dateTabTextView.setBackgroundResource(0);

        timeTabTextView.setTextColor(inactiveTabTextColor);
        timeTabTextView.setBackgroundResource(R.drawable.time_tab_background);

    }

    private void switchToTimeTab() {
        dateTabTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchToDateTab();
                viewSwitcher.showNext();
            }
        });
        timeTabTextView.setOnClickListener(null);
        dateTabTextView.setTextColor(inactiveTabTextColor);
        dateTabTextView.setBackgroundResource(R.drawable.date_tab_background);

        timeTabTextView.setTextColor(activeTabTextColor);
        timeTabTextView.setBackgroundResource(0);
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date changes; hour and minute carry over from the calendar, and seconds keep
        // whatever it already held.
        calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), hourOfDay, minute);
    }

    /**
     * Reads the calendar, which follows the picker callbacks, not the pickers themselves;
     * datetimeField is a Calendar field constant such as Calendar.HOUR_OF_DAY.
     */
    public int get(int datetimeField) {
        return calendar.get(datetimeField);
    }

    public void reset() {
        Calendar cal = Calendar.getInstance();
        updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public void set(Date date) {
        Calendar cal = Calendar.getInstance();
        // Throws on a null date, since Calendar.setTime reads its time. Seconds and milliseconds
        // are dropped because only year through minute reach the pickers.
        cal.setTime(date);
        updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public Date getDateTime() {
        // A fresh Calendar set to now supplies the seconds and milliseconds, which the pickers
        // lack: pickers at 14:30 read at 09:12:47.250 give 14:30:47.250 on the picked day.
        Calendar cal = Calendar.getInstance();
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return cal.getTime();
    }

    public long getDateTimeMillis() {
        // Unlike getDateTime, this writes into the shared calendar, so later get calls see these
        // values; the three-argument set below changes only year, month and day, leaving the hour
        // and minute just written.
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    public void setIs24HourView(boolean is24HourView) {
        // Overrides the choice based on the system setting that the constructor made.
        timePicker.setIs24HourView(is24HourView);
    }

    public boolean is24HourView() {
        return timePicker.is24HourView();
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    /**
     * monthOfYear is zero-based, as with Calendar.MONTH.
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    public void updateTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
}
