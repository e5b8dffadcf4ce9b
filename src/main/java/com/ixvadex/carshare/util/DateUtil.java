package com.ixvadex.carshare.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Server date formats and the relative and day texts the screens show.
 */
public class DateUtil {

    /**
     * The server's date-times, ISO 8601 with a numeric zone: 2026-03-05T15:00:00+0800.
     */
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * The server's dates: 2026-03-05.
     */
    public static final SimpleDateFormat mDateOnlyFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static String formatDate(Date date) {
        return mDateFormatter.format(date);
    }

    /**
     * "just now", "5 minutes ago", "1 hour ago", "2 days ago", "3 months ago", "1 year ago".
     */
    public static String getRelativeTime(Date date) {
        long seconds = (new Date().getTime() - date.getTime()) / 1000;
        long[] sizes = {60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24, 60L * 60, 60};
        String[] units = {"year", "month", "day", "hour", "minute"};
        for (int i = 0; i < sizes.length; i++) {
            long n = seconds / sizes[i];
            if (n > 0) {
                return n + " " + units[i] + (n > 1 ? "s" : "") + " ago";
            }
        }
        return "just now";
    }

    /**
     * Whether date falls on today plus dayOffset days: 0 is today, 1 tomorrow.
     */
    public static boolean isSameDay(Date date, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
