package ch.quaberen.mobile.android.sdk.utils.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts between Date and Calendar in the device's default time zone.
 */
public class DateConverter {

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Date toDate(Calendar calendar) {
        return calendar.getTime();
    }
}
