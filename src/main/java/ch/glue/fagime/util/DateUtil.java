/*
 * Static date helpers built on a new SimpleDateFormat for each call, using the default locale and
 * time zone. Calendar-day checks format both dates as yyyyMMdd strings and compare the strings, so
 * time of day is ignored. The remaining helpers render durations and delays as short strings and
 * compare a day, month and year against today.
 */
package ch.glue.fagime.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
    private static final String TAG = DateUtil.class.getSimpleName();

    public static String now(String format) {
        return format(new Date(), format);
    }

    @Nullable
    public static String format(@NonNull final Date date, @NonNull String format) {

        try {
            // An invalid pattern makes this constructor throw IllegalArgumentException, which is
            // caught and turns into a null return.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(date);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "couldn't parse date:" + date, e);
        }

        return null;
    }

    @Nullable
    public static Date parse(String date, String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Text that does not match the pattern yields null instead of an exception.
            return dateFormat.parse(date);
        } catch (ParseException e) {
            Logger.e(TAG, "couldn't parse date:" + date, e);
        }

        return null;
    }

    public static boolean isToday(@NonNull final Date date) {
        // The fixed valid pattern means format does not return null here, so equals is called on a
        // real string.
        return now("yyyyMMdd").equals(format(date, "yyyyMMdd"));
    }

    public static boolean isTomorrow(@NonNull final Date date) {
        final Calendar cal = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into the next month or year when needed, so the last day of
        // a year is followed by the first day of the next.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return isSameDay(date, cal.getTime());
    }

    public static boolean isSameDay(@NonNull final Date date, @NonNull final Date dtOther) {
        return format(date, "yyyyMMdd").equals(format(dtOther, "yyyyMMdd"));
    }

    /**
     * Returns formated duration difference between to dates.
     *
     * @param start Start date.
     * @param end   End date.
     * @return duration formated as hour:minute
     */
    @NonNull
    public static String duration(@NonNull final Date start, @NonNull final Date end) {
        StringBuilder durationBuilder = new StringBuilder();
        // The difference is truncated to whole seconds and then split. For example, 3725 s gives h
        // = 1 and m = (3725 - 3600) / 60 = 2, which produces "01:02". Hours are not capped at 24.
        long duration = (end.getTime() - start.getTime()) / 1000;
        int h = (int) (duration / 3600);
        int m = (int) ((duration - h * 3600) / 60);
        if (h < 10) {
            durationBuilder.append("0");
        }
        durationBuilder.append(h);
        durationBuilder.append(":");
        if (m < 10) {
            durationBuilder.append("0");
        }

        // Under one minute, the partly built builder is discarded and the raw seconds are
        // returned, e.g. 45 gives "45sec.".
        if (duration < 60) {
            return duration + "sec.";
        }

        durationBuilder.append(m);
        return durationBuilder.toString();
    }

    public static String formatFull(@Nullable Context context, @NonNull Date date) {
        StringBuilder buffer = new StringBuilder();
        // The localized "tomorrow" prefix is added only when a context is available; without one,
        // only the full date is returned.
        if (isTomorrow(date) && context != null) {
            buffer.append(context.getString(R.string.connections_tomorrow)).append(", ");
        }
        buffer.append(format(date, "EEEE dd. MMMM yyyy"));
        return buffer.toString();
    }

    @NonNull
    public static String getDelayString(long delay) {
        if (delay >= 60000) {
            // The delay is in milliseconds and rounded down to whole minutes, e.g. 150000 gives
            // 2.5, then "+2". Anything under 60000 gives an empty string.
            return "+" + (int) Math.floor(delay / 60000.0f);
        }

        return "";
    }

    /**
     * Checks whether the given day, month and year lie after the current date.
     */
    public static boolean isDateInFuture(int day, int month, int year) {
        final Date todaysDate = new Date();
        // These Date getters use local time. The month is made 1-based with +1 and the year made
        // absolute with +1900, so the arguments must use the same conventions. Today itself counts
        // as not in the future.
        int currentDay = todaysDate.getDate();
        int currentMonth = todaysDate.getMonth() + 1;
        int currentYear = todaysDate.getYear() + 1900;

        return year > currentYear
                || (year == currentYear && month > currentMonth)
                || (year == currentYear && month == currentMonth && day > currentDay);
    }
}
